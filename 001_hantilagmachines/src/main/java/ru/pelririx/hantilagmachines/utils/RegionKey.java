/*
 * Identifies a 16×16×16 block cube within one world, used as the key for per-area counters and
 * quarantines.
 */
package ru.pelririx.hantilagmachines.utils;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.block.Block;

public record RegionKey(UUID worldId, int x, int y, int z) {
    public static RegionKey from(Block block) {
        // Shifting right by 4 rounds toward negative infinity, so x=17 gives 1 and x=-1 gives -1,
        // not 0.
        return new RegionKey(block.getWorld().getUID(), block.getX() >> 4, block.getY() >> 4, block.getZ() >> 4);
    }

    public static RegionKey from(Location location) {
        return new RegionKey(location.getWorld().getUID(), location.getBlockX() >> 4, location.getBlockY() >> 4, location.getBlockZ() >> 4);
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof RegionKey key)) {
            return false;
        }
        // Two keys are equal only when all three cube coordinates and the world UUID match.
        return x == key.x && y == key.y && z == key.z && worldId.equals(key.worldId);
    }
}
