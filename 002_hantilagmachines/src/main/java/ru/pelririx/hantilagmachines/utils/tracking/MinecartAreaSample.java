/*
 * Captures a location's world, chunk coordinates and block coordinates at construction, alongside
 * a mutable minecart count that starts at zero.
 */
package ru.pelririx.hantilagmachines.utils.tracking;

import org.bukkit.Location;
import org.bukkit.World;

public final class MinecartAreaSample {
    public final World world;
    public final int chunkX;
    public final int chunkZ;
    public final int blockX;
    public final int blockY;
    public final int blockZ;
    public int minecarts;

    public MinecartAreaSample(Location location) {
        this.world = location.getWorld();
        // The arithmetic shift divides by 16 rounding toward negative infinity, so block -1 falls
        // in chunk -1 rather than 0.
        this.chunkX = location.getBlockX() >> 4;
        this.chunkZ = location.getBlockZ() >> 4;
        this.blockX = location.getBlockX();
        this.blockY = location.getBlockY();
        this.blockZ = location.getBlockZ();
    }
}
