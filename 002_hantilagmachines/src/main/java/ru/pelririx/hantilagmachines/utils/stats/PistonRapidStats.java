/*
 * Holds counts of piston activations and nearby redstone parts and flags when they fall short of a
 * rapid-firing pattern. It renders them into config detail templates along with a two-decimal
 * activations-per-piston figure.
 */
package ru.pelririx.hantilagmachines.utils.stats;

import ru.pelririx.hantilagmachines.config.Config;

public record PistonRapidStats(
        int events,
        int uniquePistons,
        int pistons,
        int redstoneParts
) {
    /**
     * The activation test scales with the piston count: with 4 unique pistons and a minimum of 5
     * per piston, fewer than 20 events misses the pattern.
     */
    public boolean missesPattern(Config config) {
        return uniquePistons < config.pistonRapidMinUniquePistons
                || events < uniquePistons * config.pistonRapidMinActivationsPerPiston
                || pistons < config.pistonRapidScanMinPistons
                || redstoneParts < config.pistonRapidScanMinRedstoneParts;
    }

    public String toDetectionDetails(Config config, String reason) {
        return config.formatLogger(config.detailsPistonRapidDetection,
                "{reason}", reason,
                "{events}", String.valueOf(events),
                "{uniquePistons}", String.valueOf(uniquePistons),
                "{pistons}", String.valueOf(pistons),
                "{redstoneParts}", String.valueOf(redstoneParts),
                "{activationsPerPiston}", activationsPerPiston());
    }

    public String toLogDetails(Config config) {
        return config.formatLogger(config.detailsPistonRapidLog,
                "{events}", String.valueOf(events),
                "{uniquePistons}", String.valueOf(uniquePistons),
                "{pistons}", String.valueOf(pistons),
                "{redstoneParts}", String.valueOf(redstoneParts),
                "{activationsPerPiston}", activationsPerPiston());
    }

    /**
     * Computes events divided by uniquePistons in truncated hundredths: 7 events over 3 pistons
     * gives 233, printed as 2.33; 1 over 20 gives 5, padded to 0.05. Zero pistons yields "0"
     * instead of dividing.
     */
    private String activationsPerPiston() {
        if (uniquePistons == 0) {
            return "0";
        }
        int value = events * 100 / uniquePistons;
        int decimal = value % 100;
        return value / 100 + "." + (decimal < 10 ? "0" : "") + decimal;
    }
}
