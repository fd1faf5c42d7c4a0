/*
 * Finds sculk sensor machines and escalates from quarantine to removal. Placing a sensor, or a
 * redstone change on one, can trigger a scan; redstone changes add weighted events to an activity
 * window kept per 16x16 column area, and a scan runs once enough events build up and the cooldown
 * has passed. A match calls blockMachine, which quarantines nearby regions and counts a strike for
 * each new quarantine in the area; at the configured strike count the scanner removes the sensors
 * instead of only logging. While a quarantine holds, redstone output from sensors is forced to 0
 * and physics updates from sensor types are cancelled. Expiring maps and strike records are pruned
 * by cleanupMaps at most once per interval.
 */
package ru.pelririx.hantilagmachines.utils.handlers;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.event.block.BlockPhysicsEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.BlockRedstoneEvent;

import ru.pelririx.hantilagmachines.config.Config;
import ru.pelririx.hantilagmachines.hooks.WorldGuardHook;
import ru.pelririx.hantilagmachines.managers.LagLogManager;
import ru.pelririx.hantilagmachines.managers.ProtectionSignManager;
import ru.pelririx.hantilagmachines.storage.LagMachineDatabase;
import ru.pelririx.hantilagmachines.utils.AreaKey;
import ru.pelririx.hantilagmachines.utils.LagMachineLog;
import ru.pelririx.hantilagmachines.utils.RegionKey;
import ru.pelririx.hantilagmachines.utils.activity.ActivityWindow;
import ru.pelririx.hantilagmachines.utils.activity.ActivityWindowCleaner;
import ru.pelririx.hantilagmachines.utils.cache.ExpiringMap;
import ru.pelririx.hantilagmachines.utils.enums.LagCheck;
import ru.pelririx.hantilagmachines.utils.quarantine.QuarantineStrike;
import ru.pelririx.hantilagmachines.utils.quarantine.RegionQuarantine;
import ru.pelririx.hantilagmachines.utils.scanner.SculkSensorScanner;
import ru.pelririx.hantilagmachines.utils.stats.SculkSensorStats;

public final class SculkSensorHandler {
    private final LagLogManager logManager;
    private final ProtectionSignManager signManager;
    private final LagMachineDatabase database;
    private final Config config;
    private final WorldGuardHook worldGuardHook;
    private final SculkSensorScanner scanner;
    /**
     * True only when the scanner reports at least one sensor material; the constructor logs which
     * case applies.
     */
    public final boolean available;

    /**
     * Keyed by world and column area (x and z shifted right by 4), so height plays no part in
     * grouping.
     */
    private final Map<AreaKey, ActivityWindow> activityWindows = new HashMap<>();
    private final ExpiringMap<RegionKey> quarantineUntil = new ExpiringMap<>();
    /**
     * Strike count and last strike time per area; an entry is dropped when its machine is removed
     * or it grows older than the strike reset interval.
     */
    private final Map<AreaKey, QuarantineStrike> quarantineStrikes = new HashMap<>();
    /**
     * Limits warnings and sign placement to one per area per cooldown.
     */
    private final ExpiringMap<AreaKey> logCooldownUntil = new ExpiringMap<>();

    private long nextMapCleanupAt;
    /**
     * Doubles as a flag: 0 means no quarantine is pending, which lets handlePhysics return at
     * once.
     */
    private long latestQuarantineExpiresAt;
    private World recentActivityWorld;
    private int recentActivityX;
    private int recentActivityZ;
    private ActivityWindow recentActivityWindow;

    public SculkSensorHandler(
            LagLogManager logManager,
            ProtectionSignManager signManager,
            LagMachineDatabase database,
            Config config,
            WorldGuardHook worldGuardHook
    ) {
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
        quarantineUntil.clear();
        quarantineStrikes.clear();
        logCooldownUntil.clear();
        latestQuarantineExpiresAt = 0L;
        recentActivityWorld = null;
        recentActivityWindow = null;
    }

    public void handleBlockPlace(BlockPlaceEvent event) {
        Block block = event.getBlockPlaced();
        // The lookup table is indexed by Material ordinal, which makes the type test a single
        // array read.
        if (!scanner.sensorTypesByOrdinal[block.getType().ordinal()]) {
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
        // The placement itself is not cancelled; the build is quarantined and may be removed later
        // through strikes.
        cleanupMaps(now);
        blockMachine(block, stats, now, config.reasonsSculkSensorBuild);
    }

    public void handleRedstone(BlockRedstoneEvent event, Block block, Material type) {
        if (!scanner.sensorTypesByOrdinal[type.ordinal()]) {
            return;
        }
        if (worldGuardHook.bypass(block, LagCheck.SCULK_SENSOR)) {
            return;
        }

        long now = System.currentTimeMillis();
        cleanupMaps(now);
        if (quarantined(block, now)) {
            event.setNewCurrent(0);
            return;
        }

        ActivityWindow window = activityWindow(block, now);
        // Each event adds the configured weight, so with weight 2 and a scan threshold of 10, five
        // events are enough.
        window.events += config.sculkActiveRedstoneEventWeight;
        if (event.getOldCurrent() != event.getNewCurrent()) {
            window.powerChanges++;
        }

        // The signal is cut only for the event that led to the block; quarantine handles the
        // events after it.
        if (tryBlockActiveMachine(block, window, now, config.reasonsSculkSensorRedstone)) {
            event.setNewCurrent(0);
        }
    }

    public void handlePhysics(BlockPhysicsEvent event) {
        // Most physics events stop here while no quarantine is pending.
        if (latestQuarantineExpiresAt == 0L) {
            return;
        }
        // Only changes to a sensor type are filtered, and the quarantine check then uses the
        // source block's region.
        if (!scanner.sensorTypesByOrdinal[event.getChangedType().ordinal()]) {
            return;
        }

        Block sensor = event.getSourceBlock();
        long now = System.currentTimeMillis();
        // Past the latest deadline every quarantine has expired, so the flag goes back to 0 to
        // restore the fast path.
        if (now >= latestQuarantineExpiresAt) {
            latestQuarantineExpiresAt = 0L;
            return;
        }
        if (!quarantineUntil.active(RegionKey.from(sensor), now)) {
            return;
        }
        if (worldGuardHook.bypass(sensor, LagCheck.SCULK_SENSOR)) {
            return;
        }

        event.setCancelled(true);
    }

    private ActivityWindow activityWindow(Block block, long now) {
        World world = block.getWorld();
        int areaX = block.getX() >> 4;
        int areaZ = block.getZ() >> 4;
        ActivityWindow window = recentActivityWindow;
        // Look up a new window only when activity moves to another 16x16 area.
        if (window == null || recentActivityWorld != world || recentActivityX != areaX || recentActivityZ != areaZ) {
            AreaKey key = AreaKey.of(world.getUID(), areaX, areaZ);
            window = ActivityWindow.select(activityWindows, key, now);
            recentActivityWorld = world;
            recentActivityX = areaX;
            recentActivityZ = areaZ;
            recentActivityWindow = window;
        }
        // Expiry is checked on lookup, so a stale window is reset before the caller adds the
        // current event.
        if (now - window.startedAt > config.sculkActiveWindowMillis) {
            window.reset(now);
        }
        return window;
    }

    private boolean quarantined(Block block, long now) {
        return now < latestQuarantineExpiresAt && quarantineUntil.active(RegionKey.from(block), now);
    }

    private boolean tryBlockActiveMachine(Block center, ActivityWindow window, long now, String reason) {
        int totalEvents = window.events;
        // A scan starts at the lower of the two thresholds; with 20 to scan and 50 extreme, 20
        // events are enough.
        if (totalEvents < config.sculkActiveEventsToScan && totalEvents < config.sculkExtremeEventsToBlock) {
            return false;
        }
        if (now < window.nextScanAt) {
            return false;
        }

        // The cooldown is set before scanning, so a failed scan also waits a full cooldown.
        window.nextScanAt = now + config.sculkActiveScanCooldownMillis;
        SculkSensorStats stats = scanner.scan(center);
        if (!stats.matchesActivePattern(totalEvents, window.powerChanges, config)) {
            // An extreme count that still doesn't match restarts the window, so later scans see
            // fresh numbers.
            if (totalEvents >= config.sculkExtremeEventsToBlock) {
                window.reset(now);
            }
            return false;
        }

        blockMachine(center, stats, now, reason);
        return true;
    }

    private void blockMachine(Block center, SculkSensorStats stats, long now, String reason) {
        // Read before RegionQuarantine.mark, which would otherwise always make this true.
        boolean alreadyQuarantined = quarantineUntil.active(RegionKey.from(center), now);
        long quarantineExpiresAt = now + config.sculkQuarantineMillis;
        latestQuarantineExpiresAt = Math.max(latestQuarantineExpiresAt, quarantineExpiresAt);
        RegionQuarantine.mark(
                center,
                config.sculkQuarantineRadiusXz,
                config.sculkQuarantineRadiusY,
                quarantineExpiresAt,
                quarantineUntil
        );

        AreaKey centerKey = AreaKey.from(center);
        int strikes = countQuarantineStrike(centerKey, now, alreadyQuarantined);
        // Removal bypasses the log cooldown, so reaching the strike count always removes the
        // sensors and logs it.
        if (strikes >= config.sculkQuarantineStrikesToRemove) {
            removeMachine(center, stats, strikes, reason);
            return;
        }

        if (logCooldownUntil.active(centerKey, now)) {
            return;
        }
        logCooldownUntil.put(centerKey, now + config.sculkLogCooldownMillis);

        String details = stats.toDetectionDetails(config, reason)
                + config.formatLogger(
                config.detailsSculkSensorQuarantine,
                "{strikes}", String.valueOf(strikes),
                "{strikesToRemove}", String.valueOf(config.sculkQuarantineStrikesToRemove)
        );
        LagMachineLog log = logManager.logMachine(config.titlesSculkSensor, center, details);
        logBlockedMachine(center, stats, strikes, alreadyQuarantined, log);
        signManager.place(center, log);
    }

    /**
     * The log is created before removal and passed to the scanner with the database, so removed
     * blocks are recorded under it; clearing the strike and log cooldown lets the area start fresh
     * while the quarantine stays.
     */
    private void removeMachine(Block center, SculkSensorStats stats, int strikes, String reason) {
        LagMachineLog log = logManager.createLog(center);
        int removed = scanner.removeSensors(center, log, database);
        String details = stats.toDetectionDetails(config, reason)
                + config.formatLogger(
                config.detailsSculkSensorRemoved,
                "{strikes}", String.valueOf(strikes),
                "{strikesToRemove}", String.valueOf(config.sculkQuarantineStrikesToRemove),
                "{removed}", String.valueOf(removed)
        );
        logManager.logMachine(log, config.titlesSculkSensorRemoved, center, details);
        AreaKey centerKey = AreaKey.from(center);
        quarantineStrikes.remove(centerKey);
        logCooldownUntil.remove(centerKey);

        logRemovedMachine(center, stats, removed, strikes, log);
        signManager.place(center, log);
    }

    /**
     * With a 60000 ms reset, a last strike at 10000 and a call at 80000, the count drops to 0 and
     * then rises to 1; a call during an existing quarantine adds no strike and returns the current
     * count.
     */
    private int countQuarantineStrike(AreaKey key, long now, boolean alreadyQuarantined) {
        QuarantineStrike strike = quarantineStrikes.computeIfAbsent(key, k -> new QuarantineStrike());
        if (now - strike.lastStrikeAt > config.sculkQuarantineStrikeResetMillis) {
            strike.count = 0;
        }
        if (!alreadyQuarantined) {
            strike.count++;
            strike.lastStrikeAt = now;
        }
        return strike.count;
    }

    private void logBlockedMachine(
            Block center,
            SculkSensorStats stats,
            int strikes,
            boolean alreadyQuarantined,
            LagMachineLog log
    ) {
        logManager.warning(
                logManager.formatMachine(
                        config.loggerSculkSensorBlocked,
                        center,
                        log,
                        "{strikes}", String.valueOf(strikes),
                        "{strikesToRemove}", String.valueOf(config.sculkQuarantineStrikesToRemove),
                        "{alreadyQuarantined}", String.valueOf(alreadyQuarantined),
                        "{details}", stats.toLogDetails(config)
                )
        );
    }

    private void logRemovedMachine(Block center, SculkSensorStats stats, int removed, int strikes, LagMachineLog log) {
        logManager.warning(
                logManager.formatMachine(
                        config.loggerSculkSensorRemoved,
                        center,
                        log,
                        "{strikes}", String.valueOf(strikes),
                        "{strikesToRemove}", String.valueOf(config.sculkQuarantineStrikesToRemove),
                        "{removed}", String.valueOf(removed),
                        "{details}", stats.toLogDetails(config)
                )
        );
    }

    private void cleanupMaps(long now) {
        if (now < nextMapCleanupAt) {
            return;
        }
        nextMapCleanupAt = now + config.sculkMapCleanupIntervalMillis;
        // Activity windows are kept for four active windows, longer than they can still count.
        ActivityWindowCleaner.expire(activityWindows, config.sculkActiveWindowMillis * 4L, now);
        removeExpiredStrikes(now);
        quarantineUntil.expire(now);
        logCooldownUntil.expire(now);
    }

    /**
     * Uses the same age test as countQuarantineStrike, so a dropped entry would have been reset to
     * 0 at its next use anyway.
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
