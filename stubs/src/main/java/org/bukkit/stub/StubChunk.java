// Stand-in for the Paper server, written for this project: a 16x16 column holding its blocks, sign states and entities.
package org.bukkit.stub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Chunk;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;

public final class StubChunk implements Chunk {
    final StubWorld world;
    final int x;
    final int z;
    final Map<Integer, StubBlockData> blocks = new HashMap<>();
    final Map<Integer, StubSign> signs = new HashMap<>();
    final List<StubEntity> entities = new ArrayList<>();

    StubChunk(StubWorld world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    // Index of a block inside its chunk
    static int index(int x, int y, int z) {
        return (y + 64) << 8 | (x & 15) << 4 | (z & 15);
    }

    @Override
    public Block getBlock(int x, int y, int z) {
        return world.getBlockAt((this.x << 4) + x, y, (this.z << 4) + z);
    }

    @Override
    public Entity[] getEntities() {
        return entities.toArray(new Entity[0]);
    }

    @Override
    public StubWorld getWorld() {
        return world;
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getZ() {
        return z;
    }

    @Override
    public boolean isLoaded() {
        return true;
    }
}
