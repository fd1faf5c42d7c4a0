/*
 * Holds one machine entry: identifiers, text fields, world coordinates, restored flag.
 */
package ru.pelririx.hantilagmachines.utils.restore;

public record MachineRecord(String id, String time, String title, String world, int x, int y, int z,
        String details, String nearbyPlayers, boolean restored) {
}
