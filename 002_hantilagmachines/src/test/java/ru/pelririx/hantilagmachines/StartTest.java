/*
 * Checks that start-up writes the default config, module files and database, that enable and
 * disable are logged, that the bare command answers with usage, and that a failing log write does
 * not leave the log target open after stop.
 */
package ru.pelririx.hantilagmachines;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class StartTest extends ServerTest {

    @Test
    void enablesSavesItsFilesAndLogsStartAndStop() throws Exception {
        // These files must exist right after the server starts.
        for (String file : new String[]{"config.yml", "logs.yml", "materials.yml", "modules/redstoneGrid.yml",
                "modules/sculkSensor.yml", "storage/LagMachinesDatabase"}) {
            assertTrue(Files.exists(dataFolder().resolve(file)), file);
        }
        assertTrue(logs(l -> l.contains("enabled")).contains("[INFO] hAntiLagMachines enabled"));

        assertTrue(run("cmd console hantilagmachines").contains("[console] §7Usage: /hantilagmachines"));

        run("stop");
        assertTrue(logs(l -> l.contains("disabled")).contains("[INFO] hAntiLagMachines disabled"));
    }

    // A full disk: the failed write closes the log file instead of leaving it open.
    @Test
    void failedLogWriteReleasesTheFile() throws Exception {
        run("stop");
        Files.delete(dataFolder().resolve("logs.txt"));
        // On Linux every write to /dev/full fails with no space left, so log writes after the
        // restart fail.
        Files.createSymbolicLink(dataFolder().resolve("logs.txt"), Path.of("/dev/full"));
        restartWith();
        run("stop");

        // /proc/self/fd lists this JVM's open descriptors as links, and none may point to
        // /dev/full after stop.
        try (Stream<Path> descriptors = Files.list(Path.of("/proc/self/fd"))) {
            assertFalse(descriptors.anyMatch(fd -> Path.of("/dev/full").equals(readLink(fd))));
        }
    }

    /**
     * Returns null when a descriptor cannot be read as a link, for example because it closed
     * during the listing; equals on null then gives false.
     */
    private static Path readLink(Path link) {
        try {
            return Files.readSymbolicLink(link);
        } catch (IOException exception) {
            return null;
        }
    }
}
