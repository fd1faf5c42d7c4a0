/*
 * Holds counts for a piston and sticky-block wall and checks them against three config threshold
 * sets: build, piston and active. The build and piston checks compare the same seven counts
 * against separate minimums, while the active check uses only four. Observers appear only in the
 * detail strings built through the config's template formatter.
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
     * Every one of seven counts must meet its build minimum, so a single shortfall, such as one
     * y-layer too few, fails the check.
     */
    public boolean matchesBuildPattern(Config config) {
        return parts >= config.pistonSlimeBuildMinParts
                && stickyBlocks >= config.pistonSlimeBuildMinStickyBlocks
                && pistons >= config.pistonSlimeBuildMinPistons
                && redstoneBlocks >= config.pistonSlimeBuildMinRedstoneBlocks
                && yLayers >= config.pistonSlimeBuildMinYLayers
                && stickyColumns >= config.pistonSlimeBuildMinStickyColumns
                && pistonColumns >= config.pistonSlimeBuildMinPistonColumns;
    }

    /**
     * Uses the same seven fields as the build check but compares them with the piston-stage
     * minimums, so the two can be tuned apart.
     */
    public boolean matchesPistonPattern(Config config) {
        return parts >= config.pistonSlimePistonMinParts
                && stickyBlocks >= config.pistonSlimePistonMinStickyBlocks
                && pistons >= config.pistonSlimePistonMinPistons
                && redstoneBlocks >= config.pistonSlimePistonMinRedstoneBlocks
                && yLayers >= config.pistonSlimePistonMinYLayers
                && stickyColumns >= config.pistonSlimePistonMinStickyColumns
                && pistonColumns >= config.pistonSlimePistonMinPistonColumns;
    }

    /**
     * Only sticky blocks, pistons, redstone blocks and y-layers count here; parts and both column
     * counts are ignored.
     */
    public boolean matchesActiveBasePattern(Config config) {
        return stickyBlocks >= config.pistonSlimeActiveMinStickyBlocks
                && pistons >= config.pistonSlimeActiveMinPistons
                && redstoneBlocks >= config.pistonSlimeActiveMinRedstoneBlocks
                && yLayers >= config.pistonSlimeActiveMinYLayers;
    }

    /**
     * Detection details put the caller's reason ahead of the same counters that toLogDetails fills
     * in.
     */
    public String toDetectionDetails(Config config, String reason) {
        return config.formatLogger(config.detailsPistonSlimeWallDetection,
                "{reason}", reason,
                "{parts}", String.valueOf(parts),
                "{stickyBlocks}", String.valueOf(stickyBlocks),
                "{pistons}", String.valueOf(pistons),
                "{observers}", String.valueOf(observers),
                "{redstoneBlocks}", String.valueOf(redstoneBlocks),
                "{yLayers}", String.valueOf(yLayers),
                "{stickyColumns}", String.valueOf(stickyColumns),
                "{pistonColumns}", String.valueOf(pistonColumns));
    }

    public String toLogDetails(Config config) {
        return config.formatLogger(config.detailsPistonSlimeWallLog,
                "{parts}", String.valueOf(parts),
                "{stickyBlocks}", String.valueOf(stickyBlocks),
                "{pistons}", String.valueOf(pistons),
                "{observers}", String.valueOf(observers),
                "{redstoneBlocks}", String.valueOf(redstoneBlocks),
                "{yLayers}", String.valueOf(yLayers),
                "{stickyColumns}", String.valueOf(stickyColumns),
                "{pistonColumns}", String.valueOf(pistonColumns));
    }
}
