/*
 * Turns lists of material names in a config section into read-only sets of Material, one per
 * machine category, and stores each set on Config for membership checks.
 */
package ru.pelririx.hantilagmachines.config.loaders;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;

import ru.pelririx.hantilagmachines.config.Config;

public final class ConfigMaterialLoader {

    public static void load(Config c, ConfigurationSection cfg) {
        c.materialsRedstoneParts = materialSet(cfg, "redstone.parts");
        c.materialsGravityBlocks = materialSet(cfg, "gravity.blocks");
        c.materialsRailTypes = materialSet(cfg, "rail.types");
        c.materialsMinecartItems = materialSet(cfg, "minecart.items");
        c.materialsPistonArmorParts = materialSet(cfg, "piston.armor.parts");
        c.materialsPistonTypes = materialSet(cfg, "piston.types");
        c.materialsPistonSlimeParts = materialSet(cfg, "piston.slime.parts");
        c.materialsPistonRapidRedstoneParts = materialSet(cfg, "piston.rapid.redstone.parts");
        c.materialsSculkSensors = materialSet(cfg, "sculk.sensor.types");
        c.materialsStickyBlocks = materialSet(cfg, "sticky.blocks");
        c.materialsLevers = materialSet(cfg, "lever.types");
    }

    /**
     * Names are resolved with matchMaterial without legacy lookup and ignoring case, so "piston"
     * gives PISTON. Unknown names are dropped, duplicates collapse into one entry, and a missing
     * path gives an empty set. The EnumSet is wrapped read-only, so the set stored on Config
     * cannot be changed through that reference.
     */
    private static Set<Material> materialSet(ConfigurationSection cfg, String path) {
        List<String> names = cfg.getStringList(path);
        EnumSet<Material> set = EnumSet.noneOf(Material.class);
        for (String name : names) {
            Material m = Material.matchMaterial(name, false);
            if (m != null) set.add(m);
        }
        return Collections.unmodifiableSet(set);
    }
}
