/*
 * Holds the boat and bubble heuristic settings as public mutable fields with no logic of its own.
 * ConfigBoatBubbleLoader.load writes the numeric thresholds, radii and timings.
 * ConfigMaterialLoader.load writes the three material sets through Config.boatBubble. Before those
 * run, every field keeps its Java default of false, 0, 0.0 or null.
 */
package ru.pelririx.hantilagmachines.config.boat;

import java.util.Set;

import org.bukkit.Material;

public final class BoatBubbleConfig {

    // Технические списки и тексты.
    public boolean enable;
    public String title;
    public String reasonPlace;
    public String reasonCreate;
    public String reasonActive;
    public String reasonBurst;
    public String reasonStack;
    public String reasonItems;
    public String loggerBlocked;
    public String detailsDetection;
    public String detailsLog;
    /**
     * Filled from "boat.items" as an EnumSet, and names that match no Material are dropped, so
     * after loading the set can be empty but is not null.
     */
    public Set<Material> items;
    public Set<Material> liquidBlocks;
    public Set<Material> sourceBlocks;

    // Настройки эвристики пузырей.
    public int entityScanRadiusXz;
    public int entityScanRadiusY;
    public int sourceDepth;
    public int scanCooldownMillis;
    public int closeClusterMaxBoats;
    public int spawnBurstWindowMillis;
    public int spawnBurstEventsToBlock;
    public int activeMinAnyBoats;
    public int itemScanRadiusXz;
    public int itemScanRadiusY;
    public int itemMinItems;
    public int itemCleanupRadiusXz;
    public int itemCleanupRadiusY;
    public int itemMaxRemovedItems;
    /**
     * The two cluster radii are the only doubles, and the loader floors them at their defaults 2.5
     * and 8.0, so configuration can only widen them.
     */
    public double closeClusterRadiusXz;
    public double closeClusterRadiusY;
    public int spawnMinBoats;
    public int spawnMinBubbleBoats;
    public int activeMinBoats;
    public int activeMinBubbleBoats;
    public int activeWindowMillis;
    public int activeEventsToScan;
    public int activeSampleEveryTicks;
    public int activeSampleWeight;
    public int activeScanCooldownMillis;
    public int highDensityBoats;
    public int trackingIntervalTicks;
    public int trackingChunksPerTick;
    public int trackingMinEntitiesPerTick;
    /**
     * After loading this is never below trackingMinEntitiesPerTick, because the loader uses that
     * value as its floor.
     */
    public int trackingMaxEntitiesPerTick;
    public int cleanupRadiusXz;
    public int cleanupRadiusY;
    public int maxRemovedBoats;
    public int quarantineMillis;
    public int quarantineRadiusXz;
    public int quarantineRadiusY;
    public int cleanupCooldownMillis;
    public int mapCleanupIntervalMillis;
}
