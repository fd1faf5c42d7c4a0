/*
 * Checks the boat rules on a test server: a boat placed or created over a soul-sand bubble farm,
 * boats stacked in one spot or spawned in a burst, boat items piling up beside water, and the
 * timer's sweep over boats held in bubble columns. Each test drives the server with run, then
 * checks the printed result, the entities left after a tick, the log lines and the rows saved in
 * lag_machines and lag_machine_entities. The farm helper builds the same layout every time, so the
 * counts in the logs follow from its arguments.
 */
package ru.pelririx.hantilagmachines;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class BoatBubbleTest extends ServerTest {

    // Water over soul sand around (x, 0), with boats on it 2 apart along x and 3 apart along z (never 5 in one spot).
    private String farm(int x, int boats) {
        // Both fills span x-8..x+8 and z -8..8, so each farm is a 17 by 17 water layer on soul
        // sand; farms at x 0 and x 64 are far enough apart to be judged separately.
        List<String> lines = new ArrayList<>(List.of("fill world " + (x - 8) + " 64 -8 " + (x + 8) + " 64 8 water",
                "fill world " + (x - 8) + " 63 -8 " + (x + 8) + " 63 8 soul_sand"));
        for (int i = 0; i < boats; i++) {
            // Four boats per row, rows from i/4: for i = 5 the boat goes to x-1.5, z 0.5, and 11
            // boats fill the rows at z -2.5, 0.5 and 3.5.
            lines.add("summon world oak_boat " + (x - 3.5 + 2 * (i % 4)) + " 65 " + (-2.5 + 3 * (i / 4)));
        }
        return run(lines.toArray(String[]::new));
    }

    @Test
    void boatPlacedOverABubbleFarmIsCancelledAndTheFarmBoatsSaved() throws Exception {
        // Alex stands 12 blocks from the farm centre, the distance the log names.
        run("join alex world 0 66 12");
        farm(0, 11);
        farm(64, 10);

        // The farm at 64 holds fewer boats, so a boat placed there passes while the same click
        // over the farm at 0 is cancelled.
        assertEquals("placed OAK_BOAT", run("click alex 64 64 0 oak_boat").trim());
        assertEquals("click cancelled", run("click alex 0 64 0 oak_boat").trim());
        run("tick");

        assertEquals("OAK_BOAT=11, PLAYER=1", run("entities world").trim());
        String id = query("select id from lag_machines", r -> !r.isEmpty()).get(0);
        assertTrue(logs(l -> l.contains("blocked")).contains("Machine " + id + " detected at world 0 64 0: Boats in bubble columns"
                + " (boat placed over a bubble column: boats 12, boats over bubbles 12, source columns 11);"
                + " players within 50 blocks: alex (12 blocks)"));
        assertTrue(logs(l -> true).contains("machine " + id + " at world 0 64 0 blocked, 6 boats removed"));
        List<String> boats = List.of("OAK_BOAT|6");
        assertEquals(boats, query("select type, count(*) from lag_machine_entities group by type", boats::equals));
        // The block above the cancelled click now holds the protection sign carrying the machine
        // id.
        assertTrue(run("block world 0 65 0").contains("| ID " + id + " |"));
    }

    @Test
    void boatsCreatedInAStackABurstOrABubbleFarmAreCancelled() throws Exception {
        // Six boats at one point: four spawn, the fifth would make a stack of 5 (the count logged)
        // and is cancelled, as is the sixth.
        assertEquals("spawned 4 of 6 OAK_BOAT", run("summon world oak_boat 100.5 65 0.5 6").trim());
        assertEquals("spawned 4 of 4 OAK_BOAT", run("summon world oak_boat 150.5 65 0.5 4").trim());
        // Seven boats 3 apart, created one run call each, make the burst; the next one at 196.5 is
        // cancelled.
        for (int i = 0; i < 7; i++) {
            run("summon world oak_boat " + (192.5 + 3 * (i % 4)) + " 65 " + (0.5 + 3 * (i / 4)));
        }
        assertEquals("spawned 0 of 1 OAK_BOAT", run("summon world oak_boat 196.5 65 2.5").trim());
        farm(0, 12);
        assertEquals("spawned 0 of 1 OAK_BOAT", run("summon world oak_boat 4.5 65 0.5").trim());
        run("tick");

        // Only the four boats at 150.5 survive the tick; the stack, the burst and the farm are all
        // cleared.
        assertEquals("OAK_BOAT=4", run("entities world").trim());
        // Splitting on "blocked," gives four parts once three machines are logged as blocked.
        String logs = logs(l -> l.split("blocked,").length == 4);
        assertTrue(logs.contains("(boats stacked in one spot: boats 5, boats over bubbles 0, source columns 0)"));
        assertTrue(logs.contains("(too many boats spawned at once: boats 7,"));
        assertTrue(logs.contains("(boat created over a bubble column: boats 12, boats over bubbles 12,"));
    }

    @Test
    void boatItemsPilingUpNearLiquidAreRemoved() throws Exception {
        // The single water block at 0 64 0 is the liquid the items pile up beside.
        run("join alex world 0 66 12", "setblock world 0 64 0 water");
        assertEquals("spawned 6 of 6 ITEM", run("summon world item:oak_boat 40.5 65 0.5 6").trim());
        // Six items far from water all spawn, while beside the water the fifth item is cancelled.
        assertEquals("spawned 4 of 5 ITEM", run("summon world item:oak_boat 0.5 65 0.5 5").trim());
        run("tick");

        assertEquals("ITEM=6, PLAYER=1", run("entities world").trim());
        assertTrue(logs(l -> l.contains("blocked")).contains("(boat items piling up: boats 5, boats over bubbles 0, source columns 0)"));
        List<String> items = List.of("ITEM|4");
        assertEquals(items, query("select type, count(*) from lag_machine_entities group by type", items::equals));
    }

    @Test
    void timerFindsBoatsHeldInBubbleColumns() throws Exception {
        farm(0, 11);
        // The four boats at 40.5 are not over soul sand, so after ten ticks they are all that is
        // left.
        run("summon world oak_boat 40.5 65 0.5 4", "tick 10");

        assertEquals("OAK_BOAT=4", run("entities world").trim());
        assertTrue(logs(l -> l.contains("blocked")).contains("(boats held in bubble columns: boats 10, boats over bubbles 10,"));
    }
}
