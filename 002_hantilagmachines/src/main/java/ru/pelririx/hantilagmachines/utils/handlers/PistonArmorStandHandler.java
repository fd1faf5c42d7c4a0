/*
 * Detects and shuts down machines that combine pistons with armor stands, reacting to three server
 * events: armor stand spawns, placement of configured machine-part blocks, and piston movement.
 * Each path scans the surroundings with PistonArmorStandScanner and, when a pattern matches, calls
 * blockMachine. blockMachine quarantines the nearby region, logs the detection and schedules
 * removal of the stands and parts, followed by a protection sign. Piston events are first counted
 * in per-cell activity windows, so scans run only once activity crosses configured thresholds. The
 * maps are pruned lazily by cleanupMaps as handlers run, and state lives in plain fields,
 * including a HashMap and one Location buffer reused by every lookup.
 */
package ru.pelririx.hantilagmachines.utils.handlers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.ArmorStand;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.plugin.java.JavaPlugin;

import ru.pelririx.hantilagmachines.config.Config;
import ru.pelririx.hantilagmachines.hooks.WorldGuardHook;
import ru.pelririx.hantilagmachines.managers.LagLogManager;
import ru.pelririx.hantilagmachines.managers.ProtectionSignManager;
import ru.pelririx.hantilagmachines.storage.LagMachineDatabase;
import ru.pelririx.hantilagmachines.utils.LagMachineLog;
import ru.pelririx.hantilagmachines.utils.RegionKey;
import ru.pelririx.hantilagmachines.utils.activity.ActivityWindow;
import ru.pelririx.hantilagmachines.utils.activity.ActivityWindowCleaner;
import ru.pelririx.hantilagmachines.utils.cache.ExpiringMap;
import ru.pelririx.hantilagmachines.utils.enums.LagCheck;
import ru.pelririx.hantilagmachines.utils.enums.PistonArmorStandCleanupMode;
import ru.pelririx.hantilagmachines.utils.quarantine.RegionQuarantine;
import ru.pelririx.hantilagmachines.utils.removal.BlockRemoval;
import ru.pelririx.hantilagmachines.utils.removal.EntityRemoval;
import ru.pelririx.hantilagmachines.utils.scanner.PistonArmorStandScanner;
import ru.pelririx.hantilagmachines.utils.stats.PistonArmorStandDensity;
import ru.pelririx.hantilagmachines.utils.stats.PistonArmorStandStats;

public final class PistonArmorStandHandler {
    private final JavaPlugin plugin;
    private final LagLogManager logManager;
    private final ProtectionSignManager signManager;
    private final LagMachineDatabase database;
    private final Config config;
    private final WorldGuardHook worldGuardHook;
    private final PistonArmorStandScanner scanner;
    /**
     * Reused as the out-parameter of every getLocation call to avoid allocating; each use refills
     * it just before reading, so a value obtained earlier must not be relied on after another
     * getLocation(locationBuffer).
     */
    private final Location locationBuffer = new Location(null, 0, 0, 0);

    /**
     * Piston event counters keyed by 16-block cell (coordinates shifted right by 4), fetched or
     * created in activityWindow and pruned in cleanupMaps.
     */
    private final Map<RegionKey, ActivityWindow> activityWindows = new HashMap<>();
    /**
     * Holds quarantine expiry times written by RegionQuarantine.mark; while one is active for a
     * cell, spawns there are cancelled and piston events there return true.
     */
    private final ExpiringMap<RegionKey> quarantineUntil = new ExpiringMap<>();
    /**
     * Per center cell, the time before which a repeat detection only refreshes the quarantine and
     * does not log or schedule another removal.
     */
    private final ExpiringMap<RegionKey> cleanupCooldownUntil = new ExpiringMap<>();
    /**
     * Earliest time the next pruning may run; it starts at zero, so the first handler call prunes.
     */
    private long nextMapCleanupAt;
    /**
     * Largest quarantine expiry ever set; once now passes it, quarantined returns false without
     * consulting the map.
     */
    private long latestQuarantineExpiresAt;

    // Last looked-up activity window, reused while pistons keep firing in the same region
    private World recentActivityWorld;
    private int recentActivityX;
    private int recentActivityY;
    private int recentActivityZ;
    private ActivityWindow recentActivityWindow;

    public PistonArmorStandHandler(JavaPlugin plugin,
                                   LagLogManager logManager,
                                   ProtectionSignManager signManager,
                                   LagMachineDatabase database,
                                   Config config,
                                   WorldGuardHook worldGuardHook) {
        this.plugin = plugin;
        this.logManager = logManager;
        this.signManager = signManager;
        this.database = database;
        this.config = config;
        this.worldGuardHook = worldGuardHook;
        this.scanner = new PistonArmorStandScanner(config);
    }

    /**
     * Drops tracked windows, quarantines and cooldowns, and clears the cached window too, so it
     * cannot outlive the cleared map.
     */
    public void onDisable() {
        activityWindows.clear();
        quarantineUntil.clear();
        cleanupCooldownUntil.clear();
        latestQuarantineExpiresAt = 0;
        recentActivityWorld = null;
        recentActivityWindow = null;
    }

    /**
     * Cancels armor stand spawns inside a quarantined cell without scanning; otherwise scans
     * around the stand and cancels the spawn and blocks the machine when the dense pattern or the
     * regular spawn pattern matches.
     */
    public void handleArmorStandSpawn(EntitySpawnEvent event) {
        if (!(event.getEntity() instanceof ArmorStand)) {
            return;
        }

        Location location = event.getEntity().getLocation(locationBuffer);
        if (worldGuardHook.bypass(location, LagCheck.PISTON_ARMOR_STAND)) {
            return;
        }

        long now = System.currentTimeMillis();
        cleanupMaps(now);

        RegionKey key = RegionKey.from(location);
        if (quarantineUntil.active(key, now)) {
            event.setCancelled(true);
            return;
        }

        PistonArmorStandStats stats = scanner.scan(location);
        // The dense pattern is tested first so dense machines get the wider DENSE cleanup radii
        // and the dense reason instead of the standard ones.
        if (stats.matchesDenseSpawnPattern(config)) {
            event.setCancelled(true);
            blockMachine(location.getBlock(), stats, now, config.reasonsPistonArmorStandDense, PistonArmorStandCleanupMode.DENSE);
            return;
        }

        // Neither pattern matched, so the spawn proceeds untouched.
        if (stats.missesSpawnPattern(config)) {
            return;
        }

        event.setCancelled(true);

        blockMachine(location.getBlock(), stats, now, config.reasonsPistonArmorStandSpawn, PistonArmorStandCleanupMode.STANDARD);
    }

    /**
     * Reacts only to configured machine-part materials; the clock is read and the maps pruned only
     * on the branches that go on to block.
     */
    public void handleBlockPlace(BlockPlaceEvent event) {
        Block block = event.getBlockPlaced();
        if (!config.materialsPistonArmorParts.contains(block.getType())) {
            return;
        }

        if (worldGuardHook.bypass(block, LagCheck.PISTON_ARMOR_STAND)) {
            return;
        }

        PistonArmorStandStats stats = scanner.scan(block.getLocation(locationBuffer));
        if (stats.matchesDenseSpawnPattern(config)) {
            long now = System.currentTimeMillis();
            cleanupMaps(now);
            event.setCancelled(true);
            blockMachine(block, stats, now, config.reasonsPistonArmorStandDense, PistonArmorStandCleanupMode.DENSE);
            return;
        }

        if (stats.missesSpawnPattern(config)) {
            return;
        }

        long now = System.currentTimeMillis();
        cleanupMaps(now);
        event.setCancelled(true);
        blockMachine(block, stats, now, config.reasonsPistonArmorStandBuild, PistonArmorStandCleanupMode.STANDARD);
    }

    /**
     * Returns true when the piston's cell is quarantined or a machine was just blocked, false
     * otherwise. Below pistonArmorDenseEventsToScan nothing is scanned; from there a density scan
     * runs at most once per scan cooldown unless the last one marked a dense candidate; from
     * pistonArmorActiveEventsToBlock both scans run on every event. With thresholds 5 and 20,
     * events 1 to 4 return false at once and events 20 onward always scan.
     */
    public boolean handlePiston(Block piston, List<Block> movedBlocks) {
        long now = System.currentTimeMillis();
        cleanupMaps(now);
        if (worldGuardHook.bypass(piston, LagCheck.PISTON_ARMOR_STAND)) {
            return false;
        }

        if (quarantined(piston, now)) {
            return true;
        }

        ActivityWindow window = activityWindow(piston, now);
        // A window older than pistonArmorActiveWindowMillis starts over, so the counter measures a
        // burst within that time, not a lifetime total.
        if (now - window.startedAt > config.pistonArmorActiveWindowMillis) {
            window.reset(now);
        }
        window.events++;

        boolean activeScan = window.events >= config.pistonArmorActiveEventsToBlock;
        if (window.events < config.pistonArmorDenseEventsToScan && !activeScan) {
            return false;
        }

        if (!activeScan && !window.denseCandidate && now < window.nextScanAt) {
            return false;
        }

        // Scans around the farthest moved block rather than the piston itself.
        Block scanCenter = scanCenter(piston, movedBlocks);
        // A bypassed scan center resets the window so the count does not keep climbing toward a
        // full scan.
        if (worldGuardHook.bypass(scanCenter, LagCheck.PISTON_ARMOR_STAND)) {
            window.reset(now);
            return false;
        }

        PistonArmorStandDensity density = scanner.density(scanCenter.getLocation(locationBuffer));
        // Recomputed on every scan; while true, later events skip the cooldown check and scan
        // again immediately.
        window.denseCandidate = density.standsPerBlock() >= config.pistonArmorDenseWatchStandsPerBlock;
        // Too few physical stands nearby: restart counting and delay the next density scan by the
        // cooldown.
        if (density.physicalStands() < scanner.minimumRelevantArmorStands) {
            window.reset(now);
            window.nextScanAt = now + config.pistonArmorScanCooldownMillis;
            return false;
        }

        if (!window.denseCandidate) {
            window.nextScanAt = now + config.pistonArmorScanCooldownMillis;
        }

        // Dense check around the center reported by the density scan, independent of the active
        // threshold; a match blocks with DENSE cleanup.
        if (density.center() != null
                && density.standsPerBlock() >= config.pistonArmorDensePistonMinStandsPerBlock
                && !worldGuardHook.bypass(density.center(), LagCheck.PISTON_ARMOR_STAND)) {
            PistonArmorStandStats stats = scanner.scan(density.center().getLocation(locationBuffer));
            if (stats.matchesDensePistonPattern(config)) {
                blockMachine(density.center(), stats, now, config.reasonsPistonArmorStandDense, PistonArmorStandCleanupMode.DENSE);
                window.reset(now);
                return true;
            }
        }

        // Below the active threshold only the dense check can block.
        if (!activeScan) {
            return false;
        }
        // Also pushes back the next density scan, which matters once a reset drops the count below
        // the active threshold.
        window.nextScanAt = now + config.pistonArmorScanCooldownMillis;

        PistonArmorStandStats stats = scanner.scan(scanCenter.getLocation(locationBuffer));
        if (stats.matchesPistonPattern(config)) {
            blockMachine(scanCenter, stats, now, config.reasonsPistonArmorStandPiston, PistonArmorStandCleanupMode.STANDARD);
            window.reset(now);
            return true;
        }

        // Neither the piston pattern nor the active-base pattern matched: restart counting and
        // return false.
        if (!stats.matchesActiveBasePattern(config)) {
            window.reset(now);
            return false;
        }

        // The active-base pattern blocks with its own reason, still in STANDARD mode.
        blockMachine(scanCenter, stats, now, config.reasonsPistonArmorStandActive, PistonArmorStandCleanupMode.STANDARD);
        window.reset(now);
        return true;
    }

    // Picks the moved block farthest from the piston (Manhattan distance), or the piston itself
    private Block scanCenter(Block piston, List<Block> movedBlocks) {
        // Ties keep the earlier block and an empty list returns the piston; e.g. piston at 0,64,0
        // with moved blocks at 1,64,0 and 2,64,0 yields 2,64,0 (distance 2).
        Block result = piston;
        int maxDistance = 0;

        for (Block block : movedBlocks) {
            int distance = Math.abs(block.getX() - piston.getX())
                    + Math.abs(block.getY() - piston.getY())
                    + Math.abs(block.getZ() - piston.getZ());
            if (distance > maxDistance) {
                result = block;
                maxDistance = distance;
            }
        }
        return result;
    }

    /**
     * Quarantine is marked on every call; logging and removal happen only when the center's cell
     * is off cleanup cooldown, so repeated detections of one machine within
     * pistonArmorCleanupCooldownMillis give a single log entry and removal.
     */
    private void blockMachine(Block center, PistonArmorStandStats stats, long now, String reason, PistonArmorStandCleanupMode cleanupMode) {
        long quarantineExpiresAt = now + config.pistonArmorQuarantineMillis;
        // Kept as a maximum so a shorter, later quarantine never lowers the bound used by
        // quarantined.
        latestQuarantineExpiresAt = Math.max(latestQuarantineExpiresAt, quarantineExpiresAt);
        RegionQuarantine.mark(center,
                config.pistonArmorQuarantineRadiusXz,
                config.pistonArmorQuarantineRadiusY,
                quarantineExpiresAt,
                quarantineUntil);

        RegionKey centerKey = RegionKey.from(center);
        if (!cleanupCooldownUntil.active(centerKey, now)) {
            cleanupCooldownUntil.put(centerKey, now + config.pistonArmorCleanupCooldownMillis);

            LagMachineLog log = logManager.logMachine(config.titlesPistonArmorStand,
                    center,
                    stats.toDetectionDetails(config, reason));
            // Removal runs in a later server tick through the scheduler, capturing the Block
            // rather than the shared location buffer, which later calls overwrite.
            Bukkit.getScheduler().runTask(plugin, () -> removeMachine(center, stats, log, cleanupMode));
        }
    }

    /**
     * Removes stands, then parts, within the mode's radii, reports both counts through the
     * configured logger template, and finally places a protection sign at the center tied to this
     * log.
     */
    private void removeMachine(Block center, PistonArmorStandStats stats, LagMachineLog log, PistonArmorStandCleanupMode cleanupMode) {
        int removedArmorStands = removeArmorStands(center.getLocation(locationBuffer), log, cleanupMode);
        int removedMachineParts = removeMachineParts(center, log, cleanupMode);
        logManager.warning(logManager.formatMachine(config.loggerPistonArmorStandBlocked,
                center,
                log,
                "{removedArmorStands}",
                String.valueOf(removedArmorStands),
                "{removedMachineParts}",
                String.valueOf(removedMachineParts),
                "{details}",
                stats.toLogDetails(config)));
        signManager.place(center, log);
    }

    /**
     * Passes at most pistonArmorMaxRemovedArmorStands ArmorStand entities accepted by
     * scanner::physicalArmorStand to EntityRemoval.removeSaved with the database and log; the
     * returned count goes into the log message.
     */
    private int removeArmorStands(Location center, LagMachineLog log, PistonArmorStandCleanupMode cleanupMode) {
        return EntityRemoval.removeSaved(database,
                log,
                center,
                radiusXz(cleanupMode),
                radiusY(cleanupMode),
                ArmorStand.class,
                config.pistonArmorMaxRemovedArmorStands,
                scanner::physicalArmorStand,
                null);
    }

    /**
     * Same radii for blocks of the configured part materials, capped at
     * pistonArmorMaxRemovedMachineParts.
     */
    private int removeMachineParts(Block center, LagMachineLog log, PistonArmorStandCleanupMode cleanupMode) {
        return BlockRemoval.removeSaved(database,
                log,
                center,
                radiusXz(cleanupMode),
                radiusY(cleanupMode),
                config.pistonArmorMaxRemovedMachineParts,
                config.materialsPistonArmorParts);
    }

    /**
     * DENSE mode uses the separate dense radii; any other mode falls back to the standard ones.
     */
    private int radiusXz(PistonArmorStandCleanupMode cleanupMode) {
        return cleanupMode == PistonArmorStandCleanupMode.DENSE
                ? config.pistonArmorDenseCleanupRadiusXz
                : config.pistonArmorCleanupRadiusXz;
    }

    private int radiusY(PistonArmorStandCleanupMode cleanupMode) {
        return cleanupMode == PistonArmorStandCleanupMode.DENSE
                ? config.pistonArmorDenseCleanupRadiusY
                : config.pistonArmorCleanupRadiusY;
    }

    /**
     * Cells span 16 blocks per axis; the arithmetic shift floors negatives, so x = -1 falls in
     * cell -1 and x = 17 in cell 1. Consecutive pistons in the same cell reuse the cached window
     * without building a RegionKey or touching the map.
     */
    private ActivityWindow activityWindow(Block block, long now) {
        World world = block.getWorld();
        int regionX = block.getX() >> 4;
        int regionY = block.getY() >> 4;
        int regionZ = block.getZ() >> 4;

        // Worlds are compared by identity, matching the instance cached below.
        if (recentActivityWindow != null
                && recentActivityWorld == world
                && recentActivityX == regionX
                && recentActivityY == regionY
                && recentActivityZ == regionZ) {
            return recentActivityWindow;
        }

        RegionKey key = new RegionKey(world.getUID(), regionX, regionY, regionZ);
        ActivityWindow window = ActivityWindow.select(activityWindows, key, now);
        recentActivityWorld = world;
        recentActivityX = regionX;
        recentActivityY = regionY;
        recentActivityZ = regionZ;
        recentActivityWindow = window;
        return window;
    }

    /**
     * The cheap time comparison runs first so the map is consulted only while some quarantine may
     * still be live.
     */
    private boolean quarantined(Block block, long now) {
        return now < latestQuarantineExpiresAt && quarantineUntil.active(RegionKey.from(block), now);
    }

    /**
     * Runs at most once per pistonArmorMapCleanupIntervalMillis and passes four times the active
     * window length, e.g. 8000 ms for 2000 ms, to ActivityWindowCleaner.
     */
    private void cleanupMaps(long now) {
        if (now < nextMapCleanupAt) {
            return;
        }

        nextMapCleanupAt = now + config.pistonArmorMapCleanupIntervalMillis;
        ActivityWindowCleaner.expire(activityWindows, config.pistonArmorActiveWindowMillis * 4L, now);
        quarantineUntil.expire(now);
        cleanupCooldownUntil.expire(now);
    }
}
