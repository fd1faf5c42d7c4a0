/*
 * Holds counts for a minecart and rail cluster, tests them against config thresholds, and fills
 * the config's detail templates with them. A minecart count at or above the high-density threshold
 * alone makes the cluster active and keeps it from missing the spawn pattern.
 */
package ru.pelririx.hantilagmachines.utils.stats;

import ru.pelririx.hantilagmachines.config.Config;

public record MinecartRailStats(
        int minecarts,
        int rails,
        int poweredRails,
        int railColumns
) {
    /**
     * Example: with a high-density threshold of 50, 60 minecarts return false even with zero
     * rails. Below that threshold, a shortfall in any one of minecarts, rails or rail columns
     * returns true.
     */
    public boolean missesSpawnPattern(Config config) {
        return !highDensityMinecarts(config) && (minecarts < config.minecartSpawnMinMinecarts
                || rails < config.minecartSpawnMinRails
                || railColumns < config.minecartSpawnMinRailColumns);
    }

    /**
     * && binds tighter than ||, so this reads as high density, or else all three active minimums
     * met together.
     */
    public boolean matchesActivePattern(Config config) {
        return highDensityMinecarts(config)
                || minecarts >= config.minecartActiveMinMinecarts
                && rails >= config.minecartActiveMinRails
                && railColumns >= config.minecartActiveMinRailColumns;
    }

    /**
     * poweredRails is reported in the details but checked by no pattern method in this record.
     */
    public String toDetectionDetails(Config config, String reason) {
        return config.formatLogger(config.detailsMinecartRailDetection,
                "{reason}", reason,
                "{minecarts}", String.valueOf(minecarts),
                "{rails}", String.valueOf(rails),
                "{poweredRails}", String.valueOf(poweredRails),
                "{railColumns}", String.valueOf(railColumns));
    }

    public String toLogDetails(Config config) {
        return config.formatLogger(config.detailsMinecartRailLog,
                "{minecarts}", String.valueOf(minecarts),
                "{rails}", String.valueOf(rails),
                "{poweredRails}", String.valueOf(poweredRails),
                "{railColumns}", String.valueOf(railColumns));
    }

    private boolean highDensityMinecarts(Config config) {
        return minecarts >= config.minecartHighDensityMinecarts;
    }
}
