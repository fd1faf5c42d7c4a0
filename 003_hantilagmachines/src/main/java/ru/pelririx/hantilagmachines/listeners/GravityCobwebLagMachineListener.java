/*
 * Detects gravity-block-on-cobweb lag machines from block breaks and falling-block spawns. When
 * one is found, it quarantines the region, logs the detection and clears the structure on a later
 * tick. Block breaks pass a cheap cobweb count and then a wider scan. Falling-block spawns are
 * counted per region in activity windows, and a burst over the threshold is cancelled and scanned.
 * Both paths meet in blockTrap, which marks the quarantine and applies a per-centre cooldown
 * before scheduling removeTrap. Removal then deletes capped numbers of gravity blocks and cobwebs,
 * removes falling entities nearby, logs a warning and places a sign. The spawn windows, quarantine
 * and cooldown maps are pruned at most once per configured interval.
 */
package ru.pelririx.hantilagmachines.listeners;

import java.util.HashMap;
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
import ru.pelririx.hantilagmachines.managers.LagLogManager;
import ru.pelririx.hantilagmachines.managers.ProtectionSignManager;
import ru.pelririx.hantilagmachines.utils.LagMachineLog;
import ru.pelririx.hantilagmachines.utils.RegionKey;
import ru.pelririx.hantilagmachines.utils.WorldHeights;
import ru.pelririx.hantilagmachines.utils.activity.ActivityWindow;
import ru.pelririx.hantilagmachines.utils.activity.ActivityWindows;
import ru.pelririx.hantilagmachines.utils.cache.ExpiringMap;
import ru.pelririx.hantilagmachines.utils.quarantine.RegionQuarantine;
import ru.pelririx.hantilagmachines.utils.scanner.GravityCobwebScanner;
import ru.pelririx.hantilagmachines.utils.stats.GravityCobwebStats;

public final class GravityCobwebLagMachineListener implements Listener {
    private final JavaPlugin plugin;
    private final LagLogManager logManager;
    private final ProtectionSignManager signManager;
    private final Config config;
    private final GravityCobwebScanner scanner;

    /**
     * Per-region count of qualifying falling-block spawns since the window's start time, read and
     * updated only in onEntitySpawn.
     */
    private final Map<RegionKey, ActivityWindow> spawnWindows = new HashMap<>();
    /**
     * Regions where falling-block spawns are cancelled outright until their stored expiry time;
     * entries are added through RegionQuarantine.mark in blockTrap.
     */
    private final ExpiringMap<RegionKey> quarantineUntil = new ExpiringMap<>();
    /**
     * Keyed by the region of a trap's centre; while active, blockTrap skips logging and removal
     * for that region again.
     */
    private final ExpiringMap<RegionKey> cleanupCooldownUntil = new ExpiringMap<>();
    /**
     * Starts at 0, so the first cleanupMaps call always prunes.
     */
    private long nextMapCleanupAt;

    public GravityCobwebLagMachineListener(
            final JavaPlugin plugin,
            final LagLogManager logManager,
            final ProtectionSignManager signManager,
            final Config config
    ) {
        this.plugin = plugin;
        this.logManager = logManager;
        this.signManager = signManager;
        this.config = config;
        this.scanner = new GravityCobwebScanner(config);
    }

    /**
     * Работа на выгрузке
     */
    public void onDisable() {
        // Drops all per-region state; nothing here cancels removal tasks that are already
        // scheduled.
        spawnWindows.clear();
        quarantineUntil.clear();
        cleanupCooldownUntil.clear();
    }

    /**
     * Акцидент детектор ломания
     *
     * @param event Ивент
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockBreak(final BlockBreakEvent event) {
        final Block block = event.getBlock();
        // Filters out irrelevant breaks before any world scan, because this handler runs on every
        // unignored block break.
        if (!scanner.relevantBreak(block)) {
            return;
        }

        // Quick cobweb count below the broken block using the smaller quick radius and depth. The
        // larger scan below runs only if this count reaches gravity_quickMinCobwebs.
        final int quickCobwebs = scanner.countCobwebsBelow(
                block.getWorld(), block.getX(), block.getY(), block.getZ(),
                config.gravity_quickCobwebRadiusXz, config.gravity_quickCobwebDepth, config.gravity_quickMinCobwebs
        );

        if (quickCobwebs < config.gravity_quickMinCobwebs) {
            return;
        }

        final GravityCobwebStats stats = scanner.scan(
                block, config.gravity_breakScanRadiusXz, config.gravity_breakScanAbove, config.gravity_breakScanBelow
        );

        if (!stats.matchesBreakPattern(config)) {
            return;
        }

        // Timestamp shared by cleanup, quarantine and cooldown so they all compare against the
        // same instant.
        final long now = System.currentTimeMillis();
        cleanupMaps(now);
        // The break is cancelled whenever the pattern matches, even if blockTrap later returns
        // early because of the cooldown.
        event.setCancelled(true);

        blockTrap(block, stats, now, config.reasons_gravityCobwebBreak);
    }

    /**
     * Антиспам спавна FallingBlock
     *
     * @param event Ивент
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onEntitySpawn(final EntitySpawnEvent event) {
        // Only FallingBlock entities whose material is in the configured gravity set are handled;
        // everything else passes through untouched.
        if (!(event.getEntity() instanceof final FallingBlock fallingBlock)) {
            return;
        }
        if (!config.materials_gravityBlocks.contains(fallingBlock.getMaterial())) {
            return;
        }

        final Location location = fallingBlock.getLocation();
        final long now = System.currentTimeMillis();
        cleanupMaps(now);

        final RegionKey key = RegionKey.from(location);

        // Inside a quarantined region every such spawn is cancelled, and its drop is disabled,
        // without counting cobwebs.
        if (quarantineUntil.active(key, now)) {
            event.setCancelled(true);
            fallingBlock.setDropItem(false);
            return;
        }

        final int cobwebs = scanner.countCobwebsBelow(
                location.getWorld(), location.getBlockX(), location.getBlockY(), location.getBlockZ(),
                config.gravity_spawnCobwebRadiusXz, config.gravity_spawnCobwebDepth, config.gravity_spawnMinCobwebs
        );
        if (cobwebs < config.gravity_spawnMinCobwebs) {
            return;
        }

        // Opens a window on a region's first qualifying spawn and restarts it once the window has
        // been open longer than gravity_spawnWindowMillis. For example, with a 1000 ms window, a
        // spawn at t=1500 in a window started at t=0 calls reset(1500).
        ActivityWindow window = spawnWindows.get(key);
        if (window == null) {
            window = new ActivityWindow(now);
            spawnWindows.put(key, window);
        } else if (now - window.startedAt > config.gravity_spawnWindowMillis) {
            window.reset(now);
        }
        window.events++;
        // If a fresh window starts with no events and gravity_spawnEventsToBlock is 5, the fifth
        // qualifying spawn in the window is the first one to go past this check.
        if (window.events < config.gravity_spawnEventsToBlock) {
            return;
        }

        // From the threshold on, every qualifying spawn in the window is cancelled, even when the
        // scan below does not match the spawn pattern.
        event.setCancelled(true);
        fallingBlock.setDropItem(false);

        final Block center = location.getBlock();
        final GravityCobwebStats stats = scanner.scan(center, config.gravity_spawnScanRadiusXz,
                config.gravity_spawnScanAbove, config.gravity_spawnScanBelow);
        // Only a matched pattern leads to quarantine and removal; an unmatched burst is throttled
        // but leaves the structure in place.
        if (stats.matchesSpawnPattern(window.events, cobwebs, config)) {
            blockTrap(center, stats, now, config.reasons_gravityCobwebSpawn);
        }
    }

    /**
     * Блокировка акцидента
     *
     * @param center  Центр
     * @param stats   Статистика
     * @param now     Время
     * @param reason  Причина
     */
    private void blockTrap(final Block center, final GravityCobwebStats stats, final long now, final String reason) {
        // The quarantine is marked or extended on every call, even when the cooldown below
        // suppresses the rest.
        RegionQuarantine.mark(center, config.gravity_quarantineRadiusXz, config.gravity_quarantineRadiusY,
                now + config.gravity_quarantineMillis, quarantineUntil);

        final RegionKey centerKey = RegionKey.from(center);
        // Cooldown is per centre region: a repeat detection there within
        // gravity_cleanupCooldownMillis only refreshes the quarantine.
        if (cleanupCooldownUntil.active(centerKey, now)) {
            return;
        }
        cleanupCooldownUntil.put(centerKey, now + config.gravity_cleanupCooldownMillis);

        final LagMachineLog log = logManager.logMachine(config.titles_gravityCobweb, center,
                stats.toDetectionDetails(config, reason));
        // Removal is scheduled with runTask for a later server tick, so blocks are changed after
        // the current event handler has returned. The log created here is passed along to the
        // warning and the sign.
        Bukkit.getScheduler().runTask(plugin, () -> removeTrap(center, stats, log));
    }

    /**
     * Удаление акцидента
     *
     * @param center  Центр
     * @param stats   Статистика
     * @param log     Лог
     */
    private void removeTrap(final Block center, final GravityCobwebStats stats, final LagMachineLog log) {
        final World world = center.getWorld();
        final int radius = config.gravity_cleanupRadiusXz;
        // The vertical cleanup range is clamped to the world's height limits; for example, a
        // centre at y=70 with cleanupBelow 10 gives minY 60.
        final int minY = Math.max(WorldHeights.min(world), center.getY() - config.gravity_cleanupBelow);
        final int maxY = Math.min(WorldHeights.maxBlockY(world), center.getY() + config.gravity_cleanupAbove);

        // Blocks go first, then cobwebs, then falling entities; each step has its own count,
        // reported in the warning.
        final int removedBlocks = removeGravityBlocks(center, radius, minY, maxY);
        final int removedCobwebs = removeCobwebs(center, radius, minY, maxY);
        final int removedNearbyFallingBlocks = removeNearbyFallingBlocks(center.getLocation());

        logBlockedTrap(center, stats, removedBlocks, removedCobwebs, removedNearbyFallingBlocks, log);

        signManager.place(center, log);
    }

    /**
     * Удаление гравитационных блоков
     *
     * @param center  Центр
     * @param radius  Радиус
     * @param minY    Мин Y
     * @param maxY    Макс Y
     * @return количество удалённых блоков, не больше максимального количества
     */
    private int removeGravityBlocks(final Block center, final int radius, final int minY, final int maxY) {
        int removed = 0;
        final World world = center.getWorld();

        // Scans from the top down, so if the cap is reached the highest gravity blocks are the
        // ones removed.
        for (int y = maxY; y >= minY; y--) {
            for (int x = center.getX() - radius; x <= center.getX() + radius; x++) {
                for (int z = center.getZ() - radius; z <= center.getZ() + radius; z++) {
                    final Block block = world.getBlockAt(x, y, z);
                    if (!config.materials_gravityBlocks.contains(block.getType())) {
                        continue;
                    }

                    // Passing false for physics stops neighbouring blocks from getting physics
                    // updates during the change.
                    block.setType(Material.AIR, false);
                    removed++;

                    // The cap is checked after each removal, so a cap of 0 or below still removes
                    // one block before returning.
                    if (removed >= config.gravity_maxRemovedGravityBlocks) {
                        return removed;
                    }
                }
            }
        }
        return removed;
    }

    /**
     * Удаление паутины
     *
     * @param center  Центр
     * @param radius  Радиус
     * @param minY    Мин Y
     * @param maxY    Макс Y
     * @return количество удалённой паутины, не больше максимального количества
     */
    private int removeCobwebs(final Block center, final int radius, final int minY, final int maxY) {
        int removed = 0;
        final World world = center.getWorld();

        // Unlike gravity blocks, cobwebs are scanned from the bottom up, so a reached cap leaves
        // the upper webs in place.
        for (int y = minY; y <= maxY; y++) {
            for (int x = center.getX() - radius; x <= center.getX() + radius; x++) {
                for (int z = center.getZ() - radius; z <= center.getZ() + radius; z++) {
                    final Block block = world.getBlockAt(x, y, z);
                    if (block.getType() != Material.COBWEB) {
                        continue;
                    }

                    block.setType(Material.AIR, false);
                    removed++;

                    if (removed >= config.gravity_maxRemovedCobwebs) {
                        return removed;
                    }
                }
            }
        }
        return removed;
    }

    /**
     * Удаление близлежащих FallingBlocks
     *
     * @param center  Центр
     * @return количество удалённых FallingBlocks
     */
    private int removeNearbyFallingBlocks(final Location center) {
        int removed = 0;

        // getNearbyEntities takes half-sizes, so this box is twice each radius wide around the
        // trap's centre location.
        for (Entity entity : center.getWorld().getNearbyEntities(center,
                config.gravity_fallingEntityCleanupRadiusXz,
                config.gravity_fallingEntityCleanupRadiusY,
                config.gravity_fallingEntityCleanupRadiusXz)) {
            if (entity instanceof final FallingBlock fallingBlock && config.materials_gravityBlocks.contains(fallingBlock.getMaterial())) {
                // Disabling the drop before remove keeps the entity from leaving an item behind.
                fallingBlock.setDropItem(false);
                fallingBlock.remove();
                removed++;
            }
        }

        return removed;
    }

    private void logBlockedTrap(final Block center, final GravityCobwebStats stats, final int removedGravity,
                                final int removedCobwebs, final int removedFallingBlocks, final LagMachineLog log) {
        // Fills the configured warning template with the three removal counts and the scan's log
        // details.
        logManager.warning(logManager.formatMachine(config.logger_gravityCobwebBlocked, center, log,
                "{removed_gravity}", String.valueOf(removedGravity),
                "{removed_cobwebs}", String.valueOf(removedCobwebs),
                "{removed_falling}", String.valueOf(removedFallingBlocks),
                "{details}", stats.toLogDetails(config)));
    }

    /**
     * Очистка наборов
     *
     * @param now  Время
     */
    private void cleanupMaps(final long now) {
        // Throttle: with an interval of 5000 ms, a call at t=0 prunes and the next prune happens
        // at the first call at or after t=5000.
        if (now < nextMapCleanupAt) {
            return;
        }
        nextMapCleanupAt = now + config.gravity_mapCleanupIntervalMillis;

        // Spawn windows are kept for four times the window length; the 4L multiplier makes this
        // long arithmetic.
        ActivityWindows.expire(spawnWindows, config.gravity_spawnWindowMillis * 4L, now);
        quarantineUntil.expire(now);
        cleanupCooldownUntil.expire(now);
    }
}
