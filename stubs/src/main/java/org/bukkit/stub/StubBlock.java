// Stand-in for the Paper server, written for this project: a block is a position in a world; its data lives in the world.
package org.bukkit.stub;

import java.util.TreeMap;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;

public record StubBlock(StubWorld world, int x, int y, int z) implements Block {
    @Override
    public StubBlockData getBlockData() {
        return world.data(x, y, z);
    }

    @Override
    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    @Override
    public Location getLocation(Location target) {
        target.setWorld(world);
        target.setX(x);
        target.setY(y);
        target.setZ(z);
        return target;
    }

    @Override
    public Block getRelative(BlockFace face) {
        return new StubBlock(world, x + face.getModX(), y + face.getModY(), z + face.getModZ());
    }

    // A sign keeps its state at its position; other blocks have a plain one
    @Override
    public BlockState getState() {
        return getType().name().endsWith("_SIGN") ? world.sign(x, y, z) : new BlockState() {
        };
    }

    /**
     * The snapshot flag is ignored and every state comes from getState(), unlike Paper, where
     * false asks for a live state instead of a copy.
     */
    @Override
    public BlockState getState(boolean snapshot) {
        return getState();
    }

    @Override
    public Material getType() {
        return world.data(x, y, z).material();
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
    public int getY() {
        return y;
    }

    @Override
    public int getZ() {
        return z;
    }

    @Override
    public boolean isEmpty() {
        return getType().isAir();
    }

    /**
     * The physics flag is ignored in this stub, so neighbours get no updates, unlike the server
     * when it is true.
     */
    @Override
    public void setBlockData(BlockData data, boolean physics) {
        world.set(x, y, z, (StubBlockData) data);
    }

    @Override
    public void setType(Material type, boolean physics) {
        world.set(x, y, z, new StubBlockData(type, new TreeMap<>()));
    }
}
