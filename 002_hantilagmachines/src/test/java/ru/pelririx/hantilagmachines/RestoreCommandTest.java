/*
 * Checks the restore subcommand: a machine that a check removed is put back from its stored blocks
 * and entities, its sign is cleared, and its row is marked restored, so a second restore is
 * refused. The last test covers bad arguments, permission refusals for a non-op player and tab
 * completion.
 */
package ru.pelririx.hantilagmachines;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class RestoreCommandTest extends ServerTest {

    @Test
    void restorePutsTheLeverBackAndRemovesItsSign() throws Exception {
        // A wall lever has no ground under it: the sign goes on top of the wall block
        run("join admin world 3 65 3 op", "setblock world 11 64 10 stone");
        run(ProtectionSignTest.leverSpam("lever[face=wall,facing=west]", 10, 64, 10));
        Pattern removed = Pattern.compile("Lever (\\S+) at world 10 64 10 removed");
        // logs polls until some line matches, then the matcher scans the whole file for the id.
        Matcher matcher = removed.matcher(logs(l -> removed.matcher(l).find()));
        assertTrue(matcher.find(), "lever removed");
        String id = matcher.group(1);
        // The lever spot is air, and the sign with the id stands on the wall block at 11 64 10.
        assertEquals("minecraft:air", run("block world 10 64 10").strip());
        assertTrue(run("block world 11 65 10").contains("ID " + id));

        // Only the first output line is the chat reply; the stored removal held one block and no
        // entities.
        assertEquals("[admin] §aMachine " + id + " restored: 1 blocks, 0 entities.", run("cmd admin hantilagmachines restore " + id).lines().findFirst().get());
        assertTrue(run("block world 10 64 10").startsWith("minecraft:lever[face=wall,facing=west"));
        assertEquals("minecraft:air", run("block world 11 65 10").strip());
        // query polls the database until the restored column reads 1.
        assertEquals(List.of("1"), query("SELECT restored FROM lag_machines WHERE id='" + id + "'", r -> r.equals(List.of("1"))));
        assertTrue(run("cmd admin hantilagmachines restore " + id).startsWith("[admin] §cMachine " + id + " is already restored."));
    }

    @Test
    void restoreBringsBackEntities() throws Exception {
        // Armor stands packed at a piston are removed; after a restart (no quarantine left) they come back
        run("setblock world 31 64 30 piston[facing=up]", "summon world armor_stand 30.5 64 30.5 10", "tick");
        Pattern blocked = Pattern.compile("Piston armor stand machine (\\S+) at .* removed 8 armor stands");
        Matcher matcher = blocked.matcher(logs(l -> blocked.matcher(l).find()));
        assertTrue(matcher.find(), "armor stands removed");
        assertEquals("none", run("entities world").strip());
        restartWith();
        // The outputs are concatenated, so endsWith checks, in order, the reply, the command
        // result, 8 armor stands and the piston back in place.
        assertTrue(run("cmd console hantilagmachines restore " + matcher.group(1), "entities world", "block world 31 64 30")
                .endsWith("restored: 1 blocks, 8 entities.\n/hantilagmachines returned true\nARMOR_STAND=8\nminecraft:piston[facing=up]\n"));
    }

    @Test
    void answersUsageUnknownIdsPermissionAndCompletions() {
        run("join bob world 0 64 0", "join admin world 0 64 0 op");
        // No arguments and two arguments both give usage. The "returned true" lines are stripped
        // so that only the chat replies are compared.
        assertEquals("""
                [admin] §7Usage: /hantilagmachines restore <id>
                [admin] §7Usage: /hantilagmachines restore <id>
                [admin] §cNo machine with id nope.
                """, run("cmd admin hantilagmachines restore", "cmd admin hantilagmachines restore a b",
                "cmd admin hantilagmachines restore nope").replace("/hantilagmachines returned true\n", ""));
        // bob joined without op, so every subcommand, copy cancel included, is refused.
        for (String command : new String[]{"restore nope", "pos1", "pos2", "copy", "copy cancel"}) {
            assertTrue(run("cmd bob hantilagmachines " + command).startsWith("[bob] §cYou do not have permission."), command);
        }
        // bob gets no completions at all. For admin, the root offers all four subcommands, "p"
        // narrows to pos1 and pos2, copy offers cancel, and restore offers no ids.
        assertEquals("none\nnone\nrestore, pos1, pos2, copy\npos1, pos2\ncancel\nnone\n", run("tab bob hantilagmachines ",
                "tab bob hantilagmachines copy ", "tab admin hantilagmachines ", "tab admin hantilagmachines p",
                "tab admin hantilagmachines copy ", "tab admin hantilagmachines restore "));
    }
}
