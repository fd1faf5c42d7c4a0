/*
 * Turns string lists from the configuration into EnumSets of Material for Config and its
 * boatBubble part. Each entry is resolved with Material.matchMaterial without legacy names, and
 * unresolvable entries are dropped silently. A missing key therefore yields an empty set, not
 * null. The hybrid redstone set falls back to the union of the redstone and slime part sets when
 * it loads empty, which relies on those two being assigned first.
 */
package ru.pelririx.hantilagmachines.config.loaders;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;

import ru.pelririx.hantilagmachines.config.Config;

public final class ConfigMaterialLoader {

    // Загружает списки блоков и предметов для всех эвристик.
    public static void load(Config target, ConfigurationSection config) {
        target.materialsRedstoneParts = materialSet(config, "redstone.parts");
        target.materialsRedstoneHybridParts = materialSet(config, "redstone.hybrid.parts");
        target.materialsGravityBlocks = materialSet(config, "gravity.blocks");
        target.materialsRailTypes = materialSet(config, "rail.types");
        target.materialsMinecartItems = materialSet(config, "minecart.items");
        target.materialsPistonArmorParts = materialSet(config, "piston.armor.parts");
        target.materialsPistonTypes = materialSet(config, "piston.types");
        target.materialsPistonSlimeParts = materialSet(config, "piston.slime.parts");
        target.materialsPistonRapidRedstoneParts = materialSet(config, "piston.rapid.redstone.parts");
        target.materialsSculkSensors = materialSet(config, "sculk.sensor.types");
        target.materialsStickyBlocks = materialSet(config, "sticky.blocks");
        target.materialsLevers = materialSet(config, "lever.types");
        // target.boatBubble must already exist, because only its set fields are assigned here.
        target.boatBubble.items = materialSet(config, "boat.items");
        target.boatBubble.liquidBlocks = materialSet(config, "boat.bubble.blocks");
        target.boatBubble.sourceBlocks = materialSet(config, "boat.bubble.source");
        // Also true when the list exists but none of its names resolve.
        if (target.materialsRedstoneHybridParts.isEmpty()) {
            target.materialsRedstoneHybridParts = defaultRedstoneHybridParts(target);
        }
    }

    /** Собирает набор редстоун-частей для гибридных машин, если конфигурация его не содержит. */
    private static Set<Material> defaultRedstoneHybridParts(Config target) {
        // The EnumSet merges duplicates: {REDSTONE_WIRE, REPEATER} plus {SLIME_BLOCK, REPEATER}
        // gives three materials.
        EnumSet<Material> result = EnumSet.noneOf(Material.class);
        result.addAll(target.materialsRedstoneParts);
        result.addAll(target.materialsPistonSlimeParts);
        return result;
    }

    // Читает материалы из списка конфигурации и пропускает неизвестные значения.
    private static Set<Material> materialSet(ConfigurationSection config, String path) {
        // The section must be non-null; a missing path gives an empty list and so an empty set.
        List<String> values = config.getStringList(path);
        EnumSet<Material> result = EnumSet.noneOf(Material.class);
        for (String value : values) {
            // Names are matched case-insensitively, with or without the "minecraft:" prefix, and a
            // null result means the name is skipped.
            Material material = Material.matchMaterial(value, false);
            if (material != null) result.add(material);
        }
        return result;
    }
}
