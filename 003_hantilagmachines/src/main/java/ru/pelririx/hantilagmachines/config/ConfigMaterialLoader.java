/*
 * Builds the material sets on Config from string lists under the materials section, one path per
 * field. Each set is an unmodifiable EnumSet view; names that resolve to no material are silently
 * dropped.
 */
package ru.pelririx.hantilagmachines.config;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;

final class ConfigMaterialLoader {
	static void load(Config config, ConfigurationSection section) {
		config.materials_redstoneParts = materialSet(section, "redstone.parts");
		config.materials_gravityBlocks = materialSet(section, "gravity.blocks");
		config.materials_railTypes = materialSet(section, "rail.types");
		config.materials_minecartItems = materialSet(section, "minecart.items");
		config.materials_pistonArmorParts = materialSet(section, "piston.armor.parts");
		config.materials_pistonTypes = materialSet(section, "piston.types");
		config.materials_pistonSlimeParts = materialSet(section, "piston.slime.parts");
		config.materials_sculkSensors = materialSet(section, "sculk.sensor.types");
		config.materials_stickyBlocks = materialSet(section, "sticky.blocks");
	}

	/**
	 * A missing path gives an empty list from getStringList, so the result is an empty set rather
	 * than null. Repeated names collapse to a single entry.
	 */
	private static Set<Material> materialSet(ConfigurationSection section, String path) {
		List<String> names = section.getStringList(path);
		EnumSet<Material> materials = EnumSet.noneOf(Material.class);
		for (var name : names) {
			// Passing false keeps legacy material names out of the lookup. Unmatched names return
			// null and are skipped without any warning.
			Material material = Material.matchMaterial(name, false);
			if (material != null) {
				materials.add(material);
			}
		}
		return Collections.unmodifiableSet(materials);
	}
}
