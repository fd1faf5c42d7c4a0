/*
 * Holds a mutable strike count and last strike time, with no logic.
 */
package ru.pelririx.hantilagmachines.utils.quarantine;

public final class QuarantineStrike {
    public int count;
    public long lastStrikeAt;
}
