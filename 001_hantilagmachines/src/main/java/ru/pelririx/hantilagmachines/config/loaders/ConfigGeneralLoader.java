/*
 * Copies general settings from one config section into Config: the logger time and id formats, the
 * nearby-players radius, the protection sign's material, date format and four lines, and the
 * WorldGuard bypass regions. String reads go through raw, which falls back to the given default
 * when a key is missing, and the four sign lines also pass through HexSupport.format.
 */
package ru.pelririx.hantilagmachines.config.loaders;

import org.bukkit.configuration.ConfigurationSection;

import ru.pelririx.hantilagmachines.config.Config;
import ru.pelririx.hantilagmachines.utils.HexSupport;

public final class ConfigGeneralLoader {

    public static void load(Config c, ConfigurationSection cfg) {
        c.loggerTimeFormat = raw(cfg, "formats.time", "yyyy-MM-dd HH:mm:ss");
        c.loggerIdFormat = raw(cfg, "formats.id", "yyyyMMddHHmmssSSS");
        c.loggerNearbyPlayersRadius = nearbyPlayersRadius(cfg);

        c.signMaterial = raw(cfg, "protectionSign.material", "OAK_SIGN");
        c.signDateFormat = raw(cfg, "protectionSign.date.format", "yyyy-MM-dd");
        c.signLineFirst = text(cfg, "protectionSign.lines.first", "hAntiLagMachines");
        c.signLineSecond = text(cfg, "protectionSign.lines.second", "Protected server");
        c.signLineThird = text(cfg, "protectionSign.lines.third", "Date {date}");
        c.signLineFourth = text(cfg, "protectionSign.lines.fourth", "ID {id}");

        // A missing worldGuard subsection arrives here as null, and loadWorldGuard then turns the
        // check on with no bypass regions.
        loadWorldGuard(c, cfg.getConfigurationSection("worldGuard"));
    }

    private static void loadWorldGuard(Config c, ConfigurationSection cfg) {
        // Cleared before enable is set and regions are added, so the bypass list is built only
        // from this section.
        c.worldGuard.clear();
        // Defaults to enabled both when the section is absent and when the key is missing.
        c.worldGuard.enable = cfg == null || cfg.getBoolean("enable", true);
        ConfigurationSection bypassRegions = cfg == null ? null : cfg.getConfigurationSection("bypassRegions");
        if (bypassRegions == null) return;
        // getKeys(false) lists only direct children, and each is taken as a region name. An entry
        // that is not itself a section is skipped, and missing worlds or checks lists come through
        // as empty lists.
        for (String key : bypassRegions.getKeys(false)) {
            ConfigurationSection region = bypassRegions.getConfigurationSection(key);
            if (region != null)
                c.worldGuard.add(key, region.getStringList("worlds"), region.getStringList("checks"));
        }
    }

    private static int nearbyPlayersRadius(ConfigurationSection cfg) {
        // Negative values are raised to 0, so -10 becomes 0. A missing key gives 50.
        return Math.max(0, cfg.getInt("nearbyPlayers.radius", 50));
    }

    private static String text(ConfigurationSection cfg, String path, String fallback) {
        return HexSupport.format(raw(cfg, path, fallback));
    }

    private static String raw(ConfigurationSection cfg, String path, String fallback) {
        return cfg == null ? fallback : cfg.getString(path, fallback);
    }
}
