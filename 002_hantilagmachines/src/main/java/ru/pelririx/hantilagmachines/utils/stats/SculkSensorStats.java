/*
 * Holds sculk sensor counts spread over columns and layers and checks them against config build
 * and active thresholds. It also formats them into detail strings through the config's templates.
 */
package ru.pelririx.hantilagmachines.utils.stats;

import ru.pelririx.hantilagmachines.config.Config;

public record SculkSensorStats(
        int sensors,
        int sensorColumns,
        int layers
) {
    /**
     * Layers are compared only in this build check.
     */
    public boolean matchesBuildPattern(Config config) {
        return sensors >= config.sculkBuildMinSensors
                && sensorColumns >= config.sculkBuildMinSensorColumns
                && layers >= config.sculkBuildMinLayers;
    }

    /**
     * Event counts come from the caller, not the record. Sensors and columns must both meet their
     * minimums, and then either enough power changes or an extreme total event count is enough.
     */
    public boolean matchesActivePattern(int totalEvents, int powerChanges, Config config) {
        return sensors >= config.sculkActiveMinSensors
                && sensorColumns >= config.sculkActiveMinSensorColumns
                && (powerChanges >= config.sculkActiveMinPowerChanges || totalEvents >= config.sculkExtremeEventsToBlock);
    }

    public String toDetectionDetails(Config config, String reason) {
        return config.formatLogger(config.detailsSculkSensorDetection,
                "{reason}", reason,
                "{sensors}", String.valueOf(sensors),
                "{sensorColumns}", String.valueOf(sensorColumns),
                "{layers}", String.valueOf(layers));
    }

    public String toLogDetails(Config config) {
        return config.formatLogger(config.detailsSculkSensorLog,
                "{sensors}", String.valueOf(sensors),
                "{sensorColumns}", String.valueOf(sensorColumns),
                "{layers}", String.valueOf(layers));
    }
}
