// Stand-in for the Paper server API, written for this project.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Player;

/**
 * Declares only some of Bukkit's World methods, unlike the server API; calls to any other one do
 * not compile against this stub.
 */
public interface World {
    Block getBlockAt(int x, int y, int z);

    Chunk getChunkAt(int x, int z);

    CompletableFuture<Chunk> getChunkAtAsync(int x, int z, boolean generate);

    Chunk[] getLoadedChunks();

    int getMaxHeight();

    int getMinHeight();

    String getName();

    Collection<Entity> getNearbyEntities(Location center, double dx, double dy, double dz, Predicate<? super Entity> filter);

    List<Player> getPlayers();

    Material getType(int x, int y, int z);

    UUID getUID();

    boolean isChunkGenerated(int x, int z);

    boolean isChunkLoaded(int x, int z);

    Entity spawnEntity(Location location, EntityType type);

    FallingBlock spawnFallingBlock(Location location, BlockData data);

    boolean unloadChunkRequest(int x, int z);
}
