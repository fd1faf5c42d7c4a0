/*
 * Builds semicolon-separated key=value text that starts with type=<entity type>, then adds fields
 * for the first matching kind only: block data for a falling block, material and amount for an
 * item entity, or the marker flag for an armour stand. For example, an item entity holding 5 dirt
 * adds ;item=DIRT;amount=5.
 */
package ru.pelririx.hantilagmachines.utils.snapshot;

import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Item;

/**
 * Данные сущности для записи E схемы: тип и то, что отличает сущность этого типа.
 */
public final class EntitySnapshotData {

    public static String data(Entity entity) {
        StringBuilder data = new StringBuilder("type=").append(entity.getType().name());
        if (entity instanceof FallingBlock falling) {
            data.append(";blockData=").append(falling.getBlockData().getAsString());
        } else if (entity instanceof Item item) {
            data.append(";item=").append(item.getItemStack().getType().name())
                    .append(";amount=").append(item.getItemStack().getAmount());
        } else if (entity instanceof ArmorStand stand) {
            data.append(";marker=").append(stand.isMarker());
        }
        return data.toString();
    }
}
