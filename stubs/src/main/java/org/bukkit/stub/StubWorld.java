// Stand-in for the Paper server, written for this project: a world kept in memory, chunk by chunk.
package org.bukkit.stub;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

import com.destroystokyo.paper.event.entity.EntityAddToWorldEvent;
import com.sk89q.worldguard.protection.managers.RegionManager;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.entity.Vehicle;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.event.entity.ItemSpawnEvent;
import org.bukkit.event.vehicle.VehicleCreateEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.inventory.ItemStack;

public final class StubWorld implements World, com.sk89q.worldedit.world.World {
    final String name;
    final UUID uid;
    final Map<Long, StubChunk> chunks = new HashMap<>();
    public final RegionManager regions = new RegionManager();

    StubWorld(String name) {
        this.name = name;
        this.uid = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
    }

    StubChunk chunk(int x, int z) {
        return chunks.computeIfAbsent(key(x, z), k -> new StubChunk(this, x, z));
    }

    private static long key(int chunkX, int chunkZ) {
        return (long) chunkX << 32 | (chunkZ & 0xffffffffL);
    }

    StubBlockData data(int x, int y, int z) {
        StubChunk chunk = chunks.get(key(x >> 4, z >> 4));
        StubBlockData data = chunk == null ? null : chunk.blocks.get(StubChunk.index(x, y, z));
        return data == null ? StubBlockData.AIR : data;
    }

    // Setting a block drops its sign state; air is stored as nothing, heights outside -64..319 are ignored
    void set(int x, int y, int z, StubBlockData data) {
        if (y < getMinHeight() || y >= getMaxHeight()) {
            return;
        }
        StubChunk chunk = chunk(x >> 4, z >> 4);
        int index = StubChunk.index(x, y, z);
        chunk.signs.remove(index);
        if (data.material().isAir()) {
            chunk.blocks.remove(index);
        } else {
            chunk.blocks.put(index, data);
        }
    }

    StubSign sign(int x, int y, int z) {
        return chunk(x >> 4, z >> 4).signs.computeIfAbsent(StubChunk.index(x, y, z), k -> new StubSign());
    }

    // Spawns with the event the server fires for that kind; a cancelled (or meanwhile removed) entity comes back dead
    StubEntity spawn(Location at, EntityType type, BlockData data, ItemStack item) {
        StubEntity entity = StubEntity.of(type);
        entity.location = new Location(this, at.getX(), at.getY(), at.getZ(), at.getYaw(), at.getPitch());
        entity.blockData = data;
        entity.item = item;
        Object event = entity instanceof Item drop ? new ItemSpawnEvent(drop)
                : entity instanceof Vehicle vehicle ? new VehicleCreateEvent(vehicle) : new EntitySpawnEvent(entity);
        if (((CancellableEvent) StubServer.get().fire(event)).isCancelled() || entity.dead) {
            entity.dead = true;
        } else {
            add(entity, true);
        }
        return entity;
    }

    // Puts the entity into the chunk of its location, firing the add event if asked
    void add(StubEntity entity, boolean fire) {
        entity.chunk = chunk(entity.location.getBlockX() >> 4, entity.location.getBlockZ() >> 4);
        entity.chunk.entities.add(entity);
        if (fire) {
            StubServer.get().fire(new EntityAddToWorldEvent(entity));
        }
    }

    List<StubEntity> entities() {
        List<StubEntity> all = new ArrayList<>();
        chunks.values().forEach(chunk -> all.addAll(chunk.entities));
        return all;
    }

    @Override
    public StubBlock getBlockAt(int x, int y, int z) {
        return new StubBlock(this, x, y, z);
    }

    @Override
    public Chunk getChunkAt(int x, int z) {
        return chunk(x, z);
    }

    @Override
    public CompletableFuture<Chunk> getChunkAtAsync(int x, int z, boolean generate) {
        // The generate flag is ignored and a missing chunk is created, unlike Paper, where
        // generate false completes with null for a chunk that was never generated.
        return CompletableFuture.completedFuture(chunk(x, z));
    }

    // The chunks that hold blocks or entities
    @Override
    public Chunk[] getLoadedChunks() {
        return chunks.values().stream().filter(c -> !c.blocks.isEmpty() || !c.entities.isEmpty()).toArray(Chunk[]::new);
    }

    @Override
    public int getMaxHeight() {
        // Every world in this stub has the same fixed height range, unlike the server, where the
        // range depends on the world's dimension settings.
        return 320;
    }

    @Override
    public int getMinHeight() {
        return -64;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Collection<Entity> getNearbyEntities(Location center, double dx, double dy, double dz,
            Predicate<? super Entity> filter) {
        List<Entity> result = new ArrayList<>();
        for (StubEntity entity : entities()) {
            Location at = entity.location;
            if (Math.abs(at.getX() - center.getX()) <= dx && Math.abs(at.getY() - center.getY()) <= dy
                    && Math.abs(at.getZ() - center.getZ()) <= dz && (filter == null || filter.test(entity))) {
                result.add(entity);
            }
        }
        return result;
    }

    @Override
    public List<Player> getPlayers() {
        return entities().stream().filter(Player.class::isInstance).map(Player.class::cast).toList();
    }

    @Override
    public Material getType(int x, int y, int z) {
        return data(x, y, z).material();
    }

    @Override
    public UUID getUID() {
        return uid;
    }

    // A chunk exists once something was built, spawned or loaded there
    @Override
    public boolean isChunkGenerated(int x, int z) {
        return chunks.containsKey(key(x, z));
    }

    @Override
    public boolean isChunkLoaded(int x, int z) {
        // Every chunk counts as loaded here, unlike Paper, which reports only chunks that are
        // currently loaded.
        return true;
    }

    @Override
    public Entity spawnEntity(Location location, EntityType type) {
        return spawn(location, type, null, null);
    }

    @Override
    public FallingBlock spawnFallingBlock(Location location, BlockData data) {
        return (FallingBlock) spawn(location, EntityType.FALLING_BLOCK, data, null);
    }

    @Override
    public boolean unloadChunkRequest(int x, int z) {
        // Unlike Paper, which only queues an unload and fires the event later, this stub fires
        // ChunkUnloadEvent at once, and the chunk keeps its blocks and entities.
        StubServer.get().fire(new ChunkUnloadEvent(chunk(x, z)));
        return true;
    }
}
