/*
 * Checks the rule for minecarts crowded on rails: a minecart placed by a player or created on a
 * rail patch that already holds too many is cancelled and the patch is removed, and the timer's
 * sweep removes crowded rails in the way the configured cleanup mode decides. Each test builds its
 * patches with the rails helper, then checks output, entities, blocks, logs and the saved rows.
 */
package ru.pelririx.hantilagmachines;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class MinecartRailTest extends ServerTest {

    // Five rails along x at z, with that many minecarts on the middle one.
    private String rails(int z, int minecarts) {
        // Rails span x 0..4 at the given z, and all minecarts are summoned on the middle rail at x
        // 2.
        return run("fill world 0 64 " + z + " 4 64 " + z + " rail", "summon world minecart 2 64 " + z + " " + minecarts);
    }

    @Test
    void minecartPlacedOnCrowdedRailsIsCancelledAndTheMachineSaved() throws Exception {
        run("join alex world 2 65 3");
        // The click at z 40 brings that patch to 9 and passes; the same click at z 0 would make 10
        // and is cancelled.
        rails(0, 9);
        rails(40, 8);

        assertEquals("placed MINECART", run("click alex 2 64 40 minecart").trim());
        assertEquals("click cancelled", run("click alex 2 64 0 minecart").trim());
        run("tick");

        // After the tick the nine minecarts at z 0 are removed, while the patch at z 40 keeps its
        // nine carts and its rails.
        assertEquals("MINECART=9, PLAYER=1", run("entities world").trim());
        assertEquals("minecraft:rail", run("block world 4 64 40").trim());
        String id = query("select id from lag_machines", r -> !r.isEmpty()).get(0);
        assertTrue(logs(l -> l.contains("blocked")).contains("Machine " + id + " detected at world 2 64 0: Minecarts on rails"
                + " (minecart placed in a crowded rail area: minecarts 10, rails 4, powered rails 0, rail columns 4);"
                + " players within 50 blocks: alex (3 blocks)"));
        assertTrue(logs(l -> true).contains("machine " + id + " at world 2 64 0 blocked, removed 9 minecarts, 5 rails"));
        List<String> minecarts = List.of("MINECART|9");
        assertEquals(minecarts, query("select type, count(*) from lag_machine_entities group by type", minecarts::equals));
        // The five saved blocks are the rails from x 0 to 4, all with plain rail data.
        List<String> rails = List.of("5|0|4|minecraft:rail");
        assertEquals(rails, query("select count(*), min(x), max(x), group_concat(distinct block_data) from lag_machine_blocks",
                rails::equals));
        assertTrue(run("block world 2 64 0").contains("| ID " + id + " |"));
    }

    @Test
    void minecartCreatedOnCrowdedRailsIsCancelledAndRemoved() throws Exception {
        rails(0, 10);

        // With ten minecarts already on the patch one more creation is cancelled, and after the
        // tick none remain.
        assertEquals("spawned 0 of 1 MINECART", run("summon world minecart 2 64 0").trim());
        run("tick");

        assertEquals("none", run("entities world").trim());
        assertTrue(logs(l -> l.contains("blocked")).contains("(minecart created in a crowded rail area: minecarts 10, rails 4,"));
    }

    // The timer's sweep over tracked minecarts; a lone rail with two minecarts lies 28 blocks off the machine.
    @ParameterizedTest
    @CsvSource({"AGGRESSIVE, 12, 6, none, minecraft:air", "PATTERN_ONLY, 10, 4, 'MINECART=2', minecraft:rail"})
    void sweepFindsMinecartsOnRailsAndRemovesThemByMode(String mode, int minecarts, int rails, String left,
                                                        String loneRail) throws Exception {
        // The module config is rewritten with the mode for each case before the rest of the test
        // runs.
        restartWith("modules/minecartRail.yml", "cleanup: {mode: " + mode + "}\n");
        rails(0, 10);
        // The lone rail at x 30 is 28 blocks from the carts at x 2; after 11 ticks the sweep has
        // not run yet, so all 12 minecarts are still there.
        run("setblock world 30 64 0 rail", "summon world minecart 30 64 0 2", "tick 11");
        assertEquals("MINECART=12", run("entities world").trim());

        // Two more ticks bring the sweep.
        run("tick 2");

        // AGGRESSIVE also takes the lone rail and its two carts; PATTERN_ONLY leaves them.
        assertEquals(left, run("entities world").trim());
        assertEquals(loneRail, run("block world 30 64 0").trim());
        assertTrue(logs(l -> l.contains("blocked")).contains("(too many minecarts on rails: minecarts 10, rails 4, powered rails 0,"
                + " rail columns 4)"));
        assertTrue(logs(l -> true).contains("blocked, removed " + minecarts + " minecarts, " + rails + " rails"));
        List<String> saved = List.of(minecarts + "|" + rails);
        // The counts of saved entities and blocks match the removal counts of each mode.
        assertEquals(saved, query("select (select count(*) from lag_machine_entities),"
                + " (select count(*) from lag_machine_blocks)", saved::equals));
    }
}
