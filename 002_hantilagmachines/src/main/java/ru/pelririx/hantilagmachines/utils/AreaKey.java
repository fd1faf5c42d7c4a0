/*
 * Keys a 16×16 chunk column by world UUID and chunk coordinates. from() shifts block coordinates
 * right by 4, which floors them, so block x -1 falls in chunk -1 and block x 15 in chunk 0.
 */
package ru.pelririx.hantilagmachines.utils;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.block.Block;

/**
 * Ключ столбца чанка 16×16 блоков во всю высоту мира.
 */
public record AreaKey(UUID worldId, int chunkX, int chunkZ) {

    public static AreaKey of(UUID worldId, int chunkX, int chunkZ) {
        return new AreaKey(worldId, chunkX, chunkZ);
    }

    public static AreaKey from(Block block) {
        return new AreaKey(block.getWorld().getUID(), block.getX() >> 4, block.getZ() >> 4);
    }

    public static AreaKey from(Location location) {
        return new AreaKey(location.getWorld().getUID(), location.getBlockX() >> 4, location.getBlockZ() >> 4);
    }
}
