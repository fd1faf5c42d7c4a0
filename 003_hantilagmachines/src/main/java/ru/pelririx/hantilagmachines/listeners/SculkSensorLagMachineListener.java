/*
 * Detects sculk sensor lag machines and shuts them down. A placed sensor is scanned against a
 * build pattern; redstone and physics events tied to sensors are counted in per-area activity
 * windows, and once a count threshold is reached the area is scanned against an active pattern. A
 * match quarantines the surrounding region: while it lasts, sensor redstone output is forced to
 * zero and related physics events are cancelled. Strikes against an area build up across separate
 * detections and lead to sensor removal. Every handler first calls cleanupMaps, which prunes all
 * maps at most once per interval, and logging and sign placement are rate-limited per area.
 */
package ru.pelririx.hantilagmachines.listeners;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.bukkit.block.Block;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPhysicsEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.BlockRedstoneEvent;

import ru.pelririx.hantilagmachines.config.Config;
import ru.pelririx.hantilagmachines.managers.LagLogManager;
import ru.pelririx.hantilagmachines.managers.ProtectionSignManager;
import ru.pelririx.hantilagmachines.utils.AreaKey;
import ru.pelririx.hantilagmachines.utils.LagMachineLog;
import ru.pelririx.hantilagmachines.utils.RegionKey;
import ru.pelririx.hantilagmachines.utils.activity.ActivityWindow;
import ru.pelririx.hantilagmachines.utils.activity.ActivityWindows;
import ru.pelririx.hantilagmachines.utils.cache.ExpiringMap;
import ru.pelririx.hantilagmachines.utils.quarantine.QuarantineStrike;
import ru.pelririx.hantilagmachines.utils.quarantine.RegionQuarantine;
import ru.pelririx.hantilagmachines.utils.scanner.SculkSensorScanner;
import ru.pelririx.hantilagmachines.utils.stats.SculkSensorStats;

public final class SculkSensorLagMachineListener implements Listener {
    private final LagLogManager logManager;
    private final ProtectionSignManager signManager;
    private final Config config;
    private final SculkSensorScanner scanner;
    /**
     * True when the scanner reports at least one sensor material; otherwise the type checks in
     * every handler fail, no sensor region is ever remembered, and nothing is detected.
     */
    public final boolean available;
    /**
     * Event counters per area, replaced by a fresh window once they are older than
     * sculk_activeWindowMillis.
     */
    private final Map<AreaKey, ActivityWindow> activityWindows = new HashMap<>();
    /**
     * Regions recently seen around a sensor; physics events on other blocks are traced to a sensor
     * only inside these regions, so the rest of the world is never searched.
     */
    private final ExpiringMap<RegionKey> sensorRegionUntil = new ExpiringMap<>();
    private final ExpiringMap<RegionKey> quarantineUntil = new ExpiringMap<>();
    /**
     * Strike counts per area, dropped by cleanup after sculk_quarantineStrikeResetMillis without a
     * new strike.
     */
    private final Map<AreaKey, QuarantineStrike> quarantineStrikes = new HashMap<>();
    /**
     * Per-area time before which a repeat detection is neither logged nor marked with a sign.
     */
    private final ExpiringMap<AreaKey> logCooldownUntil = new ExpiringMap<>();
    /**
     * Starts at zero, so the first handler call performs a cleanup.
     */
    private long nextMapCleanupAt;

    public SculkSensorLagMachineListener(LagLogManager logManager, ProtectionSignManager signManager, Config config) {
        this.logManager = logManager;
        this.signManager = signManager;
        this.config = config;
        this.scanner = new SculkSensorScanner(config);
        this.available = !scanner.sensorTypes.isEmpty();
        if (this.available)
            logManager.info(config.formatLogger(config.logger_sculkSensorAvailable, "{materials}", String.valueOf(scanner.sensorTypes.size())));
        else
            logManager.info(config.logger_sculkSensorUnavailable);
    }

    /**
     * Drops all tracked windows, regions, quarantines, strikes and cooldowns.
     */
    public void onDisable() {
        activityWindows.clear();
        sensorRegionUntil.clear();
        quarantineUntil.clear();
        quarantineStrikes.clear();
        logCooldownUntil.clear();
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        Block block = event.getBlockPlaced();

        if (!scanner.sensorTypes.contains(block.getType()))
            return;

        SculkSensorStats stats = scanner.scan(block);

        // A build-pattern match is handled at once as a detection, which quarantines the region
        // and counts a strike.
        if (!stats.matchesBuildPattern(config))
            return;

        long now = System.currentTimeMillis();

        cleanupMaps(now);
        rememberSensorArea(block, now);
        blockMachine(block, stats, now, config.reasons_sculkSensorBuild);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onRedstone(BlockRedstoneEvent event) {
        Block block = event.getBlock();

        if (!scanner.sensorTypes.contains(block.getType()))
            return;

        long now = System.currentTimeMillis();

        cleanupMaps(now);
        rememberSensorArea(block, now);

        // During quarantine the event is not counted; its new current is set to zero so the sensor
        // emits no signal.
        if (quarantineUntil.active(RegionKey.from(block), now)) {
            event.setNewCurrent(0);
            return;
        }

        ActivityWindow window = activityWindow(block, now);

        window.redstoneEvents++;

        // Only real level transitions count as power changes; repeated events at the same current
        // raise redstoneEvents alone.
        if (event.getOldCurrent() != event.getNewCurrent())
            window.powerChanges++;

        if (tryBlockActiveMachine(block, window, now, config.reasons_sculkSensorRedstone))
            event.setNewCurrent(0);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPhysics(BlockPhysicsEvent event) {
        long now = System.currentTimeMillis();

        cleanupMaps(now);

        // Physics events fire for many blocks, so most of them stop here when no sensor can be
        // linked.
        Block sensor = findRelatedSensor(event.getBlock(), event.getSourceBlock(), now);

        if (sensor == null)
            return;

        rememberSensorArea(sensor, now);

        // Inside a quarantined region the physics update is cancelled without being counted.
        if (quarantineUntil.active(RegionKey.from(sensor), now)) {
            event.setCancelled(true);
            return;
        }

        ActivityWindow window = activityWindow(sensor, now);

        window.physicsEvents++;

        if (tryBlockActiveMachine(sensor, window, now, config.reasons_sculkSensorPhysics))
            event.setCancelled(true);
    }

    private ActivityWindow activityWindow(Block block, long now) {
        ActivityWindow window = activityWindows.computeIfAbsent(AreaKey.from(block), ignored -> new ActivityWindow(now));

        // Example: with a 1000 ms window started at 5000, an event at 6001 resets the counters and
        // the window starts at 6001.
        if (now - window.startedAt > config.sculk_activeWindowMillis)
            window.reset(now);

        return window;
    }

    private boolean tryBlockActiveMachine(Block center, ActivityWindow window, long now, String reason) {
        int totalEvents = window.redstoneEvents + window.physicsEvents;

        // A scan happens once the total reaches the lower of the two thresholds. Example: with 40
        // to scan and 100 extreme, 39 events return false without scanning.
        if (totalEvents < config.sculk_activeEventsToScan && totalEvents < config.sculk_extremeEventsToBlock)
            return false;

        SculkSensorStats stats = scanner.scan(center);

        if (!stats.matchesActivePattern(totalEvents, window.powerChanges, config)) {
            // Start a fresh window so the area is not rescanned on every following event
            if (totalEvents >= config.sculk_extremeEventsToBlock)
                window.reset(now);

            return false;
        }

        // Returning true makes the caller suppress the event that tipped the count.
        blockMachine(center, stats, now, reason);
        return true;
    }

    private Block findRelatedSensor(Block block, Block source, long now) {
        // Checks the event block, then the source block, and searches near the block only inside a
        // remembered sensor region.
        if (scanner.sensorTypes.contains(block.getType()))
            return block;

        if (source != null && scanner.sensorTypes.contains(source.getType()))
            return source;

        if (!sensorRegionUntil.active(RegionKey.from(block), now))
            return null;

        return scanner.findNearbySensor(block);
    }

    private void rememberSensorArea(Block center, long now) {
        // Extends the known sensor region by the configured horizontal and vertical radii until
        // now plus the cache time.
        RegionQuarantine.mark(center, config.sculk_sensorRegionRadiusXz, config.sculk_sensorRegionRadiusY, now + config.sculk_sensorRegionCacheMillis, sensorRegionUntil);
    }

    private void blockMachine(Block center, SculkSensorStats stats, long now, String reason) {
        // Read before marking, so the strike count reflects whether the region was already
        // quarantined before this detection.
        boolean alreadyQuarantined = quarantineUntil.active(RegionKey.from(center), now);

        RegionQuarantine.mark(center, config.sculk_quarantineRadiusXz, config.sculk_quarantineRadiusY, now + config.sculk_quarantineMillis, quarantineUntil);

        AreaKey centerKey = AreaKey.from(center);
        int strikes = countQuarantineStrike(centerKey, now, alreadyQuarantined);

        // Removal replaces the normal log path and ignores the log cooldown, so each removal is
        // always logged and marked with a sign.
        if (strikes >= config.sculk_quarantineStrikesToRemove) {
            removeMachine(center, stats, strikes, reason);
            return;
        }

        // Within the cooldown the quarantine and strike still apply; only the log entry and the
        // sign are skipped.
        if (!logCooldownUntil.active(centerKey, now)) {
            logCooldownUntil.put(centerKey, now + config.sculk_logCooldownMillis);

            String details = stats.toDetectionDetails(config, reason) + config.formatLogger(config.details_sculkSensorQuarantine, "{strikes}", String.valueOf(strikes), "{strikes_to_remove}", String.valueOf(config.sculk_quarantineStrikesToRemove));
            LagMachineLog log = logManager.logMachine(config.titles_sculkSensor, center, details);

            logBlockedMachine(center, stats, strikes, alreadyQuarantined, log);
            signManager.place(center, log);
        }
    }

    private void removeMachine(Block center, SculkSensorStats stats, int strikes, String reason) {
        int removed = scanner.removeSensors(center);
        AreaKey centerKey = AreaKey.from(center);

        // Clearing the strikes and cooldown means the next detection in this area starts again at
        // one strike and is logged.
        quarantineStrikes.remove(centerKey);
        logCooldownUntil.remove(centerKey);

        String details = stats.toDetectionDetails(config, reason) + config.formatLogger(config.details_sculkSensorRemoved, "{strikes}", String.valueOf(strikes), "{strikes_to_remove}", String.valueOf(config.sculk_quarantineStrikesToRemove), "{removed}", String.valueOf(removed));
        LagMachineLog log = logManager.logMachine(config.titles_sculkSensorRemoved, center, details);

        logRemovedMachine(center, stats, removed, strikes, log);
        signManager.place(center, log);
    }

    private int countQuarantineStrike(AreaKey key, long now, boolean alreadyQuarantined) {
        QuarantineStrike strike = quarantineStrikes.computeIfAbsent(key, ignored -> new QuarantineStrike());

        // An old count is cleared before any increment. Example: with a 60000 ms reset, a last
        // strike at 0 and now at 70000, the count goes to 0 and then 1. With a removal threshold
        // of 3, three detections each made after the previous quarantine has expired lead to
        // removal.
        if (now - strike.lastStrikeAt > config.sculk_quarantineStrikeResetMillis)
            strike.count = 0;

        // A detection inside an active quarantine does not count as a new strike
        if (!alreadyQuarantined) {
            strike.count++;
            strike.lastStrikeAt = now;
        }

        return strike.count;
    }

    private void logBlockedMachine(Block center, SculkSensorStats stats, int strikes, boolean alreadyQuarantined, LagMachineLog log) {
        logManager.warning(logManager.formatMachine(config.logger_sculkSensorBlocked, center, log, "{strikes}", String.valueOf(strikes), "{strikes_to_remove}", String.valueOf(config.sculk_quarantineStrikesToRemove), "{already_quarantined}", String.valueOf(alreadyQuarantined), "{details}", stats.toLogDetails(config)));
    }

    private void logRemovedMachine(Block center, SculkSensorStats stats, int removed, int strikes, LagMachineLog log) {
        logManager.warning(logManager.formatMachine(config.logger_sculkSensorRemoved, center, log, "{strikes}", String.valueOf(strikes), "{strikes_to_remove}", String.valueOf(config.sculk_quarantineStrikesToRemove), "{removed}", String.valueOf(removed), "{details}", stats.toLogDetails(config)));
    }

    private void cleanupMaps(long now) {
        // Limits the pruning below to once per sculk_mapCleanupIntervalMillis.
        if (now < nextMapCleanupAt)
            return;

        nextMapCleanupAt = now + config.sculk_mapCleanupIntervalMillis;

        // Windows are kept for four window lengths before they are dropped.
        ActivityWindows.expire(activityWindows, config.sculk_activeWindowMillis * 4L, now);
        removeExpiredStrikes(now);
        sensorRegionUntil.expire(now);
        quarantineUntil.expire(now);
        logCooldownUntil.expire(now);
    }

    private void removeExpiredStrikes(long now) {
        Iterator<Map.Entry<AreaKey, QuarantineStrike>> iterator = quarantineStrikes.entrySet().iterator();

        while (iterator.hasNext()) {
            QuarantineStrike strike = iterator.next().getValue();

            // Uses the same age rule as countQuarantineStrike, so a pruned entry would have been
            // reset to zero anyway.
            if (now - strike.lastStrikeAt > config.sculk_quarantineStrikeResetMillis)
                iterator.remove();
        }
    }
}
