/*
 * Detects dense redstone grids and shuts them down. Placing a redstone part, or a signal change on
 * one, first goes through a quick density check around the block. After that, a full box scan
 * counts parts, wires, repeaters or comparators, and the Y layers in use, and these counts are
 * matched against a build or activity pattern. A match quarantines the area, where later signals
 * on parts are forced to zero. The detection is logged, and on the next tick parts are cleared and
 * a protection sign is placed. Activity windows, quarantines and cleanup cooldowns are kept per
 * region key and pruned on an interval.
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
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.BlockRedstoneEvent;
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
import ru.pelririx.hantilagmachines.utils.stats.RedstoneGridStats;

public final class RedstoneGridLagMachineListener implements Listener {

    private final JavaPlugin plugin;
    private final LagLogManager logManager;
    private final ProtectionSignManager signManager;
    private final Config config;

    /**
     * Per-region counts of all signal events and of actual power changes, plus the earliest time
     * of the next scan.
     */
    private final Map<RegionKey, ActivityWindow> activityWindows = new HashMap<>();
    /**
     * Region keys with an expiry time. While a key is active, signals on parts there are set to
     * zero current.
     */
    private final ExpiringMap<RegionKey> quarantineUntil = new ExpiringMap<>();
    /**
     * Per-center expiry that throttles logging and clearing; the quarantine is still refreshed
     * meanwhile.
     */
    private final ExpiringMap<RegionKey> cleanupCooldownUntil = new ExpiringMap<>();
    private long nextMapCleanupAt;

    public RedstoneGridLagMachineListener(JavaPlugin plugin, LagLogManager logManager, ProtectionSignManager signManager, Config config) {
        this.plugin = plugin;
        this.logManager = logManager;
        this.signManager = signManager;
        this.config = config;
    }

    public void onDisable() {
        activityWindows.clear();
        quarantineUntil.clear();
        cleanupCooldownUntil.clear();
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        Block block = event.getBlockPlaced();
        if (isNotLagMachinePart(block)) {
            return;
        }
        // sparseLocalRedstone returns true when the quick box lacks enough parts and delay parts,
        // so the full scan is skipped.
        if (sparseLocalRedstone(block)) {
            return;
        }

        RedstoneGridStats stats = scan(block, config.redstone_scanRadiusXz, config.redstone_scanRadiusY);
        if (!stats.matchesBuildPattern(config)) {
            return;
        }

        long now = System.currentTimeMillis();
        // Unlike onRedstone, this path does not prune the maps.
        event.setCancelled(true);
        blockMachine(block, stats, now);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onRedstone(BlockRedstoneEvent event) {
        Block block = event.getBlock();
        if (isNotLagMachinePart(block)) {
            return;
        }

        long now = System.currentTimeMillis();
        cleanupMaps(now);
        RegionKey key = RegionKey.from(block);
        if (quarantineUntil.active(key, now)) {
            // Zero current stops the signal in a quarantined region without counting or scanning.
            event.setNewCurrent(0);
            return;
        }

        // Windows are created on first use and restarted once older than
        // redstone_activityWindowMillis.
        ActivityWindow window = activityWindows.get(key);
        if (window == null) {
            window = new ActivityWindow(now);
            activityWindows.put(key, window);
        } else if (now - window.startedAt > config.redstone_activityWindowMillis) {
            window.reset(now);
        }

        window.events++;
        // powerChanges counts only events where the current really changed, and
        // matchesActivePattern checks that number.
        if (event.getOldCurrent() != event.getNewCurrent()) {
            window.powerChanges++;
        }

        // A scan needs both enough events and an elapsed cooldown. With 20 events to scan and a
        // 2000 ms cooldown, the 20th event scans, and further events skip scanning until 2000 ms
        // have passed.
        if (window.events < config.redstone_activityEventsToScan || now < window.nextScanAt) {
            return;
        }

        // The cooldown is set before the quick check, so sparse areas also wait before being
        // checked again.
        window.nextScanAt = now + config.redstone_scanCooldownMillis;
        if (sparseLocalRedstone(block)) {
            // A sparse area resets its window, so scattered redstone does not build up a count.
            window.reset(now);
            return;
        }

        RedstoneGridStats stats = scan(block, config.redstone_scanRadiusXz, config.redstone_scanRadiusY);
        if (!stats.matchesActivePattern(window.powerChanges, config)) {
            return;
        }

        // The current is cut for this triggering event as well as for later ones in the
        // quarantine.
        event.setNewCurrent(0);
        blockMachine(block, stats, now);
    }

    private boolean isNotLagMachinePart(Block block) {
        return !config.materials_redstoneParts.contains(block.getType());
    }

    /**
     * Stops early and returns false once both thresholds are met, and returns true only after the
     * whole box falls short. With thresholds of 12 parts and 2 delays, the twelfth part seen
     * returns false if two repeaters or comparators were already among them.
     */
    private boolean sparseLocalRedstone(Block center) {
        int parts = 0;
        int delays = 0;
        World world = center.getWorld();
        int minY = Math.max(WorldHeights.min(world), center.getY() - config.redstone_quickRadiusY);
        int maxY = Math.min(WorldHeights.maxBlockY(world), center.getY() + config.redstone_quickRadiusY);

        for (int x = center.getX() - config.redstone_quickRadiusXz; x <= center.getX() + config.redstone_quickRadiusXz; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = center.getZ() - config.redstone_quickRadiusXz; z <= center.getZ() + config.redstone_quickRadiusXz; z++) {
                    Material type = world.getBlockAt(x, y, z).getType();
                    if (!config.materials_redstoneParts.contains(type)) {
                        continue;
                    }
                    parts++;
                    if (delayPart(type)) {
                        delays++;
                    }

                    if (parts >= config.redstone_quickMinParts && delays >= config.redstone_quickMinDelays) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    private RedstoneGridStats scan(Block center, int radiusXZ, int radiusY) {
        World world = center.getWorld();
        int minY = Math.max(WorldHeights.min(world), center.getY() - radiusY);
        int maxY = Math.min(WorldHeights.maxBlockY(world), center.getY() + radiusY);
        // One flag per Y level inside the clamped range, indexed by y minus minY.
        boolean[] layers = new boolean[maxY - minY + 1];

        int parts = 0;
        int wires = 0;
        int delays = 0;
        for (int x = center.getX() - radiusXZ; x <= center.getX() + radiusXZ; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = center.getZ() - radiusXZ; z <= center.getZ() + radiusXZ; z++) {
                    Material type = world.getBlockAt(x, y, z).getType();
                    if (!config.materials_redstoneParts.contains(type)) {
                        continue;
                    }

                    parts++;
                    layers[y - minY] = true;
                    if (type == Material.REDSTONE_WIRE) {
                        wires++;
                    }
                    if (delayPart(type)) {
                        delays++;
                    }
                }
            }
        }

        // usedLayers is the number of distinct Y levels holding at least one part.
        int usedLayers = 0;
        for (boolean layer : layers) {
            if (layer) {
                usedLayers++;
            }
        }
        return new RedstoneGridStats(parts, wires, delays, usedLayers);
    }

    /**
     * The quarantine is marked and its expiry refreshed on every call. The detection log and the
     * scheduled clearing are skipped while the center's cooldown is active.
     */
    private void blockMachine(Block center, RedstoneGridStats stats, long now) {
        RegionQuarantine.mark(
            center,
            config.redstone_quarantineRadiusXz,
            config.redstone_quarantineRadiusY,
            now + config.redstone_quarantineMillis,
            quarantineUntil
        );

        RegionKey centerKey = RegionKey.from(center);
        if (cleanupCooldownUntil.active(centerKey, now)) {
            return;
        }
        cleanupCooldownUntil.put(centerKey, now + config.redstone_cleanupCooldownMillis);

        LagMachineLog log = logManager.logMachine(config.titles_redstoneGrid, center, stats.toDetectionDetails(config));

        // Parts are removed on the next tick, and the warning then reports how many were actually
        // removed.
        Bukkit.getScheduler().runTask(plugin, () -> {
            int removed = removeMachineParts(center);
            logBlockedMachine(center, stats, removed, log);
            signManager.place(center, log);
        });
    }

    /**
     * Walks the cleanup box in x, then y, then z order, and stops at redstone_maxRemovedParts.
     * With a cap of 256, a larger grid keeps whatever parts lie later in that order.
     */
    private int removeMachineParts(Block center) {
        World world = center.getWorld();
        int minY = Math.max(WorldHeights.min(world), center.getY() - config.redstone_cleanupRadiusY);
        int maxY = Math.min(WorldHeights.maxBlockY(world), center.getY() + config.redstone_cleanupRadiusY);
        int removedCount = 0;

        for (int x = center.getX() - config.redstone_cleanupRadiusXz; x <= center.getX() + config.redstone_cleanupRadiusXz; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = center.getZ() - config.redstone_cleanupRadiusXz; z <= center.getZ() + config.redstone_cleanupRadiusXz; z++) {
                    Block block = world.getBlockAt(x, y, z);
                    if (!config.materials_redstoneParts.contains(block.getType())) {
                        continue;
                    }
                    block.setType(Material.AIR, false);
                    removedCount++;
                    if (removedCount >= config.redstone_maxRemovedParts) {
                        return removedCount;
                    }
                }
            }
        }

        return removedCount;
    }

    private void logBlockedMachine(Block center, RedstoneGridStats stats, int removed, LagMachineLog log) {
        logManager.warning(logManager.formatMachine(
            config.logger_redstoneGridBlocked,
            center,
            log,
            "{removed}",
            String.valueOf(removed),
            "{details}",
            stats.toLogDetails(config)
        ));
    }

    /**
     * Pruning runs at most once per redstone_mapCleanupIntervalMillis. Activity windows are kept
     * for four times the window length.
     */
    private void cleanupMaps(long now) {
        if (now < nextMapCleanupAt) {
            return;
        }
        nextMapCleanupAt = now + config.redstone_mapCleanupIntervalMillis;
        ActivityWindows.expire(activityWindows, config.redstone_activityWindowMillis * 4L, now);
        quarantineUntil.expire(now);
        cleanupCooldownUntil.expire(now);
    }

    /**
     * Only repeaters and comparators count as delay parts, both in the quick check and in the full
     * scan.
     */
    private boolean delayPart(Material type) {
        return type == Material.REPEATER || type == Material.COMPARATOR;
    }
}
