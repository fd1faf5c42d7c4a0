// Stand-in for the Paper server API, written for this project.
package org.bukkit;

import java.util.Locale;
import java.util.Set;

public enum Material {
    AIR, CAVE_AIR, VOID_AIR, STONE, DIRT, GRASS_BLOCK, GLASS, OBSIDIAN, WATER, LAVA, BUBBLE_COLUMN, SOUL_SAND,
    MAGMA_BLOCK, KELP, KELP_PLANT, SEAGRASS, TALL_SEAGRASS,
    REDSTONE_WIRE, REDSTONE, REPEATER, COMPARATOR, OBSERVER, REDSTONE_TORCH, REDSTONE_WALL_TORCH, REDSTONE_BLOCK,
    REDSTONE_LAMP, TARGET, DAYLIGHT_DETECTOR, HOPPER, DROPPER, DISPENSER, NOTE_BLOCK, TRIPWIRE_HOOK, TRIPWIRE, LEVER,
    STONE_BUTTON, OAK_BUTTON, STONE_PRESSURE_PLATE, OAK_PRESSURE_PLATE,
    PISTON, STICKY_PISTON, PISTON_HEAD, MOVING_PISTON, SLIME_BLOCK, HONEY_BLOCK,
    RAIL, POWERED_RAIL, DETECTOR_RAIL, ACTIVATOR_RAIL,
    MINECART, CHEST_MINECART, FURNACE_MINECART, TNT_MINECART, HOPPER_MINECART, COMMAND_BLOCK_MINECART,
    OAK_BOAT, SPRUCE_BOAT, BIRCH_BOAT, JUNGLE_BOAT, ACACIA_BOAT, DARK_OAK_BOAT, MANGROVE_BOAT, CHERRY_BOAT, PALE_OAK_BOAT,
    BAMBOO_RAFT,
    OAK_CHEST_BOAT, SPRUCE_CHEST_BOAT, BIRCH_CHEST_BOAT, JUNGLE_CHEST_BOAT, ACACIA_CHEST_BOAT, DARK_OAK_CHEST_BOAT,
    MANGROVE_CHEST_BOAT, CHERRY_CHEST_BOAT, PALE_OAK_CHEST_BOAT, BAMBOO_CHEST_RAFT,
    SAND, RED_SAND, GRAVEL, SUSPICIOUS_SAND, SUSPICIOUS_GRAVEL,
    WHITE_CONCRETE_POWDER, ORANGE_CONCRETE_POWDER, MAGENTA_CONCRETE_POWDER, LIGHT_BLUE_CONCRETE_POWDER,
    YELLOW_CONCRETE_POWDER, LIME_CONCRETE_POWDER, PINK_CONCRETE_POWDER, GRAY_CONCRETE_POWDER,
    LIGHT_GRAY_CONCRETE_POWDER, CYAN_CONCRETE_POWDER, PURPLE_CONCRETE_POWDER, BLUE_CONCRETE_POWDER,
    BROWN_CONCRETE_POWDER, GREEN_CONCRETE_POWDER, RED_CONCRETE_POWDER, BLACK_CONCRETE_POWDER,
    ANVIL, CHIPPED_ANVIL, DAMAGED_ANVIL, DRAGON_EGG, POINTED_DRIPSTONE, SCAFFOLDING, COBWEB, ARMOR_STAND,
    SCULK_SENSOR, CALIBRATED_SCULK_SENSOR, SCULK_SHRIEKER,
    OAK_SIGN, SPRUCE_SIGN, BIRCH_SIGN, JUNGLE_SIGN, ACACIA_SIGN, DARK_OAK_SIGN, MANGROVE_SIGN, CHERRY_SIGN,
    BAMBOO_SIGN, CRIMSON_SIGN, WARPED_SIGN;

    private static final Set<String> NOT_SOLID = Set.of("WATER", "LAVA", "BUBBLE_COLUMN", "KELP", "KELP_PLANT",
            "SEAGRASS", "TALL_SEAGRASS", "REDSTONE_WIRE", "REDSTONE", "TRIPWIRE", "TRIPWIRE_HOOK", "LEVER", "COBWEB",
            "ARMOR_STAND");

    // Case-insensitive name, with or without the minecraft: prefix; null when unknown
    public static Material matchMaterial(String name) {
        return matchMaterial(name, false);
    }

    /**
     * This stub ignores legacy, whereas Bukkit looks up LEGACY_ names when it is true. Unlike
     * Bukkit, it also does not strip other non-word characters.
     */
    public static Material matchMaterial(String name, boolean legacy) {
        String key = name.trim().toUpperCase(Locale.ROOT).replace(' ', '_');
        if (key.startsWith("MINECRAFT:")) {
            key = key.substring(10);
        }
        try {
            return valueOf(key);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public boolean isAir() {
        return this == AIR || this == CAVE_AIR || this == VOID_AIR;
    }

    // Plants, liquids, thin redstone parts, signs and items have no solid body
    public boolean isSolid() {
        String n = name();
        // This stub decides by these names alone, whereas Bukkit's isSolid reads each material's
        // block data.
        return !(isAir() || NOT_SOLID.contains(n) || n.endsWith("_SIGN") || n.endsWith("RAIL") || n.endsWith("_TORCH")
                || n.endsWith("_BUTTON") || n.endsWith("_PLATE") || n.endsWith("MINECART") || n.endsWith("_BOAT")
                || n.endsWith("_RAFT"));
    }
}
