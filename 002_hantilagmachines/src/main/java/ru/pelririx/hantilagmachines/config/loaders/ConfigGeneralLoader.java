/*
 * Fills the general fields of Config: logger formats, the nearby-player radius, removal and
 * schematic-copy batching, protection-sign settings and WorldGuard bypass regions. Each read goes
 * through raw or intValue, which return the hardcoded default when the section is null. A null
 * section also leaves WorldGuard enabled with no bypass regions. Only the four sign lines pass
 * through HexSupport.format; the formats and the sign material stay raw strings.
 */
package ru.pelririx.hantilagmachines.config.loaders;

import org.bukkit.configuration.ConfigurationSection;

import ru.pelririx.hantilagmachines.config.Config;
import ru.pelririx.hantilagmachines.utils.HexSupport;

public final class ConfigGeneralLoader {

    // Загружает общие настройки, очистку, копирование и форматы.
    public static void load(Config target, ConfigurationSection config) {
        // Time and id patterns are stored as unvalidated strings, so a malformed pattern is not
        // caught at load.
        target.loggerTimeFormat = raw(config, "formats.time", "yyyy-MM-dd HH:mm:ss");
        target.loggerIdFormat = raw(config, "formats.id", "yyyyMMddHHmmssSSS");
        target.loggerNearbyPlayersRadius = nearbyPlayersRadius(config);
        target.removalBlocksPerTick = intValue(config, "removal.batch.blocks.per.tick", 300, 1);
        target.removalEntitiesPerTick = intValue(config, "removal.batch.entities.per.tick", 80, 1);
        target.removalIntervalTicks = intValue(config, "removal.batch.interval.ticks", 1, 1);
        target.schematicCopyBlocksPerTick = intValue(config, "schematicCopy.processing.blocksPerTick", 512, 1);
        target.schematicCopyEntitiesPerTick = intValue(config, "schematicCopy.processing.entitiesPerTick", 64, 1);
        target.schematicCopyIntervalTicks = intValue(config, "schematicCopy.processing.intervalTicks", 1, 1);
        // The progress interval floors at 0, unlike the batch intervals, which floor at 1.
        target.schematicCopyProgressIntervalTicks = intValue(config, "schematicCopy.progress.intervalTicks", 100, 0);
        // Kept as a name string, not resolved to a Material here.
        target.signMaterial = raw(config, "protectionSign.material", "OAK_SIGN");
        target.signDateFormat = raw(config, "protectionSign.date.format", "yyyy-MM-dd");
        // The {date} and {id} placeholders in these defaults are stored literally.
        target.signLineFirst = text(config, "protectionSign.lines.first", "hAntiLagMachines");
        target.signLineSecond = text(config, "protectionSign.lines.second", "Protected server");
        target.signLineThird = text(config, "protectionSign.lines.third", "Date {date}");
        target.signLineFourth = text(config, "protectionSign.lines.fourth", "ID {id}");
        // A missing "worldGuard" subsection passes null on, which loadWorldGuard treats as enabled
        // with no regions.
        loadWorldGuard(target, config == null ? null : config.getConfigurationSection("worldGuard"));
    }

    // Загружает настройки WorldGuard и регионы-исключения.
    private static void loadWorldGuard(Config target, ConfigurationSection config) {
        // The reset runs before either early exit, so it happens even when no bypassRegions
        // section exists.
        target.worldGuard.clear();
        // A missing section or a missing enable key both count as enabled; only an explicit false
        // disables.
        target.worldGuard.enable = config == null || config.getBoolean("enable", true);
        ConfigurationSection bypassRegions = config == null ? null : config.getConfigurationSection("bypassRegions");
        if (bypassRegions == null) {
            return;
        }
        // Only the direct child keys are read; each key is passed to add as the region name.
        for (String key : bypassRegions.getKeys(false)) {
            ConfigurationSection region = bypassRegions.getConfigurationSection(key);
            // Child entries that are plain values rather than sections are skipped silently.
            if (region != null) {
                // Bukkit's getStringList returns an empty list for a missing path, so a region
                // without "worlds" or "checks" is still added.
                target.worldGuard.add(key, region.getStringList("worlds"), region.getStringList("checks"));
            }
        }
    }

    // Читает радиус поиска ближайших игроков.
    private static int nearbyPlayersRadius(ConfigurationSection config) {
        return intValue(config, "nearbyPlayers.radius", 50, 0);
    }

    // Ограничивает целочисленные значения из конфигурации.
    private static int intValue(ConfigurationSection config, String path, int fallback, int min) {
        // With a null section the fallback is returned without the floor; otherwise the value is
        // floored at min.
        return config == null ? fallback : Math.max(min, config.getInt(path, fallback));
    }

    // Читает строку и форматирует её через HexSupport.
    private static String text(ConfigurationSection config, String path, String fallback) {
        return HexSupport.format(raw(config, path, fallback));
    }

    private static String raw(ConfigurationSection config, String path, String fallback) {
        return config == null ? fallback : config.getString(path, fallback);
    }
}
