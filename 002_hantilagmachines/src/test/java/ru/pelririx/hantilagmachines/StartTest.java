package ru.pelririx.hantilagmachines;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class StartTest extends ServerTest {

    @Test
    void enablesSavesItsFilesAndLogsStartAndStop() throws Exception {
        for (String file : new String[]{"config.yml", "logs.yml", "materials.yml", "modules/redstoneGrid.yml",
                "modules/sculkSensor.yml", "storage/LagMachinesDatabase"}) {
            assertTrue(Files.exists(dataFolder().resolve(file)), file);
        }
        assertTrue(logs(l -> l.contains("enabled")).contains("[INFO] hAntiLagMachines enabled"));

        assertTrue(run("cmd console hantilagmachines").contains("[console] §7Usage: /hantilagmachines"));

        run("stop");
        assertTrue(logs(l -> l.contains("disabled")).contains("[INFO] hAntiLagMachines disabled"));
    }
}
