/*
 * Detects piston-and-slime wall lag machines and dismantles them, either when a machine part is
 * placed or when handlePiston is called with a piston and the blocks it moves. Both paths scan the
 * area with PistonSlimeWallScanner and compare the stats against configured patterns. On a match,
 * blockMachine quarantines nearby regions; unless a cleanup cooldown is active for the center
 * region, it also logs the machine and schedules removeMachine on the server thread. Activity
 * windows, quarantine expiries and cleanup cooldowns are stored per RegionKey, and cleanupMaps
 * prunes them at most once per configured interval.
 */
package ru.pelririx.hantilagmachines.listeners;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.plugin.java.JavaPlugin;

import ru.pelririx.hantilagmachines.config.Config;
import ru.pelririx.hantilagmachines.hooks.WorldGuardHook;
import ru.pelririx.hantilagmachines.managers.LagLogManager;
import ru.pelririx.hantilagmachines.managers.LagMachineDatabase;
import ru.pelririx.hantilagmachines.managers.ProtectionSignManager;
import ru.pelririx.hantilagmachines.utils.LagCheck;
import ru.pelririx.hantilagmachines.utils.LagMachineLog;
import ru.pelririx.hantilagmachines.utils.RegionKey;
import ru.pelririx.hantilagmachines.utils.WorldHeights;
import ru.pelririx.hantilagmachines.utils.activity.ActivityWindow;
import ru.pelririx.hantilagmachines.utils.activity.ActivityWindows;
import ru.pelririx.hantilagmachines.utils.cache.ExpiringMap;
import ru.pelririx.hantilagmachines.utils.quarantine.RegionQuarantine;
import ru.pelririx.hantilagmachines.utils.scanner.PistonSlimeWallScanner;
import ru.pelririx.hantilagmachines.utils.stats.PistonSlimeWallStats;
import ru.pelririx.hantilagmachines.utils.storage.BlockSnapshot;
import ru.pelririx.hantilagmachines.utils.storage.BlockSnapshots;

public final class PistonSlimeWallLagMachineListener implements Listener {
    private final JavaPlugin plugin;
    private final LagLogManager logManager;
    private final ProtectionSignManager signManager;
    private final LagMachineDatabase database;
    private final Config config;
    private final WorldGuardHook worldGuardHook;
    private final PistonSlimeWallScanner scanner;

    /**
     * Counts part-moving piston events per region; an entry is created on the first such event in
     * handlePiston and is only dropped by cleanupMaps.
     */
    private final Map<RegionKey, ActivityWindow> activityWindows = new HashMap<>();
    /**
     * Maps region keys to an expiry time; while it is active, handlePiston cancels every piston
     * move in that region.
     */
    private final ExpiringMap<RegionKey> quarantineUntil = new ExpiringMap<>();
    private final ExpiringMap<RegionKey> cleanupCooldownUntil = new ExpiringMap<>();
    /**
     * Starts at 0, so the first cleanupMaps call always prunes.
     */
    private long nextMapCleanupAt;

    public PistonSlimeWallLagMachineListener(JavaPlugin plugin, LagLogManager logManager,
                                             ProtectionSignManager signManager, LagMachineDatabase database,
                                             Config config, WorldGuardHook worldGuardHook) {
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

    /**
     * Cheap checks come first (material, bypass, the scanner's local density pre-filter), and the
     * full radius scan runs only when all three pass.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        Block block = event.getBlockPlaced();
        if (!config.materialsPistonSlimeParts.contains(block.getType())) {
            return;
        }
        if (worldGuardHook.bypass(block, LagCheck.PISTON_SLIME_WALL)) {
            return;
        }
        if (!scanner.denseLocalMachine(block)) {
            return;
        }

        PistonSlimeWallStats stats = scanner.scan(block, config.pistonSlimeScanRadiusXz, config.pistonSlimeScanRadiusY);

        if (!stats.matchesBuildPattern(config)) {
            return;
        }

        long now = System.currentTimeMillis();
        // Maps are pruned here only after a pattern match, not on every placement.
        cleanupMaps(now);

        // Cancelling the placement keeps the triggering block out of the world before the
        // quarantine and removal start.
        event.setCancelled(true);

        blockMachine(block, stats, now, config.reasonsPistonSlimeWallBuild);
    }

    /**
     * Returns true when the piston movement should be cancelled.
     */
    public boolean handlePiston(Block piston, List<Block> movedBlocks) {
        long now = System.currentTimeMillis();
        cleanupMaps(now);

        if (worldGuardHook.bypass(piston, LagCheck.PISTON_SLIME_WALL)) {
            return false;
        }

        RegionKey key = RegionKey.from(piston);

        // The quarantine is checked before movesMachinePart, so a quarantined region cancels all
        // piston moves, even ones that move no machine parts.
        if (quarantineUntil.active(key, now)) {
            return true;
        }

        if (!movesMachinePart(movedBlocks)) {
            return false;
        }

        ActivityWindow window = activityWindows.get(key);
        if (window == null) {
            window = new ActivityWindow(now);
            activityWindows.put(key, window);
        }

        // Restarts a stale window at now before counting. For example, with a 1000 ms window
        // started at t=0, an event at t=1500 restarts the window at 1500.
        if (now - window.startedAt > config.pistonSlimeActiveWindowMillis) {
            window.reset(now);
        }

        window.events++;

        // No scan happens until the event count reaches the threshold and the per-window scan
        // cooldown has passed. With a threshold of 20, the first 19 events always return false.
        if (window.events < config.pistonSlimeActiveEventsToBlock || now < window.nextScanAt) {
            return false;
        }

        // The cooldown is set before the scan, so a scan that finds nothing still delays the next
        // one.
        window.nextScanAt = now + config.pistonSlimeScanCooldownMillis;

        PistonSlimeWallStats stats = scanner.scan(piston, config.pistonSlimeScanRadiusXz, config.pistonSlimeScanRadiusY);

        // The piston pattern is tested before the active-base pattern, so its reason is recorded
        // when both match.
        if (stats.matchesPistonPattern(config)) {
            blockMachine(piston, stats, now, config.reasonsPistonSlimeWallPiston);
            window.reset(now);
            return true;
        }

        if (stats.matchesActiveBasePattern(config)) {
            blockMachine(piston, stats, now, config.reasonsPistonSlimeWallActive);
            window.reset(now);
            return true;
        }

        // The window is restarted after every scan, whatever the result.
        window.reset(now);
        return false;
    }

    private boolean movesMachinePart(List<Block> movedBlocks) {
        for (Block block : movedBlocks) {
            if (config.materialsPistonSlimeParts.contains(block.getType())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The quarantine is renewed on every detection, but logging and removal are throttled by the
     * per-region cleanup cooldown below.
     */
    private void blockMachine(Block center, PistonSlimeWallStats stats, long now, String reason) {
        RegionQuarantine.mark(center,
                config.pistonSlimeQuarantineRadiusXz,
                config.pistonSlimeQuarantineRadiusY,
                now + config.pistonSlimeQuarantineMillis,
                quarantineUntil);

        // Only one cleanup per region while the cooldown lasts
        RegionKey centerKey = RegionKey.from(center);
        if (cleanupCooldownUntil.active(centerKey, now)) {
            return;
        }
        cleanupCooldownUntil.put(centerKey, now + config.pistonSlimeCleanupCooldownMillis);

        // The log entry is created before the task is scheduled so that the snapshots and the sign
        // can be tied to it.
        LagMachineLog log = logManager.logMachine(config.titlesPistonSlimeWall, center, stats.toDetectionDetails(config, reason));

        Bukkit.getScheduler().runTask(plugin, () -> removeMachine(center, stats, log));
    }

    private void removeMachine(Block center, PistonSlimeWallStats stats, LagMachineLog log) {
        World world = center.getWorld();

        // The vertical range is clamped to the world's height limits. For example, a center at
        // y=-60 with radius 8 in a world whose minimum is -64 gives minY=-64.
        int minY = Math.max(WorldHeights.min(world), center.getY() - config.pistonSlimeCleanupRadiusY);
        int maxY = Math.min(WorldHeights.maxBlockY(world), center.getY() + config.pistonSlimeCleanupRadiusY);

        List<BlockSnapshot> snapshots = new ArrayList<>();

        for (int x = center.getX() - config.pistonSlimeCleanupRadiusXz; x <= center.getX() + config.pistonSlimeCleanupRadiusXz; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = center.getZ() - config.pistonSlimeCleanupRadiusXz; z <= center.getZ() + config.pistonSlimeCleanupRadiusXz; z++) {
                    Block block = world.getBlockAt(x, y, z);
                    if (config.materialsPistonSlimeParts.contains(block.getType())) {
                        snapshots.add(BlockSnapshot.from(block));

                        // Stops at the cap. With a cap of 500, the 500th part found triggers
                        // removal of the saved 500, and any later parts in the cuboid stay in
                        // place.
                        if (snapshots.size() >= config.pistonSlimeMaxRemovedParts) {
                            int removed = BlockSnapshots.removeSaved(database, log, snapshots);

                            logBlockedMachine(center, stats, removed, log);
                            signManager.place(center, log);
                            return;
                        }
                    }
                }
            }
        }

        int removed = BlockSnapshots.removeSaved(database, log, snapshots);

        logBlockedMachine(center, stats, removed, log);
        signManager.place(center, log);
    }

    private void logBlockedMachine(Block center, PistonSlimeWallStats stats, int removed, LagMachineLog log) {
        logManager.warning(logManager.formatMachine(
                config.loggerPistonSlimeWallBlocked,
                center,
                log,
                "{removed}", String.valueOf(removed),
                "{details}", stats.toLogDetails(config)
        ));
    }

    /**
     * The map cleanup itself is throttled, so frequent callers pay for it at most once per
     * interval.
     */
    private void cleanupMaps(long now) {
        if (now < nextMapCleanupAt) {
            return;
        }

        nextMapCleanupAt = now + config.pistonSlimeMapCleanupIntervalMillis;

        // Idle activity windows are kept for four window lengths before being dropped
        ActivityWindows.expire(activityWindows, config.pistonSlimeActiveWindowMillis * 4L, now);
        quarantineUntil.expire(now);
        cleanupCooldownUntil.expire(now);
    }
}
