/*
 * Holds counts gathered about gravity blocks, cobwebs and their columns, and tests them against
 * thresholds read from Config to decide whether a break pattern or a spawn pattern is present. The
 * two match methods are independent predicates that read only the record's fields and the passed
 * Config, so the same instance can be tested and then formatted in any order. The two text methods
 * pass a Config template and placeholder/value pairs to config.formatLogger, and the detection
 * variant adds a reason supplied by the caller.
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
     * All six conditions must hold together; both cobwebColumns and cobwebUnderGravityColumns are
     * compared with the same gravity_breakMinCobwebColumns threshold.
     */
    public boolean matchesBreakPattern(Config config) {
        return gravityBlocks >= config.gravity_breakMinGravityBlocks
                && cobwebs >= config.gravity_breakMinCobwebs
                && gravityColumns >= config.gravity_breakMinGravityColumns
                && cobwebColumns >= config.gravity_breakMinCobwebColumns
                && cobwebUnderGravityColumns >= config.gravity_breakMinCobwebColumns
                && maxColumnHeight >= config.gravity_breakMinMaxColumnHeight;
    }

    /**
     * spawnEvents and localCobwebs come from the caller, while the other counts are this record's.
     * Three conditions are always required: enough events, and both the local and the record's
     * cobweb counts reaching the same gravity_spawnMinCobwebs. After that, any one of four
     * alternatives is enough; the last lets a high event count pass alone, e.g. with eventsToBlock
     * 10 and multiplier 3, 30 events satisfy it even when block and column counts are low.
     */
    public boolean matchesSpawnPattern(int spawnEvents, int localCobwebs, Config config) {
        return spawnEvents >= config.gravity_spawnEventsToBlock
                && localCobwebs >= config.gravity_spawnMinCobwebs
                && cobwebs >= config.gravity_spawnMinCobwebs
                && (gravityBlocks >= config.gravity_spawnPatternMinGravityBlocks
                || maxColumnHeight >= config.gravity_spawnPatternMinMaxColumnHeight
                || gravityColumns >= config.gravity_spawnPatternMinGravityColumns
                || spawnEvents >= config.gravity_spawnEventsToBlock * config.gravity_spawnPatternEventMultiplier);
    }

    /**
     * Fills the same placeholders as toLogDetails plus {reason}.
     */
    public String toDetectionDetails(Config config, String reason) {
        return config.formatLogger(config.details_gravityCobwebDetection,
                "{reason}", reason,
                "{gravity_blocks}", String.valueOf(gravityBlocks),
                "{cobwebs}", String.valueOf(cobwebs),
                "{gravity_columns}", String.valueOf(gravityColumns),
                "{cobweb_columns}", String.valueOf(cobwebColumns),
                "{cobweb_under_gravity_columns}", String.valueOf(cobwebUnderGravityColumns),
                "{max_column_height}", String.valueOf(maxColumnHeight));
    }

    public String toLogDetails(Config config) {
        return config.formatLogger(config.details_gravityCobwebLog,
                "{gravity_blocks}", String.valueOf(gravityBlocks),
                "{cobwebs}", String.valueOf(cobwebs),
                "{gravity_columns}", String.valueOf(gravityColumns),
                "{cobweb_columns}", String.valueOf(cobwebColumns),
                "{cobweb_under_gravity_columns}", String.valueOf(cobwebUnderGravityColumns),
                "{max_column_height}", String.valueOf(maxColumnHeight));
    }
}
