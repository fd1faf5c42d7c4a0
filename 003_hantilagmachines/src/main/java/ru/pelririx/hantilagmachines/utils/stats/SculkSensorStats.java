/*
 * Holds counts of sculk sensors, their columns and layers, and tests them against Config
 * thresholds for a build pattern and an active pattern. layers is used only by the build check and
 * the formatted text.
 */
package ru.pelririx.hantilagmachines.utils.stats;

import ru.pelririx.hantilagmachines.config.Config;

public record SculkSensorStats(
        int sensors,
        int sensorColumns,
        int layers
) {
    public boolean matchesBuildPattern(Config config) {
        return sensors >= config.sculk_buildMinSensors
                && sensorColumns >= config.sculk_buildMinSensorColumns
                && layers >= config.sculk_buildMinLayers;
    }

    /**
     * Both sensor minimums are required; after that either enough power changes or a total event
     * count reaching sculk_extremeEventsToBlock is sufficient, so a burst of events passes even
     * with few power changes.
     */
    public boolean matchesActivePattern(int totalEvents, int powerChanges, Config config) {
        return sensors >= config.sculk_activeMinSensors
                && sensorColumns >= config.sculk_activeMinSensorColumns
                && (powerChanges >= config.sculk_activeMinPowerChanges
                || totalEvents >= config.sculk_extremeEventsToBlock);
    }

    /**
     * Adds {reason} to the placeholders that toLogDetails fills.
     */
    public String toDetectionDetails(Config config, String reason) {
        return config.formatLogger(config.details_sculkSensorDetection,
                "{reason}", reason,
                "{sensors}", String.valueOf(sensors),
                "{sensor_columns}", String.valueOf(sensorColumns),
                "{layers}", String.valueOf(layers));
    }

    public String toLogDetails(Config config) {
        return config.formatLogger(config.details_sculkSensorLog,
                "{sensors}", String.valueOf(sensors),
                "{sensor_columns}", String.valueOf(sensorColumns),
                "{layers}", String.valueOf(layers));
    }
}
