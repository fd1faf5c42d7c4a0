/*
 * Checks the piston slime wall rule: placing a slime block into a large wall, or pistons moving it
 * past the limit, gets cancelled and the wall with its pistons and redstone removed and saved. A
 * small build of the same kind must pass both ways. The wall layout is shared by both tests, so
 * its counts appear in the logs and rows.
 */
package ru.pelririx.hantilagmachines;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class PistonSlimeWallTest extends ServerTest {

    // A slime wall 10 wide, 2 thick and 8 high, 20 sticky pistons behind it and 10 redstone blocks
    private static final String[] WALL = {"fill world 0 64 0 9 71 1 slime_block",
            "fill world 0 64 2 9 65 2 sticky_piston[facing=north]", "fill world 0 64 3 9 64 3 redstone_block"};

    @Test
    void placingSlimeIntoAWallRemovesItAndASmallBuildStays() throws Exception {
        // The wall is 10 × 8 × 2 = 160 slime blocks, 10 × 2 = 20 sticky pistons and 10 redstone
        // blocks: 190 parts.
        run(WALL);
        // One slime block is taken out so placing it back is the trigger; 159 remain.
        run("setblock world 5 70 1 air", "join alex world 5 64 8");
        assertEquals("place cancelled\n", run("place alex 5 70 1 slime_block"));
        run("tick");

        String logs = logs(l -> l.contains("blocked"));
        String id = RedstoneGridTest.id(logs);
        assertTrue(logs.contains("Machine " + id + " detected at world 5 70 1: Piston slime wall (slime wall built: parts 190, sticky blocks 160, pistons 20"), logs);
        assertTrue(logs.contains("players within 50 blocks: alex (9 blocks)"), logs);
        // The log counts the placed block among 190 parts, but 189 are removed: 159 slime, 20
        // pistons, 10 redstone.
        assertTrue(logs.contains("Piston slime wall " + id + " at world 5 70 1 blocked, 189 parts removed"), logs);
        assertEquals(List.of("Piston slime wall|alex (9 blocks)"), query("select title, nearby_players from lag_machines", r -> !r.isEmpty()));
        assertEquals(List.of("minecraft:redstone_block|10", "minecraft:slime_block|159", "minecraft:sticky_piston[facing=north]|20"),
                query("select block_data, count(*) from lag_machine_blocks where log_id = '" + id + "' group by block_data", r -> r.size() == 3));
        assertEquals("minecraft:air\nminecraft:air\nminecraft:air\n", run("block world 0 71 0", "block world 9 65 2", "block world 0 64 3"));
        assertTrue(run("block world 5 70 1").contains("| ID " + id + " | waxed"));

        // A 3 × 3 slime front, 3 pistons and 1 redstone block: the place and 30 piston moves all
        // pass.
        run("fill world 100 64 0 102 66 0 slime_block", "fill world 100 64 1 102 64 1 sticky_piston[facing=north]",
                "setblock world 100 64 2 redstone_block");
        assertEquals("placed minecraft:slime_block\ncancelled 0 of 30 (1 blocks)\n",
                run("place alex 103 64 0 slime_block", "piston world 100 64 1 extend 30"));
    }

    @Test
    void pistonsMovingAWallAreCancelledFromTheTwentyFourthMoveAndTheAreaQuarantined() throws Exception {
        run(WALL);
        // Twenty-three moves pass, the twenty-fourth is cancelled, and another wall piston right
        // after is cancelled too as the area is quarantined.
        assertEquals("cancelled 0 of 23 (2 blocks)\ncancelled 1 of 1 (2 blocks)\ncancelled 1 of 1 (2 blocks)\n",
                run("piston world 5 64 2 extend 23", "piston world 5 64 2 extend", "piston world 0 65 2 extend"));
        run("tick");
        assertTrue(logs(l -> l.contains("blocked")).contains("Piston slime wall (slime wall moved by pistons: parts 190"));
        // All 190 parts are saved, and the wall is gone after the tick.
        assertEquals(List.of("190"), query("select count(*) from lag_machine_blocks", r -> r.equals(List.of("190"))));
        assertEquals("minecraft:air\n", run("block world 9 71 0"));
    }
}
