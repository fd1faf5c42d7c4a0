/*
 * Counts piston events in a window and records distinct block positions as packed longs, up to a
 * limit the caller gives. Positions are deduplicated by a linear scan, and reset starts a new
 * window without shrinking the array.
 */
package ru.pelririx.hantilagmachines.utils.activity;

import java.util.Arrays;

import org.bukkit.block.Block;

/**
 * Счётчик событий и ограниченный список уникальных поршней за окно времени.
 */
public final class PistonActivityWindow {

    public long startedAt;
    public long nextScanAt;
    public int events;
    private long[] pistons;
    private int pistonCount;

    public PistonActivityWindow(long now) {
        pistons = new long[32];
        reset(now);
    }

    public void add(Block block, int maxTrackedPistons) {
        // Counted even when the limit is reached, so events can exceed uniquePistons.
        events++;
        if (pistonCount >= maxTrackedPistons) {
            return;
        }

        long key = blockKey(block);
        for (int i = 0; i < pistonCount; i++) {
            if (pistons[i] == key) {
                return;
            }
        }

        if (pistonCount == pistons.length) {
            // Capacity doubles from 32, and reset keeps the grown array.
            pistons = Arrays.copyOf(pistons, pistons.length << 1);
        }
        pistons[pistonCount++] = key;
    }

    public int uniquePistons() {
        return pistonCount;
    }

    public boolean expired(long now, long windowMillis) {
        // The check is strictly greater, so exactly windowMillis after the start the window has
        // not yet expired.
        return now - startedAt > windowMillis;
    }

    public void reset(long now) {
        startedAt = now;
        nextScanAt = 0L;
        events = 0;
        pistonCount = 0;
    }

    /**
     * Упаковывает координаты блока в long: X и Z по 26 бит, Y 12 бит.
     */
    private long blockKey(Block block) {
        // X fills bits 38-63, Z bits 12-37 and Y bits 0-11. Masking keeps negative values in
        // two's-complement form, so Y -64 packs as 0xFC0.
        return ((long) (block.getX() & 0x3FFFFFF) << 38) | ((long) (block.getZ() & 0x3FFFFFF) << 12) | (block.getY() & 0xFFF);
    }
}
