// Stand-in for the Paper server API, written for this project.
package org.bukkit.configuration;

import java.util.List;
import java.util.Set;

public interface ConfigurationSection {
    boolean getBoolean(String path, boolean def);

    ConfigurationSection getConfigurationSection(String path);

    double getDouble(String path, double def);

    int getInt(String path);

    int getInt(String path, int def);

    Set<String> getKeys(boolean deep);

    String getString(String path, String def);

    List<String> getStringList(String path);
}
