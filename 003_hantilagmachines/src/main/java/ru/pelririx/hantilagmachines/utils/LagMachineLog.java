/*
 * Record carrying an id, a date and a nearby-players value, each held as a string.
 */
package ru.pelririx.hantilagmachines.utils;

public record LagMachineLog(
        String id,
        String date,
        String nearbyPlayers
) {}
