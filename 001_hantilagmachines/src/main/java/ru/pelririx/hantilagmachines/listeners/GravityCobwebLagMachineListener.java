/*
 * Detects and dismantles lag machines built from gravity blocks falling onto cobwebs, triggered
 * either by a block break or by falling-block spawns. Both handlers first run a cheap cobweb count
 * below the position and only then a wider GravityCobwebScanner scan. A positive match goes to
 * blockTrap, which quarantines the surrounding region keys. Unless the center is on cleanup
 * cooldown, blockTrap then logs the machine and schedules removeTrap for a later tick. The
 * handlers share three in-memory maps (per-region spawn windows, region quarantine deadlines and
 * per-center cleanup cooldowns), all pruned lazily by cleanupMaps.
 */
package ru.pelririx.hantilagmachines.listeners;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.FallingBlock;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntitySpawnEvent;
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
import ru.pelririx.hantilagmachines.utils.scanner.GravityCobwebScanner;
import ru.pelririx.hantilagmachines.utils.stats.GravityCobwebStats;
import ru.pelririx.hantilagmachines.utils.storage.BlockSnapshot;
import ru.pelririx.hantilagmachines.utils.storage.BlockSnapshots;
import ru.pelririx.hantilagmachines.utils.storage.EntitySnapshot;

public final class GravityCobwebLagMachineListener implements Listener {
    private final JavaPlugin plugin;
    private final LagLogManager logManager;
    private final ProtectionSignManager signManager;
    private final LagMachineDatabase database;
    private final Config config;
    private final WorldGuardHook worldGuardHook;
    private final GravityCobwebScanner scanner;

    /**
     * Per-region count of qualifying falling-block spawns. Each window is fixed from its start
     * time and restarts only when a spawn arrives more than gravitySpawnWindowMillis after that
     * start.
     */
    private final Map<RegionKey, ActivityWindow> spawnWindows = new HashMap<>();
    /**
     * Region keys in which falling-block spawns of gravity materials are cancelled outright until
     * the stored time.
     */
    private final ExpiringMap<RegionKey> quarantineUntil = new ExpiringMap<>();
    /**
     * Center keys that were logged and cleaned recently, so repeated detections at the same spot
     * only refresh the quarantine.
     */
    private final ExpiringMap<RegionKey> cleanupCooldownUntil = new ExpiringMap<>();

    /**
     * Earliest time the next map pruning may run; it starts at zero, so the first handled event
     * prunes.
     */
    private long nextMapCleanupAt;

    public GravityCobwebLagMachineListener(
            final JavaPlugin plugin,
            final LagLogManager logManager,
            final ProtectionSignManager signManager,
            final LagMachineDatabase database,
            final Config config,
            final WorldGuardHook worldGuardHook
    ) {
        this.plugin = plugin;
        this.logManager = logManager;
        this.signManager = signManager;
        this.database = database;
        this.config = config;
        this.worldGuardHook = worldGuardHook;
        this.scanner = new GravityCobwebScanner(config);
    }

    /**
     * Drops all tracked windows, quarantines and cooldowns, so nothing carries over into a new
     * instance.
     */
    public void onDisable() {
        spawnWindows.clear();
        quarantineUntil.clear();
        cleanupCooldownUntil.clear();
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockBreak(final BlockBreakEvent event) {
        final Block block = event.getBlock();
        if (!scanner.relevantBreak(block)) {
            return;
        }

        // Locations exempted through the WorldGuard hook skip this check entirely.
        if (worldGuardHook.bypass(block, LagCheck.GRAVITY_COBWEB)) {
            return;
        }

        // Cheap filter before the full scan: counts cobwebs within the quick radius and depth
        // below the broken block, and the handler exits when fewer than gravityQuickMinCobwebs are
        // found.
        final int cobwebsBelow = scanner.countCobwebsBelow(
                block.getWorld(),
                block.getX(),
                block.getY(),
                block.getZ(),
                config.gravityQuickCobwebRadiusXz,
                config.gravityQuickCobwebDepth,
                config.gravityQuickMinCobwebs
        );
        if (cobwebsBelow < config.gravityQuickMinCobwebs) {
            return;
        }

        // Only a break with enough cobwebs beneath pays for the wider scan above and below, whose
        // stats must then match the break pattern.
        final GravityCobwebStats stats = scanner.scan(
                block,
                config.gravityBreakScanRadiusXz,
                config.gravityBreakScanAbove,
                config.gravityBreakScanBelow
        );
        if (!stats.matchesBreakPattern(config)) {
            return;
        }

        final long now = System.currentTimeMillis();
        cleanupMaps(now);

        // The break is cancelled before the trap is handled, so the block stays in the world until
        // removeTrap runs.
        event.setCancelled(true);
        blockTrap(block, stats, now, config.reasonsGravityCobwebBreak);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onEntitySpawn(final EntitySpawnEvent event) {
        if (!(event.getEntity() instanceof final FallingBlock fallingBlock)) {
            return;
        }
        // Only falling blocks whose material is in the configured gravity list are considered.
        if (!config.materialsGravityBlocks.contains(fallingBlock.getMaterial())) {
            return;
        }

        final Location location = fallingBlock.getLocation();
        if (worldGuardHook.bypass(location, LagCheck.GRAVITY_COBWEB)) {
            return;
        }

        final long now = System.currentTimeMillis();
        cleanupMaps(now);

        final RegionKey regionKey = RegionKey.from(location);
        // Inside a quarantined region, every such spawn is cancelled without scanning, and its
        // item drop is disabled as well.
        if (quarantineUntil.active(regionKey, now)) {
            event.setCancelled(true);
            fallingBlock.setDropItem(false);
            return;
        }

        final int cobwebsBelow = scanner.countCobwebsBelow(
                location.getWorld(),
                location.getBlockX(),
                location.getBlockY(),
                location.getBlockZ(),
                config.gravitySpawnCobwebRadiusXz,
                config.gravitySpawnCobwebDepth,
                config.gravitySpawnMinCobwebs
        );
        if (cobwebsBelow < config.gravitySpawnMinCobwebs) {
            return;
        }

        // With a 1000 ms window and gravitySpawnEventsToBlock 5, qualifying spawns at 0, 100, 200,
        // 300 and 400 ms bring the count to 5, and the fifth is cancelled. A spawn at 1500 ms,
        // more than 1000 ms after the start, first restarts the window at 1500.
        ActivityWindow window = spawnWindows.get(regionKey);
        if (window == null) {
            window = new ActivityWindow(now);
            spawnWindows.put(regionKey, window);
        } else if (now - window.startedAt > config.gravitySpawnWindowMillis) {
            window.reset(now);
        }

        window.events++;
        if (window.events < config.gravitySpawnEventsToBlock) {
            return;
        }

        // Once the threshold is reached, the spawn is cancelled even if the scan below does not
        // match. Because the window is not reset here, every further qualifying spawn in the same
        // window is cancelled too.
        event.setCancelled(true);
        fallingBlock.setDropItem(false);

        final Block center = location.getBlock();
        final GravityCobwebStats stats = scanner.scan(
                center,
                config.gravitySpawnScanRadiusXz,
                config.gravitySpawnScanAbove,
                config.gravitySpawnScanBelow
        );
        // Only a full scan matching the spawn pattern, which also weighs the event count and the
        // cobwebs below, triggers quarantine and cleanup.
        if (stats.matchesSpawnPattern(window.events, cobwebsBelow, config)) {
            blockTrap(center, stats, now, config.reasonsGravityCobwebSpawn);
        }
    }

    /**
     * The quarantine is refreshed on every detection, but logging and removal happen at most once
     * per center key per cleanup cooldown.
     */
    private void blockTrap(
            final Block center,
            final GravityCobwebStats stats,
            final long now,
            final String reason
    ) {
        // Marks the region keys around the center, within the horizontal and vertical quarantine
        // radii, as quarantined until now plus gravityQuarantineMillis.
        RegionQuarantine.mark(
                center,
                config.gravityQuarantineRadiusXz,
                config.gravityQuarantineRadiusY,
                now + config.gravityQuarantineMillis,
                quarantineUntil
        );

        final RegionKey centerKey = RegionKey.from(center);
        if (cleanupCooldownUntil.active(centerKey, now)) {
            return;
        }
        cleanupCooldownUntil.put(centerKey, now + config.gravityCleanupCooldownMillis);

        // The log entry is created first because its id is what the removal snapshots are saved
        // under.
        final LagMachineLog log = logManager.logMachine(
                config.titlesGravityCobweb,
                center,
                stats.toDetectionDetails(config, reason)
        );

        // runTask defers the removal to a later server tick on the main thread, after the current
        // event has finished.
        Bukkit.getScheduler().runTask(plugin, () -> removeTrap(center, stats, log));
    }

    /**
     * Clears gravity blocks, then cobwebs, then falling-block entities around the center, reports
     * the three counts and places a protection sign at the center.
     */
    private void removeTrap(final Block center, final GravityCobwebStats stats, final LagMachineLog log) {
        final World world = center.getWorld();
        final int radiusXz = config.gravityCleanupRadiusXz;
        // The vertical range is clamped to the world. For example, a center at Y -60 with
        // gravityCleanupBelow 10, in a world whose minimum is -64, gives minY -64 instead of -70.
        final int minY = Math.max(WorldHeights.min(world), center.getY() - config.gravityCleanupBelow);
        final int maxY = Math.min(WorldHeights.maxBlockY(world), center.getY() + config.gravityCleanupAbove);

        final int removedGravity = removeGravityBlocks(center, radiusXz, minY, maxY, log);
        final int removedCobwebs = removeCobwebs(center, radiusXz, minY, maxY, log);
        final int removedFallingBlocks = removeNearbyFallingBlocks(center.getLocation(), log);

        logBlockedTrap(center, stats, removedGravity, removedCobwebs, removedFallingBlocks, log);
        signManager.place(center, log);
    }

    /**
     * Walks the cleanup box from the top layer down and stops collecting once
     * gravityMaxRemovedGravityBlocks is reached, so under the cap the highest gravity blocks are
     * taken. The number returned by BlockSnapshots.removeSaved is what gets reported as removed.
     */
    private int removeGravityBlocks(
            final Block center,
            final int radiusXz,
            final int minY,
            final int maxY,
            final LagMachineLog log
    ) {
        final List<BlockSnapshot> snapshots = new ArrayList<>();
        final World world = center.getWorld();

        for (int y = maxY; y >= minY; y--) {
            for (int x = center.getX() - radiusXz; x <= center.getX() + radiusXz; x++) {
                for (int z = center.getZ() - radiusXz; z <= center.getZ() + radiusXz; z++) {
                    final Block block = world.getBlockAt(x, y, z);
                    if (!config.materialsGravityBlocks.contains(block.getType())) {
                        continue;
                    }

                    snapshots.add(BlockSnapshot.from(block));
                    if (snapshots.size() >= config.gravityMaxRemovedGravityBlocks) {
                        return BlockSnapshots.removeSaved(database, log, snapshots);
                    }
                }
            }
        }

        return BlockSnapshots.removeSaved(database, log, snapshots);
    }

    /**
     * Uses the same box as removeGravityBlocks but walks it bottom-up, so when
     * gravityMaxRemovedCobwebs caps the work, the lowest cobwebs are taken first.
     */
    private int removeCobwebs(
            final Block center,
            final int radiusXz,
            final int minY,
            final int maxY,
            final LagMachineLog log
    ) {
        final List<BlockSnapshot> snapshots = new ArrayList<>();
        final World world = center.getWorld();

        for (int y = minY; y <= maxY; y++) {
            for (int x = center.getX() - radiusXz; x <= center.getX() + radiusXz; x++) {
                for (int z = center.getZ() - radiusXz; z <= center.getZ() + radiusXz; z++) {
                    final Block block = world.getBlockAt(x, y, z);
                    if (block.getType() != Material.COBWEB) {
                        continue;
                    }

                    snapshots.add(BlockSnapshot.from(block));
                    if (snapshots.size() >= config.gravityMaxRemovedCobwebs) {
                        return BlockSnapshots.removeSaved(database, log, snapshots);
                    }
                }
            }
        }

        return BlockSnapshots.removeSaved(database, log, snapshots);
    }

    /**
     * getNearbyEntities takes half-extents, so the search box spans twice each configured radius
     * around the center. Snapshots are queued for asynchronous saving under the log id before the
     * entities are removed, and the count returned is the number of matching falling blocks found.
     */
    private int removeNearbyFallingBlocks(final Location center, final LagMachineLog log) {
        final List<EntitySnapshot> snapshots = new ArrayList<>();
        final List<FallingBlock> entities = new ArrayList<>();

        for (final Entity entity : center.getWorld().getNearbyEntities(
                center,
                config.gravityFallingEntityCleanupRadiusXz,
                config.gravityFallingEntityCleanupRadiusY,
                config.gravityFallingEntityCleanupRadiusXz
        )) {
            if (!(entity instanceof final FallingBlock fallingBlock)) {
                continue;
            }
            if (!config.materialsGravityBlocks.contains(fallingBlock.getMaterial())) {
                continue;
            }

            snapshots.add(EntitySnapshot.from(fallingBlock));
            entities.add(fallingBlock);
        }

        database.saveEntitiesAsync(log.id(), snapshots);
        for (final FallingBlock fallingBlock : entities) {
            fallingBlock.setDropItem(false);
            fallingBlock.remove();
        }

        return snapshots.size();
    }

    /**
     * Fills the blocked-trap logger template with the three removal counts and the scan details,
     * and emits the result as a warning.
     */
    private void logBlockedTrap(
            final Block center,
            final GravityCobwebStats stats,
            final int removedGravity,
            final int removedCobwebs,
            final int removedFallingBlocks,
            final LagMachineLog log
    ) {
        logManager.warning(logManager.formatMachine(
                config.loggerGravityCobwebBlocked,
                center,
                log,
                "{removedGravity}",
                String.valueOf(removedGravity),
                "{removedCobwebs}",
                String.valueOf(removedCobwebs),
                "{removedFalling}",
                String.valueOf(removedFallingBlocks),
                "{details}",
                stats.toLogDetails(config)
        ));
    }

    /**
     * Pruning runs at most once per gravityMapCleanupIntervalMillis, driven by incoming events
     * rather than a timer.
     */
    private void cleanupMaps(final long now) {
        if (now < nextMapCleanupAt) {
            return;
        }
        nextMapCleanupAt = now + config.gravityMapCleanupIntervalMillis;

        // spawn windows are dropped only after staying idle for four window lengths
        ActivityWindows.expire(spawnWindows, config.gravitySpawnWindowMillis * 4L, now);
        quarantineUntil.expire(now);
        cleanupCooldownUntil.expire(now);
    }
}
