/*
 * Checks lever spam handling: fifty fast clicks on one lever quarantine it, fifty more during the
 * quarantine remove it and put up a sign, and a new lever at the same spot is quarantined again
 * without a new log. A second test shows that a pause longer than 100 ms restarts the count and
 * that counts are kept per player. The clicks helper runs a batch of clicks and returns only what
 * the last one printed.
 */
package ru.pelririx.hantilagmachines;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class LeverSpamTest extends ServerTest {

    @BeforeEach
    void build() {
        // Alice stands 3 blocks and bob 10 blocks from the lever at 0 64 0, the distances later
        // logged; the lever at 5 64 0 is a control that gets fewer clicks than the limit.
        run("join alice world 0 65 3", "join bob world 0 65 10", "fill world 0 63 0 5 63 0 stone",
                "setblock world 0 64 0 lever[face=floor,powered=false]", "setblock world 5 64 0 lever[face=floor,powered=false]");
    }

    // The player clicks the lever that many times; what the last click printed
    private String clicks(String player, int x, int times) {
        // All clicks go in one run call, so they come less than 100 ms apart.
        String[] lines = Collections.nCopies(times, "click " + player + " " + x + " 64 0").toArray(String[]::new);
        String out = run(lines).strip();
        // For one-line output lastIndexOf gives -1, so the substring starts at 0 and the whole
        // line is returned.
        return out.substring(out.lastIndexOf('\n') + 1);
    }

    @Test
    void fastClicksQuarantineTheLeverAndClicksOnRemoveIt() throws Exception {
        // 49 toggles from unpowered end powered, and the lever is not touched since 49 is under
        // the limit.
        assertEquals("lever minecraft:lever[face=floor,powered=true]", clicks("alice", 5, 49));
        // The fiftieth click is the first one cancelled and quarantines the lever.
        assertEquals("click cancelled", clicks("alice", 0, 50));
        String id = query("select id from lag_machines", r -> !r.isEmpty()).get(0);
        assertTrue(logs(l -> l.contains("quarantined (")).contains("Lever " + id + " at world 0 64 0 quarantined (lever"
                + " toggled too fast: alice clicked 50 times at most 100 ms apart, quarantined for 10000 ms)"));

        // During the quarantine each click is cancelled and the lever keeps its powered state; the
        // one click after these 49 is the fiftieth and removes it.
        assertEquals("click cancelled", clicks("alice", 0, 49));
        assertEquals("minecraft:lever[face=floor,powered=true]", run("block world 0 64 0").strip());
        assertEquals("click cancelled", clicks("alice", 0, 1));
        List<String> machines = query("select id, title, nearby_players from lag_machines order by id", r -> r.size() == 2);
        // Rows are ordered by id, so the second is the removal record; its id is the first column.
        String removed = machines.get(1).split("\\|")[0];
        assertTrue(machines.get(1).endsWith("|Lever spam|alice (3 blocks), bob (10 blocks)"), machines.toString());
        assertEquals(List.of("world|0|64|0|minecraft:lever[face=floor,powered=true]"), query("select world, x, y, z,"
                + " block_data from lag_machine_blocks where log_id = '" + removed + "'", r -> !r.isEmpty()));
        assertTrue(logs(l -> l.contains("removed, 1 blocks")).contains("Machine " + removed + " detected at world 0 64 0:"
                + " Lever spam (lever still toggled too fast: alice clicked 50 times at most 100 ms apart after a 10000 ms"
                + " quarantine); players within 50 blocks: alice (3 blocks), bob (10 blocks)"));
        assertTrue(run("block world 0 64 0").startsWith("minecraft:oak_sign | hAntiLagMachines | Protected server | Date "));

        // A new lever there is quarantined again within the log cooldown, without a log
        run("setblock world 0 64 0 lever[face=floor,powered=false]");
        assertEquals("click cancelled", clicks("alice", 0, 50));
        run("stop");
        String logs = logs(l -> l.contains("disabled"));
        // split with -1 keeps a trailing empty part, so length - 1 counts the matches: two, the
        // quarantine and the removal, none for the new lever.
        assertEquals(2, logs.split("detected at world 0 64 0: Lever spam", -1).length - 1, logs);
    }

    @Test
    void countsStartAgainAfterAPauseAndArePerPlayer() {
        assertEquals("lever minecraft:lever[face=floor,powered=true]", clicks("alice", 0, 49));
        // A 150 ms pause exceeds the 100 ms gap, so alice's count restarts and 49 more clicks
        // toggle the lever back off.
        run("wait 150");
        assertEquals("lever minecraft:lever[face=floor,powered=false]", clicks("alice", 0, 49));
        // Bob's click counts only for bob and does not reset alice, so her next click is her
        // fiftieth.
        assertEquals("lever minecraft:lever[face=floor,powered=true]", clicks("bob", 0, 1));
        assertEquals("click cancelled", clicks("alice", 0, 1));

        // Quarantined: a pause restarts the count towards removal as well
        assertEquals("click cancelled", clicks("alice", 0, 49));
        // The same pause restarts the count towards removal, so the lever survives 98 quarantined
        // clicks.
        run("wait 150");
        assertEquals("click cancelled", clicks("alice", 0, 49));
        assertEquals("minecraft:lever[face=floor,powered=true]", run("block world 0 64 0").strip());
        assertEquals("click cancelled", clicks("alice", 0, 1));
        assertTrue(run("block world 0 64 0").startsWith("minecraft:oak_sign"));
    }
}
