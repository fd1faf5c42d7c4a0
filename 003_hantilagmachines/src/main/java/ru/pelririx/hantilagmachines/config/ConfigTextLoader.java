/*
 * Reads the plugin's user-facing text settings from three Bukkit config sections into fields of a
 * shared Config object. load runs four loaders, each writing its own group of fields, and all of
 * them read keys through two helpers. Titles, reasons and sign lines go through HexSupport.format.
 * Log, sign-material, date-format and details strings are stored as read. A missing key, or a
 * missing section in raw, becomes an empty string rather than null.
 */
package ru.pelririx.hantilagmachines.config;

import org.bukkit.configuration.ConfigurationSection;

import ru.pelririx.hantilagmachines.utils.HexSupport;

/**
 * Static-only helper with package-private access, so only code in the config package can call it.
 */
final class ConfigTextLoader {
    /**
     * Fills config in place and returns nothing, so calling it again overwrites every field it
     * sets. The details section is looked up inside logsSection rather than being passed in.
     */
    static void load(Config config, ConfigurationSection logsSection, ConfigurationSection titlesSection,
                     ConfigurationSection reasonsSection) {
        loadTitles(config, titlesSection);
        loadReasons(config, reasonsSection);
        loadLogs(config, logsSection);
        // Bukkit's getConfigurationSection returns null when there is no "details" child. raw
        // treats a null section as empty, so every details field then becomes an empty string.
        loadDetails(config, logsSection.getConfigurationSection("details"));
    }

    /**
     * Formatted text, because these values go through text rather than raw.
     */
    private static void loadTitles(Config config, ConfigurationSection titlesSection) {
        config.titles_redstoneGrid = text(titlesSection, "redstone.grid");
        config.titles_gravityCobweb = text(titlesSection, "gravity.cobweb");
        config.titles_minecartRail = text(titlesSection, "minecart.rail");
        config.titles_pistonArmorStand = text(titlesSection, "piston.armor.stand");
        config.titles_pistonSlimeWall = text(titlesSection, "piston.slime.wall");
        config.titles_sculkSensor = text(titlesSection, "sculk.sensor.active");
        config.titles_sculkSensorRemoved = text(titlesSection, "sculk.sensor.removed");
    }

    /**
     * Reason strings are also formatted through text; one of these is later passed in as the
     * reason argument when a detection is blocked.
     */
    private static void loadReasons(Config config, ConfigurationSection reasonsSection) {
        config.reasons_gravityCobwebBreak = text(reasonsSection, "gravity.cobweb.break");
        config.reasons_gravityCobwebSpawn = text(reasonsSection, "gravity.cobweb.spawn");
        config.reasons_minecartRailPlace = text(reasonsSection, "minecart.rail.place");
        config.reasons_minecartRailCreate = text(reasonsSection, "minecart.rail.create");
        config.reasons_minecartRailActive = text(reasonsSection, "minecart.rail.active");
        config.reasons_pistonArmorStandSpawn = text(reasonsSection, "piston.armor.stand.spawn");
        config.reasons_pistonArmorStandBuild = text(reasonsSection, "piston.armor.stand.build");
        config.reasons_pistonArmorStandPiston = text(reasonsSection, "piston.armor.stand.piston");
        config.reasons_pistonArmorStandActive = text(reasonsSection, "piston.armor.stand.active");
        config.reasons_pistonSlimeWallBuild = text(reasonsSection, "piston.slime.wall.build");
        config.reasons_pistonSlimeWallPiston = text(reasonsSection, "piston.slime.wall.piston");
        config.reasons_pistonSlimeWallActive = text(reasonsSection, "piston.slime.wall.active");

        config.reasons_sculkSensorBuild = text(reasonsSection, "sculk.sensor.build");
        config.reasons_sculkSensorRedstone = text(reasonsSection, "sculk.sensor.redstone");
        config.reasons_sculkSensorPhysics = text(reasonsSection, "sculk.sensor.physics");
    }

    /**
     * Mostly raw strings, such as the file name, time and line formats, placeholders and level
     * names. The four sign lines are the only formatted values here.
     */
    private static void loadLogs(Config config, ConfigurationSection logsSection) {
        config.logger_fileName = raw(logsSection, "file");
        config.logger_timeFormat = raw(logsSection, "time.format");
        config.logger_lineFormat = raw(logsSection, "line.format");
        config.logger_idFormat = raw(logsSection, "id.format");
        // The only numeric setting in the loader. An absent key yields 50, where missing strings
        // in this class fall back to "".
        config.logger_nearbyPlayersRadius = logsSection.getInt("nearby.players.radius", 50);
        config.logger_nearbyPlayersNone = raw(logsSection, "nearby.players.none");
        config.logger_nearbyPlayersEntry = raw(logsSection, "nearby.players.entry");
        config.logger_nearbyPlayersSeparator = raw(logsSection, "nearby.players.separator");
        config.sign_material = raw(logsSection, "sign.material");
        config.sign_dateFormat = raw(logsSection, "sign.date.format");
        config.sign_lineFirst = text(logsSection, "sign.lines.first");
        config.sign_lineSecond = text(logsSection, "sign.lines.second");
        config.sign_lineThird = text(logsSection, "sign.lines.third");
        config.sign_lineFourth = text(logsSection, "sign.lines.fourth");
        config.logger_levelInfo  = raw(logsSection, "levels.info");
        config.logger_levelWarn  = raw(logsSection, "levels.warn");
        config.logger_systemEnabled = raw(logsSection, "system.enabled");
        config.logger_systemDisabled = raw(logsSection, "system.disabled");
        config.logger_machineDetected = raw(logsSection, "machines.detected");
        config.logger_redstoneGridBlocked = raw(logsSection, "machines.redstone.grid.blocked");
        config.logger_gravityCobwebBlocked = raw(logsSection, "machines.gravity.cobweb.blocked");
        config.logger_minecartRailBlocked = raw(logsSection, "machines.minecart.rail.blocked");
        config.logger_pistonArmorStandBlocked = raw(logsSection, "machines.piston.armor.stand.blocked");
        config.logger_pistonSlimeWallBlocked = raw(logsSection, "machines.piston.slime.wall.blocked");
        config.logger_sculkSensorUnavailable = raw(logsSection, "modules.sculk.sensor.unavailable");
        config.logger_sculkSensorAvailable = raw(logsSection, "modules.sculk.sensor.available");
        config.logger_sculkSensorBlocked = raw(logsSection, "machines.sculk.sensor.blocked");
        config.logger_sculkSensorRemoved = raw(logsSection, "machines.sculk.sensor.removed");
    }

    /**
     * Every value here is raw, and detailsSection may be null, as noted in load.
     */
    private static void loadDetails(Config config, ConfigurationSection detailsSection) {
        config.details_redstoneGridDetection = raw(detailsSection, "redstone.grid.detection");
        config.details_redstoneGridLog = raw(detailsSection, "redstone.grid.log");
        config.details_gravityCobwebDetection = raw(detailsSection, "gravity.cobweb.detection");
        config.details_gravityCobwebLog = raw(detailsSection, "gravity.cobweb.log");
        config.details_minecartRailDetection = raw(detailsSection, "minecart.rail.detection");
        config.details_minecartRailLog = raw(detailsSection, "minecart.rail.log");
        config.details_pistonArmorStandDetection = raw(detailsSection, "piston.armor.stand.detection");
        config.details_pistonArmorStandLog = raw(detailsSection, "piston.armor.stand.log");
        config.details_pistonSlimeWallDetection = raw(detailsSection, "piston.slime.wall.detection");
        config.details_pistonSlimeWallLog = raw(detailsSection, "piston.slime.wall.log");
        config.details_sculkSensorDetection = raw(detailsSection, "sculk.sensor.detection");
        config.details_sculkSensorLog = raw(detailsSection, "sculk.sensor.log");
        config.details_sculkSensorQuarantine = raw(detailsSection, "sculk.sensor.quarantine");
        config.details_sculkSensorRemoved = raw(detailsSection, "sculk.sensor.removed");
    }

    /**
     * Applies HexSupport.format to the raw value, so a missing key passes an empty string to the
     * formatter.
     */
    private static String text(ConfigurationSection section, String path) {
        return HexSupport.format(raw(section, path));
    }

    /**
     * Never returns null: a null section or an absent path both yield "", so callers can store the
     * result without null checks.
     */
    private static String raw(ConfigurationSection section, String path) {
        return section == null ? "" : section.getString(path, "");
    }

}
