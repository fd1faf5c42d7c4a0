/*
 * Tallies redstone parts and hybrid slime/piston parts around a block to judge how dense its
 * redstone is. sparseLocalRedstone feeds each block of a small quick box into the shared Counter
 * and stops once dense finds either the redstone or the hybrid thresholds met. scan feeds a
 * caller-sized box into the same Counter while marking which Y layers and x/z columns hold parts.
 * Both reset the Counter first; it and the arrays are instance state, so one instance must not run
 * both at once.
 */
package ru.pelririx.hantilagmachines.utils.scanner;

import java.util.Arrays;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;

import ru.pelririx.hantilagmachines.config.Config;
import ru.pelririx.hantilagmachines.utils.WorldHeights;
import ru.pelririx.hantilagmachines.utils.stats.RedstoneGridStats;

public final class RedstoneGridScanner {
    private final Config config;

    private boolean[] layers = new boolean[0];
    private boolean[] hybridLayers = new boolean[0];
    private boolean[] wireColumns = new boolean[0];
    private boolean[] hybridColumns = new boolean[0];
    /**
     * Single Counter reused by both methods; each resets it before walking.
     */
    private final Counter counter = new Counter();

    public RedstoneGridScanner(Config config) {
        this.config = config;
    }

    public boolean sparseLocalRedstone(Block center) {
        counter.reset();
        World world = center.getWorld();
        int minY = Math.max(WorldHeights.min(world), center.getY() - config.redstoneQuickRadiusY);
        int maxY = Math.min(WorldHeights.maxBlockY(world), center.getY() + config.redstoneQuickRadiusY);

        for (int x = center.getX() - config.redstoneQuickRadiusXz; x <= center.getX() + config.redstoneQuickRadiusXz; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = center.getZ() - config.redstoneQuickRadiusXz; z <= center.getZ() + config.redstoneQuickRadiusXz; z++) {
                    counter.add(world.getType(x, y, z));
                    // Checked after every block; true from dense means the area is not sparse, so
                    // the walk stops and returns false at once.
                    if (dense(counter)) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    public RedstoneGridStats scan(Block center, int radiusXZ, int radiusY) {
        World world = center.getWorld();
        int minY = Math.max(WorldHeights.min(world), center.getY() - radiusY);
        int maxY = Math.min(WorldHeights.maxBlockY(world), center.getY() + radiusY);
        int width = radiusXZ * 2 + 1;

        layers = buffer(layers, maxY - minY + 1);
        hybridLayers = buffer(hybridLayers, maxY - minY + 1);
        wireColumns = buffer(wireColumns, width * width);
        hybridColumns = buffer(hybridColumns, width * width);
        counter.reset();

        for (int x = center.getX() - radiusXZ; x <= center.getX() + radiusXZ; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = center.getZ() - radiusXZ; z <= center.getZ() + radiusXZ; z++) {
                    Material type = world.getType(x, y, z);
                    // Flat x-major column index from 0 to width * width - 1, since x and z stay
                    // within the loop range; with radiusXZ 3 (width 7), the center column is 3 * 7
                    // + 3 = 24.
                    int column = (x - center.getX() + radiusXZ) * width + (z - center.getZ() + radiusXZ);

                    // Every block goes to the counter, which does its own set checks, so these
                    // totals follow the same rules as the quick check.
                    counter.add(type);

                    if (config.materialsRedstoneParts.contains(type)) {
                        layers[y - minY] = true;
                        // Among redstone parts only wire marks a column, whereas any hybrid part
                        // marks both a layer and a column below.
                        if (type == Material.REDSTONE_WIRE) {
                            wireColumns[column] = true;
                        }
                    }

                    if (config.materialsRedstoneHybridParts.contains(type)) {
                        hybridLayers[y - minY] = true;
                        hybridColumns[column] = true;
                    }
                }
            }
        }

        return new RedstoneGridStats(counter.parts, counter.wires, counter.delays, count(layers), count(wireColumns),
                counter.hybridParts, counter.redstoneBlocks, counter.stickyBlocks, counter.pistons, counter.observers,
                count(hybridLayers), count(hybridColumns));
    }

    private boolean dense(Counter counter) {
        // The redstone branch needs enough parts plus any one of the delay minimum or either wire
        // minimum, so in effect the smaller wire minimum decides. Example: parts minimum 10,
        // delays 4, wire minimums 12 and 20: 11 parts with 12 wires pass even with no delays.
        boolean redstone = counter.parts >= config.redstoneQuickMinParts
                && (counter.delays >= config.redstoneQuickMinDelays
                || counter.wires >= config.redstoneDustTowerQuickMinWires
                || counter.wires >= config.redstoneFlatGridQuickMinWires);
        // The hybrid branch needs all five minimums at once; observers play no part in it.
        boolean hybrid = counter.hybridParts >= config.redstoneHybridQuickMinParts
                && counter.wires >= config.redstoneHybridQuickMinWires
                && counter.redstoneBlocks >= config.redstoneHybridQuickMinRedstoneBlocks
                && counter.stickyBlocks >= config.redstoneHybridQuickMinStickyBlocks
                && counter.pistons >= config.redstoneHybridQuickMinPistons;
        return redstone || hybrid;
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

    private boolean[] buffer(boolean[] values, int size) {
        if (values.length < size) {
            return new boolean[size];
        }

        Arrays.fill(values, false);
        return values;
    }

    /**
     * Non-static so add can read the enclosing scanner's config sets.
     */
    private final class Counter {
        private int parts;
        private int wires;
        private int delays;
        private int hybridParts;
        private int redstoneBlocks;
        private int stickyBlocks;
        private int pistons;
        private int observers;

        private void reset() {
            parts = 0;
            wires = 0;
            delays = 0;
            hybridParts = 0;
            redstoneBlocks = 0;
            stickyBlocks = 0;
            pistons = 0;
            observers = 0;
        }

        private void add(Material type) {
            // A material in both the redstone and hybrid sets is counted in both groups.
            if (config.materialsRedstoneParts.contains(type)) {
                parts++;
                if (type == Material.REDSTONE_WIRE) {
                    wires++;
                } else if (type == Material.REPEATER || type == Material.COMPARATOR) {
                    delays++;
                }
            }

            if (config.materialsRedstoneHybridParts.contains(type)) {
                hybridParts++;
                // Sub-counts are exclusive and ordered: redstone block, then sticky, piston,
                // observer, so a material in several sets counts only under the first match.
                if (type == Material.REDSTONE_BLOCK) {
                    redstoneBlocks++;
                } else if (config.materialsStickyBlocks.contains(type)) {
                    stickyBlocks++;
                } else if (config.materialsPistonTypes.contains(type)) {
                    pistons++;
                } else if (type == Material.OBSERVER) {
                    observers++;
                }
            }
        }
    }
}
