/*
 * Identifies a 16×16×16 block section by world UID and section coordinates. It is built from a
 * Block or a Location by shifting block coordinates right by 4, and equals and hashCode cover all
 * four components, so keys work in hash maps.
 */
package ru.pelririx.hantilagmachines.utils;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.block.Block;

/**
 * Ключ секции 16×16×16 блоков в мире.
 */
public record RegionKey(UUID worldId, int x, int y, int z) {

    public static RegionKey from(Block block) {
        // Arithmetic shift rounds toward negative infinity, so block X -17 maps to section -2 and
        // block X 15 maps to section 0.
        return new RegionKey(block.getWorld().getUID(), block.getX() >> 4, block.getY() >> 4, block.getZ() >> 4);
    }

    public static RegionKey from(Location location) {
        return new RegionKey(location.getWorld().getUID(), location.getBlockX() >> 4, location.getBlockY() >> 4,
                location.getBlockZ() >> 4);
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object instanceof RegionKey(UUID id, int x1, int y1, int z1)) {
            return x == x1 && y == y1 && z == z1 && worldId.equals(id);
        }
        return false;
    }

    @Override
    public int hashCode() {
        int result = worldId.hashCode();
        result = 31 * result + x;
        result = 31 * result + y;
        result = 31 * result + z;
        return result;
    }
}
