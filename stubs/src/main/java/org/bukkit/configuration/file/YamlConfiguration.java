// Stand-in for the Paper server API, written for this project.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

// One class for the file and its nested sections: a section is a view on a nested map
public class YamlConfiguration implements ConfigurationSection {
    private final Map<String, Object> map;

    public YamlConfiguration() {
        this(new LinkedHashMap<>());
    }

    private YamlConfiguration(Map<String, Object> map) {
        this.map = map;
    }

    // An unreadable or broken file gives an empty configuration
    public static YamlConfiguration loadConfiguration(File file) {
        // This stub logs no failure, whereas Bukkit logs read and parse errors, other than a
        // missing file, before returning the empty configuration.
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            return loadConfiguration(reader);
        } catch (IOException | YAMLException e) {
            return new YamlConfiguration();
        }
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        Object root = new Yaml().load(reader);
        return new YamlConfiguration(root instanceof Map<?, ?> m ? keysAsText(m) : new LinkedHashMap<>());
    }

    private static Map<String, Object> keysAsText(Map<?, ?> in) {
        Map<String, Object> out = new LinkedHashMap<>();
        in.forEach((k, v) -> out.put(String.valueOf(k), v instanceof Map<?, ?> m ? keysAsText(m) : v));
        return out;
    }

    private Object get(String path) {
        Object current = map;
        for (String part : path.split("\\.")) {
            if (!(current instanceof Map<?, ?> m)) {
                return null;
            }
            current = m.get(part);
        }
        return current;
    }

    @SuppressWarnings("unchecked")
    public ConfigurationSection createSection(String path) {
        Map<String, Object> current = map;
        for (String part : path.split("\\.")) {
            // At the last key this stub keeps an existing map, whereas Bukkit always puts a new
            // empty section there.
            current = (Map<String, Object>) current.compute(part, (k, v) -> v instanceof Map ? v : new LinkedHashMap<>());
        }
        return new YamlConfiguration(current);
    }

    @Override
    @SuppressWarnings("unchecked")
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof Map<?, ?> m ? new YamlConfiguration((Map<String, Object>) m) : null;
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean b ? b : def;
    }

    @Override
    public double getDouble(String path, double def) {
        return get(path) instanceof Number n ? n.doubleValue() : def;
    }

    @Override
    public int getInt(String path) {
        return getInt(path, 0);
    }

    @Override
    public int getInt(String path, int def) {
        return get(path) instanceof Number n ? n.intValue() : def;
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path);
        return value == null || value instanceof Map || value instanceof List ? def : value.toString();
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object value : list) {
                if (value != null && !(value instanceof Map) && !(value instanceof List)) {
                    out.add(value.toString());
                }
            }
        }
        return out;
    }

    // Only the keys of this level are needed
    @Override
    public Set<String> getKeys(boolean deep) {
        // This stub ignores deep, whereas Bukkit with deep true also lists nested keys as dotted
        // paths.
        return new LinkedHashSet<>(map.keySet());
    }
}
