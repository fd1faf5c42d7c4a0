/*
 * Immutable snapshot of redstone build counts that is tested against four shape rules: delayed,
 * dust tower, flat grid and hybrid. Each shape has separate build and active threshold sets in
 * Config. matchesBuildPattern ORs the build sets. matchesActivePattern first requires enough power
 * changes and then ORs the active sets. The cleanup methods reuse the flat-grid or hybrid tests
 * with both threshold sets. observers and hybridColumns are only written into the detail strings
 * and are not tested by any pattern.
 */
package ru.pelririx.hantilagmachines.utils.stats;

import ru.pelririx.hantilagmachines.config.Config;

public record RedstoneGridStats(
        int parts,
        int wires,
        int delays,
        int layers,
        int wireColumns,
        int hybridParts,
        int redstoneBlocks,
        int stickyBlocks,
        int pistons,
        int observers,
        int hybridLayers,
        int hybridColumns
) {
    /**
     * Evaluation stops at the first shape that matches, in the order written.
     */
    public boolean matchesBuildPattern(Config config) {
        return matchesDelayedBuildPattern(config) || matchesDustTowerBuildPattern(config)
                || matchesFlatGridBuildPattern(config) || matchesHybridBuildPattern(config);
    }

    /**
     * If the power-change rate is too low, no shape test runs at all.
     */
    public boolean matchesActivePattern(int powerChanges, Config config) {
        return activePowerChanges(powerChanges, config)
                && (matchesDelayedActivePattern(config) || matchesDustTowerActivePattern(config)
                || matchesFlatGridActivePattern(config) || matchesHybridActivePattern(config));
    }

    /**
     * Same hybrid check as the build and active variants, fed with the piston-specific threshold
     * set.
     */
    public boolean matchesHybridPistonPattern(Config config) {
        return matchesHybrid(config.redstoneHybridPistonMinParts, config.redstoneHybridPistonMinWires,
                config.redstoneHybridPistonMinWireColumns, config.redstoneHybridPistonMinRedstoneBlocks,
                config.redstoneHybridPistonMinStickyBlocks, config.redstoneHybridPistonMinPistons,
                config.redstoneHybridPistonMaxLayers);
    }

    /**
     * True if the counts fit any of the three hybrid threshold sets.
     */
    public boolean matchesHybridCleanupPattern(Config config) {
        return matchesHybridBuildPattern(config) || matchesHybridActivePattern(config)
                || matchesHybridPistonPattern(config);
    }

    /**
     * Unlike matchesActivePattern, this ignores power changes and checks only the structure
     * counts.
     */
    public boolean matchesFlatGridCleanupPattern(Config config) {
        return matchesFlatGridBuildPattern(config) || matchesFlatGridActivePattern(config);
    }

    private boolean matchesFlatGridBuildPattern(Config config) {
        // Layers here is an upper bound, so this matches wide, low wiring. The dust-tower rule
        // instead requires a minimum layer count.
        return wires >= config.redstoneFlatGridBuildMinWires
                && wireColumns >= config.redstoneFlatGridBuildMinWireColumns
                && layers <= config.redstoneFlatGridBuildMaxLayers;
    }

    private boolean matchesFlatGridActivePattern(Config config) {
        return wires >= config.redstoneFlatGridActiveMinWires
                && wireColumns >= config.redstoneFlatGridActiveMinWireColumns
                && layers <= config.redstoneFlatGridActiveMaxLayers;
    }

    private boolean matchesHybridBuildPattern(Config config) {
        return matchesHybrid(config.redstoneHybridBuildMinParts, config.redstoneHybridBuildMinWires,
                config.redstoneHybridBuildMinWireColumns, config.redstoneHybridBuildMinRedstoneBlocks,
                config.redstoneHybridBuildMinStickyBlocks, config.redstoneHybridBuildMinPistons,
                config.redstoneHybridBuildMaxLayers);
    }

    private boolean matchesHybridActivePattern(Config config) {
        return matchesHybrid(config.redstoneHybridActiveMinParts, config.redstoneHybridActiveMinWires,
                config.redstoneHybridActiveMinWireColumns, config.redstoneHybridActiveMinRedstoneBlocks,
                config.redstoneHybridActiveMinStickyBlocks, config.redstoneHybridActiveMinPistons,
                config.redstoneHybridActiveMaxLayers);
    }

    // Гибрид: редстоун вместе с поршнями, липкими блоками и блоками редстоуна в невысокой постройке.
    private boolean matchesHybrid(int minParts, int minWires, int minWireColumns, int minRedstoneBlocks,
                                  int minStickyBlocks, int minPistons, int maxLayers) {
        // Uses hybridParts and hybridLayers rather than parts and layers. Only the layer limit is
        // a maximum; the other six values are minimums.
        return hybridParts >= minParts
                && wires >= minWires
                && wireColumns >= minWireColumns
                && redstoneBlocks >= minRedstoneBlocks
                && stickyBlocks >= minStickyBlocks
                && pistons >= minPistons
                && hybridLayers <= maxLayers;
    }

    private boolean matchesDelayedBuildPattern(Config config) {
        // Beyond the raw minimums, delays must make up a large enough share of parts. Example: 3
        // delays among 8 parts gives 37 percent.
        return parts >= config.redstoneBuildMinParts
                && wires >= config.redstoneBuildMinWires
                && delays >= config.redstoneBuildMinDelays
                && layers >= config.redstoneBuildMinLayers
                && delayPercent() >= config.redstoneBuildMinDelayPercent;
    }

    private boolean matchesDustTowerBuildPattern(Config config) {
        // Needs no delays at all, only enough wire stacked over enough layers and columns.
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
        // Integer division truncates the result. Example: 30 changes with 40 events to scan gives
        // 3000 / 40 = 75 percent. A zero redstoneActivityEventsToScan makes this line throw
        // ArithmeticException.
        int powerChangePercent = powerChanges * 100 / config.redstoneActivityEventsToScan;
        return powerChangePercent >= config.redstoneActivityMinPowerChangePercent;
    }

    /**
     * delayPercent is computed at formatting time, not stored in the record.
     */
    public String toDetectionDetails(Config config) {
        return config.formatLogger(config.detailsRedstoneGridDetection,
                "{parts}", String.valueOf(parts),
                "{wires}", String.valueOf(wires),
                "{delays}", String.valueOf(delays),
                "{layers}", String.valueOf(layers),
                "{wireColumns}", String.valueOf(wireColumns),
                "{delayPercent}", String.valueOf(delayPercent()),
                "{hybridParts}", String.valueOf(hybridParts),
                "{redstoneBlocks}", String.valueOf(redstoneBlocks),
                "{stickyBlocks}", String.valueOf(stickyBlocks),
                "{pistons}", String.valueOf(pistons),
                "{observers}", String.valueOf(observers),
                "{hybridLayers}", String.valueOf(hybridLayers),
                "{hybridColumns}", String.valueOf(hybridColumns));
    }

    public String toLogDetails(Config config) {
        return config.formatLogger(config.detailsRedstoneGridLog,
                "{parts}", String.valueOf(parts),
                "{wires}", String.valueOf(wires),
                "{delays}", String.valueOf(delays),
                "{layers}", String.valueOf(layers),
                "{wireColumns}", String.valueOf(wireColumns),
                "{delayPercent}", String.valueOf(delayPercent()),
                "{hybridParts}", String.valueOf(hybridParts),
                "{redstoneBlocks}", String.valueOf(redstoneBlocks),
                "{stickyBlocks}", String.valueOf(stickyBlocks),
                "{pistons}", String.valueOf(pistons),
                "{observers}", String.valueOf(observers),
                "{hybridLayers}", String.valueOf(hybridLayers),
                "{hybridColumns}", String.valueOf(hybridColumns));
    }

    /**
     * Returns a whole percentage from 0 upward, truncated. With 0 parts the result is 0 rather
     * than a division by zero.
     */
    private int delayPercent() {
        if (parts == 0) {
            return 0;
        }
        return delays * 100 / parts;
    }
}
