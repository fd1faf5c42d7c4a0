/*
 * Supplies the lowest and highest block Y of a world. The minimum is read by reflection once per
 * world and cached in a concurrent map keyed by world UUID.
 */
package ru.pelririx.hantilagmachines.utils;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.World;

public final class WorldHeights {

    private static final Map<UUID, Integer> MIN_HEIGHTS = new ConcurrentHashMap<>();

    public static int min(World world) {
        UUID worldId = world.getUID();
        Integer cached = MIN_HEIGHTS.get(worldId);
        if (cached != null) return cached;

        int minHeight = readMinHeight(world);
        MIN_HEIGHTS.put(worldId, minHeight);
        return minHeight;
    }

    public static int maxBlockY(World world) {
        // getMaxHeight is exclusive, so a height of 320 yields 319 as the top block.
        return world.getMaxHeight() - 1;
    }

    private static int readMinHeight(World world) {
        try {
            // If the method is absent, its call throws, or it returns a non-number, the minimum
            // falls back to 0, and that 0 is cached too.
            Object value = World.class.getMethod("getMinHeight").invoke(world);
            if (!(value instanceof Number number)) return 0;

            return number.intValue();
        } catch (ReflectiveOperationException ignored) {
            return 0;
        }
    }
}
