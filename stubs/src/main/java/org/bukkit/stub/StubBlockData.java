// Stand-in for the Paper server, written for this project: block data as a material plus sorted properties.
package org.bukkit.stub;

import java.util.Locale;
import java.util.StringJoiner;
import java.util.TreeMap;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

public record StubBlockData(Material material, TreeMap<String, String> properties) implements BlockData {
    public static final StubBlockData AIR = new StubBlockData(Material.AIR, new TreeMap<>());

    // Reads "minecraft:piston[facing=up]", "redstone_wire" and the like
    public static StubBlockData parse(String text) {
        int open = text.indexOf('[');
        String name = open < 0 ? text : text.substring(0, open);
        Material material = Material.matchMaterial(name);
        if (material == null) {
            throw new IllegalArgumentException("unknown material: " + name);
        }
        TreeMap<String, String> properties = new TreeMap<>();
        int close = text.lastIndexOf(']');
        if (open >= 0) {
            for (String pair : text.substring(open + 1, close < open ? text.length() : close).split(",")) {
                String[] kv = pair.split("=", 2);
                if (kv.length != 2) {
                    throw new IllegalArgumentException("bad block property: " + pair);
                }
                // Any property name and value is stored without checks in this stub, unlike Paper,
                // which rejects properties the material's block does not have.
                properties.put(kv[0].trim().toLowerCase(Locale.ROOT), kv[1].trim().toLowerCase(Locale.ROOT));
            }
        }
        return new StubBlockData(material, properties);
    }

    // The same data with one property changed
    public StubBlockData with(String key, String value) {
        TreeMap<String, String> copy = new TreeMap<>(properties);
        copy.put(key, value);
        return new StubBlockData(material, copy);
    }

    @Override
    public String getAsString() {
        StringJoiner props = new StringJoiner(",", "[", "]");
        properties.forEach((k, v) -> props.add(k + "=" + v));
        // Only the stored properties are written here, while Paper's getAsString lists every
        // property of the block state, defaults included.
        return "minecraft:" + material.name().toLowerCase(Locale.ROOT) + (properties.isEmpty() ? "" : props);
    }

    @Override
    public Material getMaterial() {
        return material;
    }
}
