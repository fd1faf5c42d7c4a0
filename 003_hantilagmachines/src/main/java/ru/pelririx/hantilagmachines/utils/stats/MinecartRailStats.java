/*
 * Holds minecart and rail counts and classifies them against Config thresholds. A minecart count
 * at or above minecart_highDensityMinecarts overrides both checks, making missesSpawnPattern false
 * and matchesActivePattern true. poweredRails enters no check and is only reported in the
 * formatted text.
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
     * Outside high density, one count below its spawn minimum is enough to return true; e.g.
     * enough minecarts and rails but too few rail columns still misses.
     */
    public boolean missesSpawnPattern(Config config) {
        return !highDensityMinecarts(config)
                && (minecarts < config.minecart_spawnMinMinecarts
                || rails < config.minecart_spawnMinRails
                || railColumns < config.minecart_spawnMinRailColumns);
    }

    /**
     * Outside high density, all three active minimums must be met together.
     */
    public boolean matchesActivePattern(Config config) {
        return highDensityMinecarts(config)
                || (minecarts >= config.minecart_activeMinMinecarts
                && rails >= config.minecart_activeMinRails
                && railColumns >= config.minecart_activeMinRailColumns);
    }

    public String toDetectionDetails(Config config, String reason) {
        return config.formatLogger(config.details_minecartRailDetection,
                "{reason}", reason,
                "{minecarts}", String.valueOf(minecarts),
                "{rails}", String.valueOf(rails),
                "{powered_rails}", String.valueOf(poweredRails),
                "{rail_columns}", String.valueOf(railColumns));
    }

    public String toLogDetails(Config config) {
        return config.formatLogger(config.details_minecartRailLog,
                "{minecarts}", String.valueOf(minecarts),
                "{rails}", String.valueOf(rails),
                "{powered_rails}", String.valueOf(poweredRails),
                "{rail_columns}", String.valueOf(railColumns));
    }

    private boolean highDensityMinecarts(Config config) {
        return minecarts >= config.minecart_highDensityMinecarts;
    }
}
