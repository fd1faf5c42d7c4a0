package ru.pelririx.hantilagmachines.utils.snapshot;

import org.bukkit.block.Block;

/**
 * Сохранённое состояние блока: мир, координаты и данные блока текстом.
 */
public record BlockSnapshot(String world, int x, int y, int z, String blockData) {

    public static BlockSnapshot from(Block block) {
        return new BlockSnapshot(block.getWorld().getName(), block.getX(), block.getY(), block.getZ(),
                block.getBlockData().getAsString());
    }
}
