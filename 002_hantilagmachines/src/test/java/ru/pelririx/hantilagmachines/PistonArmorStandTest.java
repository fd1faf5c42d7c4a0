/*
 * Checks the armor stand and piston machine: a stand spawned at the pistons, a piston part placed,
 * stands packed into one block and pistons moving stands, each cancelled with the machine removed.
 * The machine helper builds the same pistons, stone, observers and stands each time, so the logged
 * counts follow from its column count. Results are read from output, logs, saved rows and the
 * blocks left.
 */
package ru.pelririx.hantilagmachines;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class PistonArmorStandTest extends ServerTest {

    // 8 pistons facing south and 2 observers at z 0..1, two armor stands over each of the first `columns` pistons
    private static String[] machine(int columns) {
        // Eight pistons plus two observers are the 10 machine parts counted on removal; the stone
        // row at z 1 is what the pistons push.
        List<String> lines = new ArrayList<>(List.of("fill world 0 64 0 7 64 0 piston[facing=south]",
                "fill world 0 64 1 7 64 1 stone", "fill world 0 64 3 1 64 3 observer"));
        for (int x = 0; x < columns; x++) {
            // Two stands per column at z 2.5, in front of the stone: 6 columns give the 12 stands
            // logged.
            lines.add("summon world armor_stand " + x + ".5 65 2.5 2");
        }
        return lines.toArray(String[]::new);
    }

    @Test
    void anArmorStandSpawningAtPistonsIsCancelledAndTheMachineRemoved() throws Exception {
        run(machine(6));
        run("join alex world 3 64 5");
        assertEquals("ARMOR_STAND=12, PLAYER=1\n", run("entities world"), "twelve stands at the pistons pass");
        // A thirteenth stand over column 6 is cancelled, and its position is where the machine is
        // logged.
        assertEquals("spawned 0 of 1 ARMOR_STAND\n", run("summon world armor_stand 6.5 65 2.5"));
        run("tick");

        String logs = logs(l -> l.contains("blocked"));
        String id = RedstoneGridTest.id(logs);
        assertTrue(logs.contains("Machine " + id + " detected at world 6 65 2: Armor stands at pistons (armor stand spawned at pistons: armor stands 12, pistons 8"), logs);
        assertTrue(logs.contains("players within 50 blocks: alex (5 blocks)"), logs);
        assertTrue(logs.contains("Piston armor stand machine " + id + " at world 6 65 2 blocked, removed 12 armor stands, 10 machine parts"), logs);
        assertEquals(List.of("Armor stands at pistons|alex (5 blocks)"), query("select title, nearby_players from lag_machines", r -> !r.isEmpty()));
        assertEquals(List.of("ARMOR_STAND|12|10"), query("select type, count(*), (select count(*) from lag_machine_blocks where log_id = '"
                + id + "') from lag_machine_entities where log_id = '" + id + "'", r -> r.equals(List.of("ARMOR_STAND|12|10"))));
        // The corner piston at 7 64 0 and the observer at 1 64 3 are air, so pistons and observers
        // are gone along with the stands.
        assertEquals("PLAYER=1\nminecraft:air\nminecraft:air\n", run("entities world", "block world 7 64 0", "block world 1 64 3"));
        assertTrue(run("block world 6 65 2").contains("| ID " + id + " | waxed"));
        // A stand 20 blocks off is still cancelled, as the area is quarantined.
        assertEquals("spawned 0 of 1 ARMOR_STAND\n", run("summon world armor_stand 20.5 65 2.5"), "quarantined");
    }

    // Each way in: what happens, the reason logged and the stands and parts removed
    @ParameterizedTest
    @CsvSource(delimiter = ';', value = {
            "6; place alex 3 64 0 piston[facing=south]; place cancelled; piston part placed at armor stands; 12 armor stands, 9",
            "5; summon world armor_stand 0.5 65 2.5 7; spawned 6 of 7 ARMOR_STAND; armor stands packed into one block; 14 armor stands, 7",
            "3; piston world 3 64 0 extend 6; cancelled 1 of 6 (1 blocks); armor stands packed into one block; 12 armor stands, 10",
            "6; piston world 3 64 0 extend 18; cancelled 1 of 18 (1 blocks); pistons moving armor stands; 12 armor stands, 10",
            "5; piston world 3 64 0 extend 18; cancelled 1 of 18 (1 blocks); armor stands moved too often; 10 armor stands, 10"})
    void eachWayInIsCaught(int columns, String line, String result, String reason, String removed) throws Exception {
        run(machine(columns));
        if (line.startsWith("place")) {
            // The piston at x 3 is cleared first so alex can place a piston back into the row.
            run("join alex world 3 64 5", "setblock world 3 64 0 air");
        } else if (line.startsWith("piston") && columns == 3) {
            // With 3 columns, six more stands go into 3 64 1, the block the piston at x 3 pushes.
            run("summon world armor_stand 3.5 64 1.5 6");
        }
        assertEquals(result + "\n", run(line));
        run("tick");
        String logs = logs(l -> l.contains("blocked"));
        assertTrue(logs.contains("(" + reason + ": "), logs);
        assertTrue(logs.contains("removed " + removed + " machine parts"), logs);
    }
}
