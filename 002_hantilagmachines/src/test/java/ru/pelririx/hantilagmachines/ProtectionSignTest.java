/*
 * Checks the sign put where a machine was removed: it stands on the removed lever, players other
 * than an admin cannot break or use it, and an admin click prints the machine record while an
 * admin break removes it. A deleted record makes the admin click report that, and ordinary signs
 * are left alone. The helpers spam a lever with bob's clicks and read the removed lever's id from
 * the logs.
 */
package ru.pelririx.hantilagmachines;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class ProtectionSignTest extends ServerTest {

    // A lever at x y z, then bob clicks it fast until it is quarantined and removed
    // (more clicks than the two rounds of 50 need, so that one slow click does not spoil it).
    static String[] leverSpam(String lever, int x, int y, int z) {
        // Bob joins one block above the lever he then clicks.
        List<String> lines = new ArrayList<>(List.of("join bob world " + x + " " + (y + 1) + " " + z,
                "setblock world " + x + " " + y + " " + z + " " + lever));
        for (int i = 0; i < 200; i++) {
            lines.add("click bob " + x + " " + y + " " + z);
        }
        return lines.toArray(String[]::new);
    }

    // The id of the lever removed at x y z, from logs.txt
    String removedLever(int x, int y, int z) throws Exception {
        // The id is the run of non-space characters after "Lever " on the removal line for those
        // coordinates.
        Pattern removed = Pattern.compile("Lever (\\S+) at world " + x + " " + y + " " + z + " removed");
        Matcher matcher = removed.matcher(logs(l -> removed.matcher(l).find()));
        assertTrue(matcher.find(), "lever removed");
        return matcher.group(1);
    }

    @Test
    void signStandsOnTheRemovedLeverAndOnlyAnAdminInspectsAndBreaksIt() throws Exception {
        run("join admin world 3 65 3 op", "setblock world 0 63 0 stone");
        run(leverSpam("lever[face=floor,facing=north]", 0, 64, 0));
        String id = removedLever(0, 64, 0);
        // The first eight characters of the id hold year, month and day, which the sign shows as a
        // dashed date.
        String date = id.substring(0, 4) + "-" + id.substring(4, 6) + "-" + id.substring(6, 8);
        String sign = "minecraft:oak_sign | hAntiLagMachines | Protected server | Date " + date + " | ID " + id + " | waxed";
        assertEquals(sign, run("block world 0 64 0").strip());

        // Bob's break and click are both cancelled and the sign is left unchanged.
        assertEquals("break cancelled\n" + sign + "\nclick cancelled\n", run("break bob 0 64 0", "block world 0 64 0",
                "click bob 0 64 0"));
        String time = query("SELECT time FROM lag_machines WHERE id='" + id + "'", r -> !r.isEmpty()).get(0);
        // The admin's click prints id, title, saved time and place and is itself cancelled; the
        // admin's break removes the sign.
        assertEquals("[admin] §7Machine §f" + id + "§7: Lever spam, " + time + ", world 0 64 0\nclick cancelled\n"
                + "broke minecraft:oak_sign\nminecraft:air\n", run("click admin 0 64 0", "break admin 0 64 0",
                "block world 0 64 0"));
    }

    @Test
    void plainSignsStayOpenAndASignWithoutRecordSaysSo() throws Exception {
        run("join admin world 3 65 3 op", "setblock world 0 63 0 stone");
        run(leverSpam("lever[face=floor,facing=north]", 0, 64, 0));
        String id = removedLever(0, 64, 0);
        // The record is saved in the background: wait for it before deleting it
        assertFalse(query("SELECT id FROM lag_machines WHERE id='" + id + "'", r -> !r.isEmpty()).isEmpty());
        // The test opens the plugin's SQLite file under storage directly to delete the record.
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + dataFolder().resolve("storage/LagMachinesDatabase"));
             Statement statement = connection.createStatement()) {
            statement.executeUpdate("DELETE FROM lag_machines WHERE id='" + id + "'");
        }
        // Without a record the sign still blocks the click but tells the admin there is none.
        assertEquals("[admin] §cNo record of machine " + id + ".\nclick cancelled\n", run("click admin 0 64 0"));

        // A sign placed by a command and not by the plugin can be clicked and broken by bob.
        run("setblock world 5 64 5 oak_sign");
        assertEquals("clicked minecraft:oak_sign\nbroke minecraft:oak_sign\n", run("click bob 5 64 5", "break bob 5 64 5"));
    }
}
