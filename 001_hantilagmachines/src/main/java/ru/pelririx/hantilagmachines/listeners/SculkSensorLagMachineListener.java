/*
 * Detects sculk-sensor machines that flood the server with redstone and physics updates, and
 * suppresses them. A sensor is scanned once against a build pattern when placed. After that,
 * redstone and physics events near sensors are counted per area within a time window, and once the
 * counts pass a threshold the scanner checks an activity pattern. A match quarantines the
 * surrounding regions for a while: redstone output there is zeroed and physics events are
 * cancelled. Repeated quarantines of one area within the strike reset time escalate to removing
 * its sensors. All state lives in in-memory maps, pruned by a throttled cleanup that runs on
 * events and emptied by onDisable.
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
import ru.pelririx.hantilagmachines.hooks.WorldGuardHook;
import ru.pelririx.hantilagmachines.managers.LagLogManager;
import ru.pelririx.hantilagmachines.managers.LagMachineDatabase;
import ru.pelririx.hantilagmachines.managers.ProtectionSignManager;
import ru.pelririx.hantilagmachines.utils.AreaKey;
import ru.pelririx.hantilagmachines.utils.LagCheck;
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
    private final LagMachineDatabase database;
    private final Config config;
    private final WorldGuardHook worldGuardHook;
    private final SculkSensorScanner scanner;
    /**
     * Event counters per area, so several sensors in one area share one window; a window older
     * than sculkActiveWindowMillis is restarted on its next access.
     */
    private final Map<AreaKey, ActivityWindow> activityWindows = new HashMap<>();
    /**
     * Regions recently seen holding a sensor; onPhysics searches for a nearby sensor only inside
     * these regions.
     */
    private final ExpiringMap<RegionKey> sensorRegionUntil = new ExpiringMap<>();
    /**
     * Regions whose redstone changes are forced to 0 and whose physics events are cancelled until
     * the stored time.
     */
    private final ExpiringMap<RegionKey> quarantineUntil = new ExpiringMap<>();
    /**
     * Strike count per area; reaching sculkQuarantineStrikesToRemove turns a quarantine into
     * removal.
     */
    private final Map<AreaKey, QuarantineStrike> quarantineStrikes = new HashMap<>();
    /**
     * Per-area time before which another blocked-machine log and sign are suppressed.
     */
    private final ExpiringMap<AreaKey> logCooldownUntil = new ExpiringMap<>();
    /**
     * Set once in the constructor: true only when the scanner reports at least one sensor
     * material.
     */
    public final boolean available;
    /**
     * Starts at 0, so the first event to arrive always runs a cleanup.
     */
    private long nextMapCleanupAt;

    public SculkSensorLagMachineListener(LagLogManager logManager, ProtectionSignManager signManager,
                                         LagMachineDatabase database, Config config, WorldGuardHook worldGuardHook) {
        this.logManager = logManager;
        this.signManager = signManager;
        this.database = database;
        this.config = config;
        this.worldGuardHook = worldGuardHook;
        this.scanner = new SculkSensorScanner(config);
        this.available = !scanner.sensorTypes.isEmpty();
        if (available) {
            logManager.info(config.formatLogger(config.loggerSculkSensorAvailable, "{materials}", String.valueOf(scanner.sensorTypes.size())));
        } else {
            logManager.info(config.loggerSculkSensorUnavailable);
        }
    }

    public void onDisable() {
        activityWindows.clear();
        sensorRegionUntil.clear();
        quarantineUntil.clear();
        quarantineStrikes.clear();
        logCooldownUntil.clear();
    }

    /**
     * ignoreCancelled skips placements that another handler has already cancelled.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        Block block = event.getBlockPlaced();
        if (!scanner.sensorTypes.contains(block.getType())) {
            return;
        }
        if (worldGuardHook.bypass(block, LagCheck.SCULK_SENSOR)) {
            return;
        }

        SculkSensorStats stats = scanner.scan(block);
        if (!stats.matchesBuildPattern(config)) {
            return;
        }

        long now = System.currentTimeMillis();
        cleanupMaps(now);
        // A placed machine that matches the build pattern is blocked at once, counting a strike,
        // without waiting for any activity.
        rememberSensorArea(block, now);
        blockMachine(block, stats, now, config.reasonsSculkSensorBuild);
    }

    /**
     * BlockRedstoneEvent cannot be cancelled, so output is muted by setting the new current to 0
     * instead.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onRedstone(BlockRedstoneEvent event) {
        Block block = event.getBlock();
        if (!scanner.sensorTypes.contains(block.getType())) {
            return;
        }
        if (worldGuardHook.bypass(block, LagCheck.SCULK_SENSOR)) {
            return;
        }

        long now = System.currentTimeMillis();
        cleanupMaps(now);
        // Refreshing the area on every pulse keeps its region entries alive, so nearby physics
        // events are still traced back to this sensor.
        rememberSensorArea(block, now);

        // Inside a quarantine the pulse is only muted; it is neither counted nor scanned.
        if (quarantineUntil.active(RegionKey.from(block), now)) {
            event.setNewCurrent(0);
            return;
        }

        ActivityWindow window = activityWindow(block, now);
        window.redstoneEvents++;
        // For example, a change from 0 to 15 counts as a power change, while 15 to 15 counts only
        // as an event.
        if (event.getOldCurrent() != event.getNewCurrent()) {
            window.powerChanges++;
        }

        if (tryBlockActiveMachine(block, window, now, config.reasonsSculkSensorRedstone)) {
            event.setNewCurrent(0);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPhysics(BlockPhysicsEvent event) {
        long now = System.currentTimeMillis();
        // This runs for every physics event on the server; the cleanup is throttled, and cheap
        // type checks come before any region lookup or scan.
        cleanupMaps(now);

        // Null when neither the block nor its source is a sensor and the block lies outside any
        // remembered sensor region.
        Block sensor = findRelatedSensor(event.getBlock(), event.getSourceBlock(), now);
        if (sensor == null) {
            return;
        }
        if (worldGuardHook.bypass(sensor, LagCheck.SCULK_SENSOR)) {
            return;
        }
        rememberSensorArea(sensor, now);

        if (quarantineUntil.active(RegionKey.from(sensor), now)) {
            event.setCancelled(true);
            return;
        }

        ActivityWindow window = activityWindow(sensor, now);
        window.physicsEvents++;

        if (tryBlockActiveMachine(sensor, window, now, config.reasonsSculkSensorPhysics)) {
            event.setCancelled(true);
        }
    }

    /**
     * Returns the area's window, creating it if needed. For example, with a 1000 ms window started
     * at 5000, an access at 6200 gives 1200 > 1000, so the window restarts at 6200 and the
     * caller's increment is counted in the fresh window.
     */
    private ActivityWindow activityWindow(Block block, long now) {
        AreaKey key = AreaKey.from(block);
        ActivityWindow window = activityWindows.get(key);
        if (window == null) {
            window = new ActivityWindow(now);
            activityWindows.put(key, window);
        }
        if (now - window.startedAt > config.sculkActiveWindowMillis) {
            window.reset(now);
        }
        return window;
    }

    /**
     * Returns true only when the machine was blocked; the caller then mutes the current event.
     */
    private boolean tryBlockActiveMachine(Block center, ActivityWindow window,
                                          long now, String reason) {
        int totalEvents = window.redstoneEvents + window.physicsEvents;
        // No scan runs until the total reaches the smaller of the two thresholds. With a scan
        // threshold of 20 and an extreme threshold of 50, 19 events return false, and from 20
        // onward every event triggers a scan.
        if (totalEvents < config.sculkActiveEventsToScan && totalEvents < config.sculkExtremeEventsToBlock) {
            return false;
        }

        SculkSensorStats stats = scanner.scan(center);
        if (!stats.matchesActivePattern(totalEvents, window.powerChanges, config)) {
            // Once the extreme count is reached without a pattern match, restarting the window
            // stops a costly scan on every following event until the counts climb again.
            if (totalEvents >= config.sculkExtremeEventsToBlock) {
                window.reset(now);
            }
            return false;
        }

        blockMachine(center, stats, now, reason);
        return true;
    }

    /**
     * Checks the changed block first, then its source, and only when the block's region is
     * remembered does it fall back to the scanner's nearby search.
     */
    private Block findRelatedSensor(Block block, Block source, long now) {
        if (scanner.sensorTypes.contains(block.getType())) {
            return block;
        }
        if (source != null && scanner.sensorTypes.contains(source.getType())) {
            return source;
        }
        if (!sensorRegionUntil.active(RegionKey.from(block), now)) {
            return null;
        }
        return scanner.findNearbySensor(block);
    }

    private void rememberSensorArea(Block center, long now) {
        RegionQuarantine.mark(center, config.sculkSensorRegionRadiusXz, config.sculkSensorRegionRadiusY,
                now + config.sculkSensorRegionCacheMillis, sensorRegionUntil);
    }

    private void blockMachine(Block center, SculkSensorStats stats, long now, String reason) {
        // Read before marking, because marking would make it true; re-marking also extends an
        // existing quarantine to now + sculkQuarantineMillis.
        boolean alreadyQuarantined = quarantineUntil.active(RegionKey.from(center), now);
        RegionQuarantine.mark(center, config.sculkQuarantineRadiusXz, config.sculkQuarantineRadiusY,
                now + config.sculkQuarantineMillis, quarantineUntil);

        AreaKey centerKey = AreaKey.from(center);
        int strikes = countQuarantineStrike(centerKey, now, alreadyQuarantined);

        // For example, with sculkQuarantineStrikesToRemove = 3, the third separate quarantine
        // inside the reset time removes the sensors instead.
        if (strikes >= config.sculkQuarantineStrikesToRemove) {
            removeMachine(center, stats, strikes, reason);
            return;
        }

        // Quarantine and strikes still update during the cooldown; only the log entry and sign are
        // limited to one per area per sculkLogCooldownMillis.
        if (!logCooldownUntil.active(centerKey, now)) {
            logCooldownUntil.put(centerKey, now + config.sculkLogCooldownMillis);
            String details = stats.toDetectionDetails(config, reason)
                    + config.formatLogger(config.detailsSculkSensorQuarantine,
                    "{strikes}", String.valueOf(strikes),
                    "{strikesToRemove}", String.valueOf(config.sculkQuarantineStrikesToRemove));
            LagMachineLog log = logManager.logMachine(config.titlesSculkSensor, center, details);
            logBlockedMachine(center, stats, strikes, alreadyQuarantined, log);
            signManager.place(center, log);
        }
    }

    /**
     * Removal always logs and places a sign, ignoring the cooldown, then drops the area's strike
     * and cooldown entries so counting starts over; quarantine entries stay until they expire.
     */
    private void removeMachine(Block center, SculkSensorStats stats, int strikes, String reason) {
        // The log is created first because removeSensors receives it; the same log is then passed
        // to logMachine and to the sign.
        LagMachineLog log = logManager.createLog(center);
        int removed = scanner.removeSensors(center, log, database);
        String details = stats.toDetectionDetails(config, reason)
                + config.formatLogger(config.detailsSculkSensorRemoved,
                "{strikes}", String.valueOf(strikes),
                "{strikesToRemove}", String.valueOf(config.sculkQuarantineStrikesToRemove),
                "{removed}", String.valueOf(removed));
        logManager.logMachine(log, config.titlesSculkSensorRemoved, center, details);

        AreaKey centerKey = AreaKey.from(center);
        quarantineStrikes.remove(centerKey);
        logCooldownUntil.remove(centerKey);
        logRemovedMachine(center, stats, removed, strikes, log);
        signManager.place(center, log);
    }

    /**
     * A count whose last strike is older than the reset time drops to 0 first. With a reset of
     * 60000, a last strike at 10000 and now 80000, the count becomes 0 and then 1. When the area
     * is already quarantined, nothing is added and lastStrikeAt is unchanged.
     */
    private int countQuarantineStrike(AreaKey key, long now, boolean alreadyQuarantined) {
        QuarantineStrike strike = quarantineStrikes.get(key);
        if (strike == null) {
            strike = new QuarantineStrike();
            quarantineStrikes.put(key, strike);
        }

        if (now - strike.lastStrikeAt > config.sculkQuarantineStrikeResetMillis) {
            strike.count = 0;
        }

        if (!alreadyQuarantined) {
            strike.count++;
            strike.lastStrikeAt = now;
        }

        return strike.count;
    }

    private void logBlockedMachine(Block center, SculkSensorStats stats, int strikes, boolean alreadyQuarantined,
                                   LagMachineLog log) {
        logManager.warning(logManager.formatMachine(config.loggerSculkSensorBlocked, center, log,
                "{strikes}", String.valueOf(strikes),
                "{strikesToRemove}", String.valueOf(config.sculkQuarantineStrikesToRemove),
                "{alreadyQuarantined}", String.valueOf(alreadyQuarantined),
                "{details}", stats.toLogDetails(config)));
    }

    private void logRemovedMachine(Block center, SculkSensorStats stats, int removed, int strikes, LagMachineLog log) {
        logManager.warning(logManager.formatMachine(config.loggerSculkSensorRemoved, center, log,
                "{strikes}", String.valueOf(strikes),
                "{strikesToRemove}", String.valueOf(config.sculkQuarantineStrikesToRemove),
                "{removed}", String.valueOf(removed),
                "{details}", stats.toLogDetails(config)));
    }

    private void cleanupMaps(long now) {
        // Runs at most once per sculkMapCleanupIntervalMillis, whatever the event rate.
        if (now < nextMapCleanupAt) {
            return;
        }
        nextMapCleanupAt = now + config.sculkMapCleanupIntervalMillis;
        // Only windows more than four window lengths old are dropped; younger stale windows are
        // restarted on access anyway.
        ActivityWindows.expire(activityWindows, config.sculkActiveWindowMillis * 4L, now);
        removeExpiredStrikes(now);
        sensorRegionUntil.expire(now);
        quarantineUntil.expire(now);
        logCooldownUntil.expire(now);
    }

    /**
     * Uses the same age rule as countQuarantineStrike, so only entries that would be zeroed on
     * their next strike are dropped.
     */
    private void removeExpiredStrikes(long now) {
        Iterator<Map.Entry<AreaKey, QuarantineStrike>> iterator = quarantineStrikes.entrySet().iterator();
        while (iterator.hasNext()) {
            QuarantineStrike strike = iterator.next().getValue();
            if (now - strike.lastStrikeAt > config.sculkQuarantineStrikeResetMillis) {
                iterator.remove();
            }
        }
    }
}
