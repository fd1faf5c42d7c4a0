package ru.pelririx.hantilagmachines.utils.stats;

import org.bukkit.block.Block;

/**
 * Самый плотный блок со стойками рядом: сам блок, стойки в нём и все физические стойки вокруг.
 */
public record PistonArmorStandDensity(Block center, int standsPerBlock, int physicalStands) {
}
