/*
 * Locates, measures and clears sculk sensor blocks around a block, treating any material in the
 * configured sensor set as a sensor. findNearbySensor looks for any sensor within a cube. scan
 * reports the sensor count together with how many X/Z columns and Y layers contain sensors.
 * removeSensors turns sensors into air, up to a configured cap. Each method uses its own
 * configured radii and clamps Y to the world's build limits.
 */
package ru.pelririx.hantilagmachines.utils.scanner;

import java.util.Set;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;

import ru.pelririx.hantilagmachines.config.Config;
import ru.pelririx.hantilagmachines.utils.WorldHeights;
import ru.pelririx.hantilagmachines.utils.stats.SculkSensorStats;

public final class SculkSensorScanner {

    private final Config config;
    /**
     * Holds the config's set object itself rather than a copy, so it shares that set's contents.
     */
    public final Set<Material> sensorTypes;

    public SculkSensorScanner(Config config) {
        this.config = config;
        this.sensorTypes = config.materials_sculkSensors;
    }

    /**
     * Returns the first match in X, then Y, then Z order, which is not necessarily the closest
     * one. Returns null when the cube holds no sensor.
     */
    public Block findNearbySensor(Block center) {
        World world = center.getWorld();

        int r = config.sculk_nearSensorRadius;
        int minY = Math.max(WorldHeights.min(world), center.getY() - r);
        int maxY = Math.min(WorldHeights.maxBlockY(world), center.getY() + r);

        for (int x = center.getX() - r; x <= center.getX() + r; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = center.getZ() - r; z <= center.getZ() + r; z++) {
                    Block block = world.getBlockAt(x, y, z);
                    if (sensorTypes.contains(block.getType())) return block;
                }
            }
        }

        return null;
    }

    public SculkSensorStats scan(Block center) {
        World world = center.getWorld();
        int rxz = config.sculk_scanRadiusXz;
        int ry = config.sculk_scanRadiusY;
        int minY = Math.max(WorldHeights.min(world), center.getY() - ry);
        int maxY = Math.min(WorldHeights.maxBlockY(world), center.getY() + ry);

        int width = rxz * 2 + 1;
        boolean[] columns = new boolean[width * width];
        boolean[] layers = new boolean[maxY - minY + 1];

        int sensors = 0;

        for (int x = center.getX() - rxz; x <= center.getX() + rxz; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = center.getZ() - rxz; z <= center.getZ() + rxz; z++) {
                    if (!sensorTypes.contains(world.getBlockAt(x, y, z).getType())) continue;

                    sensors++;
                    columns[columnIndex(center, x, z, width)] = true;
                    layers[y - minY] = true;
                }
            }
        }

        return new SculkSensorStats(sensors, count(columns), count(layers));
    }

    public int removeSensors(Block center) {
        World world = center.getWorld();
        int rxz = config.sculk_cleanupRadiusXz;
        int ry = config.sculk_cleanupRadiusY;
        int minY = Math.max(WorldHeights.min(world), center.getY() - ry);
        int maxY = Math.min(WorldHeights.maxBlockY(world), center.getY() + ry);
        int removed = 0;

        for (int x = center.getX() - rxz; x <= center.getX() + rxz; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = center.getZ() - rxz; z <= center.getZ() + rxz; z++) {
                    Block block = world.getBlockAt(x, y, z);
                    if (!sensorTypes.contains(block.getType())) continue;

                    // Passing false skips physics updates for neighbouring blocks when the sensor
                    // becomes air.
                    block.setType(Material.AIR, false);
                    removed++;

                    // The cap is checked only after each removal, so a cap of zero or less still
                    // removes one sensor before returning.
                    if (removed >= config.sculk_maxRemovedSensors) return removed;
                }
            }
        }

        return removed;
    }

    /**
     * Uses the scan radius, which matches the width that scan passes in. For example, radius 1
     * gives width 3, and center X+1, Z+0 maps to local (2,1), which is index 7.
     */
    private int columnIndex(Block center, int x, int z, int width) {
        int rxz = config.sculk_scanRadiusXz;
        int localX = x - center.getX() + rxz;
        int localZ = z - center.getZ() + rxz;
        return localX * width + localZ;
    }

    private int count(boolean[] values) {
        int count = 0;
        for (boolean value : values) if (value) count++;
        return count;
    }

}
