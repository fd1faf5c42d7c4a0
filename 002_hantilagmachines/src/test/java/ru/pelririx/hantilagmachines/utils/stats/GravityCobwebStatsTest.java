/*
 * Checks the break and spawn rules of GravityCobwebStats against a Config holding the module's
 * defaults. The break test lowers six counts one at a time from their minimums. The spawn test
 * varies the event count, the cobweb count passed in, and the stats' own counts.
 */
package ru.pelririx.hantilagmachines.utils.stats;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import ru.pelririx.hantilagmachines.config.Config;

class GravityCobwebStatsTest {
    private final Config config = config();

    // The module's defaults
    private static Config config() {
        Config config = new Config(null);
        config.gravityBreakMinGravityBlocks = 140;
        config.gravityBreakMinCobwebs = 18;
        config.gravityBreakMinGravityColumns = 16;
        config.gravityBreakMinCobwebColumns = 12;
        config.gravityBreakMinMaxColumnHeight = 7;
        config.gravitySpawnMinCobwebs = 10;
        config.gravitySpawnEventsToBlock = 12;
        config.gravitySpawnPatternMinGravityBlocks = 40;
        config.gravitySpawnPatternMinMaxColumnHeight = 5;
        config.gravitySpawnPatternMinGravityColumns = 10;
        config.gravitySpawnPatternEventMultiplier = 2;
        return config;
    }

    private static GravityCobwebStats stats(int[] counts) {
        return new GravityCobwebStats(counts[0], counts[1], counts[2], counts[3], counts[4], counts[5]);
    }

    @Test
    void breakPatternNeedsEveryCountAtItsMinimum() {
        // Each value sits at a break minimum, and the loop expects lowering any single one by one
        // to fail the rule.
        int[] minimum = {140, 18, 16, 12, 12, 7};
        assertTrue(stats(minimum).matchesBreakPattern(config));
        for (int i = 0; i < minimum.length; i++) {
            int[] below = minimum.clone();
            below[i]--;
            assertFalse(stats(below).matchesBreakPattern(config), "count " + i);
        }
    }

    @Test
    void spawnPatternNeedsTheRateCobwebsAndOneSignOfAStack() {
        // The first count 39, the third 9 and the last 4 each sit one below 40, 10 and 5, so flat
        // shows no sign of a stack and needs 24 events, gravitySpawnEventsToBlock 12 times the
        // multiplier 2.
        GravityCobwebStats flat = new GravityCobwebStats(39, 10, 9, 9, 9, 4);
        assertFalse(flat.matchesSpawnPattern(23, 10, config));
        assertTrue(flat.matchesSpawnPattern(24, 10, config));
        // Raising any one of those three counts to its threshold lets 12 events suffice.
        assertTrue(new GravityCobwebStats(40, 10, 9, 9, 9, 4).matchesSpawnPattern(12, 10, config));
        assertTrue(new GravityCobwebStats(39, 10, 10, 9, 9, 4).matchesSpawnPattern(12, 10, config));
        assertTrue(new GravityCobwebStats(39, 10, 9, 9, 9, 5).matchesSpawnPattern(12, 10, config));

        GravityCobwebStats stack = new GravityCobwebStats(40, 10, 10, 9, 9, 5);
        // Even with every sign present, 11 events fail, and a cobweb count of 9 fails whether it
        // is the argument or the stats' second count.
        assertFalse(stack.matchesSpawnPattern(11, 10, config));
        assertFalse(stack.matchesSpawnPattern(12, 9, config));
        assertFalse(new GravityCobwebStats(40, 9, 10, 9, 9, 5).matchesSpawnPattern(12, 10, config));
    }
}
