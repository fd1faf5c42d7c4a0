/*
 * Captures an entity's type name, world name, exact position and facing as plain values. blockData
 * holds the block data string of a falling block and is null for every other entity.
 */
package ru.pelririx.hantilagmachines.utils.snapshot;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.FallingBlock;

/**
 * Сохранённая сущность: тип, позиция и данные блока падающего блока.
 */
public record EntitySnapshot(String type, String world, double x, double y, double z, float yaw, float pitch,
        String blockData) {

    public static EntitySnapshot from(Entity entity) {
        Location location = entity.getLocation();
        String blockData = entity instanceof FallingBlock falling ? falling.getBlockData().getAsString() : null;
        return new EntitySnapshot(entity.getType().name(), location.getWorld().getName(), location.getX(),
                location.getY(), location.getZ(), location.getYaw(), location.getPitch(), blockData);
    }
}
