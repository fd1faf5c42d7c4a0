/*
 * Tests the sculk sensor check. Sensor columns are built on stone, then a placement, a physics
 * update or a redstone change is triggered, and the log lines, database rows and blocks are
 * checked. A large build is quarantined with a strike count. Sensors that fire too often are cut.
 * The third strike in one chunk removes the sensors and stores them, and an empty list of sensor
 * types in materials.yml turns the check off.
 */
package ru.pelririx.hantilagmachines;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

class SculkSensorTest extends ServerTest {

    // 5x5 columns of sensors, that many high, on stone, with the corner at x 0 z 0
    private void build(int y, int height) {
        // The stone covers x and z 0..5 and the sensors cover x and z 0..4, so a build has 25
        // columns times height sensors.
        run("fill world 0 " + (y - 1) + " 0 5 " + (y - 1) + " 5 stone",
                "fill world 0 " + y + " 0 4 " + (y + height - 1) + " 4 sculk_sensor");
    }

    @Test
    void placingIntoALargeBuildQuarantinesIt() throws Exception {
        // The build at x 100 holds 2x3x2 = 12 sensors and stays a small build.
        run("join alice world 2 70 2", "fill world 100 64 100 101 66 101 sculk_sensor");
        build(64, 4);
        // The placement is allowed, but it brings the build to 101 sensors in 26 columns and 4
        // layers. After that, physics updates are cancelled and redstone is cut to 0.
        assertEquals("placed minecraft:sculk_sensor\ncancelled 2 of 2\ncurrent 0\n",
                run("place alice 5 64 0 sculk_sensor", "physics world 1 64 1 2", "redstone world 1 64 1 0 15"));

        // Only one machine row exists, so its first row is the id.
        String id = query("select id from lag_machines", r -> !r.isEmpty()).get(0);
        String logs = logs(l -> l.contains("quarantined, strike"));
        assertTrue(logs.contains("Machine " + id + " detected at world 5 64 0: Sculk sensor machine (sculk sensor cluster"
                + " built: sensors 101, sensor columns 26, layers 4; strike 1/3); players within 50 blocks: alice ("), logs);
        assertTrue(logs.contains("Sculk sensor machine " + id + " at world 5 64 0 quarantined, strike 1/3, already"
                + " quarantined: false (sensors 101, sensor columns 26, layers 4)"), logs);
        // The sign stands just above the placed sensor.
        assertTrue(run("block world 5 65 0").contains("| ID " + id + " | waxed"));
        // A first strike leaves the sensors in place.
        assertEquals("minecraft:sculk_sensor\n", run("block world 4 67 4"));

        // 13 sensors: placed and firing as they like
        assertEquals("placed minecraft:sculk_sensor\ncurrent 15\ncancelled 0 of 1\n", run("place alice 102 64 100 sculk_sensor",
                "redstone world 100 64 100 0 15 500", "physics world 100 64 100"));
    }

    @Test
    void redstoneActivityOverTheWindowIsCut() throws Exception {
        run("join alice world 2 70 2");
        // Two layers of 25 columns make 50 sensors.
        build(64, 2);
        // The first 89 changes keep current 15. Later changes on either layer are cut, and the
        // physics update is cancelled.
        assertEquals("current 15\ncurrent 0\ncurrent 0\ncancelled 1 of 1\n", run("redstone world 1 64 1 0 15 89",
                "redstone world 1 64 1 15 0", "redstone world 1 65 1 0 15", "physics world 1 64 1"));
        String logs = logs(l -> l.contains("quarantined, strike"));
        assertTrue(logs.contains("detected at world 1 64 1: Sculk sensor machine (sculk sensors firing too often: sensors 50,"
                + " sensor columns 25, layers 2; strike 1/3); players within 50 blocks: alice ("), logs);
        assertEquals(List.of("Sculk sensor machine|1|64|1"), query("select title, x, y, z from lag_machines", r -> !r.isEmpty()));

        // Events that leave the current as it was count, but are no power changes
        run("fill world 200 64 200 204 65 204 sculk_sensor");
        // 5x2x5 = 50 sensors. 100 events from 15 to 15 leave the current at 15.
        assertEquals("current 15\n", run("redstone world 201 64 201 15 15 100"));
    }

    @Test
    void theThirdStrikeInAChunkRemovesTheSensors() throws Exception {
        // Three builds in one chunk column, far enough apart in height that each is a new quarantine
        run("join alice world 2 70 2");
        // The builds at y 164, -36 and 64 share x and z 0..4, so they lie in one chunk column.
        build(164, 4);
        build(-36, 4);
        build(64, 4);
        // Each placement adds one sensor at x 5 to its build; the third one reaches strike 3/3.
        run("place alice 5 164 0 sculk_sensor", "place alice 5 -36 0 sculk_sensor", "place alice 5 64 0 sculk_sensor");

        // Polls until there are two rows; the removal is the second row by id.
        List<String> machines = query("select id, title, nearby_players from lag_machines order by id", r -> r.size() == 2);
        String id = machines.get(1).split("\\|")[0];
        assertTrue(machines.get(1).startsWith(id + "|Sculk sensor machine removed|alice ("), machines.toString());
        String logs = logs(l -> l.contains("removed after"));
        assertTrue(logs.contains("Machine " + id + " detected at world 5 64 0: Sculk sensor machine removed (sculk sensor"
                + " cluster built: sensors 101, sensor columns 26, layers 4; strike 3/3, 101 sensors removed)"), logs);
        assertTrue(logs.contains("Sculk sensor machine " + id + " at world 5 64 0 removed after 3/3 strikes, 101 sensors"), logs);
        // The 100 built sensors plus the placed one make 101, all stored between y 64 and 67.
        assertEquals(List.of("minecraft:sculk_sensor|101|64|67"), query("select block_data, count(*), min(y), max(y) from"
                + " lag_machine_blocks where log_id = '" + id + "' group by 1", r -> !r.isEmpty()));
        // Only the build at y 64 is removed; the other two still stand.
        assertEquals("minecraft:air\nminecraft:sculk_sensor\nminecraft:sculk_sensor\n",
                run("block world 4 67 4", "block world 4 167 4", "block world 4 -33 4"));
        // The placed sensor's spot now holds the sign with the id.
        assertTrue(run("block world 5 64 0").contains("| ID " + id + " | waxed"));
    }

    @Test
    void noSensorTypesTurnTheModuleOff() throws Exception {
        // Restarts with an empty list of sensor types, read from the default materials.yml.
        restartWith("materials.yml", Files.readString(dataFolder().resolve("materials.yml"))
                .replace("types: [SCULK_SENSOR, CALIBRATED_SCULK_SENSOR]", "types: []"));
        run("join alice world 2 70 2", "fill world 0 64 0 4 67 4 sculk_sensor");
        // 80 sensors plus one placed pass without a cancel, and 500 redstone events keep current
        // 15.
        assertEquals("placed minecraft:sculk_sensor", run("place alice 5 64 0 sculk_sensor").strip());
        assertEquals("current 15", run("redstone world 1 64 1 0 15 500").strip());
        String logs = logs(l -> l.contains("check off"));
        assertTrue(logs.contains("[INFO] Sculk sensor check off: this server has none of the sculk sensor types"), logs);
        // No sculk sensor machine is logged while the check is off.
        assertFalse(logs.contains("Sculk sensor machine"), logs);
    }
}
