/*
 * Copies the boat heuristic numbers from a configuration section into a BoatBubbleConfig. Each
 * value is read by path with a hardcoded default and passed through Math.max against a per-field
 * minimum, and there is no upper bound. The maximum tracking budget must be read after the
 * minimum, because its floor is the minimum just loaded. Unlike ConfigGeneralLoader, this loader
 * does not guard against a null section: the first getInt call would throw.
 */
package ru.pelririx.hantilagmachines.config.loaders;

import org.bukkit.configuration.ConfigurationSection;

import ru.pelririx.hantilagmachines.config.boat.BoatBubbleConfig;

public final class ConfigBoatBubbleLoader {

    // Загружает эвристику лодок, пузырей и очистку кластеров.
    public static void load(BoatBubbleConfig target, ConfigurationSection config) {
        // Most counts, radii and windows floor at 1, so zero or negative input cannot switch a
        // scan off: a radius.xz of -3 loads as 1, and a missing key loads as 8.
        target.entityScanRadiusXz = intValue(config, "entity.scan.radius.xz", 8, 1);
        target.entityScanRadiusY = intValue(config, "entity.scan.radius.y", 8, 1);
        target.sourceDepth = intValue(config, "source.depth", 8, 1);
        // The floor equals the default, so a configured 1.0 becomes 2.5, and only values above 2.5
        // take effect.
        target.closeClusterRadiusXz = doubleValue(config, "close.cluster.radius.xz", 2.5D, 2.5D);
        target.closeClusterRadiusY = doubleValue(config, "close.cluster.radius.y", 8.0D, 8.0D);
        target.closeClusterMaxBoats = intValue(config, "close.cluster.max.boats", 4, 1);
        target.spawnBurstWindowMillis = intValue(config, "spawn.burst.window.millis", 1200, 1);
        target.spawnBurstEventsToBlock = intValue(config, "spawn.burst.events.to.block", 8, 1);
        // Cooldowns floor at 0 instead of 1, so a configured 0 is kept as no delay.
        target.scanCooldownMillis = intValue(config, "scan.cooldown.millis", 500, 0);
        target.itemScanRadiusXz = intValue(config, "item.scan.radius.xz", 8, 1);
        target.itemScanRadiusY = intValue(config, "item.scan.radius.y", 4, 1);
        target.itemMinItems = intValue(config, "item.min.items", 5, 1);
        target.itemCleanupRadiusXz = intValue(config, "item.cleanup.radius.xz", 10, 1);
        target.itemCleanupRadiusY = intValue(config, "item.cleanup.radius.y", 8, 1);
        target.itemMaxRemovedItems = intValue(config, "item.max.removed.items", 512, 1);
        target.spawnMinBoats = intValue(config, "spawn.min.boats", 12, 1);
        target.spawnMinBubbleBoats = intValue(config, "spawn.min.bubble.boats", 8, 1);
        target.activeMinBoats = intValue(config, "active.min.boats", 10, 1);
        target.activeMinAnyBoats = intValue(config, "active.min.anyBoats", 24, 1);
        target.activeMinBubbleBoats = intValue(config, "active.min.bubble.boats", 6, 1);
        target.activeWindowMillis = intValue(config, "active.window.millis", 1000, 1);
        target.activeEventsToScan = intValue(config, "active.events.to.scan", 12, 1);
        target.activeSampleEveryTicks = intValue(config, "active.sample.every.ticks", 5, 1);
        target.activeSampleWeight = intValue(config, "active.sample.weight", 5, 1);
        target.activeScanCooldownMillis = intValue(config, "active.scan.cooldown.millis", 750, 0);
        target.trackingIntervalTicks = intValue(config, "tracking.intervalTicks", 1, 1);
        target.trackingChunksPerTick = intValue(config, "tracking.index.chunksPerTick", 2, 1);
        target.trackingMinEntitiesPerTick = intValue(config, "tracking.budget.minEntitiesPerTick", 1, 1);
        // Keep this after the minimum read, since its floor is that value: with minEntitiesPerTick
        // set to 200, the default 128 is raised to 200.
        target.trackingMaxEntitiesPerTick = intValue(config, "tracking.budget.maxEntitiesPerTick", 128, target.trackingMinEntitiesPerTick);
        target.highDensityBoats = intValue(config, "high.density.boats", 20, 1);
        target.cleanupRadiusXz = intValue(config, "cleanup.radius.xz", 10, 1);
        target.cleanupRadiusY = intValue(config, "cleanup.radius.y", 10, 1);
        target.maxRemovedBoats = intValue(config, "max.removed.boats", 2500, 1);
        target.quarantineMillis = intValue(config, "quarantine.millis", 15000, 1);
        // Quarantine radii floor at 0, so a zero radius is kept as written.
        target.quarantineRadiusXz = intValue(config, "quarantine.radius.xz", 1, 0);
        target.quarantineRadiusY = intValue(config, "quarantine.radius.y", 1, 0);
        target.cleanupCooldownMillis = intValue(config, "cleanup.cooldown.millis", 4000, 0);
        target.mapCleanupIntervalMillis = intValue(config, "map.cleanup.interval.millis", 30000, 1);
    }

    // Ограничивает целочисленные загрузочные значения.
    private static int intValue(ConfigurationSection config, String path, int fallback, int min) {
        // Bukkit's getInt returns the fallback for a missing path, and the result is then floored.
        // Every fallback here is already at or above its floor, except when the tracking minimum
        // raises the maximum.
        return Math.max(min, config.getInt(path, fallback));
    }

    // Ограничивает вещественные загрузочные значения.
    private static double doubleValue(ConfigurationSection config, String path, double fallback, double min) {
        // Same rule as intValue, through getDouble.
        return Math.max(min, config.getDouble(path, fallback));
    }
}
