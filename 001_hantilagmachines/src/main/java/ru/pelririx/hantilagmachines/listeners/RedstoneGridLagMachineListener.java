/*
 * Detects dense redstone grids and dismantles them, triggered by placing a redstone part or by
 * current events on parts. Each trigger passes a quick sparse-area check and a full scan whose
 * RedstoneGridStats are matched against configured patterns. On a match, blockMachine quarantines
 * surrounding regions. When no cleanup cooldown is active for the center region, blockMachine logs
 * the machine and schedules part removal and a protection sign on the server thread. Per-region
 * ActivityWindows count events and power changes, quarantined regions have their current forced to
 * 0, and cleanupMaps prunes all state once per configured interval.
 */
package ru.pelririx.hantilagmachines.listeners;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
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
import ru.pelririx.hantilagmachines.utils.stats.RedstoneGridStats;
import ru.pelririx.hantilagmachines.utils.storage.BlockSnapshot;
import ru.pelririx.hantilagmachines.utils.storage.BlockSnapshots;

public final class RedstoneGridLagMachineListener implements Listener {
    private final JavaPlugin plugin;
    private final LagLogManager logManager;
    private final ProtectionSignManager signManager;
    private final LagMachineDatabase database;
    private final Config config;
    private final WorldGuardHook worldGuardHook;

    /**
     * Holds per-region redstone event and power-change counters, created lazily in onRedstone.
     */
    private final Map<RegionKey, ActivityWindow> activityWindows = new HashMap<>();
    private final ExpiringMap<RegionKey> quarantineUntil = new ExpiringMap<>();
    private final ExpiringMap<RegionKey> cleanupCooldownUntil = new ExpiringMap<>();
    /**
     * Starts at 0, so the first onRedstone call always prunes the maps.
     */
    private long nextMapCleanupAt;

    public RedstoneGridLagMachineListener(JavaPlugin plugin, LagLogManager logManager,
                                          ProtectionSignManager signManager, LagMachineDatabase database,
                                          Config config, WorldGuardHook worldGuardHook) {
        this.plugin = plugin;
        this.logManager = logManager;
        this.signManager = signManager;
        this.database = database;
        this.config = config;
        this.worldGuardHook = worldGuardHook;
    }

    public void onDisable() {
        activityWindows.clear();
        quarantineUntil.clear();
        cleanupCooldownUntil.clear();
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        Block block = event.getBlockPlaced();
        if (!config.materialsRedstoneParts.contains(block.getType())) {
            return;
        }
        if (worldGuardHook.bypass(block, LagCheck.REDSTONE_GRID)) {
            return;
        }
        // A true result means too few redstone parts nearby, so the costly full scan is skipped.
        if (sparseLocalRedstone(block)) {
            return;
        }

        RedstoneGridStats stats = scan(block, config.redstoneScanRadiusXz, config.redstoneScanRadiusY);

        if (!stats.matchesBuildPattern(config)) {
            return;
        }

        long now = System.currentTimeMillis();

        // The placement is cancelled before blockMachine quarantines and cleans the area.
        event.setCancelled(true);

        blockMachine(block, stats, now);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onRedstone(BlockRedstoneEvent event) {
        Block block = event.getBlock();
        if (!config.materialsRedstoneParts.contains(block.getType())) {
            return;
        }
        if (worldGuardHook.bypass(block, LagCheck.REDSTONE_GRID)) {
            return;
        }

        long now = System.currentTimeMillis();
        cleanupMaps(now);

        RegionKey key = RegionKey.from(block);

        // Quarantined regions get their redstone current cut off
        if (quarantineUntil.active(key, now)) {
            event.setNewCurrent(0);
            return;
        }

        ActivityWindow window = activityWindows.get(key);

        // A new window starts at now, so the else-if ensures a fresh window is never reset on the
        // same event.
        if (window == null) {
            window = new ActivityWindow(now);
            activityWindows.put(key, window);
        } else if (now - window.startedAt > config.redstoneActivityWindowMillis) {
            window.reset(now);
        }

        window.events++;

        // Only events where the current actually changes count as power changes, which
        // matchesActivePattern uses.
        if (event.getOldCurrent() != event.getNewCurrent()) {
            window.powerChanges++;
        }

        // Scans wait until the event threshold is reached and the scan cooldown has passed.
        if (window.events < config.redstoneActivityEventsToScan || now < window.nextScanAt) {
            return;
        }

        // The cooldown is set before the sparse check, so a sparse result also delays the next
        // scan.
        window.nextScanAt = now + config.redstoneScanCooldownMillis;

        // A sparse area restarts the window, so counting begins again.
        if (sparseLocalRedstone(block)) {
            window.reset(now);
            return;
        }

        RedstoneGridStats stats = scan(block, config.redstoneScanRadiusXz, config.redstoneScanRadiusY);

        // On no match the window is kept, so events and power changes keep accumulating until the
        // next scan after the cooldown.
        if (!stats.matchesActivePattern(window.powerChanges, config)) {
            return;
        }

        // Cuts the current for the triggering event as well as quarantining the area.
        event.setNewCurrent(0);
        blockMachine(block, stats, now);
    }

    /**
     * Quick check of the nearby area; returns false as soon as enough redstone parts are found.
     */
    private boolean sparseLocalRedstone(Block center) {
        // Returns false as soon as the part count reaches redstoneQuickMinParts and either the
        // delays or the wires reach their minimum. For example, with minParts 10 and minDelays 2,
        // the tenth part found after two repeaters returns false without scanning the rest. The
        // method returns true only if the whole area falls short.
        int parts = 0;
        int wires = 0;
        int delays = 0;

        World world = center.getWorld();

        // Clamps the scan to the world's height limits so it never reads blocks outside them.
        int minY = Math.max(WorldHeights.min(world), center.getY() - config.redstoneQuickRadiusY);
        int maxY = Math.min(WorldHeights.maxBlockY(world), center.getY() + config.redstoneQuickRadiusY);

        for (int x = center.getX() - config.redstoneQuickRadiusXz; x <= center.getX() + config.redstoneQuickRadiusXz; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = center.getZ() - config.redstoneQuickRadiusXz; z <= center.getZ() + config.redstoneQuickRadiusXz; z++) {
                    Material type = world.getBlockAt(x, y, z).getType();
                    if (!config.materialsRedstoneParts.contains(type)) {
                        continue;
                    }

                    parts++;
                    if (type == Material.REDSTONE_WIRE) {
                        wires++;
                    }
                    if (delayPart(type)) {
                        delays++;
                    }

                    if (parts >= config.redstoneQuickMinParts
                            && (delays >= config.redstoneQuickMinDelays
                            || wires >= config.redstoneDustTowerQuickMinWires)) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Counts redstone parts, dust wires and delay parts in a cuboid. It also counts the distinct y
     * layers holding any part and the distinct x/z columns holding any wire, so stacked dust
     * towers and flat grids can be told apart.
     */
    private RedstoneGridStats scan(Block center, int radiusXZ, int radiusY) {
        World world = center.getWorld();

        int minY = Math.max(WorldHeights.min(world), center.getY() - radiusY);
        int maxY = Math.min(WorldHeights.maxBlockY(world), center.getY() + radiusY);

        // Indexed by y - minY, giving one flag per clamped layer.
        boolean[] layers = new boolean[maxY - minY + 1];
        // Holds one flag per x/z column of the (2r+1) by (2r+1) footprint.
        boolean[] wireColumns = new boolean[(radiusXZ * 2 + 1) * (radiusXZ * 2 + 1)];

        int parts = 0;
        int wires = 0;
        int delays = 0;

        for (int x = center.getX() - radiusXZ; x <= center.getX() + radiusXZ; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = center.getZ() - radiusXZ; z <= center.getZ() + radiusXZ; z++) {
                    Material type = world.getBlockAt(x, y, z).getType();
                    if (!config.materialsRedstoneParts.contains(type)) {
                        continue;
                    }

                    parts++;
                    layers[y - minY] = true;

                    if (type == Material.REDSTONE_WIRE) {
                        wires++;
                        int relativeX = x - center.getX() + radiusXZ;
                        int relativeZ = z - center.getZ() + radiusXZ;
                        // Row-major index. With radius 2 the width is 5; for x = center+1 and z =
                        // center-2, relativeX is 3 and relativeZ is 0, giving column 15.
                        int column = relativeX * (radiusXZ * 2 + 1) + relativeZ;
                        wireColumns[column] = true;
                    }
                    if (delayPart(type)) {
                        delays++;
                    }
                }
            }
        }

        int usedLayers = 0;
        for (boolean layer : layers) {
            if (layer) usedLayers++;
        }

        int usedWireColumns = 0;
        for (boolean wireColumn : wireColumns) {
            if (wireColumn) usedWireColumns++;
        }

        return new RedstoneGridStats(parts, wires, delays, usedLayers, usedWireColumns);
    }

    /**
     * The quarantine is marked on every detection, while logging and removal happen at most once
     * per region per cooldown.
     */
    private void blockMachine(Block center, RedstoneGridStats stats, long now) {
        RegionQuarantine.mark(center,
                config.redstoneQuarantineRadiusXz,
                config.redstoneQuarantineRadiusY,
                now + config.redstoneQuarantineMillis,
                quarantineUntil);

        // Only one cleanup per region while the cooldown lasts
        RegionKey centerKey = RegionKey.from(center);
        if (cleanupCooldownUntil.active(centerKey, now)) {
            return;
        }
        cleanupCooldownUntil.put(centerKey, now + config.redstoneCleanupCooldownMillis);

        LagMachineLog log = logManager.logMachine(config.titlesRedstoneGrid, center, stats.toDetectionDetails(config));

        // Removal, the warning log and the sign run together in one scheduled task, so the sign is
        // placed after the parts are gone.
        Bukkit.getScheduler().runTask(plugin, () -> {
            int removed = removeMachineParts(center, log);

            logBlockedMachine(center, stats, removed, log);
            signManager.place(center, log);
        });
    }

    /**
     * Collects snapshots of part blocks in the clamped cleanup cuboid and returns how many were
     * removed through BlockSnapshots.removeSaved.
     */
    private int removeMachineParts(Block center, LagMachineLog log) {
        World world = center.getWorld();

        int minY = Math.max(WorldHeights.min(world), center.getY() - config.redstoneCleanupRadiusY);
        int maxY = Math.min(WorldHeights.maxBlockY(world), center.getY() + config.redstoneCleanupRadiusY);

        List<BlockSnapshot> snapshots = new ArrayList<>();

        for (int x = center.getX() - config.redstoneCleanupRadiusXz; x <= center.getX() + config.redstoneCleanupRadiusXz; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = center.getZ() - config.redstoneCleanupRadiusXz; z <= center.getZ() + config.redstoneCleanupRadiusXz; z++) {
                    Block block = world.getBlockAt(x, y, z);
                    if (config.materialsRedstoneParts.contains(block.getType())) {
                        snapshots.add(BlockSnapshot.from(block));

                        // At the cap, the parts saved so far are removed and the scan stops,
                        // leaving the rest of the cuboid untouched.
                        if (snapshots.size() >= config.redstoneMaxRemovedParts) {
                            return BlockSnapshots.removeSaved(database, log, snapshots);
                        }
                    }
                }
            }
        }

        return BlockSnapshots.removeSaved(database, log, snapshots);
    }

    private void logBlockedMachine(Block center, RedstoneGridStats stats, int removed, LagMachineLog log) {
        logManager.warning(logManager.formatMachine(
                config.loggerRedstoneGridBlocked,
                center,
                log,
                "{removed}", String.valueOf(removed),
                "{details}", stats.toLogDetails(config)
        ));
    }

    /**
     * This pruning is throttled, and only onRedstone calls it.
     */
    private void cleanupMaps(long now) {
        if (now < nextMapCleanupAt) {
            return;
        }

        nextMapCleanupAt = now + config.redstoneMapCleanupIntervalMillis;

        // Idle activity windows are kept for four window lengths before being dropped
        ActivityWindows.expire(activityWindows, config.redstoneActivityWindowMillis * 4L, now);

        quarantineUntil.expire(now);
        cleanupCooldownUntil.expire(now);
    }

    /**
     * Repeaters and comparators are the only materials counted as delays in both the quick check
     * and the full scan.
     */
    private boolean delayPart(Material type) {
        return type == Material.REPEATER || type == Material.COMPARATOR;
    }
}
