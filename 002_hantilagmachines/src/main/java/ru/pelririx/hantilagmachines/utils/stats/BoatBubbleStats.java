/*
 * Carries three counts from a scan near a machine and tests them against BoatBubbleConfig
 * thresholds, while the two details methods fill the same counts into configured templates through
 * Config.formatLogger. The spawn and active tests share matchesBubblePattern. That rule needs at
 * least one source column and enough boats over bubbles, and its boat test passes once boats
 * reaches the lower of the min value and highDensityBoats.
 */
package ru.pelririx.hantilagmachines.utils.stats;

import ru.pelririx.hantilagmachines.config.Config;
import ru.pelririx.hantilagmachines.config.boat.BoatBubbleConfig;

/**
 * Лодки (или предметы-лодки) у машины, лодки над пузырями и столбцы источников пузырей.
 */
public record BoatBubbleStats(
        int boats,
        int bubbleBoats,
        int sourceColumns
) {
    /**
     * The test is strictly greater: with closeClusterMaxBoats at 6, six boats do not match and
     * seven do.
     */
    public boolean matchesClosePattern(BoatBubbleConfig config) {
        return boats > config.closeClusterMaxBoats;
    }

    /**
     * Negates the shared rule, so sourceColumns of 0 alone makes this true.
     */
    public boolean missesSpawnPattern(BoatBubbleConfig config) {
        return !matchesBubblePattern(config.spawnMinBoats, config.spawnMinBubbleBoats, config);
    }

    public boolean matchesActivePattern(BoatBubbleConfig config) {
        return matchesBubblePattern(config.activeMinBoats, config.activeMinBubbleBoats, config);
    }

    public boolean matchesAnyDensityPattern(BoatBubbleConfig config) {
        return boats >= config.activeMinAnyBoats;
    }

    public boolean matchesItemPattern(BoatBubbleConfig config) {
        return boats >= config.itemMinItems;
    }

    public String toDetectionDetails(Config config, String reason) {
        return config.formatLogger(config.boatBubble.detailsDetection,
                "{reason}", reason,
                "{boats}", String.valueOf(boats),
                "{bubbleBoats}", String.valueOf(bubbleBoats),
                "{sourceColumns}", String.valueOf(sourceColumns));
    }

    public String toLogDetails(Config config) {
        return config.formatLogger(config.boatBubble.detailsLog,
                "{boats}", String.valueOf(boats),
                "{bubbleBoats}", String.valueOf(bubbleBoats),
                "{sourceColumns}", String.valueOf(sourceColumns));
    }

    // Лодки стоят над источником пузырей и их достаточно, либо их очень много.
    private boolean matchesBubblePattern(int minBoats, int minBubbleBoats, BoatBubbleConfig config) {
        return sourceColumns > 0 && bubbleBoats >= minBubbleBoats
                && (boats >= minBoats || boats >= config.highDensityBoats);
    }
}
