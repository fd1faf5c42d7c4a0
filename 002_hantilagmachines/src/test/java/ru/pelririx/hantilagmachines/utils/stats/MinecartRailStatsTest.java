/*
 * Checks MinecartRailStats' spawn and active rules on the same rows; each row expects the active
 * rule to match exactly when the spawn rule does not miss.
 */
package ru.pelririx.hantilagmachines.utils.stats;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import ru.pelririx.hantilagmachines.config.Config;

class MinecartRailStatsTest {

    // The spawn and active rules with the module's defaults: at each threshold, just below, and high density alone.
    @ParameterizedTest
    @CsvSource({"10, 4, 3, true", "9, 4, 3, false", "10, 3, 3, false", "10, 4, 2, false", "30, 0, 0, true", "29, 3, 3, false"})
    void rulesDecideAtTheirThresholds(int minecarts, int rails, int railColumns, boolean matches) {
        Config config = new Config(null);
        config.minecartSpawnMinMinecarts = 10;
        config.minecartSpawnMinRails = 4;
        config.minecartSpawnMinRailColumns = 3;
        config.minecartActiveMinMinecarts = 10;
        config.minecartActiveMinRails = 4;
        config.minecartActiveMinRailColumns = 3;
        config.minecartHighDensityMinecarts = 30;
        // The third count is 0 in every row; 30 minecarts with no rails match through
        // minecartHighDensityMinecarts, while 29, below it and with 3 rails against a minimum of
        // 4, do not.
        MinecartRailStats stats = new MinecartRailStats(minecarts, rails, 0, railColumns);

        assertEquals(!matches, stats.missesSpawnPattern(config));
        assertEquals(matches, stats.matchesActivePattern(config));
    }
}
