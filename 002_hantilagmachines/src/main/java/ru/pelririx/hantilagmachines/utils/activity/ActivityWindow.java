/*
 * Holds mutable per-area counters and timestamps for one time window. select returns the map's
 * window for a key, creating one that starts at now, and callers reset it when it ages out.
 */
package ru.pelririx.hantilagmachines.utils.activity;

import java.util.Map;

/**
 * Счётчики активности за окно времени для одной области.
 */
public final class ActivityWindow {

    public long startedAt;
    public long nextSampleAt;
    public long nextScanAt;
    public int events;
    public int powerChanges;
    public boolean denseCandidate;

    public ActivityWindow(long now) {
        reset(now);
    }

    public static <K> ActivityWindow select(Map<K, ActivityWindow> windows, K key, long now) {
        return windows.computeIfAbsent(key, ignored -> new ActivityWindow(now));
    }

    public void reset(long now) {
        startedAt = now;
        // Zero lets the first now < nextScanAt check pass at once.
        nextSampleAt = 0L;
        nextScanAt = 0L;
        events = 0;
        powerChanges = 0;
        denseCandidate = false;
    }
}
