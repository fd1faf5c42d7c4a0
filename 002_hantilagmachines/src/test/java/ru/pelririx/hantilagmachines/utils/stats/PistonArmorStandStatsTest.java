/*
 * Checks the five PistonArmorStandStats rules against the module's default thresholds. Each row
 * gives six counts and a five-letter string, and the test rebuilds that string from the rules'
 * verdicts, so one comparison covers every rule of the row.
 */
package ru.pelririx.hantilagmachines.utils.stats;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import ru.pelririx.hantilagmachines.config.Config;

class PistonArmorStandStatsTest {

    // The defaults of modules/pistonArmorStand.yml
    private static Config config() {
        Config c = new Config(null);
        // Spawn needs 12 armor stands where the piston rule needs 10, so 11 stands lose only s;
        // one machine part, piston or column short loses both s and p.
        c.pistonArmorSpawnMinArmorStands = 12; c.pistonArmorSpawnMinPistons = 8; c.pistonArmorSpawnMinMachineParts = 10;
        c.pistonArmorSpawnMinArmorColumns = 6; c.pistonArmorSpawnMinPistonColumns = 6;
        c.pistonArmorPistonMinArmorStands = 10; c.pistonArmorPistonMinPistons = 8; c.pistonArmorPistonMinMachineParts = 10;
        c.pistonArmorPistonMinArmorColumns = 6; c.pistonArmorPistonMinPistonColumns = 6;
        // The active base rows expect a with machine parts and piston columns at 0, so that rule
        // checks neither.
        c.pistonArmorActiveMinArmorStands = 8; c.pistonArmorActiveMinPistons = 4; c.pistonArmorActiveMinArmorColumns = 4;
        // The dense rows expect 8 stands in one block with a piston to give d and D, 6 or 7 to
        // give only D, and no piston to give neither.
        c.pistonArmorDenseSpawnMinStandsPerBlock = 8; c.pistonArmorDensePistonMinStandsPerBlock = 6; c.pistonArmorDenseMinPistons = 1;
        return c;
    }

    // counts: armorStands machineParts pistons armorColumns pistonColumns maxArmorPerBlock;
    // matches: s(pawn) d(ense spawn) D(ense piston) p(iston) a(ctive base), '.' where not
    @ParameterizedTest(name = "{0} -> {1}")
    @CsvSource({
            "12 10 8 6 6 2, s..pa", "11 10 8 6 6 2, ...pa", "12 9 8 6 6 2, ....a", "12 10 7 6 6 2, ....a",
            "12 10 8 5 6 2, ....a", "12 10 8 6 5 2, ....a",
            "10 10 8 6 6 2, ...pa", "9 10 8 6 6 2, ....a",
            "8 0 4 4 0 2, ....a", "7 0 4 4 0 2, .....", "8 0 3 4 0 2, .....", "8 0 4 3 0 2, .....",
            "8 1 1 1 1 8, .dD..", "8 1 1 1 1 7, ..D..", "6 1 1 1 1 6, ..D..", "6 1 1 1 1 5, .....", "8 0 0 1 0 8, ....."})
    void rulesMatchAtTheirThresholdsAndNotJustBelow(String counts, String expected) {
        int[] n = Arrays.stream(counts.split(" ")).mapToInt(Integer::parseInt).toArray();
        // The fourth constructor value is 0 in every row, and maxArmorPerBlock fills both last
        // places.
        PistonArmorStandStats stats = new PistonArmorStandStats(n[0], n[1], n[2], 0, n[3], n[4], n[5], n[5]);
        Config config = config();
        assertEquals(expected, (stats.missesSpawnPattern(config) ? "." : "s") + (stats.matchesDenseSpawnPattern(config) ? "d" : ".")
                + (stats.matchesDensePistonPattern(config) ? "D" : ".") + (stats.matchesPistonPattern(config) ? "p" : ".")
                + (stats.matchesActiveBasePattern(config) ? "a" : "."));
    }
}
