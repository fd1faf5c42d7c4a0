/*
 * Measures armor stands and piston-machine blocks around a location and packs the counts into stat
 * records. scan first asks the world for armor stands in a box and returns zeroed stats when there
 * are too few. Otherwise it bins each physical stand into per-column and per-block grids, then
 * walks every block in the box for machine parts. density bins stands on a separate grid sized by
 * the dense radii to find the most crowded block. All grids and locationBuffer are instance fields
 * reused between calls, so one instance must not run two scans at the same time.
 */
package ru.pelririx.hantilagmachines.utils.scanner;

import java.util.Arrays;
import java.util.Collection;
import java.util.function.Predicate;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;

import ru.pelririx.hantilagmachines.config.Config;
import ru.pelririx.hantilagmachines.utils.WorldHeights;
import ru.pelririx.hantilagmachines.utils.stats.PistonArmorStandDensity;
import ru.pelririx.hantilagmachines.utils.stats.PistonArmorStandStats;

public final class PistonArmorStandScanner {
    /**
     * Passed to getNearbyEntities so only armor stands come back, which is what lets both loops
     * cast each entity to ArmorStand without a check.
     */
    private static final Predicate<Entity> ARMOR_STAND_FILTER = entity -> entity instanceof ArmorStand;

    private final Config config;
    /**
     * Reused target for Entity.getLocation(Location), which fills it in place instead of
     * allocating a Location per stand; its world stays null because only block coordinates are
     * read from it.
     */
    private final Location locationBuffer = new Location(null, 0.0D, 0.0D, 0.0D);

    /**
     * Grids are flat arrays sized to the largest scan seen so far; booleanBuffer and intBuffer
     * only grow them and otherwise clear the whole array, so slots past the current size stay
     * false or zero.
     */
    private boolean[] armorColumns = new boolean[0];
    private boolean[] pistonColumns = new boolean[0];
    private int[] armorPerColumn = new int[0];
    private int[] armorPerBlock = new int[0];
    private int[] densityPerBlock = new int[0];

    /**
     * Lowest of the five stand-count thresholds; both scan and density skip grid work below it.
     * Example: thresholds 6, 8, 5, 4 and 3 give 3.
     */
    public final int minimumRelevantArmorStands;

    public PistonArmorStandScanner(Config config) {
        this.config = config;
        this.minimumRelevantArmorStands = Math.min(Math.min(config.pistonArmorSpawnMinArmorStands, config.pistonArmorPistonMinArmorStands),
                Math.min(config.pistonArmorActiveMinArmorStands,
                        Math.min(config.pistonArmorDenseSpawnMinStandsPerBlock, config.pistonArmorDensePistonMinStandsPerBlock)));
    }

    public PistonArmorStandStats scan(Location center) {
        World world = center.getWorld();
        int radiusXz = config.pistonArmorScanRadiusXz;
        int radiusY = config.pistonArmorScanRadiusY;
        // The Y range is clipped to the world's build limits, so height can be smaller than 2 *
        // radiusY + 1 near the bottom or top.
        int minY = Math.max(WorldHeights.min(world), center.getBlockY() - radiusY);
        int maxY = Math.min(WorldHeights.maxBlockY(world), center.getBlockY() + radiusY);

        Collection<Entity> nearbyArmorStands = world.getNearbyEntities(center, radiusXz, radiusY, radiusXz, ARMOR_STAND_FILTER);
        if (nearbyArmorStands.isEmpty()) {
            return new PistonArmorStandStats(0, 0, 0, 0, 0, 0, 0, 0);
        }
        // Cheap pre-check on the raw result size; marker and dead stands are not excluded yet, so
        // the real count is checked again after the loop.
        if (nearbyArmorStands.size() < minimumRelevantArmorStands) {
            return new PistonArmorStandStats(0, 0, 0, 0, 0, 0, 0, 0);
        }

        int width = radiusXz * 2 + 1;
        int height = maxY - minY + 1;
        // Column grids hold one slot per x/z pair of the width by width square, armorPerBlock one
        // per block of the box; for radiusXz 4 and a height of 9 that is 81 and 729 slots.
        armorColumns = booleanBuffer(armorColumns, width * width);
        pistonColumns = booleanBuffer(pistonColumns, width * width);
        armorPerColumn = intBuffer(armorPerColumn, width * width);
        armorPerBlock = intBuffer(armorPerBlock, width * width * height);

        int armorStands = 0;
        int machineParts = 0;
        int pistons = 0;
        int observers = 0;
        int maxArmorPerColumn = 0;
        int maxArmorPerBlock = 0;

        for (Entity entity : nearbyArmorStands) {
            ArmorStand armorStand = (ArmorStand) entity;
            // Markers and dead stands are ignored entirely, so they add to no total, column or
            // block.
            if (!physicalArmorStand(armorStand)) {
                continue;
            }

            entity.getLocation(locationBuffer);
            // A stand whose block position falls outside the square gives -1 and is skipped before
            // anything is counted.
            int column = columnIndex(center, locationBuffer, width);
            if (column < 0) {
                continue;
            }

            armorStands++;
            armorColumns[column] = true;
            armorPerColumn[column]++;
            maxArmorPerColumn = Math.max(maxArmorPerColumn, armorPerColumn[column]);

            // The block can still miss when the stand is outside the clipped Y range; it then
            // counts toward its column but not toward any block.
            int block = blockIndex(center, locationBuffer, minY, width, height);
            if (block >= 0) {
                armorPerBlock[block]++;
                maxArmorPerBlock = Math.max(maxArmorPerBlock, armorPerBlock[block]);
            }
        }

        int armorColumnCount = count(armorColumns);
        // The filtered count may now be below the minimum; the block walk is then skipped and only
        // stand figures are reported, with zero parts, pistons, observers and piston columns.
        if (armorStands < minimumRelevantArmorStands) {
            return new PistonArmorStandStats(armorStands, 0, 0, 0, armorColumnCount, 0, maxArmorPerColumn, maxArmorPerBlock);
        }

        // Walks every block of the box with x outermost, so cost grows with width * width * height
        // world lookups.
        for (int x = center.getBlockX() - radiusXz; x <= center.getBlockX() + radiusXz; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = center.getBlockZ() - radiusXz; z <= center.getBlockZ() + radiusXz; z++) {
                    Material type = world.getType(x, y, z);
                    if (!config.materialsPistonArmorParts.contains(type)) {
                        continue;
                    }

                    machineParts++;
                    // x and z come from the loop range, so this index is never -1 here.
                    int column = columnIndex(center, x, z, width);
                    // Piston types are checked first, so a material in the piston set that is also
                    // OBSERVER counts only as a piston; observers count only when OBSERVER is in
                    // the parts set.
                    if (config.materialsPistonTypes.contains(type)) {
                        pistons++;
                        pistonColumns[column] = true;
                    } else if (type == Material.OBSERVER) {
                        observers++;
                    }
                }
            }
        }

        return new PistonArmorStandStats(armorStands, machineParts, pistons, observers, armorColumnCount, count(pistonColumns),
                maxArmorPerColumn, maxArmorPerBlock);
    }

    public PistonArmorStandDensity density(Location center) {
        World world = center.getWorld();
        int radiusXz = config.pistonArmorDenseScanRadiusXz;
        int radiusY = config.pistonArmorDenseScanRadiusY;
        // Stands are fetched with the larger of the dense and normal radii, so physicalStands may
        // include stands outside the dense grid, while only those inside it are binned.
        int entityRadiusXz = Math.max(radiusXz, config.pistonArmorScanRadiusXz);
        int entityRadiusY = Math.max(radiusY, config.pistonArmorScanRadiusY);
        // The dense grid's origin comes from the dense radius and goes straight to blockIndex,
        // unlike scan, whose origin is derived from pistonArmorScanRadiusXz.
        int minX = center.getBlockX() - radiusXz;
        int minY = Math.max(WorldHeights.min(world), center.getBlockY() - radiusY);
        int minZ = center.getBlockZ() - radiusXz;
        int maxY = Math.min(WorldHeights.maxBlockY(world), center.getBlockY() + radiusY);

        Collection<Entity> nearbyArmorStands = world.getNearbyEntities(center, entityRadiusXz, entityRadiusY, entityRadiusXz,
                ARMOR_STAND_FILTER);
        if (nearbyArmorStands.isEmpty()) {
            return new PistonArmorStandDensity(null, 0, 0);
        }
        if (nearbyArmorStands.size() < minimumRelevantArmorStands) {
            // This early result reports the raw count, markers and dead stands included, while the
            // full path reports only physical stands.
            return new PistonArmorStandDensity(null, 0, nearbyArmorStands.size());
        }

        int width = radiusXz * 2 + 1;
        int height = maxY - minY + 1;
        densityPerBlock = intBuffer(densityPerBlock, width * width * height);

        int maxArmorPerBlock = 0;
        int physicalStands = 0;
        Block densest = null;

        for (Entity entity : nearbyArmorStands) {
            ArmorStand armorStand = (ArmorStand) entity;
            if (!physicalArmorStand(armorStand)) {
                continue;
            }

            physicalStands++;
            entity.getLocation(locationBuffer);
            int block = blockIndex(locationBuffer, minX, minY, minZ, width, height);
            if (block < 0) {
                continue;
            }

            // Pre-increment yields the block's new count; the strict comparison keeps the first
            // block to reach a maximum, so with two blocks at 3 stands each, the one hit first in
            // iteration order stays densest.
            int count = ++densityPerBlock[block];
            if (count > maxArmorPerBlock) {
                maxArmorPerBlock = count;
                // Resolved only on a new maximum, and densest stays null if no physical stand
                // lands inside the dense grid.
                densest = world.getBlockAt(locationBuffer.getBlockX(), locationBuffer.getBlockY(), locationBuffer.getBlockZ());
            }
        }

        return new PistonArmorStandDensity(densest, maxArmorPerBlock, physicalStands);
    }

    public boolean physicalArmorStand(ArmorStand armorStand) {
        return !armorStand.isMarker() && !armorStand.isDead();
    }

    private int columnIndex(Location center, Location location, int width) {
        return columnIndex(center, location.getBlockX(), location.getBlockZ(), width);
    }

    private int columnIndex(Location center, int x, int z, int width) {
        // Offsets come from pistonArmorScanRadiusXz, so this index fits only grids whose width is
        // built from that radius. With radius 4 (width 9), a block at center x + 1, z - 2 gives
        // relativeX 5, relativeZ 2 and index 5 * 9 + 2 = 47.
        int relativeX = x - center.getBlockX() + config.pistonArmorScanRadiusXz;
        int relativeZ = z - center.getBlockZ() + config.pistonArmorScanRadiusXz;
        if (relativeX < 0 || relativeX >= width || relativeZ < 0 || relativeZ >= width) {
            return -1;
        }
        return relativeX * width + relativeZ;
    }

    private int blockIndex(Location center, Location location, int minY, int width, int height) {
        return blockIndex(location, center.getBlockX() - config.pistonArmorScanRadiusXz, minY,
                center.getBlockZ() - config.pistonArmorScanRadiusXz, width, height);
    }

    private int blockIndex(Location location, int minX, int minY, int minZ, int width, int height) {
        int x = location.getBlockX() - minX;
        int y = location.getBlockY() - minY;
        int z = location.getBlockZ() - minZ;
        if (x < 0 || x >= width || y < 0 || y >= height || z < 0 || z >= width) {
            return -1;
        }
        // x-major layout with y next and z fastest. With width 9 and height 9, offsets x 1, y 2, z
        // 3 give (1 * 9 + 2) * 9 + 3 = 102.
        return (x * height + y) * width + z;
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

    /**
     * Allocates only when the array is too small; a new array is already all false, so only a
     * reused one is cleared, and the whole of it, not just the first size slots.
     */
    private boolean[] booleanBuffer(boolean[] values, int size) {
        if (values.length < size) {
            return new boolean[size];
        }
        Arrays.fill(values, false);
        return values;
    }

    private int[] intBuffer(int[] values, int size) {
        if (values.length < size) {
            return new int[size];
        }
        Arrays.fill(values, 0);
        return values;
    }
}
