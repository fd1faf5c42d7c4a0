/*
 * Counts minecarts around a location and, only when that count lands inside a configured band,
 * counts rail blocks in a box around it. The scan method counts minecarts first, returning zero
 * rail figures if the count is at or above the high-density limit or below the larger of the
 * configured and requested minimum. Otherwise the rail scan visits the centre layer, the layers
 * just below and above, then every other layer in the clamped height range. One shared counter
 * accumulates across all layers and ends the scan as soon as both requested rail thresholds are
 * met.
 */
package ru.pelririx.hantilagmachines.utils.scanner;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Minecart;

import ru.pelririx.hantilagmachines.config.Config;
import ru.pelririx.hantilagmachines.utils.WorldHeights;
import ru.pelririx.hantilagmachines.utils.stats.MinecartRailStats;

public final class MinecartRailScanner {
    private final Config config;

    public MinecartRailScanner(Config config) {
        this.config = config;
    }

    /**
     * Example with high-density 20, configured minimum 3 and requiredMinecarts 5: a count of 4
     * fails max(3, 5) and returns zero rails; a count of 20 returns zero rails too.
     */
    public MinecartRailStats scan(Location center, int extraMinecarts,
                                  int requiredMinecarts, int requiredRails, int requiredRailColumns) {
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
     * The count starts from extraMinecarts, which the caller supplies, and stops iterating once
     * the high-density threshold is hit.
     */
    private int countMinecarts(World world, Location center, int extraMinecarts) {
        int minecarts = extraMinecarts;
        for (Entity entity : world.getNearbyEntities(center,
                config.minecartEntityScanRadiusXz,
                config.minecartEntityScanRadiusY,
                config.minecartEntityScanRadiusXz)) {
            // The short-circuit keeps non-minecart entities from incrementing the count.
            if (entity instanceof Minecart && ++minecarts >= config.minecartHighDensityMinecarts) {
                return minecarts;
            }
        }
        return minecarts;
    }

    private MinecartRailStats scanRails(World world, Location center, int minecarts,
                                        int requiredRails, int requiredRailColumns) {
        int radiusXz = config.minecartRailScanRadiusXz;
        // Example: radius 4 gives width 9, a 9 by 9 grid of 81 columns.
        int width = radiusXz * 2 + 1;
        int centerX = center.getBlockX();
        int centerY = center.getBlockY();
        int centerZ = center.getBlockZ();
        // Clamping keeps the layer loop inside the world's buildable height.
        int minY = Math.max(WorldHeights.min(world), centerY - config.minecartRailScanRadiusY);
        int maxY = Math.min(WorldHeights.maxBlockY(world), centerY + config.minecartRailScanRadiusY);
        RailCounter counter = new RailCounter(width);

        // Meeting the thresholds in these nearest layers ends the scan without reading any other
        // layer.
        if (scanLayer(world, counter, centerX, centerZ, centerY, minY, maxY, radiusXz, width, requiredRails, requiredRailColumns)) {
            return counter.stats(minecarts);
        }
        if (scanLayer(world, counter, centerX, centerZ, centerY - 1, minY, maxY, radiusXz, width, requiredRails, requiredRailColumns)) {
            return counter.stats(minecarts);
        }
        if (scanLayer(world, counter, centerX, centerZ, centerY + 1, minY, maxY, radiusXz, width, requiredRails, requiredRailColumns)) {
            return counter.stats(minecarts);
        }
        for (int y = minY; y <= maxY; y++) {
            // These layers were already added to the shared counter, so scanning them again would
            // double their rails.
            if (y == centerY || y == centerY - 1 || y == centerY + 1) {
                continue;
            }
            if (scanLayer(world, counter, centerX, centerZ, y, minY, maxY, radiusXz, width, requiredRails, requiredRailColumns)) {
                return counter.stats(minecarts);
            }
        }
        return counter.stats(minecarts);
    }

    private boolean scanLayer(World world, RailCounter counter, int centerX, int centerZ, int y,
                              int minY, int maxY, int radiusXz, int width, int requiredRails, int requiredRailColumns) {
        // The layers just below and above the centre can fall outside the clamped range near the
        // world's height limits.
        if (y < minY || y > maxY) {
            return false;
        }
        for (int x = centerX - radiusXz; x <= centerX + radiusXz; x++) {
            // Shifts x into 0..width-1 so it can index the column grid.
            int relativeX = x - centerX + radiusXz;
            for (int z = centerZ - radiusXz; z <= centerZ + radiusXz; z++) {
                Material type = world.getBlockAt(x, y, z).getType();
                if (!config.materialsRailTypes.contains(type)) {
                    continue;
                }
                counter.add(type, relativeX, z - centerZ + radiusXz, width);
                if (counter.reached(requiredRails, requiredRailColumns)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Totals rails across every scanned layer; the columns array marks each x/z position holding
     * at least one rail, so railColumns counts distinct positions however many layers share them.
     */
    private static final class RailCounter {
        private final boolean[] columns;
        private int rails;
        private int poweredRails;
        private int railColumns;

        private RailCounter(int width) {
            this.columns = new boolean[width * width];
        }

        private void add(Material type, int relativeX, int relativeZ, int width) {
            rails++;
            // Example: width 9, relativeX 2, relativeZ 3 gives index 21.
            int column = relativeX * width + relativeZ;
            if (!columns[column]) {
                columns[column] = true;
                railColumns++;
            }
            // These three types also count toward rails, so poweredRails never exceeds rails.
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
}
