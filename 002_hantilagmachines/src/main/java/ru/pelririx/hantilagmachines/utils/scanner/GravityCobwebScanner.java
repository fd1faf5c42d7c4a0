/*
 * Reads block types around a block to relate configured gravity-affected materials to cobwebs.
 * relevantBreak says whether a broken block is itself such a material or has one within
 * gravitySupportCheckAbove blocks straight above. countCobwebsBelow counts cobwebs in a box under
 * a point and stops early. scan gathers per-column statistics over a box. Every vertical range is
 * clamped to the world's height limits.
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

    public boolean relevantBreak(Block block) {
        if (config.materialsGravityBlocks.contains(block.getType())) {
            return true;
        }

        // With gravitySupportCheckAbove at zero, the loop below does not run, so only the block's
        // own type matters.
        int maxY = Math.min(
                WorldHeights.maxBlockY(block.getWorld()),
                block.getY() + config.gravitySupportCheckAbove
        );
        for (int y = block.getY() + 1; y <= maxY; y++) {
            if (config.materialsGravityBlocks.contains(block.getWorld().getType(block.getX(), y, block.getZ()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scans a (2r+1) by (2r+1) box from centerY down depth blocks, clamped to the world floor.
     * Counting stops when required is reached, so callers can only compare the result against
     * required.
     */
    public int countCobwebsBelow(World world, int centerX, int centerY, int centerZ, int radiusXZ, int depth, int required) {
        int cobwebs = 0;
        int minY = Math.max(
                WorldHeights.min(world),
                centerY - depth
        );
        for (int x = centerX - radiusXZ; x <= centerX + radiusXZ; x++) {
            for (int y = centerY; y >= minY; y--) {
                for (int z = centerZ - radiusXZ; z <= centerZ + radiusXZ; z++) {
                    if (world.getType(x, y, z) == Material.COBWEB) {
                        cobwebs++;
                        if (cobwebs >= required) {
                            return cobwebs;
                        }
                    }
                }
            }
        }
        return cobwebs;
    }

    public GravityCobwebStats scan(Block center, int radiusXZ, int above, int below) {
        World world = center.getWorld();
        int minY = Math.max(
                WorldHeights.min(world),
                center.getY() - below
        );
        int maxY = Math.min(
                WorldHeights.maxBlockY(world),
                center.getY() + above
        );

        int gravityBlocks = 0;
        int cobwebs = 0;
        int gravityColumns = 0;
        int cobwebColumns = 0;
        int cobwebUnderGravityColumns = 0;
        int maxColumnHeight = 0;

        for (int x = center.getX() - radiusXZ; x <= center.getX() + radiusXZ; x++) {
            for (int z = center.getZ() - radiusXZ; z <= center.getZ() + radiusXZ; z++) {
                int columnGravity = 0;
                int columnCobwebs = 0;
                boolean cobwebUnderGravity = false;
                // Going bottom-up, cobwebUnderGravity becomes true only when a gravity block
                // appears above an earlier cobweb. For example, a cobweb at y 60 and sand at 62
                // sets it; sand at 60 and a cobweb at 62 does not.
                for (int y = minY; y <= maxY; y++) {
                    Material type = world.getType(x, y, z);
                    if (config.materialsGravityBlocks.contains(type)) {
                        gravityBlocks++;
                        columnGravity++;
                        cobwebUnderGravity |= columnCobwebs > 0;
                    } else if (type == Material.COBWEB) {
                        cobwebs++;
                        columnCobwebs++;
                    }
                }

                if (columnGravity > 0) {
                    gravityColumns++;
                    // Column height is the count of gravity blocks in the column, not a contiguous
                    // stack height.
                    maxColumnHeight = Math.max(maxColumnHeight, columnGravity);
                }
                if (columnCobwebs > 0) {
                    cobwebColumns++;
                }
                if (cobwebUnderGravity) {
                    cobwebUnderGravityColumns++;
                }
            }
        }

        return new GravityCobwebStats(
                gravityBlocks,
                cobwebs,
                gravityColumns,
                cobwebColumns,
                cobwebUnderGravityColumns,
                maxColumnHeight
        );
    }

}
