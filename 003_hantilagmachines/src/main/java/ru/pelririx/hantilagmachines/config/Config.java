/*
 * Reads three YAML files into memory and copies their values into a large set of public fields,
 * which the rest of the plugin reads directly. The files are obtained through ConfigDefaults.load,
 * then split into named sections. Those sections go to ConfigTextLoader, ConfigMaterialLoader and
 * ConfigModuleLoader, each of which receives this instance to assign fields on. Every field keeps
 * its Java default (null, 0 or false) until init has run, so init must be called before any reader
 * touches them. Calling init again reloads the files and reassigns fields in place. formatLogger
 * is a separate helper that substitutes placeholder pairs in message templates.
 */
package ru.pelririx.hantilagmachines.config;

import java.util.Set;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class Config {
	/**
	 * Held so init can pass it to ConfigDefaults.load for each file; it is the only field fixed at
	 * construction.
	 */
	public final JavaPlugin plugin;

	/**
	 * The three parsed documents are replaced on every init call and stay null before the first
	 * one. The private section(String) overload reads config, so it must be assigned first.
	 */
	public YamlConfiguration config;
	public YamlConfiguration logsConfig;
	public YamlConfiguration materialsConfig;

	/**
	 * Text fields for titles, reasons, logger settings, sign settings and details are not assigned
	 * here; init only passes the logs, titles and reasons sections of logsConfig to
	 * ConfigTextLoader together with this instance.
	 */
	public String titles_redstoneGrid;
	public String titles_gravityCobweb;
	public String titles_minecartRail;
	public String titles_pistonArmorStand;
	public String titles_pistonSlimeWall;
	public String titles_sculkSensor;
	public String titles_sculkSensorRemoved;

	public String reasons_gravityCobwebBreak;
	public String reasons_gravityCobwebSpawn;
	public String reasons_minecartRailPlace;
	public String reasons_minecartRailCreate;
	public String reasons_minecartRailActive;
	public String reasons_pistonArmorStandSpawn;
	public String reasons_pistonArmorStandBuild;
	public String reasons_pistonArmorStandPiston;
	public String reasons_pistonArmorStandActive;
	public String reasons_pistonSlimeWallBuild;
	public String reasons_pistonSlimeWallPiston;
	public String reasons_pistonSlimeWallActive;
	public String reasons_sculkSensorBuild;
	public String reasons_sculkSensorRedstone;
	public String reasons_sculkSensorPhysics;

	public String logger_fileName;
	public String logger_timeFormat;
	public String logger_lineFormat;
	public String logger_idFormat;
	public String logger_nearbyPlayersNone;
	public String logger_nearbyPlayersEntry;
	public String logger_nearbyPlayersSeparator;
	public String sign_material;
	public String sign_dateFormat;
	public String sign_lineFirst;
	public String sign_lineSecond;
	public String sign_lineThird;
	public String sign_lineFourth;
	/**
	 * The only int among the logger and sign text fields, so it defaults to 0 rather than null
	 * until it is assigned.
	 */
	public int logger_nearbyPlayersRadius;
	public String logger_levelInfo;
	public String logger_levelWarn;
	public String logger_systemEnabled;
	public String logger_systemDisabled;
	public String logger_machineDetected;
	public String logger_redstoneGridBlocked;
	public String logger_gravityCobwebBlocked;
	public String logger_minecartRailBlocked;
	public String logger_pistonArmorStandBlocked;
	public String logger_pistonSlimeWallBlocked;
	public String logger_sculkSensorUnavailable;
	public String logger_sculkSensorAvailable;
	public String logger_sculkSensorBlocked;
	public String logger_sculkSensorRemoved;

	public String details_redstoneGridDetection;
	public String details_redstoneGridLog;
	public String details_gravityCobwebDetection;
	public String details_gravityCobwebLog;
	public String details_minecartRailDetection;
	public String details_minecartRailLog;
	public String details_pistonArmorStandDetection;
	public String details_pistonArmorStandLog;
	public String details_pistonSlimeWallDetection;
	public String details_pistonSlimeWallLog;
	public String details_sculkSensorDetection;
	public String details_sculkSensorLog;
	public String details_sculkSensorQuarantine;
	public String details_sculkSensorRemoved;

	/**
	 * Assigned by ConfigMaterialLoader as unmodifiable views over EnumSets. Callers can test
	 * membership but get UnsupportedOperationException if they try to add or remove. An absent or
	 * empty list in materials.yml gives an empty set, not null.
	 */
	public Set<Material> materials_redstoneParts;
	public Set<Material> materials_gravityBlocks;
	public Set<Material> materials_railTypes;
	public Set<Material> materials_minecartItems;
	public Set<Material> materials_pistonArmorParts;
	public Set<Material> materials_pistonTypes;
	public Set<Material> materials_pistonSlimeParts;
	public Set<Material> materials_sculkSensors;
	public Set<Material> materials_stickyBlocks;

	/**
	 * Permission and per-module enable flags. The flags stay false until init has run, so a module
	 * that reads its flag too early sees it as disabled.
	 */
	public String permissions_admin;
	public boolean redstoneGrid_enable;
	public boolean gravityCobweb_enable;
	public boolean minecartRail_enable;
	public boolean pistonArmorStand_enable;
	public boolean pistonSlimeWall_enable;
	public boolean sculkSensor_enable;

	/**
	 * Numeric tuning values for the redstone grid module, grouped by name prefix like the groups
	 * below. Their units and ranges are not checked in this class; each one keeps whatever int
	 * value it is assigned, or 0 before init.
	 */
	public int redstone_quickRadiusXz;
	public int redstone_quickRadiusY;
	public int redstone_quickMinParts;
	public int redstone_quickMinDelays;
	public int redstone_scanRadiusXz;
	public int redstone_scanRadiusY;
	public int redstone_cleanupRadiusXz;
	public int redstone_cleanupRadiusY;
	public int redstone_maxRemovedParts;
	public int redstone_buildMinParts;
	public int redstone_buildMinWires;
	public int redstone_buildMinDelays;
	public int redstone_buildMinLayers;
	public int redstone_buildMinDelayPercent;
	public int redstone_activeMinParts;
	public int redstone_activeMinWires;
	public int redstone_activeMinDelays;
	public int redstone_activeMinLayers;
	public int redstone_activeMinDelayPercent;
	public int redstone_activityWindowMillis;
	public int redstone_activityEventsToScan;
	public int redstone_activityMinPowerChangePercent;
	public int redstone_scanCooldownMillis;
	public int redstone_quarantineMillis;
	public int redstone_cleanupCooldownMillis;
	public int redstone_mapCleanupIntervalMillis;
	public int redstone_quarantineRadiusXz;
	public int redstone_quarantineRadiusY;

	/**
	 * Gravity and cobweb tuning values. This group, like the redstone, piston armor stand, piston
	 * slime wall and sculk groups, has separate XZ and Y quarantine radii.
	 */
	public int gravity_quickCobwebRadiusXz;
	public int gravity_quickCobwebDepth;
	public int gravity_quickMinCobwebs;
	public int gravity_supportCheckAbove;
	public int gravity_breakScanRadiusXz;
	public int gravity_breakScanAbove;
	public int gravity_breakScanBelow;
	public int gravity_breakMinGravityBlocks;
	public int gravity_breakMinCobwebs;
	public int gravity_breakMinGravityColumns;
	public int gravity_breakMinCobwebColumns;
	public int gravity_breakMinMaxColumnHeight;
	public int gravity_spawnCobwebRadiusXz;
	public int gravity_spawnCobwebDepth;
	public int gravity_spawnMinCobwebs;
	public int gravity_spawnWindowMillis;
	public int gravity_spawnEventsToBlock;
	public int gravity_spawnScanRadiusXz;
	public int gravity_spawnScanAbove;
	public int gravity_spawnScanBelow;
	public int gravity_spawnPatternMinGravityBlocks;
	public int gravity_spawnPatternMinMaxColumnHeight;
	public int gravity_spawnPatternMinGravityColumns;
	public int gravity_spawnPatternEventMultiplier;
	public int gravity_cleanupRadiusXz;
	public int gravity_cleanupAbove;
	public int gravity_cleanupBelow;
	public int gravity_maxRemovedGravityBlocks;
	public int gravity_maxRemovedCobwebs;
	public int gravity_fallingEntityCleanupRadiusXz;
	public int gravity_fallingEntityCleanupRadiusY;
	public int gravity_quarantineMillis;
	public int gravity_cleanupCooldownMillis;
	public int gravity_mapCleanupIntervalMillis;
	public int gravity_quarantineRadiusXz;
	public int gravity_quarantineRadiusY;

	/**
	 * Minecart and rail tuning values. Unlike the other module groups, this one declares only an
	 * XZ quarantine radius and no matching Y field.
	 */
	public int minecart_entityScanRadiusXz;
	public int minecart_entityScanRadiusY;
	public int minecart_railScanRadiusXz;
	public int minecart_railScanRadiusY;
	public int minecart_minMinecartsToScanRails;
	public int minecart_spawnMinMinecarts;
	public int minecart_spawnMinRails;
	public int minecart_spawnMinRailColumns;
	public int minecart_activeWindowMillis;
	public int minecart_activeEventsToScan;
	public int minecart_activeMinMinecarts;
	public int minecart_activeMinRails;
	public int minecart_activeMinRailColumns;
	public int minecart_highDensityMinecarts;
	public int minecart_cleanupRadiusXz;
	public int minecart_cleanupRadiusY;
	public int minecart_maxRemovedMinecarts;
	public int minecart_maxRemovedRails;
	public int minecart_quarantineMillis;
	public int minecart_cleanupCooldownMillis;
	public int minecart_mapCleanupIntervalMillis;
	public int minecart_quarantineRadiusXz;

	public int pistonArmor_scanRadiusXz;
	public int pistonArmor_scanRadiusY;
	public int pistonArmor_spawnMinArmorStands;
	public int pistonArmor_spawnMinPistons;
	public int pistonArmor_spawnMinMachineParts;
	public int pistonArmor_spawnMinArmorColumns;
	public int pistonArmor_spawnMinPistonColumns;
	public int pistonArmor_pistonMinArmorStands;
	public int pistonArmor_pistonMinPistons;
	public int pistonArmor_pistonMinMachineParts;
	public int pistonArmor_pistonMinArmorColumns;
	public int pistonArmor_pistonMinPistonColumns;
	public int pistonArmor_activeWindowMillis;
	public int pistonArmor_activeEventsToBlock;
	public int pistonArmor_activeMinArmorStands;
	public int pistonArmor_activeMinPistons;
	public int pistonArmor_activeMinArmorColumns;
	public int pistonArmor_cleanupRadiusXz;
	public int pistonArmor_cleanupRadiusY;
	public int pistonArmor_maxRemovedArmorStands;
	public int pistonArmor_maxRemovedMachineParts;
	public int pistonArmor_quarantineMillis;
	public int pistonArmor_cleanupCooldownMillis;
	public int pistonArmor_mapCleanupIntervalMillis;
	public int pistonArmor_quarantineRadiusXz;
	public int pistonArmor_quarantineRadiusY;

	public int pistonSlime_quickRadiusXz;
	public int pistonSlime_quickRadiusY;
	public int pistonSlime_quickMinStickyBlocks;
	public int pistonSlime_quickMinPistons;
	public int pistonSlime_quickMinRedstoneBlocks;
	public int pistonSlime_scanRadiusXz;
	public int pistonSlime_scanRadiusY;
	public int pistonSlime_buildMinParts;
	public int pistonSlime_buildMinStickyBlocks;
	public int pistonSlime_buildMinPistons;
	public int pistonSlime_buildMinRedstoneBlocks;
	public int pistonSlime_buildMinYLayers;
	public int pistonSlime_buildMinStickyColumns;
	public int pistonSlime_buildMinPistonColumns;
	public int pistonSlime_pistonMinParts;
	public int pistonSlime_pistonMinStickyBlocks;
	public int pistonSlime_pistonMinPistons;
	public int pistonSlime_pistonMinRedstoneBlocks;
	public int pistonSlime_pistonMinYLayers;
	public int pistonSlime_pistonMinStickyColumns;
	public int pistonSlime_pistonMinPistonColumns;
	public int pistonSlime_activeWindowMillis;
	public int pistonSlime_activeEventsToBlock;
	public int pistonSlime_activeMinStickyBlocks;
	public int pistonSlime_activeMinPistons;
	public int pistonSlime_activeMinRedstoneBlocks;
	public int pistonSlime_activeMinYLayers;
	public int pistonSlime_cleanupRadiusXz;
	public int pistonSlime_cleanupRadiusY;
	public int pistonSlime_maxRemovedParts;
	public int pistonSlime_quarantineMillis;
	public int pistonSlime_cleanupCooldownMillis;
	public int pistonSlime_mapCleanupIntervalMillis;
	public int pistonSlime_quarantineRadiusXz;
	public int pistonSlime_quarantineRadiusY;

	public int sculk_nearSensorRadius;
	public int sculk_scanRadiusXz;
	public int sculk_scanRadiusY;
	public int sculk_cleanupRadiusXz;
	public int sculk_cleanupRadiusY;
	public int sculk_maxRemovedSensors;
	public int sculk_buildMinSensors;
	public int sculk_buildMinSensorColumns;
	public int sculk_buildMinLayers;
	public int sculk_activeWindowMillis;
	public int sculk_activeEventsToScan;
	public int sculk_activeMinPowerChanges;
	public int sculk_activeMinSensors;
	public int sculk_activeMinSensorColumns;
	public int sculk_extremeEventsToBlock;
	public int sculk_quarantineMillis;
	public int sculk_quarantineStrikesToRemove;
	public int sculk_quarantineStrikeResetMillis;
	public int sculk_logCooldownMillis;
	public int sculk_sensorRegionCacheMillis;
	public int sculk_mapCleanupIntervalMillis;
	public int sculk_sensorRegionRadiusXz;
	public int sculk_sensorRegionRadiusY;
	public int sculk_quarantineRadiusXz;
	public int sculk_quarantineRadiusY;

	/**
	 * Only stores the plugin. No file is read until init, so a freshly built instance has every
	 * setting unset.
	 */
	public Config(JavaPlugin plugin) {
		this.plugin = plugin;
	}

	public void init() {
		// The config.yml load has to come before the section(String) calls below, because that
		// overload reads the config field. Swapping the order on a first init would make them
		// dereference null.
		config = ConfigDefaults.load(plugin, "config.yml");
		logsConfig = ConfigDefaults.load(plugin, "logs.yml");
		materialsConfig = ConfigDefaults.load(plugin, "materials.yml");

		// Every lookup goes through section(...), so each loader is given a non-null section even
		// when a file lacks the key. Missing keys are added as empty sections to the in-memory
		// document.
		ConfigurationSection logsSec = section(logsConfig, "logs");
		ConfigurationSection titlesSec = section(logsConfig, "titles");
		ConfigurationSection reasonsSec = section(logsConfig, "reasons");
		ConfigurationSection materialsSec = section(materialsConfig, "materials");
		// These paths resolve against config.yml through the one-argument overload, while the
		// lines above name logsConfig or materialsConfig explicitly.
		ConfigurationSection permissionsSec = section("settings.permissions");
		ConfigurationSection redstoneGridSec = section("settings.modules.redstone.grid");
		ConfigurationSection gravityCobwebSec = section("settings.modules.gravity.cobweb");
		ConfigurationSection minecartRailSec = section("settings.modules.minecart.rail");
		ConfigurationSection pistonArmorStandSec = section("settings.modules.piston.armor.stand");
		ConfigurationSection pistonSlimeWallSec = section("settings.modules.piston.slime.wall");
		ConfigurationSection sculkSensorSec = section("settings.modules.sculk.sensor");

		// All sections are resolved before any loader runs. Each loader sees only the sections
		// passed to it plus this instance, whose fields it writes.
		ConfigTextLoader.load(this, logsSec, titlesSec, reasonsSec);
		ConfigMaterialLoader.load(this, materialsSec);
		ConfigModuleLoader.load(this, permissionsSec, redstoneGridSec, gravityCobwebSec, minecartRailSec, pistonArmorStandSec, pistonSlimeWallSec, sculkSensorSec);
	}

	/**
	 * Shorthand for section lookups in config.yml. It depends on config already being assigned by
	 * init.
	 */
	private ConfigurationSection section(String path) {
		return section(config, path);
	}

	/**
	 * Returns the section at path, or creates one there so callers never handle null.
	 * getConfigurationSection also returns null when the path holds a plain value such as a
	 * string. In that case createSection puts an empty section in its place in this document.
	 */
	private ConfigurationSection section(YamlConfiguration source, String path) {
		var section = source.getConfigurationSection(path);
		if (section != null) {
			return section;
		}
		return source.createSection(path);
	}

	/**
	 * Treats replacements as placeholder/value pairs and replaces literal text, not regex
	 * patterns. For example, formatLogger("{id} near {id}", "{id}", "7") returns "7 near 7",
	 * because String.replace changes every occurrence. With no replacements the message is
	 * returned unchanged.
	 */
	public String formatLogger(String message, String... replacements) {
		String result = message;
		// The condition i + 1 < length walks complete pairs only, so an odd trailing element is
		// ignored instead of reading past the array. Pairs apply in order, so a later placeholder
		// can match text that an earlier value inserted.
		for (int i = 0; i + 1 < replacements.length; i += 2) {
			result = result.replace(replacements[i], replacements[i + 1]);
		}
		return result;
	}
}
