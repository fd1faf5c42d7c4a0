/*
 * Counts piston events in a time window together with how many distinct piston positions fired,
 * held as a set of packed coordinates; reset clears both.
 */
package ru.pelririx.hantilagmachines.utils.activity;

import java.util.HashSet;
import java.util.Set;

import org.bukkit.block.Block;

public final class PistonActivityWindow {

    public long startedAt;
    public long nextScanAt;
    public int events;
    private final Set<Long> pistons = new HashSet<>();

    public PistonActivityWindow(long now) {
        reset(now);
    }

    public void add(Block block) {
        events++;
        pistons.add(blockKey(block));
    }

    public int uniquePistons() {
        return pistons.size();
    }

    public boolean expired(long now, long windowMillis) {
        // Strictly greater, so a window is still live exactly windowMillis after it started.
        return now - startedAt > windowMillis;
    }

    public void reset(long now) {
        startedAt = now;
        nextScanAt = 0L;
        events = 0;
        pistons.clear();
    }

    private long blockKey(Block block) {
        // Packs x and z into 26 bits each and y into the low 12 bits; y=-64 masks to 4032, and the
        // world is not part of the key.
        return ((long) (block.getX() & 0x3ffffff) << 38)
                | ((long) (block.getZ() & 0x3ffffff) << 12)
                | (block.getY() & 0xfffL);
    }
}
