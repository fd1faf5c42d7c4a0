/*
 * Value key for one block, made of the world UUID and integer coordinates; two keys for the same
 * block are equal.
 */
package ru.pelririx.hantilagmachines.utils;

import java.util.UUID;

import org.bukkit.block.Block;

/**
 * Ключ одного блока в мире.
 */
public record BlockKey(UUID worldId, int x, int y, int z) {

    public static BlockKey from(Block block) {
        return new BlockKey(block.getWorld().getUID(), block.getX(), block.getY(), block.getZ());
    }
}
