/*
 * Gives the scanners the vertical bounds of a world. The lowest Y is read once per world and
 * cached by world UID in a concurrent map. The top usable block Y is one below the world's max
 * height.
 */
package ru.pelririx.hantilagmachines.utils;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.World;

public final class WorldHeights {

    private static final Map<UUID, Integer> MIN_HEIGHTS = new ConcurrentHashMap<>();

    public static int min(World world) {
        return MIN_HEIGHTS.computeIfAbsent(world.getUID(), ignored -> readMinHeight(world));
    }

    public static int maxBlockY(World world) {
        return world.getMaxHeight() - 1;
    }

    private static int readMinHeight(World world) {
        try {
            Object value = World.class.getMethod("getMinHeight").invoke(world);
            // Any reflective failure, or a result that is not a number, yields 0 as the minimum
            // height.
            return value instanceof Number ? ((Number) value).intValue() : 0;
        } catch (ReflectiveOperationException ignored) {
            return 0;
        }
    }

}
