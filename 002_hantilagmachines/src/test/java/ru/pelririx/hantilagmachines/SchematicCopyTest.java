/*
 * Exercises the copy export. pos1 and pos2 take the player's position as the box corners, copy
 * writes the box into the schematics folder over several ticks, and copy cancel stops it. The
 * tests check the exact file layout chunk by chunk, the progress reports, the deletion of the
 * partial file on cancel, and the refusals for console, a missing corner, corners in two worlds, a
 * second export, and a cancel from another player.
 */
package ru.pelririx.hantilagmachines;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class SchematicCopyTest extends ServerTest {

    @Test
    void copyWritesTheSelectionChunkByChunkAndLeavesTheWorld() throws Exception {
        // 3x2x3 = 18 stone blocks plus the sign make 19 non-air blocks. The pig at y 70 is above
        // the box.
        run("fill world 0 64 0 2 65 2 stone", "setblock world 34 64 1 oak_sign[rotation=4]",
                "summon world cow 1.5 66 1.5", "summon world pig 1.5 70 1.5",
                "summon world falling_block:sand 33.5 66 2.5", "join alice world 0 64 0 op");
        assertTrue(run("cmd alice hantilagmachines pos1").contains("[alice] §7pos1 set to world 0 64 0."));
        // Joining again moves alice, so pos2 takes her new position.
        run("join alice world 35 66 3 op");
        assertTrue(run("cmd alice hantilagmachines pos2").contains("[alice] §7pos2 set to world 35 66 3."));
        // The box runs from 0 64 0 to 35 66 3: 36 x 3 x 4 = 432 blocks.
        assertTrue(run("cmd alice hantilagmachines copy").contains("[alice] §7Copying 432 blocks..."));

        Matcher done = Pattern.compile("\\[alice] §aCopied 432 blocks \\(19 not air, 2 entities, 1 chunks skipped\\) to (.+)")
                .matcher(tickUntil("Copied"));
        assertTrue(done.find());
        Path file = Path.of(done.group(1));
        // Exactly one file is left: the finished export, named after the player with a number.
        assertEquals(List.of(file.getFileName()), schematics().stream().map(Path::getFileName).toList());
        assertTrue(file.getFileName().toString().matches("alice-\\d+\\.txt"));

        // Chunk 0,0: its entities (the cow; the pig is above the box, alice is a player), then its blocks;
        // chunk 1,0 was never built in; chunk 2,0 holds the falling block and the sign.
        StringBuilder stone = new StringBuilder();
        // Builds the 18 stone lines in x, then y, then z order, in coordinates relative to the
        // minimum corner.
        for (int x = 0; x < 3; x++) {
            for (int y = 0; y < 2; y++) {
                for (int z = 0; z < 3; z++) {
                    stone.append("B|").append(x).append(',').append(y).append(',').append(z).append("|minecraft:stone\n");
                }
            }
        }
        // Entity positions are relative too: the cow at y 66 becomes 2.0 above the minimum y of
        // 64. Air is left out, so only 19 B lines appear.
        String expected = """
                HALM_SCHEMATIC_V2_STREAM
                world=world
                min=0,64,0
                max=35,66,3
                size=36,3,4
                volume=432
                air=omitted
                B=relativeX,relativeY,relativeZ|fullBlockData
                E=entityType|relative location|velocity|ticksLived|snapshotBase64
                S=skippedChunkX,skippedChunkZ

                [DATA]
                E|COW|x=1.5|y=2.0|z=1.5|yaw=0.0|pitch=0.0|velocity=0.0,0.0,0.0|ticksLived=T|snapshotBase64=dHlwZT1DT1c=
                """ + stone + """
                S|1,0
                E|FALLING_BLOCK|x=33.5|y=2.0|z=2.5|yaw=0.0|pitch=0.0|velocity=0.0,0.0,0.0|ticksLived=T|snapshotBase64=dHlwZT1GQUxMSU5HX0JMT0NLO2Jsb2NrRGF0YT1taW5lY3JhZnQ6c2FuZA==
                B|34,0,1|minecraft:oak_sign[rotation=4]

                [END]
                processed=432
                nonAirBlocks=19
                entities=2
                skippedChunks=1
                """;
        // ticksLived changes from run to run, so it is masked before comparing.
        assertEquals(expected, Files.readString(file).replaceAll("ticksLived=\\d+", "ticksLived=T"));

        // The export only reads the world: every entity and block is still there afterwards.
        String world = run("entities world", "block world 0 64 0", "block world 34 64 1");
        assertTrue(world.contains("COW=1, FALLING_BLOCK=1, PIG=1, PLAYER=1\nminecraft:stone\nminecraft:oak_sign[rotation=4]"), world);
    }

    @Test
    void progressIsReportedAndCancelDeletesThePartialFile() throws Exception {
        // 11 x 11 chunks one block high; only the two corner chunks exist, the other 119 are skipped.
        run("join alice world 0 0 0 op", "cmd alice hantilagmachines pos1", "join alice world 175 0 175 op",
                "cmd alice hantilagmachines pos2", "cmd alice hantilagmachines copy");
        // The box is 176 x 176 = 30976 blocks. 25600 is 100 chunks of 256 blocks, and 82.6% shows
        // as 82%.
        assertTrue(tickUntil("Copying:").contains("[alice] §7Copying: 25600/30976 blocks (82%)."));
        // While the export runs, its file carries the .partial suffix.
        assertTrue(schematics().getFirst().getFileName().toString().matches("alice-\\d+\\.partial"));

        assertTrue(run("cmd alice hantilagmachines copy cancel").contains("[alice] §7Copy cancelled."));
        StringBuilder after = new StringBuilder();
        // Ticks up to 100 rounds until the partial file is gone.
        for (int i = 0; i < 100 && !schematics().isEmpty(); i++) {
            after.append(run("tick", "wait 10"));
        }
        // Fifty more ticks must bring no further Copying or Copied message from the cancelled
        // export.
        after.append(run("tick 50"));
        assertEquals(List.of(), schematics());
        assertFalse(after.toString().contains("Cop"), after.toString());
        assertTrue(run("cmd alice hantilagmachines copy cancel").contains("[alice] §cNo copy is running."));
        // Once the old export is cancelled, a new one with the same corners starts.
        assertTrue(run("cmd alice hantilagmachines copy").contains("[alice] §7Copying 30976 blocks..."));
    }

    @Test
    void refusesConsoleMissingCornerTwoWorldsSecondExportAndNothingToCancel() {
        assertTrue(run("cmd console hantilagmachines pos1").contains("[console] §cOnly players can use this command."));
        assertTrue(run("cmd console hantilagmachines copy").contains("[console] §cOnly players can use this command."));

        run("world nether", "join alice world 0 64 0 op", "join bob world 0 64 0 op", "cmd alice hantilagmachines pos1");
        // Only pos1 is set at this point.
        assertTrue(run("cmd alice hantilagmachines copy").contains("[alice] §cSet both positions with pos1 and pos2 first."));
        run("join alice nether 3 70 3 op", "cmd alice hantilagmachines pos2");
        // pos2 now lies in the nether while pos1 is in world.
        assertTrue(run("cmd alice hantilagmachines copy").contains("[alice] §cBoth positions must be in the same world."));
        assertTrue(run("cmd alice hantilagmachines copy cancel").contains("[alice] §cNo copy is running."));

        run("join alice world 3 70 3 op", "cmd alice hantilagmachines pos2");
        // From 0 64 0 to 3 70 3 the box is 4 x 7 x 4 = 112 blocks.
        assertTrue(run("cmd alice hantilagmachines copy").contains("[alice] §7Copying 112 blocks..."));
        run("cmd bob hantilagmachines pos1", "cmd bob hantilagmachines pos2");
        // Only one export may run at a time, whoever started it.
        assertTrue(run("cmd bob hantilagmachines copy").contains("[bob] §cA copy is already running."));
        // Only the player who started the export can cancel it.
        assertTrue(run("cmd bob hantilagmachines copy cancel").contains("[bob] §cNo copy is running."));
    }

    // Ticks until the output holds the text: the export writes on a background thread between its ticks.
    private String tickUntil(String text) {
        StringBuilder out = new StringBuilder();
        // Runs up to 2000 rounds of a tick and a short wait. If the text never shows up, it
        // returns what it collected and the caller's assertion fails.
        for (int i = 0; i < 2000 && out.indexOf(text) < 0; i++) {
            out.append(run("tick", "wait 2"));
        }
        return out.toString();
    }

    private List<Path> schematics() throws IOException {
        Path folder = dataFolder().resolve("schematics");
        // Before the first export the folder may not exist, so an empty list is returned.
        if (!Files.isDirectory(folder)) {
            return List.of();
        }
        // The stream from Files.list holds the directory open, so try-with-resources closes it.
        try (Stream<Path> files = Files.list(folder)) {
            return files.toList();
        }
    }
}
