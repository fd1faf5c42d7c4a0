/*
 * Gathers matching blocks around a center into snapshots, capped at maxRemoved, then passes them
 * to BlockSnapshots.removeSaved and returns its result. The three public entry points choose the
 * scan: a whole cuboid filtered by a material set with Y clamped to world height, bottom-up layers
 * matching one material, or top-down layers matching a material set. The private removeSaved
 * dispatches on byLayer and descending, and collection stops as soon as the cap is reached.
 */
package ru.pelririx.hantilagmachines.utils.removal;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;

import ru.pelririx.hantilagmachines.storage.LagMachineDatabase;
import ru.pelririx.hantilagmachines.utils.LagMachineLog;
import ru.pelririx.hantilagmachines.utils.WorldHeights;
import ru.pelririx.hantilagmachines.utils.snapshot.BlockSnapshot;
import ru.pelririx.hantilagmachines.utils.snapshot.BlockSnapshots;

public final class BlockRemoval {

    /**
     * Clamps the vertical range. For example, center y 5, radiusY 100 and world minimum -64 give
     * minY -64.
     */
    public static int removeSaved(LagMachineDatabase database, LagMachineLog log, Block center, int radiusXz, int radiusY, int maxRemoved, Set<Material> materials) {
        World world = center.getWorld();
        int minY = Math.max(WorldHeights.min(world), center.getY() - radiusY);
        int maxY = Math.min(WorldHeights.maxBlockY(world), center.getY() + radiusY);
        return removeSaved(database, log, center, radiusXz, minY, maxY, maxRemoved, materials, null, false, false);
    }

    /**
     * minY and maxY are used as given; unlike the cuboid variant, they are not clamped to world
     * height.
     */
    public static int removeSavedByLayer(LagMachineDatabase database, LagMachineLog log, Block center, int radiusXz, int minY, int maxY, int maxRemoved, Material material) {
        return removeSaved(database, log, center, radiusXz, minY, maxY, maxRemoved, null, material, false, true);
    }

    public static int removeSavedDescending(LagMachineDatabase database, LagMachineLog log, Block center, int radiusXz, int minY, int maxY, int maxRemoved, Set<Material> materials) {
        return removeSaved(database, log, center, radiusXz, minY, maxY, maxRemoved, materials, null, true, true);
    }

    private static int removeSaved(LagMachineDatabase database, LagMachineLog log, Block center, int radiusXz, int minY, int maxY, int maxRemoved, Set<Material> materials, Material material, boolean descending, boolean byLayer) {
        List<BlockSnapshot> snapshots = new ArrayList<>();

        // With byLayer false, descending has no effect.
        if (!byLayer) {
            collectArea(center, radiusXz, minY, maxY, maxRemoved, materials, material, snapshots);
        } else if (descending) {
            for (int y = maxY; y >= minY; y--) {
                // A true result means the cap was reached, so lower layers are not visited.
                if (collectLayer(center, radiusXz, y, maxRemoved, materials, material, snapshots)) {
                    break;
                }
            }
        } else {
            for (int y = minY; y <= maxY; y++) {
                if (collectLayer(center, radiusXz, y, maxRemoved, materials, material, snapshots)) {
                    break;
                }
            }
        }

        return BlockSnapshots.removeSaved(database, log, snapshots);
    }

    /**
     * Iterates x, then y, then z. When the cap cuts the scan short, the blocks collected are the
     * first ones in this order.
     */
    private static void collectArea(Block center, int radiusXz, int minY, int maxY, int maxRemoved, Set<Material> materials, Material material, List<BlockSnapshot> snapshots) {
        World world = center.getWorld();
        for (int x = center.getX() - radiusXz; x <= center.getX() + radiusXz; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = center.getZ() - radiusXz; z <= center.getZ() + radiusXz; z++) {
                    if (addSnapshot(world.getBlockAt(x, y, z), maxRemoved, materials, material, snapshots)) {
                        return;
                    }
                }
            }
        }
    }

    private static boolean collectLayer(Block center, int radiusXz, int y, int maxRemoved, Set<Material> materials, Material material, List<BlockSnapshot> snapshots) {
        World world = center.getWorld();
        for (int x = center.getX() - radiusXz; x <= center.getX() + radiusXz; x++) {
            for (int z = center.getZ() - radiusXz; z <= center.getZ() + radiusXz; z++) {
                if (addSnapshot(world.getBlockAt(x, y, z), maxRemoved, materials, material, snapshots)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns true once the list reaches the cap. With maxRemoved of 0 or less, the first match is
     * still added and then stops the scan, so at least one block is collected.
     */
    private static boolean addSnapshot(Block block, int maxRemoved, Set<Material> materials, Material material, List<BlockSnapshot> snapshots) {
        if (!matches(block.getType(), materials, material)) {
            return false;
        }
        snapshots.add(BlockSnapshot.from(block));
        return snapshots.size() >= maxRemoved;
    }

    /**
     * A single material, when given, takes precedence over the set.
     */
    private static boolean matches(Material type, Set<Material> materials, Material material) {
        return material == null ? materials.contains(type) : type == material;
    }
}
