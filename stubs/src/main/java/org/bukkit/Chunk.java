// Stand-in for the Paper server API, written for this project.
package org.bukkit;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;

public interface Chunk {
    Block getBlock(int x, int y, int z);

    Entity[] getEntities();

    World getWorld();

    int getX();

    int getZ();

    boolean isLoaded();
}
