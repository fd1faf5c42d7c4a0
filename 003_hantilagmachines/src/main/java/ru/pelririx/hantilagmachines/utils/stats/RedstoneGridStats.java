/*
 * Holds counts of redstone parts, wires, delay components and layers, and tests them against
 * Config thresholds for a build pattern and an active pattern. Both checks also use the share of
 * delays among parts, computed by delayPercent, which the two text methods report as well.
 */
package ru.pelririx.hantilagmachines.utils.stats;

import ru.pelririx.hantilagmachines.config.Config;

public record RedstoneGridStats(
        int parts,
        int wires,
        int delays,
        int layers
) {
    /**
     * All five conditions are required, including the delay share; e.g. 7 delays among 20 parts
     * give 35.
     */
    public boolean matchesBuildPattern(Config config) {
        return parts >= config.redstone_buildMinParts
                && wires >= config.redstone_buildMinWires
                && delays >= config.redstone_buildMinDelays
                && layers >= config.redstone_buildMinLayers
                && delayPercent() >= config.redstone_buildMinDelayPercent;
    }

    /**
     * powerChanges is first scaled to a percentage of redstone_activityEventsToScan before the
     * comparison: 30 changes against 200 scanned events give 3000 / 200 = 15.
     */
    public boolean matchesActivePattern(int powerChanges, Config config) {
        return powerChanges * 100 / config.redstone_activityEventsToScan >= config.redstone_activityMinPowerChangePercent
                && parts >= config.redstone_activeMinParts
                && wires >= config.redstone_activeMinWires
                && delays >= config.redstone_activeMinDelays
                && layers >= config.redstone_activeMinLayers
                && delayPercent() >= config.redstone_activeMinDelayPercent;
    }

    /**
     * Unlike the other stats records, this takes no reason and fills no {reason} placeholder.
     */
    public String toDetectionDetails(Config config) {
        return config.formatLogger(config.details_redstoneGridDetection,
                "{parts}", String.valueOf(parts),
                "{wires}", String.valueOf(wires),
                "{delays}", String.valueOf(delays),
                "{layers}", String.valueOf(layers),
                "{delay_percent}", String.valueOf(delayPercent()));
    }

    public String toLogDetails(Config config) {
        return config.formatLogger(config.details_redstoneGridLog,
                "{parts}", String.valueOf(parts),
                "{wires}", String.valueOf(wires),
                "{delays}", String.valueOf(delays),
                "{layers}", String.valueOf(layers),
                "{delay_percent}", String.valueOf(delayPercent()));
    }

    /**
     * Integer percentage truncated toward zero: 7 delays among 30 parts give 700 / 30 = 23. Zero
     * parts return 0 instead of dividing by zero.
     */
    private int delayPercent() {
        if (parts == 0) {
            return 0;
        }

        return delays * 100 / parts;
    }
}
