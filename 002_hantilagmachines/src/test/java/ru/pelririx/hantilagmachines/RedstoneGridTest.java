/*
 * Drives the redstone grid check through console lines on the test server and reads the results
 * back from logs.txt, from the lag_machines and lag_machine_blocks tables, and from block probes.
 * Each test builds with fill commands, then triggers a placement, a redstone change or a piston
 * move. It runs a tick and checks what was logged, stored and left standing. The id helper takes
 * the machine id from the log so that later asserts can match it in the database and on the waxed
 * sign.
 */
package ru.pelririx.hantilagmachines;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class RedstoneGridTest extends ServerTest {

    // Three layers of wires and repeaters: 189 parts, 81 of them repeaters
    private static final String[] GRID = {
            "fill world 0 64 0 8 64 3 redstone_wire", "fill world 0 64 4 8 64 6 repeater",
            "fill world 0 66 0 8 66 3 redstone_wire", "fill world 0 66 4 8 66 6 repeater",
            "fill world 0 68 0 8 68 3 redstone_wire", "fill world 0 68 4 8 68 6 repeater"};

    @Test
    void placingIntoADenseGridRemovesItOnceAndASmallBuildStays() throws Exception {
        run("join alex world 4 64 10");
        run(GRID);
        // The wire at y 70 would bring the build to 190 parts: 109 wires and 81 repeaters. 81 /
        // 190 is about 42.6%, which the log shows as 42%.
        assertEquals("place cancelled\nplace cancelled\n", run("place alex 4 70 4 redstone_wire", "place alex 2 70 2 repeater"));
        run("tick");

        String logs = logs(l -> l.contains("blocked"));
        String id = id(logs);
        assertTrue(logs.contains("Machine " + id + " detected at world 4 70 4: Redstone grid (parts 190, wires 109, delays 81 (42%), layers 4"), logs);
        // alex stands 6 blocks below the placed wire and 6 blocks away along z.
        assertTrue(logs.contains("players within 50 blocks: alex (9 blocks)"), logs);
        assertTrue(logs.contains("Redstone grid " + id + " at world 4 70 4 blocked, 189 parts removed"), logs);
        assertEquals(1, logs.split(" detected ").length - 1, "the cleanup cooldown holds back the second detection");
        assertEquals(List.of("Redstone grid|world|4|70|4|alex (9 blocks)"),
                query("select title, world, x, y, z, nearby_players from lag_machines", r -> !r.isEmpty()));
        // Only the 189 built parts are stored. The cancelled wire never existed, so the wire count
        // is 108, not 109.
        assertEquals(List.of("minecraft:redstone_wire|108", "minecraft:repeater|81"),
                query("select block_data, count(*) from lag_machine_blocks where log_id = '" + id + "' group by block_data", r -> r.size() == 2));
        // Opposite corners of the lowest and the highest layer are both air after the tick.
        assertEquals("minecraft:air\nminecraft:air\n", run("block world 0 64 0", "block world 8 68 6"));
        // The spot of the cancelled placement now holds the waxed sign that carries the machine
        // id.
        assertTrue(run("block world 4 70 4").contains("| ID " + id + " | waxed"));

        // This build has 10 wires and 5 repeaters, so one more repeater makes 16 parts, and that
        // placement goes through.
        run("fill world 100 64 0 104 64 1 redstone_wire", "fill world 100 64 2 104 64 2 repeater");
        assertEquals("placed minecraft:repeater\n", run("place alex 102 64 3 repeater"));
    }

    @Test
    void redstoneActivityInAGridCutsTheCurrentAndQuarantinesTheArea() throws Exception {
        run(GRID);
        // The first line keeps current 15 for its whole run. The next change in that layer, and
        // one on a repeater in the middle layer, are both cut to 0.
        assertEquals("current 15\n", run("redstone world 4 64 0 0 15 119"));
        assertEquals("current 0\ncurrent 0\n", run("redstone world 4 64 0 0 15", "redstone world 8 66 6 15 0"));
        run("tick");
        // The machine is logged at the first redstone position; no placement was made in this
        // test.
        assertTrue(logs(l -> l.contains("blocked")).contains("at world 4 64 0 blocked, 189 parts removed"));
        assertEquals("minecraft:air\n", run("block world 8 68 6"));
    }

    @Test
    void defaultsCatchADustTowerAndAHybridBuildButNotSmallerOnes() throws Exception {
        // The tower at x 0 is 4x7x4 = 112 wires and the one at x 100 is 4x5x4 = 80; each gets one
        // more wire.
        run("fill world 0 64 0 3 70 3 redstone_wire", "fill world 100 64 0 103 68 3 redstone_wire");
        // The hybrid at x 200 has 30 wires, 64 slime blocks, 16 pistons, 4 redstone blocks and 16
        // observers, 130 parts. The one at x 300 lacks the observers and has 114 parts.
        run("fill world 200 64 0 205 64 4 redstone_wire", "fill world 200 65 0 207 65 7 slime_block",
                "fill world 200 66 0 203 66 3 piston", "fill world 204 66 0 204 66 3 redstone_block",
                "fill world 200 67 0 203 67 3 observer");
        run("fill world 300 64 0 305 64 4 redstone_wire", "fill world 300 65 0 307 65 7 slime_block",
                "fill world 300 66 0 303 66 3 piston", "fill world 304 66 0 304 66 3 redstone_block");
        run("join alex world 0 64 10");
        assertEquals("place cancelled\nplaced minecraft:redstone_wire\nplace cancelled\nplaced minecraft:redstone_wire\n",
                run("place alex 4 67 0 redstone_wire", "place alex 104 66 0 redstone_wire",
                        "place alex 206 64 0 redstone_wire", "place alex 306 64 0 redstone_wire"));
        run("tick");
        // The far corners of the two builds that were caught are air; the two builds that passed
        // still stand.
        assertEquals("minecraft:air\nminecraft:air\nminecraft:redstone_wire\nminecraft:slime_block\n",
                run("block world 0 70 0", "block world 207 65 7", "block world 100 68 0", "block world 307 65 7"));
    }

    @Test
    void aFlatGridIsRemovedOverTicks() throws Exception {
        // A 20x20 grid with its centre cleared holds 399 wires; the wire placed into that gap is
        // cancelled.
        run("fill world 0 64 0 19 64 19 redstone_wire", "setblock world 10 64 10 air", "join alex world 10 64 15");
        assertEquals("place cancelled\n", run("place alex 10 64 10 redstone_wire"));
        // After two ticks only part of the grid is gone: the first corner is air while the far
        // corner remains.
        run("tick 2");
        assertEquals("minecraft:air\nminecraft:redstone_wire\n", run("block world 0 64 0", "block world 19 64 19"));
        run("tick");
        assertEquals("minecraft:air\n", run("block world 19 64 19"));
        assertTrue(logs(l -> l.contains("blocked")).contains("blocked, 399 parts removed"));
        assertEquals(List.of("399"), query("select count(*) from lag_machine_blocks", r -> r.equals(List.of("399"))));
    }

    @Test
    void aPistonMovingHybridPartsIsCancelledAndTheHybridRemoved() throws Exception {
        // 30 wires, 64 slime blocks, 16 sticky pistons facing down and 4 redstone blocks make 114
        // parts.
        run("fill world 0 64 0 5 64 4 redstone_wire", "fill world 0 65 0 7 65 7 slime_block",
                "fill world 0 66 0 3 66 3 sticky_piston[facing=down]", "fill world 4 66 0 4 66 3 redstone_block");
        // With slime only on z 0..3 this build has 32 slime blocks and 82 parts, and its piston
        // move is not cancelled.
        run("fill world 100 64 0 105 64 4 redstone_wire", "fill world 100 65 0 107 65 3 slime_block",
                "fill world 100 66 0 103 66 3 sticky_piston[facing=down]", "fill world 104 66 0 104 66 3 redstone_block");
        assertEquals("cancelled 1 of 1 (2 blocks)\ncancelled 0 of 1 (2 blocks)\n",
                run("piston world 0 66 0 extend", "piston world 100 66 0 extend"));
        run("tick");
        // The machine is logged at 0 65 0, the block under the piston at 0 66 0.
        assertTrue(logs(l -> l.contains("blocked")).contains("at world 0 65 0 blocked, 114 parts removed"));
        assertEquals("minecraft:air\nminecraft:air\nminecraft:air\nminecraft:slime_block\n",
                run("block world 7 65 7", "block world 3 66 3", "block world 5 64 4", "block world 107 65 3"));
    }

    /**
     * Returns the id from the first "Machine ... detected" match, or an empty string when there is
     * none, which makes the id-based asserts fail.
     */
    static String id(String logs) {
        Matcher matcher = Pattern.compile("Machine (\\S+) detected").matcher(logs);
        return matcher.find() ? matcher.group(1) : "";
    }
}
