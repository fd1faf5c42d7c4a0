/*
 * Holds counts of armor stands, pistons, observers, machine parts and their columns, and checks
 * them against three separate groups of Config thresholds: spawn, piston and active. observers and
 * maxArmorPerColumn enter no check and appear only in the formatted detail strings. Each method
 * reads only the record's fields and the passed Config, so the checks can run in any order.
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
        int maxArmorPerColumn
) {
    /**
     * Returns true as soon as any one of the five counts is below its spawn minimum, so it is
     * exactly the negation of all five spawn minimums being met.
     */
    public boolean missesSpawnPattern(Config config) {
        return armorStands < config.pistonArmor_spawnMinArmorStands
                || pistons < config.pistonArmor_spawnMinPistons
                || machineParts < config.pistonArmor_spawnMinMachineParts
                || armorColumns < config.pistonArmor_spawnMinArmorColumns
                || pistonColumns < config.pistonArmor_spawnMinPistonColumns;
    }

    /**
     * Uses the same five counts as the spawn check but its own piston-specific thresholds, and
     * requires every one of them.
     */
    public boolean matchesPistonPattern(Config config) {
        return armorStands >= config.pistonArmor_pistonMinArmorStands
                && pistons >= config.pistonArmor_pistonMinPistons
                && machineParts >= config.pistonArmor_pistonMinMachineParts
                && armorColumns >= config.pistonArmor_pistonMinArmorColumns
                && pistonColumns >= config.pistonArmor_pistonMinPistonColumns;
    }

    /**
     * A looser base check: only armor stands, pistons and armor columns are tested, so
     * machineParts and pistonColumns have no effect here.
     */
    public boolean matchesActiveBasePattern(Config config) {
        return armorStands >= config.pistonArmor_activeMinArmorStands
                && pistons >= config.pistonArmor_activeMinPistons
                && armorColumns >= config.pistonArmor_activeMinArmorColumns;
    }

    /**
     * Fills the same placeholders as toLogDetails plus {reason}.
     */
    public String toDetectionDetails(Config config, String reason) {
        return config.formatLogger(config.details_pistonArmorStandDetection,
                "{reason}", reason,
                "{armor_stands}", String.valueOf(armorStands),
                "{pistons}", String.valueOf(pistons),
                "{observers}", String.valueOf(observers),
                "{machine_parts}", String.valueOf(machineParts),
                "{armor_columns}", String.valueOf(armorColumns),
                "{piston_columns}", String.valueOf(pistonColumns),
                "{max_armor_per_column}", String.valueOf(maxArmorPerColumn));
    }

    public String toLogDetails(Config config) {
        return config.formatLogger(config.details_pistonArmorStandLog,
                "{armor_stands}", String.valueOf(armorStands),
                "{pistons}", String.valueOf(pistons),
                "{observers}", String.valueOf(observers),
                "{machine_parts}", String.valueOf(machineParts),
                "{armor_columns}", String.valueOf(armorColumns),
                "{piston_columns}", String.valueOf(pistonColumns),
                "{max_armor_per_column}", String.valueOf(maxArmorPerColumn));
    }
}
