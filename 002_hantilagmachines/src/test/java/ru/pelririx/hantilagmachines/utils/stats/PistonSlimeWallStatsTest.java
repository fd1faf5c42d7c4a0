/*
 * Checks the build, piston and active-base rules of PistonSlimeWallStats against the module's
 * defaults, as a three-letter string per row. Rows start at one rule's full set of minimums and
 * lower a single count, showing every count the rule checks and that the looser rules still pass.
 */
package ru.pelririx.hantilagmachines.utils.stats;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import ru.pelririx.hantilagmachines.config.Config;

class PistonSlimeWallStatsTest {

    // The defaults of modules/pistonSlimeWall.yml
    private static Config config() {
        Config c = new Config(null);
        // Every build minimum lies above its piston minimum, so each build row one count short
        // still expects .pa.
        c.pistonSlimeBuildMinParts = 110; c.pistonSlimeBuildMinStickyBlocks = 70; c.pistonSlimeBuildMinPistons = 14;
        c.pistonSlimeBuildMinRedstoneBlocks = 8; c.pistonSlimeBuildMinYLayers = 8; c.pistonSlimeBuildMinStickyColumns = 16;
        c.pistonSlimeBuildMinPistonColumns = 10;
        c.pistonSlimePistonMinParts = 90; c.pistonSlimePistonMinStickyBlocks = 56; c.pistonSlimePistonMinPistons = 12;
        c.pistonSlimePistonMinRedstoneBlocks = 6; c.pistonSlimePistonMinYLayers = 7; c.pistonSlimePistonMinStickyColumns = 14;
        c.pistonSlimePistonMinPistonColumns = 8;
        // The active base rows keep parts and both column counts at 0 and still expect a, so only
        // these four counts decide it.
        c.pistonSlimeActiveMinStickyBlocks = 38; c.pistonSlimeActiveMinPistons = 8; c.pistonSlimeActiveMinRedstoneBlocks = 4;
        c.pistonSlimeActiveMinYLayers = 5;
        return c;
    }

    // counts: parts stickyBlocks pistons redstoneBlocks yLayers stickyColumns pistonColumns;
    // matches: b(uild) p(iston) a(ctive base), '.' where not
    @ParameterizedTest(name = "{0} -> {1}")
    @CsvSource({
            "110 70 14 8 8 16 10, bpa", "109 70 14 8 8 16 10, .pa", "110 69 14 8 8 16 10, .pa", "110 70 13 8 8 16 10, .pa",
            "110 70 14 7 8 16 10, .pa", "110 70 14 8 7 16 10, .pa", "110 70 14 8 8 15 10, .pa", "110 70 14 8 8 16 9, .pa",
            "90 56 12 6 7 14 8, .pa", "89 56 12 6 7 14 8, ..a", "90 55 12 6 7 14 8, ..a", "90 56 11 6 7 14 8, ..a",
            "90 56 12 5 7 14 8, ..a", "90 56 12 6 6 14 8, ..a", "90 56 12 6 7 13 8, ..a", "90 56 12 6 7 14 7, ..a",
            "0 38 8 4 5 0 0, ..a", "0 37 8 4 5 0 0, ...", "0 38 7 4 5 0 0, ...", "0 38 8 3 5 0 0, ...", "0 38 8 4 4 0 0, ..."})
    void rulesMatchAtTheirThresholdsAndNotJustBelow(String counts, String expected) {
        int[] n = Arrays.stream(counts.split(" ")).mapToInt(Integer::parseInt).toArray();
        // The fourth constructor value stays 0, so redstoneBlocks goes into the fifth place.
        PistonSlimeWallStats stats = new PistonSlimeWallStats(n[0], n[1], n[2], 0, n[3], n[4], n[5], n[6]);
        Config config = config();
        assertEquals(expected, (stats.matchesBuildPattern(config) ? "b" : ".") + (stats.matchesPistonPattern(config) ? "p" : ".")
                + (stats.matchesActiveBasePattern(config) ? "a" : "."));
    }
}
