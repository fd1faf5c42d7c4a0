/*
 * Checks the BoatBubbleStats rules against a BoatBubbleConfig that sets only the thresholds they
 * read. Each CSV row builds stats from three counts, picks a rule by name and compares its
 * verdict. The second test lowers highDensityBoats to show that a boat count reaching it stands in
 * for the usual boat minimum of the active and spawn rules.
 */
package ru.pelririx.hantilagmachines.utils.stats;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import ru.pelririx.hantilagmachines.config.boat.BoatBubbleConfig;

class BoatBubbleStatsTest {

    // Each rule with the module's defaults, at its threshold and just below.
    @ParameterizedTest
    @CsvSource({
            "close, 5, 0, 0, true", "close, 4, 0, 0, false",
            "spawn, 12, 8, 1, true", "spawn, 11, 8, 1, false", "spawn, 12, 7, 1, false", "spawn, 12, 8, 0, false",
            "active, 10, 6, 1, true", "active, 9, 6, 1, false", "active, 10, 5, 1, false", "active, 10, 6, 0, false",
            "any, 24, 0, 0, true", "any, 23, 0, 0, false",
            "items, 5, 0, 0, true", "items, 4, 0, 0, false"})
    void ruleDecidesAtItsThreshold(String rule, int boats, int bubbleBoats, int sourceColumns, boolean matches) {
        // highDensityBoats = 20 lies above the 12 boats at most that the spawn and active rows
        // use, so those rows test the plain minimums.
        BoatBubbleConfig config = config(20);
        BoatBubbleStats stats = new BoatBubbleStats(boats, bubbleBoats, sourceColumns);

        // The close rows expect 5 boats to match and 4 not with closeClusterMaxBoats = 4, so that
        // rule needs more boats than the value; the items rows expect the first count to meet
        // itemMinItems = 5.
        assertEquals(matches, switch (rule) {
            case "close" -> stats.matchesClosePattern(config);
            // Negated because the stats report a missed spawn pattern, not a matched one.
            case "spawn" -> !stats.missesSpawnPattern(config);
            case "active" -> stats.matchesActivePattern(config);
            case "any" -> stats.matchesAnyDensityPattern(config);
            default -> stats.matchesItemPattern(config);
        });
    }

    // From the high density count on, fewer boats than the minimum still match.
    @ParameterizedTest
    @CsvSource({"9, 8, 1, true", "8, 8, 1, false"})
    void highDensityStandsInForTheMinimum(int boats, int bubbleBoats, int sourceColumns, boolean matches) {
        // With highDensityBoats = 9, 9 boats pass the rules whose boat minimums are 10 and 12, and
        // 8 boats fail them.
        BoatBubbleConfig config = config(9);
        BoatBubbleStats stats = new BoatBubbleStats(boats, bubbleBoats, sourceColumns);

        assertEquals(matches, stats.matchesActivePattern(config));
        assertEquals(!matches, stats.missesSpawnPattern(config));
    }

    private static BoatBubbleConfig config(int highDensityBoats) {
        BoatBubbleConfig config = new BoatBubbleConfig();
        config.closeClusterMaxBoats = 4;
        config.spawnMinBoats = 12;
        config.spawnMinBubbleBoats = 8;
        config.activeMinBoats = 10;
        config.activeMinBubbleBoats = 6;
        config.activeMinAnyBoats = 24;
        config.itemMinItems = 5;
        config.highDensityBoats = highDensityBoats;
        return config;
    }
}
