/*
 * Measures armor stands and piston-machine blocks in a box around a location, returning totals and
 * how they spread over x/z columns. Armor stands are counted first from nearby entities, tracking
 * the columns they occupy and the largest stand count in any one column. Every block in the
 * clamped box is then read with no early exit, counting configured machine parts, pistons with
 * their columns, and observers.
 */
package ru.pelririx.hantilagmachines.utils.scanner;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;

import ru.pelririx.hantilagmachines.config.Config;
import ru.pelririx.hantilagmachines.utils.WorldHeights;
import ru.pelririx.hantilagmachines.utils.stats.PistonArmorStandStats;

public final class PistonArmorStandScanner {
    private final Config config;

    public PistonArmorStandScanner(Config config) {
        this.config = config;
    }

    public PistonArmorStandStats scan(Location center, boolean includeSpawnedArmorStand) {
        World world = center.getWorld();
        int radiusXz = config.pistonArmorScanRadiusXz;
        int radiusY = config.pistonArmorScanRadiusY;
        int minY = Math.max(WorldHeights.min(world), center.getBlockY() - radiusY);
        int maxY = Math.min(WorldHeights.maxBlockY(world), center.getBlockY() + radiusY);
        int width = radiusXz * 2 + 1;
        // All three arrays share the index relativeX * width + relativeZ from columnIndex.
        boolean[] armorColumns = new boolean[width * width];
        boolean[] pistonColumns = new boolean[width * width];
        int[] armorPerColumn = new int[width * width];
        // The extra stand raises the total but marks no column and does not affect
        // maxArmorPerColumn.
        int armorStands = includeSpawnedArmorStand ? 1 : 0;
        int machineParts = 0;
        int pistons = 0;
        int observers = 0;
        int maxArmorPerColumn = 0;

        for (Entity entity : world.getNearbyEntities(center, radiusXz, radiusY, radiusXz)) {
            if (!(entity instanceof ArmorStand)) {
                continue;
            }
            int column = columnIndex(center, entity.getLocation(), width);
            // Stands whose block column falls outside the grid are skipped entirely, including
            // from the total.
            if (column < 0) {
                continue;
            }
            armorStands++;
            armorColumns[column] = true;
            armorPerColumn[column]++;
            maxArmorPerColumn = Math.max(maxArmorPerColumn, armorPerColumn[column]);
        }

        // Cost is width * width * layers. Example: radius 3 and radiusY 2 away from height limits
        // read 7 * 7 * 5 = 245 blocks.
        for (int x = center.getBlockX() - radiusXz; x <= center.getBlockX() + radiusXz; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = center.getBlockZ() - radiusXz; z <= center.getBlockZ() + radiusXz; z++) {
                    Block block = world.getBlockAt(x, y, z);
                    Material type = block.getType();
                    if (!config.materialsPistonArmorParts.contains(type)) {
                        continue;
                    }
                    machineParts++;
                    // The loops stay within the grid, so this index is never -1.
                    int column = columnIndex(center, x, z, width);
                    // The piston set is checked first, so a material in both sets counts only as a
                    // piston.
                    if (config.materialsPistonTypes.contains(type)) {
                        pistons++;
                        pistonColumns[column] = true;
                    } else if (type == Material.OBSERVER) {
                        observers++;
                    }
                }
            }
        }
        return new PistonArmorStandStats(armorStands, machineParts, pistons, observers,
                count(armorColumns), count(pistonColumns), maxArmorPerColumn);
    }

    private int columnIndex(Location center, Location location, int width) {
        return columnIndex(center, location.getBlockX(), location.getBlockZ(), width);
    }

    private int columnIndex(Location center, int x, int z, int width) {
        // Offsets so the centre block maps to (radius, radius); with radius 3, an x of centre + 1
        // gives 4.
        int relativeX = x - center.getBlockX() + config.pistonArmorScanRadiusXz;
        int relativeZ = z - center.getBlockZ() + config.pistonArmorScanRadiusXz;
        if (relativeX < 0 || relativeX >= width || relativeZ < 0 || relativeZ >= width) {
            return -1;
        }
        // Example: width 7, relativeX 4, relativeZ 2 gives 30.
        return relativeX * width + relativeZ;
    }

    private int count(boolean[] columns) {
        int count = 0;
        for (boolean column : columns) {
            if (column) {
                count++;
            }
        }
        return count;
    }
}
