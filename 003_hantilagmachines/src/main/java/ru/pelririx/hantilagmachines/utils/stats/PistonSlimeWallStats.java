/*
 * Holds counts describing a wall of sticky blocks, pistons, observers and redstone blocks spread
 * over vertical layers and columns, and tests them against Config thresholds for a build pattern,
 * a piston pattern and an active base pattern. The build and piston checks use the same seven
 * counts with separate threshold sets, so each can be tuned independently in Config. observers is
 * never tested and only appears in the formatted text.
 */
package ru.pelririx.hantilagmachines.utils.stats;

import ru.pelririx.hantilagmachines.config.Config;

public record PistonSlimeWallStats(
        int parts,
        int stickyBlocks,
        int pistons,
        int observers,
        int redstoneBlocks,
        int yLayers,
        int stickyColumns,
        int pistonColumns
) {
    /**
     * All seven minimums must be met; a single short count, such as one fewer y layer than
     * pistonSlime_buildMinYLayers, makes the result false.
     */
    public boolean matchesBuildPattern(Config config) {
        return parts >= config.pistonSlime_buildMinParts
                && stickyBlocks >= config.pistonSlime_buildMinStickyBlocks
                && pistons >= config.pistonSlime_buildMinPistons
                && redstoneBlocks >= config.pistonSlime_buildMinRedstoneBlocks
                && yLayers >= config.pistonSlime_buildMinYLayers
                && stickyColumns >= config.pistonSlime_buildMinStickyColumns
                && pistonColumns >= config.pistonSlime_buildMinPistonColumns;
    }

    /**
     * Same structure as matchesBuildPattern but reads the pistonSlime_piston thresholds instead.
     */
    public boolean matchesPistonPattern(Config config) {
        return parts >= config.pistonSlime_pistonMinParts
                && stickyBlocks >= config.pistonSlime_pistonMinStickyBlocks
                && pistons >= config.pistonSlime_pistonMinPistons
                && redstoneBlocks >= config.pistonSlime_pistonMinRedstoneBlocks
                && yLayers >= config.pistonSlime_pistonMinYLayers
                && stickyColumns >= config.pistonSlime_pistonMinStickyColumns
                && pistonColumns >= config.pistonSlime_pistonMinPistonColumns;
    }

    /**
     * Tests only four counts; parts, stickyColumns and pistonColumns are ignored, so a compact
     * wall with enough sticky blocks, pistons, redstone blocks and layers passes.
     */
    public boolean matchesActiveBasePattern(Config config) {
        return stickyBlocks >= config.pistonSlime_activeMinStickyBlocks
                && pistons >= config.pistonSlime_activeMinPistons
                && redstoneBlocks >= config.pistonSlime_activeMinRedstoneBlocks
                && yLayers >= config.pistonSlime_activeMinYLayers;
    }

    /**
     * Produces the detection text with {reason} in addition to the eight counts that toLogDetails
     * fills.
     */
    public String toDetectionDetails(Config config, String reason) {
        return config.formatLogger(config.details_pistonSlimeWallDetection,
                "{reason}", reason,
                "{parts}", String.valueOf(parts),
                "{sticky_blocks}", String.valueOf(stickyBlocks),
                "{pistons}", String.valueOf(pistons),
                "{observers}", String.valueOf(observers),
                "{redstone_blocks}", String.valueOf(redstoneBlocks),
                "{y_layers}", String.valueOf(yLayers),
                "{sticky_columns}", String.valueOf(stickyColumns),
                "{piston_columns}", String.valueOf(pistonColumns));
    }

    public String toLogDetails(Config config) {
        return config.formatLogger(config.details_pistonSlimeWallLog,
                "{parts}", String.valueOf(parts),
                "{sticky_blocks}", String.valueOf(stickyBlocks),
                "{pistons}", String.valueOf(pistons),
                "{observers}", String.valueOf(observers),
                "{redstone_blocks}", String.valueOf(redstoneBlocks),
                "{y_layers}", String.valueOf(yLayers),
                "{sticky_columns}", String.valueOf(stickyColumns),
                "{piston_columns}", String.valueOf(pistonColumns));
    }
}
