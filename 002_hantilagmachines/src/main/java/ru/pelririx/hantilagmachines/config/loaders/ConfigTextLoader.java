/*
 * Fills Config with the user-facing and log strings from three sections (titles, reasons and logs)
 * and from a details subsection nested under logs. Every string is read through raw, which yields
 * an empty string for a missing key or a null section. Strings shown to players go through text,
 * which also applies HexSupport.format, while formats, logger messages and details are stored as
 * read. Apart from the nearby-players radius, no value gets a non-empty default.
 */
package ru.pelririx.hantilagmachines.config.loaders;

import org.bukkit.configuration.ConfigurationSection;

import ru.pelririx.hantilagmachines.config.Config;
import ru.pelririx.hantilagmachines.utils.HexSupport;

public final class ConfigTextLoader {

    /**
     * Only logs is dereferenced directly, so it must not be null. Titles and reasons may be null,
     * in which case every title or reason becomes an empty string. The four steps write separate
     * fields, so none depends on another having run first.
     */
    public static void load(
            Config c,
            ConfigurationSection logs,
            ConfigurationSection titles,
            ConfigurationSection reasons
    ) {
        loadTitles(c, titles);
        loadReasons(c, reasons);
        loadLogs(c, logs);
        // If logs has no details subsection this passes null, and raw then stores an empty string
        // in every detail field.
        loadDetails(c, logs.getConfigurationSection("details"));
    }

    private static void loadTitles(Config c, ConfigurationSection cfg) {
        // Titles are kept per machine kind. Lever spam and boat bubble keep theirs on their own
        // nested settings objects rather than in a flat titles field.
        c.titlesRedstoneGrid = text(cfg, "redstone.grid");
        c.titlesGravityCobweb = text(cfg, "gravity.cobweb");
        c.titlesMinecartRail = text(cfg, "minecart.rail");
        c.titlesPistonArmorStand = text(cfg, "piston.armor.stand");
        c.titlesPistonSlimeWall = text(cfg, "piston.slime.wall");
        // The key path does not always mirror the field name: the rapid piston title is read from
        // piston.rapid.active.
        c.titlesPistonRapid = text(cfg, "piston.rapid.active");
        c.leverSpam.title = text(cfg, "lever.spam");
        c.boatBubble.title = text(cfg, "boat.bubble");
        c.titlesSculkSensor = text(cfg, "sculk.sensor.active");
        c.titlesSculkSensorRemoved = text(cfg, "sculk.sensor.removed");
    }

    private static void loadReasons(Config c, ConfigurationSection cfg) {
        // Reasons are keyed by machine and then by event name, such as break or spawn, and each
        // event gets its own field.
        c.reasonsGravityCobwebBreak = text(cfg, "gravity.cobweb.break");
        c.reasonsGravityCobwebSpawn = text(cfg, "gravity.cobweb.spawn");
        c.reasonsMinecartRailPlace = text(cfg, "minecart.rail.place");
        c.reasonsMinecartRailCreate = text(cfg, "minecart.rail.create");
        c.reasonsMinecartRailActive = text(cfg, "minecart.rail.active");
        c.reasonsPistonArmorStandSpawn = text(cfg, "piston.armor.stand.spawn");
        c.reasonsPistonArmorStandBuild = text(cfg, "piston.armor.stand.build");
        c.reasonsPistonArmorStandPiston = text(cfg, "piston.armor.stand.piston");
        c.reasonsPistonArmorStandActive = text(cfg, "piston.armor.stand.active");
        c.reasonsPistonArmorStandDense = text(cfg, "piston.armor.stand.dense");
        c.reasonsPistonSlimeWallBuild = text(cfg, "piston.slime.wall.build");
        c.reasonsPistonSlimeWallPiston = text(cfg, "piston.slime.wall.piston");
        c.reasonsPistonSlimeWallActive = text(cfg, "piston.slime.wall.active");
        c.reasonsPistonRapidActive = text(cfg, "piston.rapid.active");
        c.leverSpam.reasonQuarantine = text(cfg, "lever.spam.quarantine");
        c.leverSpam.reasonRemove = text(cfg, "lever.spam.remove");
        c.boatBubble.reasonPlace = text(cfg, "boat.bubble.place");
        c.boatBubble.reasonCreate = text(cfg, "boat.bubble.create");
        c.boatBubble.reasonActive = text(cfg, "boat.bubble.active");
        c.boatBubble.reasonBurst = text(cfg, "boat.bubble.burst");
        c.boatBubble.reasonStack = text(cfg, "boat.bubble.stack");
        c.boatBubble.reasonItems = text(cfg, "boat.bubble.items");
        c.reasonsSculkSensorBuild = text(cfg, "sculk.sensor.build");
        c.reasonsSculkSensorRedstone = text(cfg, "sculk.sensor.redstone");
    }

    private static void loadLogs(Config c, ConfigurationSection cfg) {
        // loggerTimeFormat, loggerIdFormat, the nearby-players radius and the sign fields are also
        // written by ConfigGeneralLoader, so whichever loader runs later wins. Here a missing key
        // becomes an empty string instead of that loader's defaults.
        c.loggerTimeFormat = raw(cfg, "time.format");
        c.loggerLineFormat = raw(cfg, "line.format");
        c.loggerIdFormat = raw(cfg, "id.format");
        // Unlike in ConfigGeneralLoader, the radius read here keeps a negative value instead of
        // raising it to 0. A missing key gives 50.
        c.loggerNearbyPlayersRadius = cfg.getInt("nearby.players.radius", 50);
        c.loggerNearbyPlayersNone = raw(cfg, "nearby.players.none");
        c.loggerNearbyPlayersEntry = raw(cfg, "nearby.players.entry");
        c.loggerNearbyPlayersSeparator = raw(cfg, "nearby.players.separator");

        c.signMaterial = raw(cfg, "sign.material");
        c.signDateFormat = raw(cfg, "sign.date.format");
        c.signLineFirst = text(cfg, "sign.lines.first");
        c.signLineSecond = text(cfg, "sign.lines.second");
        c.signLineThird = text(cfg, "sign.lines.third");
        c.signLineFourth = text(cfg, "sign.lines.fourth");
        // The sign inspect messages are set only by this loader, and they are formatted for
        // players.
        c.signInspectFound = text(cfg, "sign.inspect.found");
        c.signInspectMissing = text(cfg, "sign.inspect.missing");

        // Command replies are shown to players, so each goes through HexSupport.format. The logger
        // strings further down stay raw.
        c.commandNoPermission = text(cfg, "commands.no.permission");
        c.commandRestoreUsage = text(cfg, "commands.restore.usage");
        c.commandRestoreSuccess = text(cfg, "commands.restore.success");
        c.commandRestoreNotFound = text(cfg, "commands.restore.not.found");
        c.commandRestoreAlready = text(cfg, "commands.restore.already");
        c.commandRestoreFailed = text(cfg, "commands.restore.failed");
        c.commandUsage = text(cfg, "commands.usage");
        c.commandPlayersOnly = text(cfg, "commands.players.only");
        c.commandPositionSet = text(cfg, "commands.position.set");
        c.commandSelectionMissing = text(cfg, "commands.selection.missing");
        c.commandSelectionDifferentWorlds = text(cfg, "commands.selection.different.worlds");
        c.commandCopyStarted = text(cfg, "commands.copy.started");
        c.commandCopyProgress = text(cfg, "commands.copy.progress");
        c.commandCopySuccess = text(cfg, "commands.copy.success");
        c.commandCopyFailed = text(cfg, "commands.copy.failed");
        c.commandCopyAlreadyRunning = text(cfg, "commands.copy.already.running");
        c.commandCopyCancelled = text(cfg, "commands.copy.cancelled");
        c.commandCopyNothingToCancel = text(cfg, "commands.copy.nothing.to.cancel");

        // The level labels and the log messages after them are stored unformatted.
        c.loggerLevelInfo = raw(cfg, "levels.info");
        c.loggerLevelWarn = raw(cfg, "levels.warn");

        c.loggerSystemEnabled = raw(cfg, "system.enabled");
        c.loggerSystemDisabled = raw(cfg, "system.disabled");
        c.loggerMachineDetected = raw(cfg, "machines.detected");
        c.loggerRedstoneGridBlocked = raw(cfg, "machines.redstone.grid.blocked");
        c.loggerGravityCobwebBlocked = raw(cfg, "machines.gravity.cobweb.blocked");
        c.loggerMinecartRailBlocked = raw(cfg, "machines.minecart.rail.blocked");
        c.loggerPistonArmorStandBlocked = raw(cfg, "machines.piston.armor.stand.blocked");
        c.loggerPistonSlimeWallBlocked = raw(cfg, "machines.piston.slime.wall.blocked");
        c.loggerPistonRapidBlocked = raw(cfg, "machines.piston.rapid.blocked");
        c.leverSpam.loggerQuarantined = raw(cfg, "machines.lever.spam.quarantined");
        c.leverSpam.loggerRemoved = raw(cfg, "machines.lever.spam.removed");
        c.boatBubble.loggerBlocked = raw(cfg, "machines.boat.bubble.blocked");
        // Messages about module availability and sample correction live under the modules prefix,
        // while blocking and removal messages live under machines.
        c.loggerSculkSensorUnavailable = raw(cfg, "modules.sculk.sensor.unavailable");
        c.loggerSculkSensorAvailable = raw(cfg, "modules.sculk.sensor.available");
        c.loggerSculkSensorBlocked = raw(cfg, "machines.sculk.sensor.blocked");
        c.loggerSculkSensorRemoved = raw(cfg, "machines.sculk.sensor.removed");
        c.loggerMinecartSampleTicksCorrected = raw(cfg, "modules.minecart.rail.sample.corrected");
        // Within this loader, the mob chunk limit settings object receives only this one message.
        c.mobChunkLimit.loggerInvalidEntityType = raw(cfg, "modules.mob.chunk.limit.invalid.type");
    }

    private static void loadDetails(Config c, ConfigurationSection cfg) {
        // Details come in pairs per machine, one for detection and one for the log. Lever spam
        // instead has quarantine and removed, and sculk sensor adds those two to its pair.
        c.detailsRedstoneGridDetection = raw(cfg, "redstone.grid.detection");
        c.detailsRedstoneGridLog = raw(cfg, "redstone.grid.log");
        c.detailsGravityCobwebDetection = raw(cfg, "gravity.cobweb.detection");
        c.detailsGravityCobwebLog = raw(cfg, "gravity.cobweb.log");
        c.detailsMinecartRailDetection = raw(cfg, "minecart.rail.detection");
        c.detailsMinecartRailLog = raw(cfg, "minecart.rail.log");
        c.detailsPistonArmorStandDetection = raw(cfg, "piston.armor.stand.detection");
        c.detailsPistonArmorStandLog = raw(cfg, "piston.armor.stand.log");
        c.detailsPistonSlimeWallDetection = raw(cfg, "piston.slime.wall.detection");
        c.detailsPistonSlimeWallLog = raw(cfg, "piston.slime.wall.log");
        c.detailsPistonRapidDetection = raw(cfg, "piston.rapid.detection");
        c.detailsPistonRapidLog = raw(cfg, "piston.rapid.log");
        c.leverSpam.detailsQuarantine = raw(cfg, "lever.spam.quarantine");
        c.leverSpam.detailsRemoved = raw(cfg, "lever.spam.removed");
        c.boatBubble.detailsDetection = raw(cfg, "boat.bubble.detection");
        c.boatBubble.detailsLog = raw(cfg, "boat.bubble.log");
        c.detailsSculkSensorDetection = raw(cfg, "sculk.sensor.detection");
        c.detailsSculkSensorLog = raw(cfg, "sculk.sensor.log");
        c.detailsSculkSensorQuarantine = raw(cfg, "sculk.sensor.quarantine");
        c.detailsSculkSensorRemoved = raw(cfg, "sculk.sensor.removed");
    }

    /**
     * A missing key still goes through HexSupport.format, as an empty string.
     */
    private static String text(ConfigurationSection cfg, String path) {
        return HexSupport.format(raw(cfg, path));
    }

    /**
     * Bukkit's getString returns the given default when the path is absent, so this yields an
     * empty string, not null, for a missing key or a null section.
     */
    private static String raw(ConfigurationSection cfg, String path) {
        return cfg == null ? "" : cfg.getString(path, "");
    }
}
