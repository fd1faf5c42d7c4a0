/*
 * Reads one YAML file per anti-lag module from the plugin's "modules/" folder and copies its
 * values into a single shared Config object, field by field, in place. The public load resolves a
 * ConfigurationSection for each of ten modules through module, then passes them to the
 * package-level overload. That overload first sets every module's enable flag, then hands each
 * section to a per-module reader, some defined here and some in sibling loader classes. Nearly all
 * numeric settings go through intValue, which falls back to a default for a missing key and raises
 * any value below a per-setting floor up to that floor.
 */
package ru.pelririx.hantilagmachines.config.loaders;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

import ru.pelririx.hantilagmachines.config.Config;
import ru.pelririx.hantilagmachines.config.defaults.ConfigDefaults;
import ru.pelririx.hantilagmachines.config.lever.LeverSpamConfig;

/**
 * Has only static members; nothing here creates or keeps an instance, so every call works on the
 * Config passed in.
 */
public final class ConfigModuleLoader {
    /**
     * Resolves the ten module files in a fixed order and forwards them as positional arguments.
     * All ten parameters of the overload share one type, so the compiler cannot catch a swap.
     * Putting two of these lines in the wrong order would quietly load one module's file into
     * another module's fields.
     */
    public static void load(Config config, JavaPlugin plugin) {
        load(
        config,
        module(plugin, "redstoneGrid.yml"),
        module(plugin, "gravityCobweb.yml"),
        module(plugin, "minecartRail.yml"),
        module(plugin, "pistonArmorStand.yml"),
        module(plugin, "pistonSlimeWall.yml"),
        module(plugin, "pistonRapid.yml"),
        module(plugin, "leverSpam.yml"),
        module(plugin, "boatBubble.yml"),
        module(plugin, "mobChunkLimit.yml"),
        module(plugin, "sculkSensor.yml"));
    }

    /**
     * Works only on sections that are already resolved and opens no files itself. Every section
     * must be non-null. A null argument fails with a NullPointerException at its getBoolean call,
     * and by then the flags before it have already been written into config.
     */
    static void load(
            Config config,
            ConfigurationSection redstoneGrid,
            ConfigurationSection gravityCobweb,
            ConfigurationSection minecartRail,
            ConfigurationSection pistonArmorStand,
            ConfigurationSection pistonSlimeWall,
            ConfigurationSection pistonRapid,
            ConfigurationSection leverSpam,
            ConfigurationSection boatBubble,
            ConfigurationSection mobChunkLimit,
            ConfigurationSection sculkSensor) {

        // Every enable flag defaults to true, so a module whose file has no "enable" key is
        // switched on. All flags are written before any detail reader runs, and the detail readers
        // do not look at them. A disabled module therefore still has all of its thresholds loaded.
        config.redstoneGridEnable = redstoneGrid.getBoolean("enable", true);
        config.gravityCobwebEnable = gravityCobweb.getBoolean("enable", true);
        config.minecartRailEnable = minecartRail.getBoolean("enable", true);
        config.pistonArmorStandEnable = pistonArmorStand.getBoolean("enable", true);
        config.pistonSlimeWallEnable = pistonSlimeWall.getBoolean("enable", true);
        config.pistonRapidEnable = pistonRapid.getBoolean("enable", true);
        // Lever spam, boat bubble and mob chunk limit keep their settings in nested objects on
        // Config. Their flags go to those objects, and their readers receive the nested object
        // instead of the whole Config.
        config.leverSpam.enable = leverSpam.getBoolean("enable", true);
        config.boatBubble.enable = boatBubble.getBoolean("enable", true);
        config.mobChunkLimit.enable = mobChunkLimit.getBoolean("enable", true);
        config.sculkSensorEnable = sculkSensor.getBoolean("enable", true);

        // The detail readers run one after another in this order. Redstone, boat bubble and mob
        // chunk limit are read by separate loader classes.
        ConfigRedstoneLoader.load(config, redstoneGrid);
        loadGravity(config, gravityCobweb);
        loadMinecart(config, minecartRail);
        loadPistonArmor(config, pistonArmorStand);
        loadPistonSlime(config, pistonSlimeWall);
        loadPistonRapid(config, pistonRapid);
        loadLeverSpam(config.leverSpam, leverSpam);
        ConfigBoatBubbleLoader.load(config.boatBubble, boatBubble);
        ConfigMobChunkLimitLoader.load(config.mobChunkLimit, mobChunkLimit);
        loadSculk(config, sculkSensor);
    }

    /**
     * Every gravity/cobweb setting is an int with a floor. Counts, radii, windows and quarantine
     * length have a floor of 1. The above/below scan and cleanup extents, support.check.above, the
     * cleanup cooldown and the quarantine radii have a floor of 0, so zero is accepted there. For
     * example, "break.scan.above: -5" becomes max(0, -5) = 0, while "quick.min.cobwebs: 0" becomes
     * max(1, 0) = 1.
     */
    private static void loadGravity(Config config, ConfigurationSection section) {
        config.gravityQuickCobwebRadiusXz = intValue(section, "quick.cobweb.radius.xz", 5, 1);
        config.gravityQuickCobwebDepth = intValue(section, "quick.cobweb.depth", 36, 1);
        config.gravityQuickMinCobwebs = intValue(section, "quick.min.cobwebs", 8, 1);
        config.gravitySupportCheckAbove = intValue(section, "support.check.above", 4, 0);
        config.gravityBreakScanRadiusXz = intValue(section, "break.scan.radius.xz", 10, 1);
        config.gravityBreakScanAbove = intValue(section, "break.scan.above", 28, 0);
        config.gravityBreakScanBelow = intValue(section, "break.scan.below", 36, 0);
        config.gravityBreakMinGravityBlocks = intValue(section, "break.min.gravity.blocks", 140, 1);
        config.gravityBreakMinCobwebs = intValue(section, "break.min.cobwebs", 18, 1);
        config.gravityBreakMinGravityColumns = intValue(section, "break.min.gravity.columns", 16, 1);
        config.gravityBreakMinCobwebColumns = intValue(section, "break.min.cobweb.columns", 12, 1);
        config.gravityBreakMinMaxColumnHeight = intValue(section, "break.min.max.column.height", 7, 1);
        config.gravitySpawnCobwebRadiusXz = intValue(section, "spawn.cobweb.radius.xz", 5, 1);
        config.gravitySpawnCobwebDepth = intValue(section, "spawn.cobweb.depth", 18, 1);
        config.gravitySpawnMinCobwebs = intValue(section, "spawn.min.cobwebs", 10, 1);
        // Millisecond durations are stored as int. The window is 1200 ms by default and must be at
        // least 1 ms.
        config.gravitySpawnWindowMillis = intValue(section, "spawn.window.millis", 1200, 1);
        config.gravitySpawnEventsToBlock = intValue(section, "spawn.events.to.block", 12, 1);
        config.gravitySpawnScanRadiusXz = intValue(section, "spawn.scan.radius.xz", 10, 1);
        config.gravitySpawnScanAbove = intValue(section, "spawn.scan.above", 20, 0);
        config.gravitySpawnScanBelow = intValue(section, "spawn.scan.below", 36, 0);
        config.gravitySpawnPatternMinGravityBlocks = intValue(section, "spawn.pattern.min.gravity.blocks", 40, 1);
        config.gravitySpawnPatternMinMaxColumnHeight = intValue(section, "spawn.pattern.min.max.column.height", 5, 1);
        config.gravitySpawnPatternMinGravityColumns = intValue(section, "spawn.pattern.min.gravity.columns", 10, 1);
        // The multiplier has a floor of 1, so it can never scale the event count down to zero.
        config.gravitySpawnPatternEventMultiplier = intValue(section, "spawn.pattern.event.multiplier", 2, 1);
        config.gravityCleanupRadiusXz = intValue(section, "cleanup.radius.xz", 12, 1);
        config.gravityCleanupAbove = intValue(section, "cleanup.above", 32, 0);
        config.gravityCleanupBelow = intValue(section, "cleanup.below", 40, 0);
        config.gravityMaxRemovedGravityBlocks = intValue(section, "max.removed.gravity.blocks", 2200, 1);
        config.gravityMaxRemovedCobwebs = intValue(section, "max.removed.cobwebs", 900, 1);
        config.gravityFallingEntityCleanupRadiusXz = intValue(section, "falling.entity.cleanup.radius.xz", 18, 1);
        config.gravityFallingEntityCleanupRadiusY = intValue(section, "falling.entity.cleanup.radius.y", 48, 1);
        // The quarantine length must be at least 1 ms. The cleanup cooldown on the next line may
        // be 0, which puts no wait between cleanups.
        config.gravityQuarantineMillis = intValue(section, "quarantine.millis", 10000, 1);
        config.gravityCleanupCooldownMillis = intValue(section, "cleanup.cooldown.millis", 4000, 0);
        config.gravityMapCleanupIntervalMillis = intValue(section, "map.cleanup.interval.millis", 30000, 1);
        config.gravityQuarantineRadiusXz = intValue(section, "quarantine.radius.xz", 1, 0);
        config.gravityQuarantineRadiusY = intValue(section, "quarantine.radius.y", 1, 0);
    }

    /**
     * Reads the minecart/rail module. The active sampling period is the one setting handled
     * outside intValue, because three extra fields record how the value was adjusted.
     */
    private static void loadMinecart(Config config, ConfigurationSection section) {
        config.minecartEntityScanRadiusXz = intValue(section, "entity.scan.radius.xz", 24, 1);
        config.minecartEntityScanRadiusY = intValue(section, "entity.scan.radius.y", 8, 1);
        config.minecartRailScanRadiusXz = intValue(section, "rail.scan.radius.xz", 24, 1);
        config.minecartRailScanRadiusY = intValue(section, "rail.scan.radius.y", 8, 1);
        config.minecartMinMinecartsToScanRails = intValue(section, "min.minecarts.to.scan.rails", 8, 1);
        config.minecartSpawnMinMinecarts = intValue(section, "spawn.min.minecarts", 10, 1);
        config.minecartSpawnMinRails = intValue(section, "spawn.min.rails", 4, 0);
        config.minecartSpawnMinRailColumns = intValue(section, "spawn.min.rail.columns", 3, 0);
        // Keep the raw configured value so a correction below the minimum can be reported
        config.minecartActiveSampleEveryTicksConfigured = section.getInt("active.sample.every.ticks", 60);
        // The minimum is fixed at 20 ticks in code and is not read from the file.
        config.minecartActiveSampleMinimumTicks = 20;
        // True only when the configured value is strictly below the minimum. A value of 5 gives
        // true, while 20 or 60 gives false.
        config.minecartActiveSampleEveryTicksCorrected = config.minecartActiveSampleEveryTicksConfigured
                < config.minecartActiveSampleMinimumTicks;
        // The effective period is never below 20. A configured 5 becomes 20, the default 60 stays
        // 60, and any negative value also becomes 20.
        config.minecartActiveSampleEveryTicks = Math.max(
                config.minecartActiveSampleMinimumTicks,
                config.minecartActiveSampleEveryTicksConfigured);
        // All minecart tracking settings have a floor of 1, so a zero or negative entry cannot
        // disable tracking or make the interval zero.
        config.minecartTrackingIntervalTicks = intValue(section, "active.sample.interval.ticks", 1, 1);
        config.minecartTrackingMinEntitiesPerTick = intValue(section, "active.sample.budget.minEntitiesPerTick", 1, 1);
        // The floor of the maximum is the minimum loaded on the line above, so max is never less
        // than min. For example, min 10 with max 4 gives max(10, 4) = 10. This line must stay
        // after the minimum is read, or it would compare against the old field value.
        config.minecartTrackingMaxEntitiesPerTick = intValue(section, "active.sample.budget.maxEntitiesPerTick", 256, config.minecartTrackingMinEntitiesPerTick);
        config.minecartTrackingChunksPerTick = intValue(section, "active.index.chunksPerTick", 2, 1);
        // Both the rail cache time and the scan cooldown accept 0.
        config.minecartRailCacheMillis = intValue(section, "active.scan.cache.millis", 1500, 0);
        config.minecartActiveScanCooldownMillis = intValue(section, "active.scan.cooldown.millis", 750, 0);
        config.minecartActiveMinMinecarts = intValue(section, "active.min.minecarts", 10, 1);
        config.minecartActiveMinRails = intValue(section, "active.min.rails", 4, 0);
        config.minecartActiveMinRailColumns = intValue(section, "active.min.rail.columns", 3, 0);
        config.minecartHighDensityMinecarts = intValue(section, "high.density.minecarts", 30, 1);
        // The cleanup mode is stored as the raw string. Nothing here checks its value or changes
        // its case, and it is "AGGRESSIVE" when the key is absent.
        config.minecartCleanupMode = section.getString("cleanup.mode", "AGGRESSIVE");
        config.minecartCleanupRadiusXz = intValue(section, "cleanup.radius.xz", 32, 1);
        config.minecartCleanupRadiusY = intValue(section, "cleanup.radius.y", 12, 1);
        config.minecartMaxRemovedMinecarts = intValue(section, "max.removed.minecarts", 2048, 1);
        config.minecartMaxRemovedRails = intValue(section, "max.removed.rails", 8192, 1);
        config.minecartQuarantineMillis = intValue(section, "quarantine.millis", 10000, 1);
        config.minecartCleanupCooldownMillis = intValue(section, "cleanup.cooldown.millis", 4000, 0);
        config.minecartMapCleanupIntervalMillis = intValue(section, "map.cleanup.interval.millis", 30000, 1);
        config.minecartQuarantineRadiusXz = intValue(section, "quarantine.radius.xz", 1, 0);
    }

    /**
     * Reads the piston/armor-stand module. Armor-stand counts and column counts have a floor of 1,
     * while piston and machine-part counts may be 0. Cooldowns may also be 0.
     */
    private static void loadPistonArmor(Config config, ConfigurationSection section) {
        config.pistonArmorScanRadiusXz = intValue(section, "scan.radius.xz", 6, 1);
        config.pistonArmorScanRadiusY = intValue(section, "scan.radius.y", 5, 1);
        config.pistonArmorScanCooldownMillis = intValue(section, "scan.cooldown.millis", 500, 0);
        config.pistonArmorDenseScanRadiusXz = intValue(section, "dense.scan.radius.xz", 4, 1);
        config.pistonArmorDenseScanRadiusY = intValue(section, "dense.scan.radius.y", 4, 1);
        config.pistonArmorDenseEventsToScan = intValue(section, "dense.eventsToScan", 6, 1);
        // The watch density has a floor of 1, but the spawn and piston density thresholds on the
        // next two lines have a floor of 2. A configured 1 for either of those becomes 2.
        config.pistonArmorDenseWatchStandsPerBlock = intValue(section, "dense.watch.standsPerBlock", 3, 1);
        config.pistonArmorDenseSpawnMinStandsPerBlock = intValue(section, "dense.spawn.min.standsPerBlock", 8, 2);
        config.pistonArmorDensePistonMinStandsPerBlock = intValue(section, "dense.piston.min.standsPerBlock", 6, 2);
        config.pistonArmorDenseMinPistons = intValue(section, "dense.min.pistons", 1, 1);
        config.pistonArmorDenseCleanupRadiusXz = intValue(section, "dense.cleanup.radius.xz", 4, 1);
        config.pistonArmorDenseCleanupRadiusY = intValue(section, "dense.cleanup.radius.y", 4, 1);
        config.pistonArmorSpawnMinArmorStands = intValue(section, "spawn.min.armor.stands", 12, 1);
        // A floor of 0 here lets the spawn check be configured to need no pistons at all.
        config.pistonArmorSpawnMinPistons = intValue(section, "spawn.min.pistons", 8, 0);
        config.pistonArmorSpawnMinMachineParts = intValue(section, "spawn.min.machine.parts", 10, 0);
        config.pistonArmorSpawnMinArmorColumns = intValue(section, "spawn.min.armor.columns", 6, 1);
        config.pistonArmorSpawnMinPistonColumns = intValue(section, "spawn.min.piston.columns", 6, 0);
        config.pistonArmorPistonMinArmorStands = intValue(section, "piston.min.armor.stands", 10, 1);
        config.pistonArmorPistonMinPistons = intValue(section, "piston.min.pistons", 8, 0);
        config.pistonArmorPistonMinMachineParts = intValue(section, "piston.min.machine.parts", 10, 0);
        config.pistonArmorPistonMinArmorColumns = intValue(section, "piston.min.armor.columns", 6, 1);
        config.pistonArmorPistonMinPistonColumns = intValue(section, "piston.min.piston.columns", 6, 0);
        // The window and the event count have a floor of 1. With the defaults they mean 18 events
        // within 1200 ms.
        config.pistonArmorActiveWindowMillis = intValue(section, "active.window.millis", 1200, 1);
        config.pistonArmorActiveEventsToBlock = intValue(section, "active.events.to.block", 18, 1);
        config.pistonArmorActiveMinArmorStands = intValue(section, "active.min.armor.stands", 8, 1);
        config.pistonArmorActiveMinPistons = intValue(section, "active.min.pistons", 4, 0);
        config.pistonArmorActiveMinArmorColumns = intValue(section, "active.min.armor.columns", 4, 1);
        // Radii of at least 1 keep each cleanup area from collapsing to a single block column.
        config.pistonArmorCleanupRadiusXz = intValue(section, "cleanup.radius.xz", 8, 1);
        config.pistonArmorCleanupRadiusY = intValue(section, "cleanup.radius.y", 8, 1);
        config.pistonArmorMaxRemovedArmorStands = intValue(section, "max.removed.armor.stands", 160, 1);
        config.pistonArmorMaxRemovedMachineParts = intValue(section, "max.removed.machine.parts", 384, 1);
        config.pistonArmorQuarantineMillis = intValue(section, "quarantine.millis", 10000, 1);
        config.pistonArmorCleanupCooldownMillis = intValue(section, "cleanup.cooldown.millis", 4000, 0);
        config.pistonArmorMapCleanupIntervalMillis = intValue(section, "map.cleanup.interval.millis", 30000, 1);
        config.pistonArmorQuarantineRadiusXz = intValue(section, "quarantine.radius.xz", 1, 0);
        config.pistonArmorQuarantineRadiusY = intValue(section, "quarantine.radius.y", 1, 0);
    }

    /**
     * Reads the piston/slime-wall module. The quick, build, piston and active groups each carry
     * their own thresholds. In every group, sticky-block counts and layer counts have a floor of
     * 1, while piston and redstone counts may be 0.
     */
    private static void loadPistonSlime(Config config, ConfigurationSection section) {
        config.pistonSlimeQuickRadiusXz = intValue(section, "quick.radius.xz", 5, 1);
        config.pistonSlimeQuickRadiusY = intValue(section, "quick.radius.y", 8, 1);
        config.pistonSlimeQuickMinStickyBlocks = intValue(section, "quick.min.sticky.blocks", 18, 1);
        config.pistonSlimeQuickMinPistons = intValue(section, "quick.min.pistons", 4, 0);
        config.pistonSlimeQuickMinRedstoneBlocks = intValue(section, "quick.min.redstone.blocks", 2, 0);
        config.pistonSlimeScanCooldownMillis = intValue(section, "scan.cooldown.millis", 750, 0);
        config.pistonSlimeScanRadiusXz = intValue(section, "scan.radius.xz", 14, 1);
        config.pistonSlimeScanRadiusY = intValue(section, "scan.radius.y", 32, 1);
        // With the defaults, the build group needs 110 parts, 70 sticky blocks, 14 pistons, 8
        // redstone blocks, 8 Y layers, 16 sticky columns and 10 piston columns.
        config.pistonSlimeBuildMinParts = intValue(section, "build.min.parts", 110, 1);
        config.pistonSlimeBuildMinStickyBlocks = intValue(section, "build.min.sticky.blocks", 70, 1);
        config.pistonSlimeBuildMinPistons = intValue(section, "build.min.pistons", 14, 0);
        config.pistonSlimeBuildMinRedstoneBlocks = intValue(section, "build.min.redstone.blocks", 8, 0);
        config.pistonSlimeBuildMinYLayers = intValue(section, "build.min.y.layers", 8, 1);
        config.pistonSlimeBuildMinStickyColumns = intValue(section, "build.min.sticky.columns", 16, 1);
        config.pistonSlimeBuildMinPistonColumns = intValue(section, "build.min.piston.columns", 10, 0);
        config.pistonSlimePistonMinParts = intValue(section, "piston.min.parts", 90, 1);
        config.pistonSlimePistonMinStickyBlocks = intValue(section, "piston.min.sticky.blocks", 56, 1);
        config.pistonSlimePistonMinPistons = intValue(section, "piston.min.pistons", 12, 0);
        config.pistonSlimePistonMinRedstoneBlocks = intValue(section, "piston.min.redstone.blocks", 6, 0);
        config.pistonSlimePistonMinYLayers = intValue(section, "piston.min.y.layers", 7, 1);
        config.pistonSlimePistonMinStickyColumns = intValue(section, "piston.min.sticky.columns", 14, 1);
        config.pistonSlimePistonMinPistonColumns = intValue(section, "piston.min.piston.columns", 8, 0);
        // With the defaults, the active group counts 24 events in a 1500 ms window.
        config.pistonSlimeActiveWindowMillis = intValue(section, "active.window.millis", 1500, 1);
        config.pistonSlimeActiveEventsToBlock = intValue(section, "active.events.to.block", 24, 1);
        config.pistonSlimeActiveMinStickyBlocks = intValue(section, "active.min.sticky.blocks", 38, 1);
        config.pistonSlimeActiveMinPistons = intValue(section, "active.min.pistons", 8, 0);
        config.pistonSlimeActiveMinRedstoneBlocks = intValue(section, "active.min.redstone.blocks", 4, 0);
        config.pistonSlimeActiveMinYLayers = intValue(section, "active.min.y.layers", 5, 1);
        // Cleanup reaches 18 blocks horizontally and 48 vertically by default.
        config.pistonSlimeCleanupRadiusXz = intValue(section, "cleanup.radius.xz", 18, 1);
        config.pistonSlimeCleanupRadiusY = intValue(section, "cleanup.radius.y", 48, 1);
        config.pistonSlimeMaxRemovedParts = intValue(section, "max.removed.parts", 4096, 1);
        config.pistonSlimeQuarantineMillis = intValue(section, "quarantine.millis", 10000, 1);
        config.pistonSlimeCleanupCooldownMillis = intValue(section, "cleanup.cooldown.millis", 4000, 0);
        config.pistonSlimeMapCleanupIntervalMillis = intValue(section, "map.cleanup.interval.millis", 30000, 1);
        config.pistonSlimeQuarantineRadiusXz = intValue(section, "quarantine.radius.xz", 1, 0);
        // The vertical quarantine radius defaults to 2, while the horizontal one defaults to 1.
        // Both may be 0.
        config.pistonSlimeQuarantineRadiusY = intValue(section, "quarantine.radius.y", 2, 0);
    }

    /**
     * Reads the rapid-piston module, which is driven by activity counts within a time window
     * instead of by build size.
     */
    private static void loadPistonRapid(Config config, ConfigurationSection section) {
        config.pistonRapidWindowMillis = intValue(section, "activity.window.millis", 1200, 1);
        // With the defaults, 40 events within 1200 ms lead to a scan.
        config.pistonRapidEventsToScan = intValue(section, "activity.events.to.scan", 40, 1);
        config.pistonRapidMinUniquePistons = intValue(section, "activity.min.unique.pistons", 20, 1);
        // With the defaults, 20 distinct pistons must each fire at least twice.
        config.pistonRapidMinActivationsPerPiston = intValue(section, "activity.min.activations.per.piston", 2, 1);
        config.pistonRapidScanRadiusXz = intValue(section, "scan.radius.xz", 12, 1);
        // The vertical scan radius may be 0, while the horizontal radius must be at least 1.
        config.pistonRapidScanRadiusY = intValue(section, "scan.radius.y", 10, 0);
        config.pistonRapidScanCooldownMillis = intValue(section, "scan.cooldown.millis", 750, 0);
        config.pistonRapidScanMinPistons = intValue(section, "scan.min.pistons", 24, 1);
        config.pistonRapidScanMinRedstoneParts = intValue(section, "scan.min.redstone.parts", 6, 0);
        config.pistonRapidQuarantineMillis = intValue(section, "quarantine.millis", 10000, 1);
        config.pistonRapidQuarantineRadiusXz = intValue(section, "quarantine.radius.xz", 1, 0);
        // A log cooldown of 0 is accepted.
        config.pistonRapidLogCooldownMillis = intValue(section, "log.cooldown.millis", 5000, 0);
        config.pistonRapidMapCleanupIntervalMillis = intValue(section, "map.cleanup.interval.millis", 30000, 1);
    }

    /**
     * Writes into the nested LeverSpamConfig passed in, not into Config. Click counts and click
     * intervals have a floor of 1, so a zero or negative entry cannot make a threshold trivially
     * met.
     */
    private static void loadLeverSpam(LeverSpamConfig target, ConfigurationSection section) {
        target.quarantineClicks = intValue(section, "quarantine.clicks", 50, 1);
        // With the defaults, 50 clicks each no more than 100 ms apart trigger quarantine. The
        // remove thresholds on the next lines share the same defaults.
        target.quarantineMaxIntervalMillis = intValue(section, "quarantine.max.interval.millis", 100, 1);
        target.quarantineMillis = intValue(section, "quarantine.millis", 10000, 1);
        target.removeClicks = intValue(section, "remove.clicks", 50, 1);
        target.removeMaxIntervalMillis = intValue(section, "remove.max.interval.millis", 100, 1);
        target.logCooldownMillis = intValue(section, "log.cooldown.millis", 5000, 0);
        // Cached lever state is kept for 60000 ms by default.
        target.stateCacheMillis = intValue(section, "state.cache.millis", 60000, 1);
        target.mapCleanupIntervalMillis = intValue(section, "map.cleanup.interval.millis", 30000, 1);
    }

    /**
     * Reads the sculk-sensor module. Except for the log and scan cooldowns and the quarantine
     * radii, every setting has a floor of 1.
     */
    private static void loadSculk(Config config, ConfigurationSection section) {
        config.sculkScanRadiusXz = intValue(section, "scan.radius.xz", 12, 1);
        config.sculkScanRadiusY = intValue(section, "scan.radius.y", 12, 1);
        config.sculkCleanupRadiusXz = intValue(section, "cleanup.radius.xz", 14, 1);
        config.sculkCleanupRadiusY = intValue(section, "cleanup.radius.y", 16, 1);
        config.sculkMaxRemovedSensors = intValue(section, "max.removed.sensors", 1024, 1);
        config.sculkBuildMinSensors = intValue(section, "build.min.sensors", 64, 1);
        config.sculkBuildMinSensorColumns = intValue(section, "build.min.sensor.columns", 24, 1);
        config.sculkBuildMinLayers = intValue(section, "build.min.layers", 4, 1);
        config.sculkActiveWindowMillis = intValue(section, "active.window.millis", 2000, 1);
        config.sculkActiveEventsToScan = intValue(section, "active.events.to.scan", 180, 1);
        // A weight of at least 1 keeps redstone events from being counted as zero.
        config.sculkActiveRedstoneEventWeight = intValue(section, "active.redstoneEventWeight", 2, 1);
        config.sculkActiveMinPowerChanges = intValue(section, "active.min.power.changes", 80, 1);
        config.sculkActiveMinSensors = intValue(section, "active.min.sensors", 14, 1);
        config.sculkActiveMinSensorColumns = intValue(section, "active.min.sensor.columns", 8, 1);
        config.sculkActiveScanCooldownMillis = intValue(section, "active.scan.cooldown.millis", 1000, 0);
        // With the defaults, 420 events lead to a block, compared with 180 events needed to start
        // a scan.
        config.sculkExtremeEventsToBlock = intValue(section, "extreme.events.to.block", 420, 1);
        config.sculkQuarantineMillis = intValue(section, "quarantine.millis", 60000, 1);
        // With the defaults, 3 quarantines lead to removal, and the strike count is reset after
        // 600000 ms. The sculk quarantine lasts 60000 ms by default, longer than the 10000 ms used
        // by the other modules here.
        config.sculkQuarantineStrikesToRemove = intValue(section, "quarantine.strikes.to.remove", 3, 1);
        config.sculkQuarantineStrikeResetMillis = intValue(section, "quarantine.strike.reset.millis", 600000, 1);
        config.sculkLogCooldownMillis = intValue(section, "log.cooldown.millis", 30000, 0);
        config.sculkMapCleanupIntervalMillis = intValue(section, "map.cleanup.interval.millis", 30000, 1);
        config.sculkQuarantineRadiusXz = intValue(section, "quarantine.radius.xz", 1, 0);
        config.sculkQuarantineRadiusY = intValue(section, "quarantine.radius.y", 1, 0);
    }

    /**
     * Returns the configured int, or defaultValue when the path is missing, raised to minValue if
     * it is lower. There is no upper cap. With default 5 and floor 1, a missing key gives 5, a
     * configured 0 gives 1, and a configured 100 gives 100. The default itself also passes through
     * the floor.
     */
    private static int intValue(
            ConfigurationSection section,
            String path,
            int defaultValue,
            int minValue) {
        return Math.max(minValue, section.getInt(path, defaultValue));
    }

    // Uses the "settings" section when present, otherwise the whole file
    private static ConfigurationSection module(JavaPlugin plugin, String fileName) {
        // The file is looked up under the "modules/" prefix through ConfigDefaults.
        YamlConfiguration config = ConfigDefaults.load(plugin, "modules/" + fileName);
        // When a "settings" section exists, every key including "enable" is read relative to it.
        // Keys placed at the top level of such a file are then ignored.
        ConfigurationSection settings = config.getConfigurationSection("settings");
        return settings == null ? config : settings;
    }
}
