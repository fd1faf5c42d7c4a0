/*
 * Mutable event counters for one area's current time window; reset restarts the window at the
 * given time and zeroes every counter and the next scan time.
 */
package ru.pelririx.hantilagmachines.utils.activity;

public final class ActivityWindow {

    public long startedAt;
    public long nextScanAt;
    public int events;
    public int redstoneEvents;
    public int physicsEvents;
    public int powerChanges;

    public ActivityWindow(long now) {
        reset(now);
    }

    public void reset(long now) {
        startedAt = now;
        nextScanAt = 0L;
        events = 0;
        redstoneEvents = 0;
        physicsEvents = 0;
        powerChanges = 0;
    }
}
