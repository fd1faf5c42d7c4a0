/*
 * Detects machines built from pistons and sticky blocks around a block, in two ways.
 * denseLocalMachine is a quick check over a small configured box; it stops as soon as sticky
 * blocks, pistons and redstone blocks all reach their configured minimums. scan walks a box sized
 * by the caller and counts configured parts by kind. It also reports how many distinct Y layers
 * hold any part, and how many X/Z columns hold sticky blocks or pistons. Both methods clamp Y to
 * the world's build limits.
 */
package ru.pelririx.hantilagmachines.utils.scanner;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;

import ru.pelririx.hantilagmachines.config.Config;
import ru.pelririx.hantilagmachines.utils.WorldHeights;
import ru.pelririx.hantilagmachines.utils.stats.PistonSlimeWallStats;

public final class PistonSlimeWallScanner {

    private final Config config;

    public PistonSlimeWallScanner(Config config) {
        this.config = config;
    }

    public boolean denseLocalMachine(Block center) {
        World world = center.getWorld();
        int rxz = config.pistonSlime_quickRadiusXz;
        int ry = config.pistonSlime_quickRadiusY;
        int minY = Math.max(WorldHeights.min(world), center.getY() - ry);
        int maxY = Math.min(WorldHeights.maxBlockY(world), center.getY() + ry);
        int stickyBlocks = 0;
        int pistons = 0;
        int redstoneBlocks = 0;

        for (int x = center.getX() - rxz; x <= center.getX() + rxz; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = center.getZ() - rxz; z <= center.getZ() + rxz; z++) {
                    Material type = world.getBlockAt(x, y, z).getType();

                    // Each block adds to at most one counter, checked as sticky, then piston, then
                    // redstone block. A material that sits in several sets therefore counts only
                    // under the first one it matches.
                    if (config.materials_stickyBlocks.contains(type)) stickyBlocks++;
                    else if (config.materials_pistonTypes.contains(type)) pistons++;
                    else if (type == Material.REDSTONE_BLOCK) redstoneBlocks++;

                    // The thresholds are checked after every block, so the search can end early.
                    // If all three minimums are zero, the first block visited already returns
                    // true.
                    if (stickyBlocks >= config.pistonSlime_quickMinStickyBlocks
                            && pistons >= config.pistonSlime_quickMinPistons
                            && redstoneBlocks >= config.pistonSlime_quickMinRedstoneBlocks) return true;
                }
            }
        }

        return false;
    }

    public PistonSlimeWallStats scan(Block center, int rxz, int ry) {
        World world = center.getWorld();
        int minY = Math.max(WorldHeights.min(world), center.getY() - ry);
        int maxY = Math.min(WorldHeights.maxBlockY(world), center.getY() + ry);
        int width = rxz * 2 + 1;

        // There is one slot per Y level in the clamped range, indexed by y - minY. For example,
        // with minY -64, a part at Y 10 sets slot 74.
        boolean[] layers = new boolean[maxY - minY + 1];
        boolean[] stickyColumns = new boolean[width * width];
        boolean[] pistonColumns = new boolean[width * width];
        int parts = 0;
        int stickyBlocks = 0;
        int pistons = 0;
        int observers = 0;
        int redstoneBlocks = 0;

        for (int x = center.getX() - rxz; x <= center.getX() + rxz; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = center.getZ() - rxz; z <= center.getZ() + rxz; z++) {
                    Material type = world.getBlockAt(x, y, z).getType();

                    if (!config.materials_pistonSlimeParts.contains(type)) continue;

                    parts++;
                    layers[y - minY] = true;
                    // No bounds check is needed here, since x and z only range over the box.
                    int column = columnIndex(center, x, z, width, rxz);

                    if (config.materials_stickyBlocks.contains(type)) {
                        stickyBlocks++;
                        stickyColumns[column] = true;
                    }
                    else if (config.materials_pistonTypes.contains(type)) {
                        pistons++;
                        pistonColumns[column] = true;
                    }
                    else if (type == Material.OBSERVER) observers++;
                    else if (type == Material.REDSTONE_BLOCK) redstoneBlocks++;
                }
            }
        }

        return new PistonSlimeWallStats(
                parts,
                stickyBlocks,
                pistons,
                observers,
                redstoneBlocks,
                count(layers),
                count(stickyColumns),
                count(pistonColumns)
        );
    }

    /**
     * The index is row-major, X then Z. For example, with rxz 3 the width is 7, and a block at
     * center X-3, Z+3 gives local (0,6), which is index 6.
     */
    private int columnIndex(Block center, int x, int z, int width, int rxz) {
        int localX = x - center.getX() + rxz;
        int localZ = z - center.getZ() + rxz;
        return localX * width + localZ;
    }

    /**
     * Counts the true slots, which is the number of distinct layers or columns that held a
     * matching block.
     */
    private int count(boolean[] values) {
        int count = 0;
        for (boolean value : values) if (value) count++;
        return count;
    }

}
