/*
 * Turns one block or one entity into a single newline-terminated record line in the stream format
 * whose header SchematicExporter writes. All positions are stored relative to the selection's
 * minimum corner.
 */
package ru.pelririx.hantilagmachines.utils.schematic;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.util.Vector;

import ru.pelririx.hantilagmachines.utils.snapshot.EntitySnapshotData;

public final class SchematicRecordFormatter {
    public static String block(Block block, SchematicSelection selection) {
        // Example: with a minimum corner of 100,64,-20, a block at 103,70,-18 gives B|3,6,2|
        // followed by its block data string.
        return "B|" + (block.getX() - selection.minX()) + ","
                + (block.getY() - selection.minY()) + ","
                + (block.getZ() - selection.minZ()) + "|"
                + block.getBlockData().getAsString() + "\n";
    }

    public static String entity(Entity entity, SchematicSelection selection) {
        Location location = entity.getLocation();
        if (outside(selection, location)) return null;

        Vector velocity = entity.getVelocity();
        // Base64 keeps the snapshot free of the | and newline characters that separate fields and
        // records.
        String snapshot = Base64.getEncoder().encodeToString(
                EntitySnapshotData.data(entity).getBytes(StandardCharsets.UTF_8));

        return "E|" + entity.getType().name() +
                "|x=" + (location.getX() - selection.minX()) +
                "|y=" + (location.getY() - selection.minY()) +
                "|z=" + (location.getZ() - selection.minZ()) +
                "|yaw=" + location.getYaw() +
                "|pitch=" + location.getPitch() +
                "|velocity=" + velocity.getX() + "," + velocity.getY() + "," + velocity.getZ() +
                "|ticksLived=" + entity.getTicksLived() +
                "|snapshotBase64=" + snapshot + "\n";
    }

    private static boolean outside(SchematicSelection selection, Location location) {
        // Block bounds are inclusive but entity positions are fractional, so the upper edge is max
        // + 1; with maxX 110, an entity at x 110.9 is inside and one at 111.0 is outside.
        return location.getX() < selection.minX() || location.getX() >= selection.maxX() + 1.0D
                || location.getY() < selection.minY() || location.getY() >= selection.maxY() + 1.0D
                || location.getZ() < selection.minZ() || location.getZ() >= selection.maxZ() + 1.0D;
    }
}
