/*
 * Counts minecarts near a location and, only once enough are found, counts rail blocks in a box
 * around it. The minecart count starts from the caller's `extraMinecarts` and adds any `Minecart`
 * entity in the configured range. The rail pass tallies all configured rail types, the powered,
 * detector and activator rails among them, and the distinct XZ columns holding any rail. Those
 * columns are recorded in a flat boolean grid through `columnIndex`.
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

    public MinecartRailStats scan(Location center, int extraMinecarts) {
        World world = center.getWorld();
        int minecarts = extraMinecarts;
        int rails = 0;
        int poweredRails = 0;
        int railColumns = 0;

        int rxz = config.minecart_railScanRadiusXz;
        // The grid holds one cell per XZ column, so a radius of 2 gives a width of 5 and 25 cells.
        int width = rxz * 2 + 1;
        boolean[] columns = new boolean[width * width];

        for (Entity entity : world.getNearbyEntities(
                center,
                config.minecart_entityScanRadiusXz,
                config.minecart_entityScanRadiusY,
                config.minecart_entityScanRadiusXz
        )) {
            if (entity instanceof Minecart) minecarts++;
        }

        // Below the threshold the block pass is skipped entirely, and all rail figures are
        // reported as zero.
        if (minecarts < config.minecart_minMinecartsToScanRails)
            return new MinecartRailStats(minecarts, 0, 0, 0);

        int minY = Math.max(
                WorldHeights.min(world),
                center.getBlockY() - config.minecart_railScanRadiusY
        );
        int maxY = Math.min(
                WorldHeights.maxBlockY(world),
                center.getBlockY() + config.minecart_railScanRadiusY
        );

        for (int x = center.getBlockX() - rxz; x <= center.getBlockX() + rxz; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = center.getBlockZ() - rxz; z <= center.getBlockZ() + rxz; z++) {
                    Material type = world.getBlockAt(x, y, z).getType();

                    if (!config.materials_railTypes.contains(type)) continue;

                    rails++;
                    columns[columnIndex(center, x, z, width)] = true;

                    if (type == Material.POWERED_RAIL
                            || type == Material.DETECTOR_RAIL
                            || type == Material.ACTIVATOR_RAIL) poweredRails++;
                }
            }
        }

        // Stacked rails in one column set the same cell, so each column counts once.
        for (boolean column : columns) if (column) railColumns++;
        return new MinecartRailStats(minecarts, rails, poweredRails, railColumns);
    }

    /**
     * Offsets x and z from the square's corner and lays the cells out row by row along x. With a
     * radius of 2, the column at the centre x and centre z+2 maps to 2*5+4=14.
     */
    private int columnIndex(Location center, int x, int z, int width) {
        int rxz = config.minecart_railScanRadiusXz;
        int localX = x - center.getBlockX() + rxz;
        int localZ = z - center.getBlockZ() + rxz;
        return localX * width + localZ;
    }

}
