/*
 * Checks the rapid piston rule: many pistons near redstone firing fast get cancelled and their
 * area quarantined without removing blocks, while builds one part, one piston or a few firing
 * pistons short pass. The fireAll helper turns a piston count into piston command lines, so the
 * logged counts follow from its arguments.
 */
package ru.pelririx.hantilagmachines;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class PistonRapidTest extends ServerTest {

    // The pistons x0..x0+11, z 0..1 (up to `pistons` of them) fire `times` each
    private static String[] fireAll(int x0, int pistons, int times) {
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < pistons; i++) {
            // Pistons come in pairs: x grows by one every two pistons and z alternates 0 and 1, so
            // 24 pistons cover x0..x0+11 and i = 19 is x0+9, z 1.
            lines.add("piston world " + (x0 + i / 2) + " 64 " + i % 2 + " extend " + times);
        }
        return lines.toArray(String[]::new);
    }

    @Test
    void manyPistonsFiringFastAreCancelledAndTheAreaQuarantined() throws Exception {
        run("fill world 0 64 0 11 64 1 piston", "fill world 0 64 2 5 64 2 redstone_block", "join alex world 5 64 5");
        // Nineteen pistons firing twice give 38 events; the twentieth piston's second activation
        // is event 40 and is cancelled, logged at 9 64 1; the last four pistons are fully
        // cancelled by the quarantine.
        assertEquals("cancelled 0 of 2 (0 blocks)\n".repeat(19) + "cancelled 1 of 2 (0 blocks)\n" + "cancelled 2 of 2 (0 blocks)\n".repeat(4),
                run(fireAll(0, 24, 2)));

        String logs = logs(l -> l.contains("quarantined"));
        String id = RedstoneGridTest.id(logs);
        assertTrue(logs.contains("Machine " + id + " detected at world 9 64 1: Rapid pistons (pistons firing too fast: events 40, unique pistons 20, pistons 24, redstone parts 6, activations per piston 2.00); players within 50 blocks: alex (6 blocks)"), logs);
        assertTrue(logs.contains("Rapid pistons " + id + " at world 9 64 1 quarantined"), logs);
        assertEquals(List.of("Rapid pistons|alex (6 blocks)|0"), query("select title, nearby_players, (select count(*) from lag_machine_blocks) from lag_machines", r -> !r.isEmpty()));
        run("tick");
        // The quarantine removes no blocks; only a sign is placed above the piston.
        assertEquals("minecraft:piston\n", run("block world 0 64 0"), "nothing is removed");
        assertTrue(run("block world 9 65 1").contains("| ID " + id + " | waxed"));

        // The quarantine covers the chunk columns next to the piston's, not those beyond
        run("setblock world 16 64 0 piston", "setblock world 32 64 0 piston");
        // x 16 lies in the chunk next to the piston's chunk at 0 and is cancelled; x 32 is two
        // chunks off and passes.
        assertEquals("cancelled 1 of 1 (0 blocks)\ncancelled 0 of 1 (0 blocks)\n", run("piston world 16 64 0 extend", "piston world 32 64 0 extend"));
    }

    // One redstone part or one piston too few, or only 19 of the pistons firing
    @Test
    void smallerBuildsPass() throws Exception {
        run("fill world 0 64 0 11 64 1 piston", "fill world 0 64 2 4 64 2 redstone_block");
        run("fill world 100 64 0 110 64 1 piston", "setblock world 111 64 0 piston", "fill world 100 64 2 105 64 2 redstone_block");
        run("fill world 200 64 0 211 64 1 piston", "fill world 200 64 2 205 64 2 redstone_block");
        // Five redstone blocks, 23 pistons, and 19 pistons firing three times: 24 + 23 + 19 = 66
        // lines, all with nothing cancelled.
        String out = run(fireAll(0, 24, 2)) + run(fireAll(100, 23, 2)) + run(fireAll(200, 19, 3));
        assertEquals(66, out.split("cancelled 0 of ").length - 1, out);
    }
}
