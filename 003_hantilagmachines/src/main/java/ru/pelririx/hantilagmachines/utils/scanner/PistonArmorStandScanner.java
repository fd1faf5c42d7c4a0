/*
 * Measures the box around a location for a machine built from pistons and armor stands. It first
 * counts armor stands from the nearby-entity query, then walks every block in the box and counts
 * configured machine parts, pistons and observers. Both passes map X/Z positions onto a flat
 * column grid whose side is 2·radius+1. From that grid the stats report how many distinct columns
 * hold armor stands or pistons, and the largest armor stand count in a single column. The Y range
 * is clamped to the world's build limits.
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

    /**
     * When includePendingArmorStand is true, the total starts at one, counting a stand the entity
     * query has not returned. That extra stand marks no column and no per-column count.
     */
    public PistonArmorStandStats scan(Location center, boolean includePendingArmorStand) {
        World world = center.getWorld();
        int rxz = config.pistonArmor_scanRadiusXz;
        int ry = config.pistonArmor_scanRadiusY;
        int minY = Math.max(
                WorldHeights.min(world),
                center.getBlockY() - ry
        );
        int maxY = Math.min(
                WorldHeights.maxBlockY(world),
                center.getBlockY() + ry
        );

        int width = rxz * 2 + 1;
        boolean[] armorColumns = new boolean[width * width];
        boolean[] pistonColumns = new boolean[width * width];
        int[] armorCount = new int[width * width];
        int armorStands = includePendingArmorStand ? 1 : 0;
        int machineParts = 0;
        int pistons = 0;
        int observers = 0;
        int maxArmorInColumn = 0;

        // The entity query uses half-extents rxz and ry around the exact location, so an entity
        // can sit in a block column outside the grid. Such entities get -1 from columnIndex and
        // are skipped.
        for (Entity entity : world.getNearbyEntities(center, rxz, ry, rxz)) {
            if (!(entity instanceof ArmorStand)) continue;

            int column = columnIndex(center, entity.getLocation(), width);
            if (column < 0) continue;

            armorStands++;
            armorColumns[column] = true;
            armorCount[column]++;
            maxArmorInColumn = Math.max(maxArmorInColumn, armorCount[column]);
        }

        for (int x = center.getBlockX() - rxz; x <= center.getBlockX() + rxz; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = center.getBlockZ() - rxz; z <= center.getBlockZ() + rxz; z++) {
                    Block block = world.getBlockAt(x, y, z);
                    Material type = block.getType();

                    if (!config.materials_pistonArmorParts.contains(type)) continue;

                    machineParts++;
                    // The block loops stay inside the grid, so this index is never -1 here.
                    int column = columnIndex(center, x, z, width);

                    if (config.materials_pistonTypes.contains(type)) {
                        pistons++;
                        pistonColumns[column] = true;
                    }

                    else if (type == Material.OBSERVER) observers++;
                }
            }
        }

        return new PistonArmorStandStats(
                armorStands,
                machineParts,
                pistons,
                observers,
                count(armorColumns),
                count(pistonColumns),
                maxArmorInColumn
        );
    }

    private int columnIndex(Location center, Location location, int width) {
        return columnIndex(center, location.getBlockX(), location.getBlockZ(), width);
    }

    /**
     * The index is row-major, X then Z. For example, radius 2 gives width 5, and a block at center
     * X+1, Z-2 maps to local (3,0), which is index 15.
     */
    private int columnIndex(Location center, int x, int z, int width) {
        int rxz = config.pistonArmor_scanRadiusXz;
        int localX = x - center.getBlockX() + rxz;
        int localZ = z - center.getBlockZ() + rxz;
        if (localX < 0 || localX >= width || localZ < 0 || localZ >= width) return -1;
        return localX * width + localZ;
    }

    private int count(boolean[] values) {
        int count = 0;
        for (boolean value : values) if (value) count++;
        return count;
    }

}
