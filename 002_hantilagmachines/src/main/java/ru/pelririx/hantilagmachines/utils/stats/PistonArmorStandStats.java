/*
 * Holds counts gathered around an armor stand and piston cluster and compares them to several
 * config threshold sets. The spawn check fails on any single shortfall. The dense checks look at
 * the most stands found in one block plus the piston count. The piston and active checks need
 * every listed minimum. Both detail methods fill the config's templates with the same counters,
 * and the detection one also takes a reason.
 */
package ru.pelririx.hantilagmachines.utils.stats;

import ru.pelririx.hantilagmachines.config.Config;

public record PistonArmorStandStats(
        int armorStands,
        int machineParts,
        int pistons,
        int observers,
        int armorColumns,
        int pistonColumns,
        int maxArmorPerColumn,
        int maxArmorPerBlock
) {
    /**
     * True as soon as any of five counts falls below its spawn minimum; observers and the
     * per-column and per-block maxima play no part here.
     */
    public boolean missesSpawnPattern(Config config) {
        return armorStands < config.pistonArmorSpawnMinArmorStands
                || pistons < config.pistonArmorSpawnMinPistons
                || machineParts < config.pistonArmorSpawnMinMachineParts
                || armorColumns < config.pistonArmorSpawnMinArmorColumns
                || pistonColumns < config.pistonArmorSpawnMinPistonColumns;
    }

    /**
     * The dense spawn and dense piston checks share the piston minimum and differ only in the
     * stands-per-block threshold that maxArmorPerBlock is compared with.
     */
    public boolean matchesDenseSpawnPattern(Config config) {
        return maxArmorPerBlock >= config.pistonArmorDenseSpawnMinStandsPerBlock
                && pistons >= config.pistonArmorDenseMinPistons;
    }

    public boolean matchesDensePistonPattern(Config config) {
        return maxArmorPerBlock >= config.pistonArmorDensePistonMinStandsPerBlock
                && pistons >= config.pistonArmorDenseMinPistons;
    }

    /**
     * Every one of the five counts must reach its piston-stage minimum, so being one armor column
     * short fails the whole check.
     */
    public boolean matchesPistonPattern(Config config) {
        return armorStands >= config.pistonArmorPistonMinArmorStands
                && pistons >= config.pistonArmorPistonMinPistons
                && machineParts >= config.pistonArmorPistonMinMachineParts
                && armorColumns >= config.pistonArmorPistonMinArmorColumns
                && pistonColumns >= config.pistonArmorPistonMinPistonColumns;
    }

    /**
     * Looser than the piston check: only stands, pistons and armor columns are compared, and
     * machine parts and piston columns are ignored.
     */
    public boolean matchesActiveBasePattern(Config config) {
        return armorStands >= config.pistonArmorActiveMinArmorStands
                && pistons >= config.pistonArmorActiveMinPistons
                && armorColumns >= config.pistonArmorActiveMinArmorColumns;
    }

    public String toDetectionDetails(Config config, String reason) {
        return config.formatLogger(config.detailsPistonArmorStandDetection,
                "{reason}", reason,
                "{armorStands}", String.valueOf(armorStands),
                "{pistons}", String.valueOf(pistons),
                "{observers}", String.valueOf(observers),
                "{machineParts}", String.valueOf(machineParts),
                "{armorColumns}", String.valueOf(armorColumns),
                "{pistonColumns}", String.valueOf(pistonColumns),
                "{maxArmorPerColumn}", String.valueOf(maxArmorPerColumn),
                "{maxArmorPerBlock}", String.valueOf(maxArmorPerBlock));
    }

    public String toLogDetails(Config config) {
        return config.formatLogger(config.detailsPistonArmorStandLog,
                "{armorStands}", String.valueOf(armorStands),
                "{pistons}", String.valueOf(pistons),
                "{observers}", String.valueOf(observers),
                "{machineParts}", String.valueOf(machineParts),
                "{armorColumns}", String.valueOf(armorColumns),
                "{pistonColumns}", String.valueOf(pistonColumns),
                "{maxArmorPerColumn}", String.valueOf(maxArmorPerColumn),
                "{maxArmorPerBlock}", String.valueOf(maxArmorPerBlock));
    }
}
