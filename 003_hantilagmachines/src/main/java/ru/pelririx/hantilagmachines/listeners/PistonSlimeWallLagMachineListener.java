/*
 * Detects piston and slime-block walls and shuts them down. Each placed part and each piston move
 * leads to a scan of the box around it. A match on the build or piston pattern blocks the machine
 * at once. A match on the active-base pattern only counts toward a per-region event window, and
 * enough events inside one window also block it. Blocking quarantines the surrounding area, where
 * later piston moves are cancelled, logs the detection, and on the next server tick clears parts
 * and places a protection sign.
 */
package ru.pelririx.hantilagmachines.listeners;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.plugin.java.JavaPlugin;

import ru.pelririx.hantilagmachines.config.Config;
import ru.pelririx.hantilagmachines.managers.LagLogManager;
import ru.pelririx.hantilagmachines.managers.ProtectionSignManager;
import ru.pelririx.hantilagmachines.utils.LagMachineLog;
import ru.pelririx.hantilagmachines.utils.RegionKey;
import ru.pelririx.hantilagmachines.utils.WorldHeights;
import ru.pelririx.hantilagmachines.utils.activity.ActivityWindow;
import ru.pelririx.hantilagmachines.utils.activity.ActivityWindows;
import ru.pelririx.hantilagmachines.utils.cache.ExpiringMap;
import ru.pelririx.hantilagmachines.utils.quarantine.RegionQuarantine;
import ru.pelririx.hantilagmachines.utils.scanner.PistonSlimeWallScanner;
import ru.pelririx.hantilagmachines.utils.stats.PistonSlimeWallStats;

public final class PistonSlimeWallLagMachineListener implements Listener {

    private final JavaPlugin plugin;
    private final LagLogManager logManager;
    private final ProtectionSignManager signManager;
    private final Config config;
    private final PistonSlimeWallScanner scanner;

    /**
     * Per-region event counts for pistons next to an active base. A region's window restarts once
     * it is older than pistonSlime_activeWindowMillis.
     */
    private final Map<RegionKey, ActivityWindow> activityWindows = new HashMap<>();
    /**
     * Region keys with an expiry time. While a key is active, piston events there are cancelled
     * and skip the scan.
     */
    private final ExpiringMap<RegionKey> quarantineUntil = new ExpiringMap<>();
    /**
     * Per-center expiry that keeps the same center from being logged and cleared again. The
     * quarantine is still refreshed while this is active.
     */
    private final ExpiringMap<RegionKey> cleanupCooldownUntil = new ExpiringMap<>();
    /**
     * Starts at zero, so the first cleanupMaps call prunes at once.
     */
    private long nextMapCleanupAt;

    public PistonSlimeWallLagMachineListener(JavaPlugin plugin, LagLogManager logManager, ProtectionSignManager signManager, Config config) {
        this.plugin = plugin;
        this.logManager = logManager;
        this.signManager = signManager;
        this.config = config;
        this.scanner = new PistonSlimeWallScanner(config);
    }

    /**
     * Empties all three maps so no windows, quarantines or cooldowns remain.
     */
    public void onDisable() {
        activityWindows.clear();
        quarantineUntil.clear();
        cleanupCooldownUntil.clear();
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        Block block = event.getBlockPlaced();
        // The cheap checks come first: non-part blocks and sparse surroundings never reach the
        // full box scan.
        if (!config.materials_pistonSlimeParts.contains(block.getType()) || !scanner.denseLocalMachine(block)) {
            return;
        }

        PistonSlimeWallStats stats = scanner.scan(block, config.pistonSlime_scanRadiusXz, config.pistonSlime_scanRadiusY);
        if (!stats.matchesBuildPattern(config)) {
            return;
        }

        // Maps are pruned only after a build match, so ordinary placements do no pruning work.
        long now = System.currentTimeMillis();
        cleanupMaps(now);
        // Cancelling keeps the placed part out of the world; the rest of the machine is cleared
        // later by blockMachine.
        event.setCancelled(true);
        blockMachine(block, stats, now, config.reasons_pistonSlimeWallBuild);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPistonExtend(BlockPistonExtendEvent event) {
        Block piston = event.getBlock();
        handlePiston(piston);
        // The check runs after handlePiston, so a piston that has just triggered a quarantine has
        // this same move cancelled too.
        if (quarantineUntil.active(RegionKey.from(piston), System.currentTimeMillis())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPistonRetract(BlockPistonRetractEvent event) {
        Block piston = event.getBlock();
        handlePiston(piston);
        if (quarantineUntil.active(RegionKey.from(piston), System.currentTimeMillis())) {
            event.setCancelled(true);
        }
    }

    private void handlePiston(Block piston) {
        long now = System.currentTimeMillis();
        cleanupMaps(now);
        RegionKey key = RegionKey.from(piston);
        // Pistons that are already quarantined skip scanning and counting; the calling handler
        // still cancels their event.
        if (quarantineUntil.active(key, now)) {
            return;
        }

        PistonSlimeWallStats stats = scanner.scan(piston, config.pistonSlime_scanRadiusXz, config.pistonSlime_scanRadiusY);
        if (stats.matchesPistonPattern(config)) {
            blockMachine(piston, stats, now, config.reasons_pistonSlimeWallPiston);
            return;
        }

        // Only active-base matches count toward the window; other piston moves leave it untouched.
        if (!stats.matchesActiveBasePattern(config)) {
            return;
        }

        // With a threshold of 5, the fifth counted event inside one window blocks the machine. An
        // event arriving after the window has run out calls reset before it is counted.
        ActivityWindow window = activityWindows.computeIfAbsent(key, ignored -> new ActivityWindow(now));
        if (now - window.startedAt > config.pistonSlime_activeWindowMillis) {
            window.reset(now);
        }

        window.events++;
        if (window.events >= config.pistonSlime_activeEventsToBlock) {
            blockMachine(piston, stats, now, config.reasons_pistonSlimeWallActive);
        }
    }

    /**
     * The quarantine is marked on every call, which extends its expiry even during the cooldown.
     * Only logging and clearing are throttled.
     */
    private void blockMachine(Block center, PistonSlimeWallStats stats, long now, String reason) {
        RegionQuarantine.mark(
            center,
            config.pistonSlime_quarantineRadiusXz,
            config.pistonSlime_quarantineRadiusY,
            now + config.pistonSlime_quarantineMillis,
            quarantineUntil
        );

        RegionKey centerKey = RegionKey.from(center);
        if (cleanupCooldownUntil.active(centerKey, now)) {
            return;
        }
        cleanupCooldownUntil.put(centerKey, now + config.pistonSlime_cleanupCooldownMillis);

        LagMachineLog log = logManager.logMachine(
            config.titles_pistonSlimeWall,
            center,
            stats.toDetectionDetails(config, reason)
        );

        // The log entry is created now, but block removal and the sign wait for a scheduler task
        // on the main thread.
        Bukkit.getScheduler().runTask(plugin, () -> removeMachine(center, stats, log));
    }

    private void removeMachine(Block center, PistonSlimeWallStats stats, LagMachineLog log) {
        World world = center.getWorld();
        // Y bounds are clamped to the world's build limits. X and Z are not clamped.
        int minY = Math.max(WorldHeights.min(world), center.getY() - config.pistonSlime_cleanupRadiusY);
        int maxY = Math.min(WorldHeights.maxBlockY(world), center.getY() + config.pistonSlime_cleanupRadiusY);
        int removed = 0;

        for (int x = center.getX() - config.pistonSlime_cleanupRadiusXz; x <= center.getX() + config.pistonSlime_cleanupRadiusXz; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = center.getZ() - config.pistonSlime_cleanupRadiusXz; z <= center.getZ() + config.pistonSlime_cleanupRadiusXz; z++) {
                    Block block = world.getBlockAt(x, y, z);
                    if (config.materials_pistonSlimeParts.contains(block.getType())) {
                        block.setType(Material.AIR, false);
                        removed++;

                        // This caps how many parts one cleanup removes. Reaching the cap logs and
                        // places the sign early with the count so far, just as the normal end
                        // does.
                        if (removed >= config.pistonSlime_maxRemovedParts) {
                            logBlockedMachine(center, stats, removed, log);
                            signManager.place(center, log);
                            return;
                        }
                    }
                }
            }
        }

        // Reached when the box holds fewer parts than the cap; removed may be zero.
        logBlockedMachine(center, stats, removed, log);
        signManager.place(center, log);
    }

    private void logBlockedMachine(Block center, PistonSlimeWallStats stats, int removed, LagMachineLog log) {
        logManager.warning(logManager.formatMachine(
            config.logger_pistonSlimeWallBlocked,
            center,
            log,
            "{removed}",
            String.valueOf(removed),
            "{details}",
            stats.toLogDetails(config)
        ));
    }

    /**
     * Pruning runs at most once per pistonSlime_mapCleanupIntervalMillis. Activity windows are
     * kept for four times the window length, so a window of 2000 ms expires after 8000 ms.
     */
    private void cleanupMaps(long now) {
        if (now < nextMapCleanupAt) {
            return;
        }
        nextMapCleanupAt = now + config.pistonSlime_mapCleanupIntervalMillis;
        ActivityWindows.expire(activityWindows, config.pistonSlime_activeWindowMillis * 4L, now);
        quarantineUntil.expire(now);
        cleanupCooldownUntil.expire(now);
    }
}
