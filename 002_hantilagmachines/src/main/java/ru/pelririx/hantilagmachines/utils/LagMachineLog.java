/*
 * Holds a logged machine's id, time, date and nearby players, all as strings.
 */
package ru.pelririx.hantilagmachines.utils;

public record LagMachineLog(String id, String time, String date, String nearbyPlayers) {
}
