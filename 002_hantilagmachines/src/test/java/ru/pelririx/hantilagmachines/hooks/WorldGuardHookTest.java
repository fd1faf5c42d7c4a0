/*
 * Checks the worldGuard bypassRegions settings: with the hook enabled, the checks a region lists
 * are skipped only inside that region, and with the hook disabled, no region bypasses anything.
 */
package ru.pelririx.hantilagmachines.hooks;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import ru.pelririx.hantilagmachines.ServerTest;

class WorldGuardHookTest extends ServerTest {
    /**
     * %s takes the enable value. farm bypasses redstoneGrid in world only, and levers bypasses
     * only leverSpam.
     */
    private static final String CONFIG = """
            settings:
              worldGuard:
                enable: %s
                bypassRegions:
                  farm: {worlds: [world], checks: [redstoneGrid]}
                  levers: {checks: [leverSpam]}
            """;

    // A 16x16 wire grid with its corner at x, then one more wire placed on it.
    private String grid(int x) {
        // 16x16 = 256 wires at y 64, then one more wire placed on top at y 65. The output is
        // trimmed for comparison.
        return run("fill world " + x + " 64 0 " + (x + 15) + " 64 15 redstone_wire",
                "place alice " + (x + 8) + " 65 8 redstone_wire").trim();
    }

    @Test
    void listedCheckStandsInItsRegionOnly() throws Exception {
        restartWith("config.yml", CONFIG.formatted(true));
        run("join alice world 8 70 8", "region farm world 0 60 0 15 70 15", "region levers world 100 60 0 115 70 15");

        // At x 0 the grid is in farm and is allowed. At x 200 it is in no region, and at x 100 it
        // is in levers, which bypasses only leverSpam.
        assertEquals("filled 256 blocks with minecraft:redstone_wire\nplaced minecraft:redstone_wire", grid(0));
        assertEquals("filled 256 blocks with minecraft:redstone_wire\nplace cancelled", grid(200));
        assertEquals("filled 256 blocks with minecraft:redstone_wire\nplace cancelled", grid(100));
    }

    @Test
    void disabledHookBypassesNothing() throws Exception {
        restartWith("config.yml", CONFIG.formatted(false));
        run("join alice world 8 70 8", "region farm world 0 60 0 15 70 15");

        // With the hook off, the grid in farm is cancelled like any other.
        assertEquals("filled 256 blocks with minecraft:redstone_wire\nplace cancelled", grid(0));
    }
}
