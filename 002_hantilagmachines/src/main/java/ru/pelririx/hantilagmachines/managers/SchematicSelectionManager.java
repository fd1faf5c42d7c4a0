/*
 * Stores two corner points of a schematic selection for each player UUID, each snapped to the
 * block the player stands in. The points can be set in either order. The shared two-slot array is
 * created on first use, so an unset corner reads as null.
 */
package ru.pelririx.hantilagmachines.managers;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public final class SchematicSelectionManager {
    private final Map<UUID, Location[]> selections = new HashMap<>();

    public Location setFirst(Player player) {
        Location location = blockLocation(player);
        // computeIfAbsent reuses an existing array, so setting this corner keeps the other one.
        selections.computeIfAbsent(player.getUniqueId(), ignored -> new Location[2])[0] = location;
        return location;
    }

    public Location setSecond(Player player) {
        Location location = blockLocation(player);
        selections.computeIfAbsent(player.getUniqueId(), ignored -> new Location[2])[1] = location;
        return location;
    }

    public Location first(Player player) {
        Location[] points = selections.get(player.getUniqueId());
        // Null when the player has no entry or has only set the other corner.
        return points == null ? null : points[0];
    }

    public Location second(Player player) {
        Location[] points = selections.get(player.getUniqueId());
        return points == null ? null : points[1];
    }

    /**
     * Drops fractional coordinates and facing. A player at (10.7, 64.0, -3.2) yields (10, 64, -4),
     * because the block coordinates floor.
     */
    private Location blockLocation(Player player) {
        Location location = player.getLocation();
        return new Location(location.getWorld(), location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }
}
