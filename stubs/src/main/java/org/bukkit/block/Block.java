// Stand-in for the Paper server API, written for this project.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

/**
 * Declares only part of Bukkit's Block methods.
 */
public interface Block {
    BlockData getBlockData();

    Location getLocation();

    Location getLocation(Location target);

    Block getRelative(BlockFace face);

    BlockState getState();

    BlockState getState(boolean snapshot);

    Material getType();

    World getWorld();

    int getX();

    int getY();

    int getZ();

    boolean isEmpty();

    void setBlockData(BlockData data, boolean physics);

    void setType(Material type, boolean physics);
}
