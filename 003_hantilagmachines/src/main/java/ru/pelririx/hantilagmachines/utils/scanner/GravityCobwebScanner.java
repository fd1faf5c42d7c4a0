/*
 * Decides whether a broken block matters to gravity-block setups and measures gravity blocks and
 * cobwebs in a square area around a block. `relevantBreak` answers true when the block itself or a
 * short run of blocks straight above it is one of the configured gravity materials.
 * `countCobwebsBelow` counts cobwebs downward from a height and can stop at a cap. `scan` walks
 * each vertical column of the area bottom to top and gathers the totals into one stats object. The
 * heights are clamped to the world's limits, and the only shared state is the config, which is
 * only read.
 */
package ru.pelririx.hantilagmachines.utils.scanner;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;

import ru.pelririx.hantilagmachines.config.Config;
import ru.pelririx.hantilagmachines.utils.WorldHeights;
import ru.pelririx.hantilagmachines.utils.stats.GravityCobwebStats;

public final class GravityCobwebScanner {

    private final Config config;

    public GravityCobwebScanner(Config config) {
        this.config = config;
    }

    /**
     * The block itself is tested first; then the column above it is checked up to
     * gravity_supportCheckAbove blocks. For example, at y=60 with a check of 3, only y 61 to 63
     * are tested, and fewer near the world top.
     */
    public boolean relevantBreak(Block block) {
        if (config.materials_gravityBlocks.contains(block.getType())) return true;

        World world = block.getWorld();
        int maxY = Math.min(
                WorldHeights.maxBlockY(world),
                block.getY() + config.gravity_supportCheckAbove
        );

        for (int y = block.getY() + 1; y <= maxY; y++) {
            if (config.materials_gravityBlocks.contains(world.getBlockAt(block.getX(), y, block.getZ()).getType()))
                return true;
        }

        return false;
    }

    /**
     * Covers a square (2*radiusXZ+1) wide, from y down to y-belowY, clamped at the world minimum.
     * Because the limit check follows the increment, a positive limit caps the result at exactly
     * limit.
     */
    public int countCobwebsBelow(World world, int x, int y, int z, int radiusXZ, int belowY, int limit) {
        int count = 0;
        int minY = Math.max(
                WorldHeights.min(world),
                y - belowY
        );

        for (int cx = x - radiusXZ; cx <= x + radiusXZ; cx++) {
            for (int cy = y; cy >= minY; cy--) {
                for (int cz = z - radiusXZ; cz <= z + radiusXZ; cz++) {
                    if (world.getBlockAt(cx, cy, cz).getType() == Material.COBWEB) {
                        count++;
                        if (count >= limit) return count;
                    }
                }
            }
        }

        return count;
    }

    /**
     * The tallest gravity column is measured as the count of gravity blocks in a column, which
     * need not be contiguous.
     */
    public GravityCobwebStats scan(Block center, int radiusXZ, int scanUpY, int scanDownY) {
        World world = center.getWorld();
        int minY = Math.max(WorldHeights.min(world), center.getY() - scanDownY);
        int maxY = Math.min(WorldHeights.maxBlockY(world), center.getY() + scanUpY);
        int gravityBlocks = 0;
        int cobwebs = 0;
        int gravityColumns = 0;
        int cobwebColumns = 0;
        int cobwebUnderGravityColumns = 0;
        int maxGravityColumnHeight = 0;

        for (int x = center.getX() - radiusXZ; x <= center.getX() + radiusXZ; x++) {
            for (int z = center.getZ() - radiusXZ; z <= center.getZ() + radiusXZ; z++) {
                int gravityInColumn = 0;
                int cobwebsInColumn = 0;
                boolean cobwebUnderGravity = false;

                // Y rises here, so any cobweb already counted in this column lies below the
                // current gravity block. For example, a cobweb at y=10 and sand at y=12 mark the
                // column.
                for (int y = minY; y <= maxY; y++) {
                    Material type = world.getBlockAt(x, y, z).getType();

                    if (config.materials_gravityBlocks.contains(type)) {
                        gravityBlocks++;
                        gravityInColumn++;
                        cobwebUnderGravity |= cobwebsInColumn > 0;
                    } else if (type == Material.COBWEB) {
                        cobwebs++;
                        cobwebsInColumn++;
                    }
                }

                if (gravityInColumn > 0) {
                    gravityColumns++;
                    maxGravityColumnHeight = Math.max(maxGravityColumnHeight, gravityInColumn);
                }

                // Each column adds at most one to each column counter, however many matching
                // blocks it holds.
                if (cobwebsInColumn > 0) cobwebColumns++;
                if (cobwebUnderGravity) cobwebUnderGravityColumns++;
            }
        }

        return new GravityCobwebStats(
                gravityBlocks,
                cobwebs,
                gravityColumns,
                cobwebColumns,
                cobwebUnderGravityColumns,
                maxGravityColumnHeight
        );
    }

}
