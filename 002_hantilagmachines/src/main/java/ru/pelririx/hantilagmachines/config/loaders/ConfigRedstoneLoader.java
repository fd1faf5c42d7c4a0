/*
 * Copies the integer settings of the redstone section into fields of Config, one assignment per
 * key. Each value goes through intValue, which takes the file's number when it holds one and the
 * built-in default otherwise, then raises the result to a lower bound. The keys form groups: scan
 * and cleanup radii; part, wire, delay, layer and column thresholds for the quick, build, active,
 * dust tower, flat grid, hybrid and hybrid piston checks; and the timing and quarantine values.
 * load only writes fields and reads none back, so the order of the assignments does not matter.
 * The section must not be null.
 */
package ru.pelririx.hantilagmachines.config.loaders;

import org.bukkit.configuration.ConfigurationSection;

import ru.pelririx.hantilagmachines.config.Config;

/**
 * Holds no state, and load is package-private, so only code in the loaders package can call it.
 */
public final class ConfigRedstoneLoader {

    // Loads the redstone grid, dust tower, flat grid and hybrid thresholds.
    static void load(Config config, ConfigurationSection section) {
        // Keys are dotted paths, so with Bukkit's default separator this reads xz under radius
        // under quick in the YAML. Worked value: xz set to 0 gives max(1, 0) = 1, and a missing
        // key gives 6.
        config.redstoneQuickRadiusXz = intValue(section, "quick.radius.xz", 6, 1);
        // The floor here is 0, unlike the xz radius, so a configured 0 stays 0 and a negative
        // value is raised to 0.
        config.redstoneQuickRadiusY = intValue(section, "quick.radius.y", 4, 0);
        config.redstoneQuickMinParts = intValue(section, "quick.min.parts", 48, 1);
        config.redstoneQuickMinDelays = intValue(section, "quick.min.delays", 12, 0);
        config.redstoneScanRadiusXz = intValue(section, "scan.radius.xz", 12, 1);
        config.redstoneScanRadiusY = intValue(section, "scan.radius.y", 8, 1);
        config.redstoneCleanupRadiusXz = intValue(section, "cleanup.radius.xz", 16, 1);
        config.redstoneCleanupRadiusY = intValue(section, "cleanup.radius.y", 12, 1);
        config.redstoneMaxRemovedParts = intValue(section, "max.removed.parts", 4096, 1);
        config.redstoneBuildMinParts = intValue(section, "build.min.parts", 128, 1);
        config.redstoneBuildMinWires = intValue(section, "build.min.wires", 32, 0);
        config.redstoneBuildMinDelays = intValue(section, "build.min.delays", 32, 0);
        config.redstoneBuildMinLayers = intValue(section, "build.min.layers", 3, 1);
        // Read as a plain int with floor 0, and this method applies no upper bound, so any value
        // of 0 or more is kept as written.
        config.redstoneBuildMinDelayPercent = intValue(section, "build.min.delay.percent", 15, 0);
        config.redstoneDustTowerQuickMinWires = intValue(section, "dust.tower.quick.min.wires", 32, 1);
        config.redstoneDustTowerBuildMinWires = intValue(section, "dust.tower.build.min.wires", 96, 1);
        config.redstoneDustTowerBuildMinLayers = intValue(section, "dust.tower.build.min.layers", 4, 1);
        config.redstoneDustTowerBuildMinWireColumns = intValue(section, "dust.tower.build.min.wire.columns", 12, 1);
        config.redstoneDustTowerActiveMinWires = intValue(section, "dust.tower.active.min.wires", 64, 1);
        config.redstoneDustTowerActiveMinLayers = intValue(section, "dust.tower.active.min.layers", 4, 1);
        config.redstoneDustTowerActiveMinWireColumns = intValue(section, "dust.tower.active.min.wire.columns", 8, 1);
        config.redstoneFlatGridQuickMinWires = intValue(section, "flat.grid.quick.min.wires", 48, 1);
        config.redstoneFlatGridBuildMinWires = intValue(section, "flat.grid.build.min.wires", 128, 1);
        config.redstoneFlatGridBuildMinWireColumns = intValue(section, "flat.grid.build.min.wire.columns", 96, 1);
        // This is a maximum rather than a minimum, but it still has floor 1, so a value of 0 or
        // below becomes 1.
        config.redstoneFlatGridBuildMaxLayers = intValue(section, "flat.grid.build.max.layers", 3, 1);
        config.redstoneFlatGridActiveMinWires = intValue(section, "flat.grid.active.min.wires", 96, 1);
        config.redstoneFlatGridActiveMinWireColumns = intValue(section, "flat.grid.active.min.wire.columns", 64, 1);
        config.redstoneFlatGridActiveMaxLayers = intValue(section, "flat.grid.active.max.layers", 3, 1);
        config.redstoneFlatGridCleanupRadiusXz = intValue(section, "flat.grid.cleanup.radius.xz", 20, 1);
        config.redstoneFlatGridCleanupRadiusY = intValue(section, "flat.grid.cleanup.radius.y", 4, 0);
        config.redstoneFlatGridMaxRemovedParts = intValue(section, "flat.grid.max.removed.parts", 4096, 1);
        config.redstoneHybridQuickMinParts = intValue(section, "hybrid.quick.min.parts", 48, 1);
        config.redstoneHybridQuickMinWires = intValue(section, "hybrid.quick.min.wires", 8, 0);
        config.redstoneHybridQuickMinRedstoneBlocks = intValue(section, "hybrid.quick.min.redstone.blocks", 2, 0);
        config.redstoneHybridQuickMinStickyBlocks = intValue(section, "hybrid.quick.min.sticky.blocks", 8, 0);
        config.redstoneHybridQuickMinPistons = intValue(section, "hybrid.quick.min.pistons", 4, 0);
        config.redstoneHybridBuildMinParts = intValue(section, "hybrid.build.min.parts", 128, 1);
        config.redstoneHybridBuildMinWires = intValue(section, "hybrid.build.min.wires", 24, 0);
        config.redstoneHybridBuildMinWireColumns = intValue(section, "hybrid.build.min.wire.columns", 12, 0);
        config.redstoneHybridBuildMinRedstoneBlocks = intValue(section, "hybrid.build.min.redstone.blocks", 4, 0);
        config.redstoneHybridBuildMinStickyBlocks = intValue(section, "hybrid.build.min.sticky.blocks", 32, 0);
        config.redstoneHybridBuildMinPistons = intValue(section, "hybrid.build.min.pistons", 12, 0);
        config.redstoneHybridBuildMaxLayers = intValue(section, "hybrid.build.max.layers", 8, 1);
        config.redstoneHybridActiveMinParts = intValue(section, "hybrid.active.min.parts", 96, 1);
        config.redstoneHybridActiveMinWires = intValue(section, "hybrid.active.min.wires", 16, 0);
        config.redstoneHybridActiveMinWireColumns = intValue(section, "hybrid.active.min.wire.columns", 8, 0);
        config.redstoneHybridActiveMinRedstoneBlocks = intValue(section, "hybrid.active.min.redstone.blocks", 4, 0);
        config.redstoneHybridActiveMinStickyBlocks = intValue(section, "hybrid.active.min.sticky.blocks", 24, 0);
        config.redstoneHybridActiveMinPistons = intValue(section, "hybrid.active.min.pistons", 8, 0);
        config.redstoneHybridActiveMaxLayers = intValue(section, "hybrid.active.max.layers", 8, 1);
        config.redstoneHybridPistonMinParts = intValue(section, "hybrid.piston.min.parts", 96, 1);
        config.redstoneHybridPistonMinWires = intValue(section, "hybrid.piston.min.wires", 16, 0);
        config.redstoneHybridPistonMinWireColumns = intValue(section, "hybrid.piston.min.wire.columns", 8, 0);
        config.redstoneHybridPistonMinRedstoneBlocks = intValue(section, "hybrid.piston.min.redstone.blocks", 4, 0);
        config.redstoneHybridPistonMinStickyBlocks = intValue(section, "hybrid.piston.min.sticky.blocks", 24, 0);
        config.redstoneHybridPistonMinPistons = intValue(section, "hybrid.piston.min.pistons", 8, 0);
        config.redstoneHybridPistonMaxLayers = intValue(section, "hybrid.piston.max.layers", 8, 1);
        config.redstoneHybridCleanupRadiusXz = intValue(section, "hybrid.cleanup.radius.xz", 16, 1);
        config.redstoneHybridCleanupRadiusY = intValue(section, "hybrid.cleanup.radius.y", 10, 1);
        config.redstoneHybridMaxRemovedParts = intValue(section, "hybrid.max.removed.parts", 4096, 1);
        config.redstoneActiveMinParts = intValue(section, "active.min.parts", 96, 1);
        config.redstoneActiveMinWires = intValue(section, "active.min.wires", 24, 0);
        config.redstoneActiveMinDelays = intValue(section, "active.min.delays", 24, 0);
        config.redstoneActiveMinLayers = intValue(section, "active.min.layers", 3, 1);
        config.redstoneActiveMinDelayPercent = intValue(section, "active.min.delay.percent", 15, 0);
        // Millisecond values with floor 1 can never become zero, while the cooldowns below have
        // floor 0 and can.
        config.redstoneActivityWindowMillis = intValue(section, "activity.window.millis", 1000, 1);
        config.redstoneActivityEventsToScan = intValue(section, "activity.events.to.scan", 120, 1);
        config.redstoneActivityMinPowerChangePercent = intValue(section, "activity.min.power.change.percent", 50, 0);
        // Floor 0, so a cooldown of 0 is kept as written; the same holds for the cleanup cooldown
        // two lines below.
        config.redstoneScanCooldownMillis = intValue(section, "scan.cooldown.millis", 1000, 0);
        config.redstoneQuarantineMillis = intValue(section, "quarantine.millis", 10000, 1);
        config.redstoneCleanupCooldownMillis = intValue(section, "cleanup.cooldown.millis", 4000, 0);
        config.redstoneMapCleanupIntervalMillis = intValue(section, "map.cleanup.interval.millis", 30000, 1);
        // Both quarantine radii have floor 0, so either may be set to 0.
        config.redstoneQuarantineRadiusXz = intValue(section, "quarantine.radius.xz", 1, 0);
        config.redstoneQuarantineRadiusY = intValue(section, "quarantine.radius.y", 1, 0);
    }

    /**
     * Returns section.getInt(path, defaultValue) raised to minValue. Bukkit's getInt returns the
     * default when the path is absent or its value is not a number, and it truncates a decimal, so
     * 6.9 reads as 6.
     */
    private static int intValue(
            ConfigurationSection section,
            String path,
            int defaultValue,
            int minValue) {
        // Every default passed by load is at or above its floor, so an absent key always yields
        // the default itself. Only a configured value below the floor changes: for example, -5
        // with floor 0 gives 0.
        return Math.max(minValue, section.getInt(path, defaultValue));
    }
}
