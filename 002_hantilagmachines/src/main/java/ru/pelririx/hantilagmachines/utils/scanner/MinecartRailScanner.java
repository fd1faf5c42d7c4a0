/*
 * Counts minecarts near a location and, when that count falls inside a configured window, scans a
 * box of blocks around it for rail materials, reporting total rails, powered, detector and
 * activator rails, and distinct x/z columns holding rails. scan always rescans. scanCached keeps
 * only the rail counts per world and block position until an expiry time. expireRailCache prunes
 * expired entries and clearRailCache drops them all. A rail scan stops as soon as both the
 * required rail count and the required column count are reached. One RailCounter is shared by
 * every scan, so scans must not run at the same time.
 */
package ru.pelririx.hantilagmachines.utils.scanner;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.Predicate;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Minecart;

import ru.pelririx.hantilagmachines.config.Config;
import ru.pelririx.hantilagmachines.utils.WorldHeights;
import ru.pelririx.hantilagmachines.utils.stats.MinecartRailStats;

public final class MinecartRailScanner {
    private static final Predicate<Entity> MINECART_FILTER = entity -> entity instanceof Minecart;

    private final Config config;
    /**
     * Worlds are compared by identity. Each inner map is keyed by the blockKey of the scan center
     * and holds rail counts with their expiry time, but no minecart counts.
     */
    private final Map<World, Long2ObjectOpenHashMap<CachedRails>> railCache = new IdentityHashMap<>();
    private final RailCounter railCounter = new RailCounter();

    public MinecartRailScanner(Config config) {
        this.config = config;
    }

    /**
     * extraMinecarts is added to the counted entities. Rails are scanned only when the total is
     * below the high-density threshold and at least max(minScan, requiredMinecarts), so with
     * minScan 4 and required 6 it takes 6 minecarts.
     */
    public MinecartRailStats scan(
            Location center,
            int extraMinecarts,
            int requiredMinecarts,
            int requiredRails,
            int requiredRailColumns
    ) {
        World world = center.getWorld();
        int minecarts = countMinecarts(world, center, extraMinecarts);
        if (minecarts >= config.minecartHighDensityMinecarts) {
            return new MinecartRailStats(minecarts, 0, 0, 0);
        }
        if (minecarts < Math.max(config.minecartMinMinecartsToScanRails, requiredMinecarts)) {
            return new MinecartRailStats(minecarts, 0, 0, 0);
        }

        return scanRails(world, center, minecarts, requiredRails, requiredRailColumns);
    }

    /**
     * The minecart count is always taken fresh and only rail counts come from the cache. now must
     * use the same time unit as minecartRailCacheMillis.
     */
    public MinecartRailStats scanCached(
            Location center,
            int requiredMinecarts,
            int requiredRails,
            int requiredRailColumns,
            long now
    ) {
        World world = center.getWorld();
        int minecarts = countMinecarts(world, center, 0);
        if (minecarts >= config.minecartHighDensityMinecarts) {
            return new MinecartRailStats(minecarts, 0, 0, 0);
        }

        if (minecarts < Math.max(config.minecartMinMinecartsToScanRails, requiredMinecarts)) {
            return new MinecartRailStats(minecarts, 0, 0, 0);
        }

        // Centers in the same block share an entry, and the key ignores requiredRails and
        // requiredRailColumns. A cached scan that stopped early is therefore reused even when the
        // caller passes different thresholds.
        long key = blockKey(center.getBlockX(), center.getBlockY(), center.getBlockZ());
        Long2ObjectOpenHashMap<CachedRails> worldCache = railCache.get(world);
        CachedRails cached = worldCache == null ? null : worldCache.get(key);
        if (cached != null && now < cached.expiresAt) {
            return cached.stats(minecarts);
        }

        MinecartRailStats stats = scanRails(world, center, minecarts, requiredRails, requiredRailColumns);
        // A value of zero or less turns caching off, and the fresh result is still returned.
        if (config.minecartRailCacheMillis > 0) {
            if (worldCache == null) {
                worldCache = new Long2ObjectOpenHashMap<>();
                railCache.put(world, worldCache);
            }
            worldCache.put(
                    key,
                    new CachedRails(now + config.minecartRailCacheMillis, stats.rails(), stats.poweredRails(), stats.railColumns())
            );
        }
        return stats;
    }

    public void clearRailCache() {
        railCache.clear();
    }

    /**
     * Drops each entry whose expiry has passed, then removes any world whose map became empty.
     */
    public void expireRailCache(long now) {
        railCache.values().removeIf(worldCache -> {
            worldCache.long2ObjectEntrySet().removeIf(entry -> now >= entry.getValue().expiresAt);
            return worldCache.isEmpty();
        });
    }

    private int countMinecarts(World world, Location center, int extraMinecarts) {
        return extraMinecarts + world.getNearbyEntities(
                center,
                config.minecartEntityScanRadiusXz,
                config.minecartEntityScanRadiusY,
                config.minecartEntityScanRadiusXz,
                MINECART_FILTER
        ).size();
    }

    // Packs x (26 bits), z (26 bits) and y (12 bits) into one long.
    private long blockKey(int x, int y, int z) {
        // Masking keeps the low bits of negative values, so x = -1 becomes 0x3ffffff. Coordinates
        // that differ by a multiple of 2^26, or of 4096 in y, produce the same key.
        return ((long) (x & 0x3ffffff) << 38)
                | ((long) (z & 0x3ffffff) << 12)
                | (y & 0xfff);
    }

    /**
     * The box is width by width columns, where width = 2r + 1. With r = 8 that gives 17 × 17 = 289
     * columns. Its y range is clamped to the world's height limits.
     */
    private MinecartRailStats scanRails(
            World world,
            Location center,
            int minecarts,
            int requiredRails,
            int requiredRailColumns
    ) {
        int radiusXz = config.minecartRailScanRadiusXz;
        int width = radiusXz * 2 + 1;
        int centerX = center.getBlockX();
        int centerY = center.getBlockY();
        int centerZ = center.getBlockZ();
        int minY = Math.max(
                WorldHeights.min(world),
                centerY - config.minecartRailScanRadiusY
        );
        int maxY = Math.min(
                WorldHeights.maxBlockY(world),
                centerY + config.minecartRailScanRadiusY
        );
        RailCounter counter = railCounter;
        counter.reset(width);

        // The layer at the center is scanned first, then the layer below, then the layer above. A
        // scan that hits its thresholds early returns partial counts.
        if (scanLayer(world, counter, centerX, centerZ, centerY, minY, maxY, radiusXz, width, requiredRails, requiredRailColumns)) {
            return counter.stats(minecarts);
        }
        if (scanLayer(world, counter, centerX, centerZ, centerY - 1, minY, maxY, radiusXz, width, requiredRails, requiredRailColumns)) {
            return counter.stats(minecarts);
        }
        if (scanLayer(world, counter, centerX, centerZ, centerY + 1, minY, maxY, radiusXz, width, requiredRails, requiredRailColumns)) {
            return counter.stats(minecarts);
        }
        // The remaining layers run bottom-up, skipping the three layers already scanned.
        for (int y = minY; y <= maxY; y++) {
            if (y == centerY || y == centerY - 1 || y == centerY + 1) {
                continue;
            }
            if (scanLayer(world, counter, centerX, centerZ, y, minY, maxY, radiusXz, width, requiredRails, requiredRailColumns)) {
                return counter.stats(minecarts);
            }
        }

        // When the thresholds are never reached, the counts cover the whole box.
        return counter.stats(minecarts);
    }

    private boolean scanLayer(
            World world,
            RailCounter counter,
            int centerX,
            int centerZ,
            int y,
            int minY,
            int maxY,
            int radiusXz,
            int width,
            int requiredRails,
            int requiredRailColumns
    ) {
        // Catches the center ±1 layers when they fall outside the clamped range.
        if (y < minY || y > maxY) {
            return false;
        }

        for (int x = centerX - radiusXz; x <= centerX + radiusXz; x++) {
            int relativeX = x - centerX + radiusXz;
            for (int z = centerZ - radiusXz; z <= centerZ + radiusXz; z++) {
                Material type = world.getType(x, y, z);
                if (!config.materialsRailTypes.contains(type)) {
                    continue;
                }

                counter.add(type, relativeX, z - centerZ + radiusXz, width);
                // The thresholds are checked after every rail. With both set to zero, the scan
                // returns after the first rail it finds.
                if (counter.reached(requiredRails, requiredRailColumns)) {
                    return true;
                }
            }
        }

        return false;
    }

    private static final class RailCounter {
        /**
         * A flattened width × width grid of x/z columns. It only grows, so a smaller width reuses
         * the larger array.
         */
        private boolean[] columns = new boolean[0];
        private int rails;
        private int poweredRails;
        private int railColumns;

        private void reset(int width) {
            int size = width * width;
            // Arrays.fill clears the whole kept array, including any cells beyond size.
            if (columns.length < size) {
                columns = new boolean[size];
            } else {
                Arrays.fill(columns, false);
            }
            rails = 0;
            poweredRails = 0;
            railColumns = 0;
        }

        private void add(Material type, int relativeX, int relativeZ, int width) {
            rails++;
            // Rails stacked at different y in the same x/z column count once. For example, width
            // 17, relativeX 2 and relativeZ 5 give index 2 × 17 + 5 = 39.
            int column = relativeX * width + relativeZ;
            if (!columns[column]) {
                columns[column] = true;
                railColumns++;
            }
            if (type == Material.POWERED_RAIL
                    || type == Material.DETECTOR_RAIL
                    || type == Material.ACTIVATOR_RAIL) {
                poweredRails++;
            }
        }

        private boolean reached(int requiredRails, int requiredRailColumns) {
            return rails >= requiredRails && railColumns >= requiredRailColumns;
        }

        private MinecartRailStats stats(int minecarts) {
            return new MinecartRailStats(minecarts, rails, poweredRails, railColumns);
        }
    }

    /**
     * Stores rail counts only. stats combines them with the minecart count supplied at lookup
     * time.
     */
    private record CachedRails(
            long expiresAt,
            int rails,
            int poweredRails,
            int railColumns
    ) {
        private MinecartRailStats stats(int minecarts) {
            return new MinecartRailStats(minecarts, rails, poweredRails, railColumns);
        }
    }
}
