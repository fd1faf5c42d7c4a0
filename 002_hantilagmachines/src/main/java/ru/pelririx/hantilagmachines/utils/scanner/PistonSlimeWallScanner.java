/*
 * Counts slime-wall machine blocks around a block in two passes of different cost.
 * denseLocalMachine walks a small quick box and stops at the first point where sticky blocks,
 * pistons and redstone blocks all meet their minimums. scan walks a caller-sized box and records
 * part totals plus how many Y layers and x/z columns hold parts. The layer and column arrays are
 * instance fields reused by scan, so one instance must not scan concurrently.
 */
package ru.pelririx.hantilagmachines.utils.scanner;

import java.util.Arrays;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;

import ru.pelririx.hantilagmachines.config.Config;
import ru.pelririx.hantilagmachines.utils.WorldHeights;
import ru.pelririx.hantilagmachines.utils.stats.PistonSlimeWallStats;

public final class PistonSlimeWallScanner {
    private final Config config;

    private boolean[] yLayers = new boolean[0];
    private boolean[] stickyColumns = new boolean[0];
    private boolean[] pistonColumns = new boolean[0];

    public PistonSlimeWallScanner(Config config) {
        this.config = config;
    }

    public boolean denseLocalMachine(Block center) {
        World world = center.getWorld();
        int radiusXz = config.pistonSlimeQuickRadiusXz;
        int radiusY = config.pistonSlimeQuickRadiusY;
        int minY = Math.max(WorldHeights.min(world), center.getY() - radiusY);
        int maxY = Math.min(WorldHeights.maxBlockY(world), center.getY() + radiusY);
        int stickyBlocks = 0;
        int pistons = 0;
        int redstoneBlocks = 0;

        for (int x = center.getX() - radiusXz; x <= center.getX() + radiusXz; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = center.getZ() - radiusXz; z <= center.getZ() + radiusXz; z++) {
                    Material type = world.getType(x, y, z);
                    // The checks are exclusive and ordered, so a material in both the sticky and
                    // piston sets counts only as sticky.
                    if (config.materialsStickyBlocks.contains(type)) {
                        stickyBlocks++;
                    } else if (config.materialsPistonTypes.contains(type)) {
                        pistons++;
                    } else if (type == Material.REDSTONE_BLOCK) {
                        redstoneBlocks++;
                    }

                    // Tested after every block so the walk stops as soon as all three minimums are
                    // met; if all three are zero, the first block already returns true.
                    if (stickyBlocks >= config.pistonSlimeQuickMinStickyBlocks
                            && pistons >= config.pistonSlimeQuickMinPistons
                            && redstoneBlocks >= config.pistonSlimeQuickMinRedstoneBlocks) {
                        return true;
                    }
                }
            }
        }

        // Reached only when the whole clipped box was walked without meeting all three minimums.
        return false;
    }

    public PistonSlimeWallStats scan(Block center, int radiusXZ, int radiusY) {
        World world = center.getWorld();
        int minY = Math.max(WorldHeights.min(world), center.getY() - radiusY);
        int maxY = Math.min(WorldHeights.maxBlockY(world), center.getY() + radiusY);
        int width = radiusXZ * 2 + 1;

        // One slot per clipped Y level and one per x/z pair; radiusXZ 2 and radiusY 4 with no
        // clipping give 9 and 25 slots.
        yLayers = buffer(yLayers, maxY - minY + 1);
        stickyColumns = buffer(stickyColumns, width * width);
        pistonColumns = buffer(pistonColumns, width * width);

        int parts = 0;
        int stickyBlocks = 0;
        int pistons = 0;
        int observers = 0;
        int redstoneBlocks = 0;

        for (int x = center.getX() - radiusXZ; x <= center.getX() + radiusXZ; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = center.getZ() - radiusXZ; z <= center.getZ() + radiusXZ; z++) {
                    Material type = world.getType(x, y, z);
                    if (!config.materialsPistonSlimeParts.contains(type)) {
                        continue;
                    }

                    parts++;
                    // Layers are marked for any part, while columns are marked only for sticky
                    // blocks and pistons.
                    yLayers[y - minY] = true;
                    int column = columnIndex(center, x, z, width, radiusXZ);
                    if (config.materialsStickyBlocks.contains(type)) {
                        stickyBlocks++;
                        stickyColumns[column] = true;
                    } else if (config.materialsPistonTypes.contains(type)) {
                        pistons++;
                        pistonColumns[column] = true;
                    } else if (type == Material.OBSERVER) {
                        observers++;
                    } else if (type == Material.REDSTONE_BLOCK) {
                        redstoneBlocks++;
                    }
                }
            }
        }

        return new PistonSlimeWallStats(parts, stickyBlocks, pistons, observers, redstoneBlocks,
                count(yLayers), count(stickyColumns), count(pistonColumns));
    }

    /**
     * No bounds check: callers pass x and z from the loop range, giving 0 to width - 1 on each
     * axis. With radiusXZ 2, the center's column is 2 * 5 + 2 = 12.
     */
    private int columnIndex(Block center, int x, int z, int width, int radiusXZ) {
        int relativeX = x - center.getX() + radiusXZ;
        int relativeZ = z - center.getZ() + radiusXZ;
        return relativeX * width + relativeZ;
    }

    private int count(boolean[] values) {
        int count = 0;
        for (boolean value : values) {
            if (value) {
                count++;
            }
        }

        return count;
    }

    /**
     * Grows only when too small and otherwise clears the whole array, so the counts never see
     * marks left from an earlier, larger scan.
     */
    private boolean[] buffer(boolean[] values, int size) {
        if (values.length < size) {
            return new boolean[size];
        }

        Arrays.fill(values, false);
        return values;
    }
}
