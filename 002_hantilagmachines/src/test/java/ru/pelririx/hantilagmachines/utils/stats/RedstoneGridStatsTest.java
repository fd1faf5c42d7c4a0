/*
 * Checks the build, active, hybrid piston and flat-grid cleanup verdicts of RedstoneGridStats
 * against the module's defaults, over delayed, dust-tower, flat-grid and hybrid layouts. Rows give
 * five to eleven counts; the test pads them with zeros, uses 60 power changes unless an eleventh
 * count is given, and compares a four-letter string of verdicts.
 */
package ru.pelririx.hantilagmachines.utils.stats;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import ru.pelririx.hantilagmachines.config.Config;

class RedstoneGridStatsTest {

    // The defaults of modules/redstoneGrid.yml
    private static Config config() {
        Config c = new Config(null);
        c.redstoneBuildMinParts = 128; c.redstoneBuildMinWires = 32; c.redstoneBuildMinDelays = 32;
        // The delay share is of parts: 32 delays in 213 parts is 15.02% and matches, in 214 parts
        // it is 14.95% and the row expects nothing.
        c.redstoneBuildMinLayers = 3; c.redstoneBuildMinDelayPercent = 15;
        c.redstoneActiveMinParts = 96; c.redstoneActiveMinWires = 24; c.redstoneActiveMinDelays = 24;
        c.redstoneActiveMinLayers = 3; c.redstoneActiveMinDelayPercent = 15;
        // Dust-tower rows set parts equal to wires; 3 layers fail both rules, and 11 wire columns
        // lose only the build rule.
        c.redstoneDustTowerBuildMinWires = 96; c.redstoneDustTowerBuildMinLayers = 4; c.redstoneDustTowerBuildMinWireColumns = 12;
        c.redstoneDustTowerActiveMinWires = 64; c.redstoneDustTowerActiveMinLayers = 4; c.redstoneDustTowerActiveMinWireColumns = 8;
        // The rows expect f at the flat-grid active minimums, 96 wires and 64 columns within 3
        // layers, so it appears without b; at 4 layers f drops out while b and a stay, those
        // counts also meeting every dust-tower minimum.
        c.redstoneFlatGridBuildMinWires = 128; c.redstoneFlatGridBuildMinWireColumns = 96; c.redstoneFlatGridBuildMaxLayers = 3;
        c.redstoneFlatGridActiveMinWires = 96; c.redstoneFlatGridActiveMinWireColumns = 64; c.redstoneFlatGridActiveMaxLayers = 3;
        // All three hybrid rules need 4 redstone blocks and at most 8 layers, so 3 blocks or 9
        // layers clear the whole row; the piston minimums equal the active ones and the rows
        // expect p wherever those are met.
        c.redstoneHybridBuildMinParts = 128; c.redstoneHybridBuildMinWires = 24; c.redstoneHybridBuildMinWireColumns = 12;
        c.redstoneHybridBuildMinRedstoneBlocks = 4; c.redstoneHybridBuildMinStickyBlocks = 32; c.redstoneHybridBuildMinPistons = 12;
        c.redstoneHybridBuildMaxLayers = 8;
        c.redstoneHybridActiveMinParts = 96; c.redstoneHybridActiveMinWires = 16; c.redstoneHybridActiveMinWireColumns = 8;
        c.redstoneHybridActiveMinRedstoneBlocks = 4; c.redstoneHybridActiveMinStickyBlocks = 24; c.redstoneHybridActiveMinPistons = 8;
        c.redstoneHybridActiveMaxLayers = 8;
        c.redstoneHybridPistonMinParts = 96; c.redstoneHybridPistonMinWires = 16; c.redstoneHybridPistonMinWireColumns = 8;
        c.redstoneHybridPistonMinRedstoneBlocks = 4; c.redstoneHybridPistonMinStickyBlocks = 24; c.redstoneHybridPistonMinPistons = 8;
        c.redstoneHybridPistonMaxLayers = 8;
        c.redstoneActivityEventsToScan = 120; c.redstoneActivityMinPowerChangePercent = 50;
        return c;
    }

    // counts: parts wires delays layers wireColumns [hybridParts redstoneBlocks stickyBlocks pistons hybridLayers [powerChanges, 60]];
    // matches: b(uild) a(ctive) p(iston, hybrid) f(lat grid cleanup), '.' where not
    @ParameterizedTest(name = "{0} -> {1}")
    @CsvSource({
            // delayed build and active
            "128 32 32 3 1, ba..", "127 32 32 3 1, .a..", "128 31 32 3 1, .a..", "128 32 31 3 1, .a..", "128 32 32 2 1, ....",
            "213 32 32 3 1, ba..", "214 32 32 3 1, ....", "128 32 32 3 1 0 0 0 0 0 59, b...",
            "96 24 24 3 1, .a..", "95 24 24 3 1, ....", "96 23 24 3 1, ....", "96 24 23 3 1, ....",
            // dust tower
            "96 96 0 4 12, ba..", "95 95 0 4 12, .a..", "96 96 0 3 12, ....", "96 96 0 4 11, .a..",
            "64 64 0 4 8, .a..", "63 63 0 4 8, ....", "64 64 0 4 7, ....",
            // flat grid
            "128 128 0 3 96, ba.f", "127 127 0 3 96, .a.f", "128 128 0 3 95, .a.f", "128 128 0 4 96, ba..",
            "96 96 0 3 64, .a.f", "95 95 0 3 64, ....", "96 96 0 3 63, ....",
            // hybrid build, active and piston
            "24 24 0 1 12 128 4 32 12 8, bap.", "24 24 0 1 12 127 4 32 12 8, .ap.", "23 23 0 1 12 128 4 32 12 8, .ap.",
            "24 24 0 1 11 128 4 32 12 8, .ap.", "24 24 0 1 12 128 3 32 12 8, ....", "24 24 0 1 12 128 4 31 12 8, .ap.",
            "24 24 0 1 12 128 4 32 11 8, .ap.", "24 24 0 1 12 128 4 32 12 9, ....", "24 24 0 1 12 128 4 32 12 8 59, b.p.",
            "16 16 0 1 8 96 4 24 8 8, .ap.", "16 16 0 1 8 95 4 24 8 8, ....", "15 15 0 1 8 96 4 24 8 8, ....",
            "16 16 0 1 7 96 4 24 8 8, ....", "16 16 0 1 8 96 4 23 8 8, ....", "16 16 0 1 8 96 4 24 7 8, ...."})
    void rulesMatchAtTheirThresholdsAndNotJustBelow(String counts, String expected) {
        int[] given = Arrays.stream(counts.split(" ")).mapToInt(Integer::parseInt).toArray();
        // Five-count rows get zeros for hybridParts, redstoneBlocks, stickyBlocks, pistons and
        // hybridLayers.
        int[] n = Arrays.copyOf(given, 11);
        // 60 is half of redstoneActivityEventsToScan = 120, meeting the 50 percent; rows giving 59
        // lose only a, so no other verdict reads the power changes.
        int powerChanges = given.length > 10 ? n[10] : 60;
        // The tenth and twelfth constructor values stay 0, so hybridLayers goes into the eleventh
        // place.
        RedstoneGridStats stats = new RedstoneGridStats(n[0], n[1], n[2], n[3], n[4], n[5], n[6], n[7], n[8], 0, n[9], 0);
        Config config = config();
        String actual = (stats.matchesBuildPattern(config) ? "b" : ".") + (stats.matchesActivePattern(powerChanges, config) ? "a" : ".")
                + (stats.matchesHybridPistonPattern(config) ? "p" : ".") + (stats.matchesFlatGridCleanupPattern(config) ? "f" : ".");
        assertEquals(expected, actual);
    }
}
