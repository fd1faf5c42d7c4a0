package ru.pelririx.hantilagmachines.utils.stats;

import ru.pelririx.hantilagmachines.config.Config;

public record RedstoneGridStats(
        int parts,
        int wires,
        int delays,
        int layers,
        int wireColumns
) {
    public boolean matchesBuildPattern(Config config) {
        return matchesDelayedBuildPattern(config) || matchesDustTowerBuildPattern(config);
    }

    public boolean matchesActivePattern(int powerChanges, Config config) {
        return activePowerChanges(powerChanges, config)
                && (matchesDelayedActivePattern(config) || matchesDustTowerActivePattern(config));
    }

    private boolean matchesDelayedBuildPattern(Config config) {
        return parts >= config.redstoneBuildMinParts
                && wires >= config.redstoneBuildMinWires
                && delays >= config.redstoneBuildMinDelays
                && layers >= config.redstoneBuildMinLayers
                && delayPercent() >= config.redstoneBuildMinDelayPercent;
    }

    private boolean matchesDustTowerBuildPattern(Config config) {
        return wires >= config.redstoneDustTowerBuildMinWires
                && layers >= config.redstoneDustTowerBuildMinLayers
                && wireColumns >= config.redstoneDustTowerBuildMinWireColumns;
    }

    private boolean matchesDelayedActivePattern(Config config) {
        return parts >= config.redstoneActiveMinParts
                && wires >= config.redstoneActiveMinWires
                && delays >= config.redstoneActiveMinDelays
                && layers >= config.redstoneActiveMinLayers
                && delayPercent() >= config.redstoneActiveMinDelayPercent;
    }

    private boolean matchesDustTowerActivePattern(Config config) {
        return wires >= config.redstoneDustTowerActiveMinWires
                && layers >= config.redstoneDustTowerActiveMinLayers
                && wireColumns >= config.redstoneDustTowerActiveMinWireColumns;
    }

    private boolean activePowerChanges(int powerChanges, Config config) {
        int percentPerEvent = powerChanges * 100 / config.redstoneActivityEventsToScan;
        return percentPerEvent >= config.redstoneActivityMinPowerChangePercent;
    }

    public String toDetectionDetails(Config config) {
        return config.formatLogger(config.detailsRedstoneGridDetection,
                "{parts}", String.valueOf(parts),
                "{wires}", String.valueOf(wires),
                "{delays}", String.valueOf(delays),
                "{layers}", String.valueOf(layers),
                "{wireColumns}", String.valueOf(wireColumns),
                "{delayPercent}", String.valueOf(delayPercent()));
    }

    public String toLogDetails(Config config) {
        return config.formatLogger(config.detailsRedstoneGridLog,
                "{parts}", String.valueOf(parts),
                "{wires}", String.valueOf(wires),
                "{delays}", String.valueOf(delays),
                "{layers}", String.valueOf(layers),
                "{wireColumns}", String.valueOf(wireColumns),
                "{delayPercent}", String.valueOf(delayPercent()));
    }

    private int delayPercent() {
        if (parts == 0) {
            return 0;
        }
        return delays * 100 / parts;
    }
}
