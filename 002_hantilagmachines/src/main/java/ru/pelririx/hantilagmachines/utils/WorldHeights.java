package ru.pelririx.hantilagmachines.utils;

import org.bukkit.World;

/**
 * Границы мира по высоте.
 */
public final class WorldHeights {

    /** Минимальная высота мира. */
    public static int min(World world) {
        return world.getMinHeight();
    }

    /** Максимальная координата Y, на которой может стоять блок. */
    public static int maxBlockY(World world) {
        return world.getMaxHeight() - 1;
    }
}
