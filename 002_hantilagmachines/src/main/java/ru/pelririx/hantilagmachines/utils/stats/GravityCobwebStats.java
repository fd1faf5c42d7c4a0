/*
 * Immutable snapshot of gravity-block and cobweb counts that is tested against Config thresholds
 * and turned into text for detection and log messages. matchesBreakPattern uses only the stored
 * counts. matchesSpawnPattern also takes a spawn-event count and a below-cobweb count from the
 * caller. Both detail methods pass placeholder/value pairs to Config.formatLogger with Config's
 * own templates.
 */
package ru.pelririx.hantilagmachines.utils.stats;

import ru.pelririx.hantilagmachines.config.Config;

public record GravityCobwebStats(
        int gravityBlocks,
        int cobwebs,
        int gravityColumns,
        int cobwebColumns,
        int cobwebUnderGravityColumns,
        int maxColumnHeight
) {
    /**
     * Every comparison is inclusive and all six must hold, so a threshold of zero never blocks a
     * match. cobwebUnderGravityColumns is checked against the same minimum as cobwebColumns.
     */
    public boolean matchesBreakPattern(Config config) {
        return gravityBlocks >= config.gravityBreakMinGravityBlocks
                && cobwebs >= config.gravityBreakMinCobwebs
                && gravityColumns >= config.gravityBreakMinGravityColumns
                && cobwebColumns >= config.gravityBreakMinCobwebColumns
                && cobwebUnderGravityColumns >= config.gravityBreakMinCobwebColumns
                && maxColumnHeight >= config.gravityBreakMinMaxColumnHeight;
    }

    /**
     * The first three checks are required; after them any one of the four alternatives is enough.
     * Example: with gravitySpawnEventsToBlock 5 and multiplier 3, 15 events satisfy the last
     * alternative even when all block counts are small.
     */
    public boolean matchesSpawnPattern(int gravitySpawnEvents, int cobwebsBelow, Config config) {
        return gravitySpawnEvents >= config.gravitySpawnEventsToBlock
                && cobwebsBelow >= config.gravitySpawnMinCobwebs
                && cobwebs >= config.gravitySpawnMinCobwebs
                && (gravityBlocks >= config.gravitySpawnPatternMinGravityBlocks
                || maxColumnHeight >= config.gravitySpawnPatternMinMaxColumnHeight
                || gravityColumns >= config.gravitySpawnPatternMinGravityColumns
                || gravitySpawnEvents >= config.gravitySpawnEventsToBlock * config.gravitySpawnPatternEventMultiplier);
    }

    /**
     * The reason string goes in unchanged under {reason}; the counts go in as decimal strings.
     */
    public String toDetectionDetails(Config config, String reason) {
        return config.formatLogger(config.detailsGravityCobwebDetection,
                "{reason}", reason,
                "{gravityBlocks}", String.valueOf(gravityBlocks),
                "{cobwebs}", String.valueOf(cobwebs),
                "{gravityColumns}", String.valueOf(gravityColumns),
                "{cobwebColumns}", String.valueOf(cobwebColumns),
                "{cobwebUnderGravityColumns}", String.valueOf(cobwebUnderGravityColumns),
                "{maxColumnHeight}", String.valueOf(maxColumnHeight));
    }

    /**
     * Same counts as toDetectionDetails but with the log template and no reason placeholder.
     */
    public String toLogDetails(Config config) {
        return config.formatLogger(config.detailsGravityCobwebLog,
                "{gravityBlocks}", String.valueOf(gravityBlocks),
                "{cobwebs}", String.valueOf(cobwebs),
                "{gravityColumns}", String.valueOf(gravityColumns),
                "{cobwebColumns}", String.valueOf(cobwebColumns),
                "{cobwebUnderGravityColumns}", String.valueOf(cobwebUnderGravityColumns),
                "{maxColumnHeight}", String.valueOf(maxColumnHeight));
    }
}
