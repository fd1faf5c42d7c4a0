/*
 * Checks SculkSensorStats' build and active rules against the module's defaults, lowering one
 * count at a time below each minimum.
 */
package ru.pelririx.hantilagmachines.utils.stats;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import ru.pelririx.hantilagmachines.config.Config;

class SculkSensorStatsTest {
    private final Config config = config();

    // The module's defaults
    private static Config config() {
        Config config = new Config(null);
        config.sculkBuildMinSensors = 64;
        config.sculkBuildMinSensorColumns = 24;
        config.sculkBuildMinLayers = 4;
        config.sculkActiveMinSensors = 14;
        config.sculkActiveMinSensorColumns = 8;
        config.sculkActiveMinPowerChanges = 80;
        config.sculkExtremeEventsToBlock = 420;
        return config;
    }

    @Test
    void buildPatternNeedsSensorsColumnsAndLayers() {
        // 64 sensors, 24 columns and 4 layers sit exactly at the build minimums; each following
        // row lowers one of them.
        assertTrue(new SculkSensorStats(64, 24, 4).matchesBuildPattern(config));
        assertFalse(new SculkSensorStats(63, 24, 4).matchesBuildPattern(config));
        assertFalse(new SculkSensorStats(64, 23, 4).matchesBuildPattern(config));
        assertFalse(new SculkSensorStats(64, 24, 3).matchesBuildPattern(config));
    }

    @Test
    void activePatternNeedsSensorsAndPowerChangesOrExtremeEvents() {
        SculkSensorStats stats = new SculkSensorStats(14, 8, 1);
        // The active rule expects 80 power changes or 420 events, failing at 79 with 419; with 13
        // sensors or 7 columns it fails even at 420 and 80.
        assertTrue(stats.matchesActivePattern(180, 80, config));
        assertFalse(stats.matchesActivePattern(419, 79, config));
        assertTrue(stats.matchesActivePattern(420, 0, config));
        assertFalse(new SculkSensorStats(13, 8, 1).matchesActivePattern(420, 80, config));
        assertFalse(new SculkSensorStats(14, 7, 1).matchesActivePattern(420, 80, config));
    }
}
