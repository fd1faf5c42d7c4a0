/*
 * Holds lever-spam settings as public mutable fields with no methods, so any checking or use of
 * these values happens in the code that fills and reads it.
 */
package ru.pelririx.hantilagmachines.config.lever;

public final class LeverSpamConfig {

    /**
     * Fields never assigned keep Java defaults: false for the flag, 0 for the counts and
     * millisecond spans, null for the texts.
     */
    public boolean enable;
    public int quarantineClicks;
    public int quarantineMaxIntervalMillis;
    public int quarantineMillis;
    public int removeClicks;
    public int removeMaxIntervalMillis;
    public int stateCacheMillis;
    public int logCooldownMillis;
    public int mapCleanupIntervalMillis;
    public String title;
    public String reasonQuarantine;
    public String reasonRemove;
    public String loggerQuarantined;
    public String loggerRemoved;
    public String detailsQuarantine;
    public String detailsRemoved;
}
