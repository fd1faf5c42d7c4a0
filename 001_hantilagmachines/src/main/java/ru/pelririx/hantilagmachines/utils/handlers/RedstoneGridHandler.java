/*
 * Detects dense redstone machines around redstone parts and shuts them down. A placement gets a
 * quick local density check, then a full scan matched against the build pattern. Redstone events
 * are counted per region in activity windows; once enough pile up and the scan cooldown has
 * passed, the same checks run against the active pattern. A match quarantines nearby regions, so
 * their later redstone events get current 0, logs the machine, and on the next tick removes parts
 * and places a sign. The three maps are shared state, pruned on a timer from the redstone path
 * only.
 */
package ru.pelririx.hantilagmachines.utils.handlers;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.BlockRedstoneEvent;
import org.bukkit.plugin.java.JavaPlugin;

import ru.pelririx.hantilagmachines.config.Config;
import ru.pelririx.hantilagmachines.hooks.WorldGuardHook;
import ru.pelririx.hantilagmachines.managers.LagLogManager;
import ru.pelririx.hantilagmachines.managers.ProtectionSignManager;
import ru.pelririx.hantilagmachines.storage.LagMachineDatabase;
import ru.pelririx.hantilagmachines.utils.LagCheck;
import ru.pelririx.hantilagmachines.utils.LagMachineLog;
import ru.pelririx.hantilagmachines.utils.RegionKey;
import ru.pelririx.hantilagmachines.utils.WorldHeights;
import ru.pelririx.hantilagmachines.utils.activity.ActivityWindow;
import ru.pelririx.hantilagmachines.utils.activity.ActivityWindowCleaner;
import ru.pelririx.hantilagmachines.utils.cache.ExpiringMap;
import ru.pelririx.hantilagmachines.utils.quarantine.RegionQuarantine;
import ru.pelririx.hantilagmachines.utils.removal.BlockRemoval;
import ru.pelririx.hantilagmachines.utils.stats.RedstoneGridStats;

public final class RedstoneGridHandler {
    private final JavaPlugin plugin;
    private final LagLogManager logManager;
    private final ProtectionSignManager signManager;
    private final LagMachineDatabase database;
    private final Config config;
    private final WorldGuardHook worldGuardHook;

    /**
     * One window per region key, created lazily by handleRedstone and pruned by cleanupMaps.
     */
    private final Map<RegionKey, ActivityWindow> activityWindows = new HashMap<>();
    /**
     * Region key to expiry time; while active, every redstone event in that region has its new
     * current forced to 0.
     */
    private final ExpiringMap<RegionKey> quarantineUntil = new ExpiringMap<>();
    /**
     * Keyed by the region of a detected machine's center block; while active, the same region is
     * not logged or cleaned again, though its quarantine is still refreshed.
     */
    private final ExpiringMap<RegionKey> cleanupCooldownUntil = new ExpiringMap<>();
    /**
     * Starts at 0, so the first redstone event always runs a cleanup.
     */
    private long nextMapCleanupAt;

    public RedstoneGridHandler(
            JavaPlugin plugin,
            LagLogManager logManager,
            ProtectionSignManager signManager,
            LagMachineDatabase database,
            Config config,
            WorldGuardHook worldGuardHook
    ) {
        this.plugin = plugin;
        this.logManager = logManager;
        this.signManager = signManager;
        this.database = database;
        this.config = config;
        this.worldGuardHook = worldGuardHook;
    }

    /**
     * nextMapCleanupAt is left as is; only the maps are emptied.
     */
    public void onDisable() {
        activityWindows.clear();
        quarantineUntil.clear();
        cleanupCooldownUntil.clear();
    }

    /**
     * Unlike handleRedstone, this path ignores quarantine and activity windows and judges the
     * placement by the surroundings alone.
     */
    public void handleBlockPlace(BlockPlaceEvent event) {
        Block block = event.getBlockPlaced();
        if (!config.materialsRedstoneParts.contains(block.getType())
                || worldGuardHook.bypass(block, LagCheck.REDSTONE_GRID)) {
            return;
        }
        // The smaller quick area is checked first so the larger full scan runs only where redstone
        // is already dense.
        if (sparseLocalRedstone(block)) {
            return;
        }

        RedstoneGridStats stats = scan(block, config.redstoneScanRadiusXz, config.redstoneScanRadiusY);
        if (!stats.matchesBuildPattern(config)) {
            return;
        }

        long now = System.currentTimeMillis();
        // Cancelling keeps the placed part out of the world before the machine is quarantined and
        // scheduled for cleanup.
        event.setCancelled(true);
        blockMachine(block, stats, now);
    }

    public void handleRedstone(BlockRedstoneEvent event) {
        Block block = event.getBlock();
        if (!config.materialsRedstoneParts.contains(block.getType())) {
            return;
        }
        if (worldGuardHook.bypass(block, LagCheck.REDSTONE_GRID)) {
            return;
        }

        long now = System.currentTimeMillis();
        // Map pruning happens only here, so regions that only see placements are never pruned
        // through this path.
        cleanupMaps(now);

        RegionKey key = RegionKey.from(block);
        // Quarantined events return before any counting, so they never fill a window or trigger a
        // scan.
        if (quarantineUntil.active(key, now)) {
            event.setNewCurrent(0);
            return;
        }

        ActivityWindow window = activityWindows.get(key);
        if (window == null) {
            window = new ActivityWindow(now);
            activityWindows.put(key, window);
        } else if (now - window.startedAt > config.redstoneActivityWindowMillis) {
            window.reset(now);
        }

        window.events++;
        // Only events that actually change the current count as power changes, which the active
        // pattern receives separately from the event total.
        if (event.getOldCurrent() != event.getNewCurrent()) {
            window.powerChanges++;
        }

        // Both conditions must pass, e.g. with a threshold of 50, the 50th event scans and later
        // events wait until nextScanAt.
        if (window.events < config.redstoneActivityEventsToScan || now < window.nextScanAt) {
            return;
        }

        // The cooldown is set before scanning, so a scan that finds nothing still delays the next
        // one.
        window.nextScanAt = now + config.redstoneScanCooldownMillis;
        if (sparseLocalRedstone(block)) {
            // A sparse area restarts the window, so counting for this region begins again from
            // zero.
            window.reset(now);
            return;
        }

        RedstoneGridStats stats = scan(block, config.redstoneScanRadiusXz, config.redstoneScanRadiusY);
        if (!stats.matchesActivePattern(window.powerChanges, config)) {
            return;
        }

        // Only the event that triggered detection is zeroed here; later ones are caught by the
        // quarantine check.
        event.setNewCurrent(0);
        blockMachine(block, stats, now);
    }

    // Cheap pre-check: true when the small area around the block holds too little redstone to be worth a full scan.
    private boolean sparseLocalRedstone(Block center) {
        int parts = 0;
        int wires = 0;
        int delays = 0;
        World world = center.getWorld();
        // The vertical range is clamped to world height so no lookups fall outside it.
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
                    // Returns "not sparse" as soon as the minimum part count is met together with
                    // either enough repeaters and comparators or enough wire, e.g. minimum parts 6
                    // and delays 2: the sixth part found, with two delay parts among them, stops
                    // the loop.
                    if (parts >= config.redstoneQuickMinParts
                            && (delays >= config.redstoneQuickMinDelays || wires >= config.redstoneDustTowerQuickMinWires)) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Counts parts, wires, delay parts, distinct Y layers holding any part, and distinct XZ
     * columns holding wire.
     */
    private RedstoneGridStats scan(Block center, int radiusXZ, int radiusY) {
        World world = center.getWorld();
        int minY = Math.max(WorldHeights.min(world), center.getY() - radiusY);
        int maxY = Math.min(WorldHeights.maxBlockY(world), center.getY() + radiusY);
        // One flag per Y level in the clamped range, so usedLayers counts levels rather than
        // blocks.
        boolean[] layers = new boolean[maxY - minY + 1];
        // Flattened square indexed by relX * side + relZ, e.g. radius 2 gives side 5 and 25 cells,
        // and a wire at x - 2, z + 1 lands at relX 0, relZ 3, index 3.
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
                        wireColumns[relativeX * (radiusXZ * 2 + 1) + relativeZ] = true;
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

    private void blockMachine(Block center, RedstoneGridStats stats, long now) {
        // Quarantine is refreshed on every detection, before the cooldown check, so a machine in
        // cooldown stays silenced.
        RegionQuarantine.mark(center, config.redstoneQuarantineRadiusXz, config.redstoneQuarantineRadiusY, now + config.redstoneQuarantineMillis, quarantineUntil);

        RegionKey centerKey = RegionKey.from(center);
        if (cleanupCooldownUntil.active(centerKey, now)) {
            return;
        }
        cleanupCooldownUntil.put(centerKey, now + config.redstoneCleanupCooldownMillis);

        // The log is created now, inside the event, and the same log object is handed to removal,
        // the warning and the sign.
        LagMachineLog log = logManager.logMachine(config.titlesRedstoneGrid, center, stats.toDetectionDetails(config));
        // Removal runs on the next tick, outside the current event.
        Bukkit.getScheduler().runTask(plugin, () -> {
            // The removed count comes from BlockRemoval.removeSaved within the cleanup radii,
            // capped by the configured maximum and limited to redstone part materials.
            int removed = removeMachineParts(center, log);
            logBlockedMachine(center, stats, removed, log);
            signManager.place(center, log);
        });
    }

    private int removeMachineParts(Block center, LagMachineLog log) {
        return BlockRemoval.removeSaved(
                database,
                log,
                center,
                config.redstoneCleanupRadiusXz,
                config.redstoneCleanupRadiusY,
                config.redstoneMaxRemovedParts,
                config.materialsRedstoneParts
        );
    }

    private void logBlockedMachine(Block center, RedstoneGridStats stats, int removed, LagMachineLog log) {
        logManager.warning(logManager.formatMachine(config.loggerRedstoneGridBlocked, center, log,
                "{removed}", String.valueOf(removed),
                "{details}", stats.toLogDetails(config)));
    }

    private void cleanupMaps(long now) {
        // Throttles pruning to one pass per configured interval regardless of event rate.
        if (now < nextMapCleanupAt) {
            return;
        }

        nextMapCleanupAt = now + config.redstoneMapCleanupIntervalMillis;
        // Windows are pruned using four times the window length as the age limit.
        ActivityWindowCleaner.expire(activityWindows, config.redstoneActivityWindowMillis * 4L, now);
        quarantineUntil.expire(now);
        cleanupCooldownUntil.expire(now);
    }

    private boolean delayPart(Material type) {
        // Repeaters and comparators both count as delay parts in the quick check and the full
        // scan.
        return type == Material.REPEATER || type == Material.COMPARATOR;
    }
}
