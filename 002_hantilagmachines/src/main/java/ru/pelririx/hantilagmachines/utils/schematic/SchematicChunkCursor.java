/*
 * Walks a schematic selection one chunk at a time, and block by block inside each chunk, clipping
 * every 16x16 chunk column to the selection bounds. Callers call prepare() for the current chunk,
 * take blocks with next() until blocksFinished(), then call advanceChunk(), repeating until
 * finished().
 */
package ru.pelririx.hantilagmachines.utils.schematic;

import org.bukkit.Chunk;
import org.bukkit.block.Block;

public final class SchematicChunkCursor {
    private final SchematicSelection selection;
    private final int minChunkX;
    private final int maxChunkX;
    private final int maxChunkZ;
    private int maxX;
    private int minZ;
    private int maxZ;
    private int blockX;
    private int blockY;
    private int blockZ;
    public int chunkX;
    public int chunkZ;

    public SchematicChunkCursor(SchematicSelection selection) {
        this.selection = selection;
        // Shifting right by 4 rounds down to chunk coordinates, so block -1 lands in chunk -1.
        minChunkX = selection.minX() >> 4;
        maxChunkX = selection.maxX() >> 4;
        chunkX = minChunkX;
        chunkZ = selection.minZ() >> 4;
        maxChunkZ = selection.maxZ() >> 4;
    }

    public void prepare() {
        // Clips the chunk span to the selection. For example, chunkX 2 covers blocks 32..47.
        maxX = Math.min(selection.maxX(), (chunkX << 4) + 15);
        minZ = Math.max(selection.minZ(), chunkZ << 4);
        maxZ = Math.min(selection.maxZ(), (chunkZ << 4) + 15);
        blockX = Math.max(selection.minX(), chunkX << 4);
        blockY = selection.minY();
        blockZ = minZ;
    }

    public Block next(Chunk chunk) {
        // Masking with 15 gives the chunk-local 0..15 index, even for negative world coordinates.
        Block block = chunk.getBlock(blockX & 15, blockY, blockZ & 15);
        advanceBlock();
        return block;
    }

    public boolean blocksFinished() {
        // blockX passes maxX only after both Z and Y have wrapped.
        return blockX > maxX;
    }

    public boolean finished() {
        return chunkZ > maxChunkZ;
    }

    public long volume() {
        int minX = Math.max(selection.minX(), chunkX << 4);
        int chunkMaxX = Math.min(selection.maxX(), (chunkX << 4) + 15);
        int minZ = Math.max(selection.minZ(), chunkZ << 4);
        int chunkMaxZ = Math.min(selection.maxZ(), (chunkZ << 4) + 15);
        // The long cast keeps the product from overflowing int.
        return (long) (chunkMaxX - minX + 1) * (chunkMaxZ - minZ + 1) * selection.sizeY();
    }

    public void advanceChunk() {
        if (chunkX < maxChunkX) chunkX++;
        else {
            chunkX = minChunkX;
            chunkZ++;
        }
    }

    // Walks Z first, then Y, then X within the current chunk.
    private void advanceBlock() {
        if (++blockZ <= maxZ) return;
        blockZ = minZ;
        if (++blockY <= selection.maxY()) return;
        blockY = selection.minY();
        blockX++;
    }
}
