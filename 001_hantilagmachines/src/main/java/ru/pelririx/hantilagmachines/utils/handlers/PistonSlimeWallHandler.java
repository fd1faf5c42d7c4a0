/*
 * Detects piston and slime wall machines from block placement and piston pushes. Placing a
 * configured part must first pass a quick local density test before the full radius scan runs.
 * Pushes that move a configured part are counted per region, and a scan runs once the window
 * threshold and the scan cooldown allow it. Both paths share blockMachine, which quarantines a box
 * around the center. Outside the cleanup cooldown it also logs the detection and schedules removal
 * of configured parts plus a protection sign. Only blocks are removed here; no entities are
 * touched.
 */
package ru.pelririx.hantilagmachines.utils.handlers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.block.Block;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.plugin.java.JavaPlugin;

import ru.pelririx.hantilagmachines.config.Config;
import ru.pelririx.hantilagmachines.hooks.WorldGuardHook;
import ru.pelririx.hantilagmachines.managers.LagLogManager;
import ru.pelririx.hantilagmachines.managers.ProtectionSignManager;
import ru.pelririx.hantilagmachines.storage.LagMachineDatabase;
import ru.pelririx.hantilagmachines.utils.LagCheck;
import ru.pelririx.hantilagmachines.utils.LagMachineLog;
import ru.pelririx.hantilagmachines.utils.RegionKey;
import ru.pelririx.hantilagmachines.utils.activity.ActivityWindow;
import ru.pelririx.hantilagmachines.utils.activity.ActivityWindowCleaner;
import ru.pelririx.hantilagmachines.utils.cache.ExpiringMap;
import ru.pelririx.hantilagmachines.utils.quarantine.RegionQuarantine;
import ru.pelririx.hantilagmachines.utils.removal.BlockRemoval;
import ru.pelririx.hantilagmachines.utils.scanner.PistonSlimeWallScanner;
import ru.pelririx.hantilagmachines.utils.stats.PistonSlimeWallStats;

public final class PistonSlimeWallHandler {

    private final JavaPlugin plugin;
    private final LagLogManager logManager;
    private final ProtectionSignManager signManager;
    private final LagMachineDatabase database;
    private final Config config;
    private final WorldGuardHook worldGuardHook;
    private final PistonSlimeWallScanner scanner;

    private final Map<RegionKey, ActivityWindow> activityWindows = new HashMap<>();
    private final ExpiringMap<RegionKey> quarantineUntil = new ExpiringMap<>();
    private final ExpiringMap<RegionKey> cleanupCooldownUntil = new ExpiringMap<>();

    private long nextMapCleanupAt = 0;

    public PistonSlimeWallHandler(JavaPlugin plugin,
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
        this.scanner = new PistonSlimeWallScanner(config);
    }

    public void onDisable() {
        activityWindows.clear();
        quarantineUntil.clear();
        cleanupCooldownUntil.clear();
    }

    public void handleBlockPlace(BlockPlaceEvent event) {
        Block block = event.getBlockPlaced();
        // Only placements of configured slime-wall materials are considered.
        if (!config.materialsPistonSlimeParts.contains(block.getType())) {
            return;
        }

        if (worldGuardHook.bypass(block, LagCheck.PISTON_SLIME_WALL)) {
            return;
        }

        // denseLocalMachine is the first filter. The wider scan with the configured radii runs
        // only when it passes.
        if (!scanner.denseLocalMachine(block)) {
            return;
        }

        PistonSlimeWallStats stats = scanner.scan(
                block,
                config.pistonSlimeScanRadiusXz,
                config.pistonSlimeScanRadiusY
        );

        if (!stats.matchesBuildPattern(config)) {
            return;
        }

        // The clock is read and the maps pruned only after a confirmed match.
        long now = System.currentTimeMillis();
        cleanupMaps(now);

        event.setCancelled(true);
        blockMachine(block, stats, now, config.reasonsPistonSlimeWallBuild);
    }

    public boolean handlePiston(Block piston, List<Block> movedBlocks) {
        long now = System.currentTimeMillis();
        cleanupMaps(now);

        if (worldGuardHook.bypass(piston, LagCheck.PISTON_SLIME_WALL)) {
            return false;
        }

        RegionKey regionKey = RegionKey.from(piston);
        // Quarantine is checked before the moved-block filter, so a piston in a quarantined region
        // returns true even when it moves no parts.
        if (quarantineUntil.active(regionKey, now)) {
            return true;
        }

        // Pushes that move no configured part are never counted toward the window.
        if (!movesMachinePart(movedBlocks)) {
            return false;
        }

        ActivityWindow window = activityWindows.computeIfAbsent(regionKey, k -> new ActivityWindow(now));
        if (now - window.startedAt > config.pistonSlimeActiveWindowMillis) {
            window.reset(now);
        }

        // With a threshold of 8, the eighth qualifying push in one window is the first that may
        // scan, provided nextScanAt has passed.
        window.events++;
        if (window.events < config.pistonSlimeActiveEventsToBlock || now < window.nextScanAt) {
            return false;
        }

        window.nextScanAt = now + config.pistonSlimeScanCooldownMillis;

        PistonSlimeWallStats stats = scanner.scan(
                piston,
                config.pistonSlimeScanRadiusXz,
                config.pistonSlimeScanRadiusY
        );

        // The piston pattern is tried first with its own reason, then the active base pattern with
        // another.
        if (stats.matchesPistonPattern(config)) {
            blockMachine(piston, stats, now, config.reasonsPistonSlimeWallPiston);
            window.reset(now);
            return true;
        }

        if (!stats.matchesActiveBasePattern(config)) {
            // A scan that matches neither pattern restarts the count and returns false.
            window.reset(now);
            return false;
        }

        blockMachine(piston, stats, now, config.reasonsPistonSlimeWallActive);
        window.reset(now);
        return true;
    }

    private boolean movesMachinePart(List<Block> movedBlocks) {
        // Stops at the first configured part, and an empty list yields false.
        for (Block block : movedBlocks) {
            if (config.materialsPistonSlimeParts.contains(block.getType())) {
                return true;
            }
        }

        return false;
    }

    private void blockMachine(Block center,
                              PistonSlimeWallStats stats,
                              long now,
                              String detectionReason) {
        // Quarantine is renewed on each detection, before the cooldown check, over a box with
        // separate XZ and Y radii.
        RegionQuarantine.mark(
                center,
                config.pistonSlimeQuarantineRadiusXz,
                config.pistonSlimeQuarantineRadiusY,
                now + config.pistonSlimeQuarantineMillis,
                quarantineUntil
        );

        RegionKey centerKey = RegionKey.from(center);
        if (cleanupCooldownUntil.active(centerKey, now)) {
            return;
        }

        // Detections whose center maps to the same RegionKey share this cooldown, so they make
        // only one log and cleanup.
        cleanupCooldownUntil.put(centerKey, now + config.pistonSlimeCleanupCooldownMillis);

        LagMachineLog log = logManager.logMachine(
                config.titlesPistonSlimeWall,
                center,
                stats.toDetectionDetails(config, detectionReason)
        );

        // Removal is deferred to a scheduler task that holds the center, the stats and the log.
        Bukkit.getScheduler().runTask(plugin, () -> removeMachine(center, stats, log));
    }

    private void removeMachine(Block center, PistonSlimeWallStats stats, LagMachineLog log) {
        // Removes only configured slime-wall parts within the cleanup radii, up to the configured
        // maximum. The count returned feeds the warning.
        int removed = BlockRemoval.removeSaved(
                database,
                log,
                center,
                config.pistonSlimeCleanupRadiusXz,
                config.pistonSlimeCleanupRadiusY,
                config.pistonSlimeMaxRemovedParts,
                config.materialsPistonSlimeParts
        );

        logBlockedMachine(center, stats, removed, log);
        // The sign is placed at the center after the parts around it are removed.
        signManager.place(center, log);
    }

    private void logBlockedMachine(Block center,
                                   PistonSlimeWallStats stats,
                                   int removed,
                                   LagMachineLog log) {
        logManager.warning(logManager.formatMachine(
                config.loggerPistonSlimeWallBlocked,
                center,
                log,
                "{removed}", String.valueOf(removed),
                "{details}", stats.toLogDetails(config)
        ));
    }

    private void cleanupMaps(long now) {
        if (now < nextMapCleanupAt) {
            return;
        }

        nextMapCleanupAt = now + config.pistonSlimeMapCleanupIntervalMillis;
        // Activity windows get four window lengths as their age limit; for example, a 2000 ms
        // window gives 8000 ms.
        ActivityWindowCleaner.expire(activityWindows, config.pistonSlimeActiveWindowMillis * 4L, now);
        quarantineUntil.expire(now);
        cleanupCooldownUntil.expire(now);
    }
}
