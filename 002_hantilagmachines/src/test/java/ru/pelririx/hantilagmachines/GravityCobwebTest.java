/*
 * Checks the trap of gravity blocks resting on cobwebs: breaking a block under it, falling blocks
 * spawned over it faster than the rate, the cleanup cooldown for a rebuilt trap, and builds that
 * must pass. Every test starts from the same two builds made before each test, so the logged
 * counts follow from those fills. Results are read from the printed output, log lines and the
 * lag_machines, lag_machine_blocks and lag_machine_entities tables.
 */
package ru.pelririx.hantilagmachines;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class GravityCobwebTest extends ServerTest {

    // A trap: 16 columns of 9 sand on two layers of cobwebs; far off a small one: 9 columns of 6 sand on 9 cobwebs
    @BeforeEach
    void build() {
        // Cobwebs on x and z 0..3, y 63..64 make 32, and sand on y 65..73 gives 16 columns of 9,
        // 144 blocks; the small build is 9 cobwebs under 54 sand. Bob at 300 300 is outside the
        // 50-block radius, so only alice is named.
        run("join alice world 2 75 2", "join bob world 300 75 300",
                "fill world 0 63 0 3 64 3 cobweb", "fill world 0 65 0 3 73 3 sand",
                "fill world 100 64 100 102 64 102 cobweb", "fill world 100 65 100 102 70 102 sand");
    }

    @Test
    void breakUnderTheTrapIsStoppedAndTheTrapRemoved() throws Exception {
        // Falling sand is dropped above the trap, then alice breaks a cobweb under it: the break
        // is cancelled, and after one tick the top corner sand and bottom corner cobweb are air
        // and no falling blocks remain.
        assertEquals("spawned 3 of 3 FALLING_BLOCK\nbreak cancelled\nticked 1, now at tick 1\n"
                        + "minecraft:air\nminecraft:air\nPLAYER=2\n",
                run("summon world falling_block:sand 1 80 1 3", "break alice 0 64 0", "tick",
                        "block world 3 73 3", "block world 3 63 3", "entities world"));

        String id = query("select id from lag_machines", r -> !r.isEmpty()).get(0);
        String logs = logs(l -> l.contains("blocked"));
        assertTrue(logs.contains("Machine " + id + " detected at world 0 64 0: Gravity blocks on cobwebs (block broken under"
                + " gravity blocks over cobwebs: gravity blocks 144, cobwebs 32, gravity columns 16, cobweb columns 16,"
                + " cobwebs under gravity columns 16, highest column 9); players within 50 blocks: alice ("), logs);
        // The removal counts are the 144 sand and 32 cobwebs of the fill plus the 3 falling blocks
        // summoned first.
        assertTrue(logs.contains("Gravity cobweb machine " + id + " at world 0 64 0 blocked, removed 144 gravity blocks,"
                + " 32 cobwebs, 3 falling blocks"), logs);
        // Every removed block is saved under the log id, so grouping by block data gives back the
        // fill counts.
        assertEquals(List.of("minecraft:cobweb|32", "minecraft:sand|144"), query("select block_data, count(*) from"
                + " lag_machine_blocks where log_id = '" + id + "' group by 1", r -> r.size() == 2));
        assertEquals(List.of("FALLING_BLOCK|minecraft:sand|3"), query("select type, block_data, count(*) from"
                + " lag_machine_entities where log_id = '" + id + "' group by 1, 2", r -> !r.isEmpty()));
        // The protection sign stands where the broken cobweb was.
        assertTrue(run("block world 0 64 0").startsWith("minecraft:oak_sign | hAntiLagMachines | Protected server | Date "));
        assertTrue(run("block world 0 64 0").contains("| ID " + id + " | waxed"));

        // The small build breaks like any other
        assertEquals("broke minecraft:cobweb\nticked 1, now at tick 2\nminecraft:sand\n",
                run("break alice 100 64 100", "tick", "block world 100 65 100"));
    }

    @Test
    void fallingBlocksOverTheRateAreCancelledAndTheSpawningTrapBlocked() throws Exception {
        // Over the trap only 11 of 12 falling sand spawn, and both gravel spawns that follow are
        // cancelled.
        assertEquals("spawned 11 of 12 FALLING_BLOCK\nspawned 0 of 2 FALLING_BLOCK\nticked 1, now at tick 1\n"
                        + "minecraft:air\nminecraft:air\nPLAYER=2\n",
                run("summon world falling_block:sand 1 75 1 12", "summon world falling_block:gravel 1 75 1 2", "tick",
                        "block world 3 73 3", "block world 3 63 3", "entities world"));

        String id = query("select id from lag_machines", r -> !r.isEmpty()).get(0);
        String logs = logs(l -> l.contains("blocked"));
        assertTrue(logs.contains("Machine " + id + " detected at world 1 75 1: Gravity blocks on cobwebs (falling blocks"
                + " dropping onto cobwebs: gravity blocks 144, cobwebs 32"), logs);
        assertTrue(logs.contains("players within 50 blocks: alice ("), logs);
        assertTrue(logs.contains("blocked, removed 144 gravity blocks, 32 cobwebs, 11 falling blocks"), logs);
        // 176 saved blocks are the 144 sand plus 32 cobwebs; the 11 saved entities are the falling
        // sand that did spawn.
        assertEquals(List.of("176", "11"), query("select count(*) from lag_machine_blocks union all select count(*) from"
                + " lag_machine_entities", r -> r.equals(List.of("176", "11"))));
        assertTrue(run("block world 1 75 1").contains("| ID " + id + " | waxed"));

        // Fewer than 10 cobwebs below: any number of falling blocks
        assertEquals("spawned 30 of 30 FALLING_BLOCK\n", run("summon world falling_block:sand 101 75 101 30"));
    }

    @Test
    void rateAloneCancelsAndTheCleanupCooldownKeepsASecondTrap() throws Exception {
        // Cobwebs without gravity blocks: over the rate the spawns are cancelled, nothing is removed until twice the rate
        run("fill world 200 64 200 203 64 203 cobweb");
        // Sixteen cobwebs at 200..203 with no sand on them: 11 of 23 spawns pass and the cobweb
        // still stands after the tick.
        assertEquals("spawned 11 of 23 FALLING_BLOCK\nticked 1, now at tick 1\nminecraft:cobweb\n",
                run("summon world falling_block:sand 201 66 201 23", "tick", "block world 200 64 200"));
        // One more attempt brings the cancelled spawns up to twice the rate, and after the tick
        // the cobweb at 200 64 200 is gone.
        assertEquals("spawned 0 of 1 FALLING_BLOCK\nticked 1, now at tick 2\nminecraft:air\n",
                run("summon world falling_block:sand 201 66 201", "tick", "block world 200 64 200"));

        // A block only 5 under the sand is no support; 4 under is
        run("setblock world 0 60 0 stone", "setblock world 0 64 0 air");
        // The stone at y 60 is 5 below the lowest sand at y 65, so breaking it passes.
        assertEquals("broke minecraft:stone\n", run("break alice 0 60 0"));
        // Tick numbers carry on across run calls, so this tick is the third of the test.
        assertEquals("break cancelled\nticked 1, now at tick 3\nminecraft:air\n",
                run("break alice 0 63 0", "tick", "block world 3 73 3"));

        // Built again and broken within the cleanup cooldown: stopped, but not removed or logged again
        run("fill world 0 63 0 3 64 3 cobweb", "fill world 0 65 0 3 73 3 sand");
        // The rebuilt trap's break is still cancelled, but its sand at 3 73 3 stays in place.
        assertEquals("break cancelled\nticked 1, now at tick 4\nminecraft:sand\n",
                run("break alice 0 63 1", "tick", "block world 3 73 3"));
        run("stop");
        // Two rows: the cobwebs cleared by the rate and the first trap; the rebuilt trap inside
        // the cooldown adds none.
        assertEquals(List.of("2"), query("select count(*) from lag_machines", r -> r.equals(List.of("2"))));
    }

    @Test
    void cobwebsAboveTheSandAreNoTrap() {
        // 16 columns of 9 sand under two layers of cobwebs, more cobwebs beside them below the broken block
        run("fill world 200 65 200 203 73 203 sand", "fill world 200 74 200 203 75 203 cobweb",
                "fill world 204 63 200 205 63 203 cobweb", "setblock world 200 64 200 stone");
        // Sand whose cobwebs lie above or beside it is not a trap: the stone breaks and the sand
        // at the far corner is untouched.
        assertEquals("broke minecraft:stone\nticked 1, now at tick 1\nminecraft:sand\n",
                run("break alice 200 64 200", "tick", "block world 203 73 203"));
    }
}
