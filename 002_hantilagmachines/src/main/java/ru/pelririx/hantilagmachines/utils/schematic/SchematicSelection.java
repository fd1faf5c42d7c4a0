/*
 * Turns two locations into an inclusive box. between takes the per-axis min and max, so corner
 * order does not matter, and it returns null when the worlds differ as objects. Sizes add 1
 * because both bounds are included, so x from 3 to 5 spans 3 blocks. blocks() casts to long before
 * multiplying, so the product of the sizes does not overflow int.
 */
package ru.pelririx.hantilagmachines.utils.schematic;

import org.bukkit.Location;
import org.bukkit.World;

/**
 * Выделение между двумя точками одного мира, границы включительно.
 */
public record SchematicSelection(World world, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {

    // Возвращает null, если точки в разных мирах.
    public static SchematicSelection between(Location first, Location second) {
        if (first.getWorld() != second.getWorld()) {
            return null;
        }
        return new SchematicSelection(first.getWorld(),
                Math.min(first.getBlockX(), second.getBlockX()),
                Math.min(first.getBlockY(), second.getBlockY()),
                Math.min(first.getBlockZ(), second.getBlockZ()),
                Math.max(first.getBlockX(), second.getBlockX()),
                Math.max(first.getBlockY(), second.getBlockY()),
                Math.max(first.getBlockZ(), second.getBlockZ()));
    }

    public int sizeX() {
        return maxX - minX + 1;
    }

    public int sizeY() {
        return maxY - minY + 1;
    }

    public int sizeZ() {
        return maxZ - minZ + 1;
    }

    public long blocks() {
        return (long) sizeX() * sizeY() * sizeZ();
    }
}
