/*
 * Keeps per-chunk mob counts, in total and per entity type, so reachesLimit can tell whether a
 * chunk is full. Counts come from three paths: chunks loaded at construction are indexed a few per
 * tick, any chunk a limit check touches is indexed on demand, and register adds single mobs. Each
 * tick also re-samples a budgeted round-robin slice of mobs, moving their counts when they change
 * chunk and dropping dead or invalid ones. Every tracked mob has a State naming the chunk it is
 * counted in, and increment, decrement and move keep that State in step with the counters.
 */
package ru.pelririx.hantilagmachines.utils.tracking;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Mob;

import ru.pelririx.hantilagmachines.config.mob.MobChunkLimitConfig;

public final class MobChunkTracker {
    /**
     * Maps each world to chunk keys and their Counter. A counter is removed once it empties, and
     * so is its world map.
     */
    private final Map<World, Long2ObjectOpenHashMap<Counter>> counters = new IdentityHashMap<>();
    /**
     * Chunks whose mobs are already registered, so indexing a chunk again does not count its mobs
     * twice. unload removes the key, so a reloaded chunk is indexed afresh.
     */
    private final Map<World, LongOpenHashSet> indexedChunks = new IdentityHashMap<>();
    private final IdentityHashMap<Mob, State> tracked = new IdentityHashMap<>();
    /**
     * The round-robin order for sampling. unregister leaves mobs here, listed prevents duplicate
     * entries, and compactWhenNeeded prunes untracked ones.
     */
    private final List<Mob> entities = new ArrayList<>();
    private final Set<Mob> listed = Collections.newSetFromMap(new IdentityHashMap<>());
    private final ArrayDeque<Chunk> initialChunks = new ArrayDeque<>();
    public final Location locationBuffer = new Location(null, 0, 0, 0);
    private int cursor;

    public MobChunkTracker() {
        for (World world : Bukkit.getWorlds()) {
            for (Chunk chunk : world.getLoadedChunks()) {
                initialChunks.addLast(chunk);
            }
        }
    }

    /**
     * Checks the type limit, or the global limit when typeLimit is Integer.MAX_VALUE. A candidate
     * already counted in this chunk is subtracted first so it does not count against itself. For
     * example, with 5 counted mobs including the candidate, total becomes 4, so a global limit of
     * 5 is not reached.
     */
    public boolean reachesLimit(Mob candidate, Location location, int globalLimit, int typeLimit) {
        World world = location.getWorld();
        long chunkKey = chunkKey(location.getBlockX() >> 4, location.getBlockZ() >> 4);
        index(world, chunkKey);
        Counter counter = counter(world, chunkKey, false);
        if (counter == null) {
            // A missing counter means the chunk has no counted mobs, so only a limit of zero is
            // reached.
            return typeLimit == Integer.MAX_VALUE ? globalLimit == 0 : typeLimit == 0;
        }
        State state = tracked.get(candidate);
        boolean included = state != null && state.world == world && state.chunkKey == chunkKey;
        int typeOrdinal = candidate.getType().ordinal();
        int total = counter.total - (included ? 1 : 0);
        // Int2IntOpenHashMap.get yields 0 for a type with no entry, so absent types count as zero.
        int typeCount = counter.types.get(typeOrdinal) - (included && state.typeOrdinal == typeOrdinal ? 1 : 0);
        return typeLimit == Integer.MAX_VALUE ? total >= globalLimit : typeCount >= typeLimit;
    }

    public void register(Mob mob) {
        mob.getLocation(locationBuffer);
        register(mob, locationBuffer);
    }

    public void register(Mob mob, Location location) {
        World world = location.getWorld();
        long chunkKey = chunkKey(location.getBlockX() >> 4, location.getBlockZ() >> 4);
        State state = tracked.get(mob);
        // A mob that is already tracked is moved rather than counted twice.
        if (state != null) {
            move(state, world, chunkKey);
            return;
        }
        int typeOrdinal = mob.getType().ordinal();
        tracked.put(mob, new State(world, chunkKey, typeOrdinal));
        // The mob may still be listed from before an unregister, and listed stops it from being
        // appended to the list a second time.
        if (listed.add(mob)) {
            entities.add(mob);
        }
        increment(world, chunkKey, typeOrdinal);
    }

    public void unregister(Mob mob) {
        State state = tracked.remove(mob);
        if (state != null) {
            decrement(state.world, state.chunkKey, state.typeOrdinal);
        }
    }

    /**
     * States of mobs still recorded in this chunk are left as they are. decrement returns without
     * change once their counter is gone.
     */
    public void unload(Chunk chunk) {
        World world = chunk.getWorld();
        long key = chunkKey(chunk.getX(), chunk.getZ());
        LongOpenHashSet indexed = indexedChunks.get(world);
        if (indexed != null) {
            indexed.remove(key);
        }
        Long2ObjectOpenHashMap<Counter> worldCounters = counters.get(world);
        if (worldCounters != null) {
            worldCounters.remove(key);
        }
    }

    public void tick(MobChunkLimitConfig config) {
        indexInitialChunks(config.trackingChunksPerTick);
        compactWhenNeeded();
        int trackedMobs = tracked.size();
        if (trackedMobs == 0) {
            return;
        }
        // Ceiling division, so each tracked mob is sampled about once per
        // trackingSampleEveryTicks. The budget is then capped at the number of tracked mobs.
        long desired = ((long) trackedMobs * config.trackingIntervalTicks + config.trackingSampleEveryTicks - 1L)
                / config.trackingSampleEveryTicks;
        int budget = Math.min(trackedMobs, Math.clamp(desired, config.trackingMinEntitiesPerTick,
                config.trackingMaxEntitiesPerTick));
        for (int index = 0; index < budget; index++) {
            Mob mob = next();
            // Null means no listed mob is still tracked.
            if (mob == null) {
                return;
            }
            sample(mob);
        }
    }

    public void clear() {
        counters.clear();
        indexedChunks.clear();
        tracked.clear();
        entities.clear();
        listed.clear();
        initialChunks.clear();
        cursor = 0;
    }

    private void indexInitialChunks(int budget) {
        for (int index = 0; index < budget; index++) {
            Chunk chunk = initialChunks.pollFirst();
            if (chunk == null) {
                return;
            }
            if (chunk.isLoaded()) {
                index(chunk);
            }
        }
    }

    /**
     * Indexes a chunk on demand when a limit check touches it, but only if the chunk is loaded.
     * The key is split back into coordinates by reversing chunkKey.
     */
    private void index(World world, long key) {
        LongOpenHashSet indexed = indexedChunks.computeIfAbsent(world, ignored -> new LongOpenHashSet());
        if (indexed.contains(key)) {
            return;
        }
        int chunkX = (int) (key >> 32);
        // The int cast keeps the low 32 bits, which hold Z unchanged because X was shifted clear
        // of them.
        int chunkZ = (int) key;
        if (world.isChunkLoaded(chunkX, chunkZ)) {
            index(world.getChunkAt(chunkX, chunkZ));
        }
    }

    private void index(Chunk chunk) {
        World world = chunk.getWorld();
        long key = chunkKey(chunk.getX(), chunk.getZ());
        // add returns false for a chunk that is already indexed, so its entities are registered at
        // most once until unload forgets it.
        if (!indexedChunks.computeIfAbsent(world, ignored -> new LongOpenHashSet()).add(key)) {
            return;
        }
        for (Entity entity : chunk.getEntities()) {
            if (entity instanceof Mob mob) {
                register(mob);
            }
        }
    }

    private void sample(Mob mob) {
        // Dead or invalid mobs are dropped from the counts when their turn comes.
        if (!mob.isValid() || mob.isDead()) {
            unregister(mob);
            return;
        }
        mob.getLocation(locationBuffer);
        State state = tracked.get(mob);
        if (state != null) {
            move(state, locationBuffer.getWorld(),
                    chunkKey(locationBuffer.getBlockX() >> 4, locationBuffer.getBlockZ() >> 4));
        }
    }

    /**
     * Walks at most one full lap of the list from the cursor, skipping unregistered entries. A
     * list of only stale mobs therefore returns null instead of looping forever.
     */
    private Mob next() {
        int remaining = entities.size();
        while (remaining-- > 0) {
            if (cursor >= entities.size()) {
                cursor = 0;
            }
            Mob mob = entities.get(cursor++);
            if (tracked.containsKey(mob)) {
                return mob;
            }
        }
        return null;
    }

    private void move(State state, World world, long chunkKey) {
        if (state.world == world && state.chunkKey == chunkKey) {
            return;
        }
        // The old counter must be decremented before the State fields change, because its world
        // and key are read from the State.
        decrement(state.world, state.chunkKey, state.typeOrdinal);
        state.world = world;
        state.chunkKey = chunkKey;
        increment(world, chunkKey, state.typeOrdinal);
    }

    private void increment(World world, long key, int typeOrdinal) {
        Counter counter = counter(world, key, true);
        counter.total++;
        counter.types.addTo(typeOrdinal, 1);
    }

    private void decrement(World world, long key, int typeOrdinal) {
        Counter counter = counter(world, key, false);
        if (counter == null) {
            return;
        }
        counter.total--;
        // addTo returns the previous value, so subtracting 1 gives the count after this removal. A
        // type entry at zero or below is removed.
        int remaining = counter.types.addTo(typeOrdinal, -1) - 1;
        if (remaining <= 0) {
            counter.types.remove(typeOrdinal);
        }
        if (counter.total <= 0) {
            // worldCounters is non-null here because counter was found inside it.
            Long2ObjectOpenHashMap<Counter> worldCounters = counters.get(world);
            worldCounters.remove(key);
            if (worldCounters.isEmpty()) {
                counters.remove(world);
            }
        }
    }

    private Counter counter(World world, long key, boolean create) {
        Long2ObjectOpenHashMap<Counter> worldCounters = counters.get(world);
        if (worldCounters == null) {
            if (!create) {
                return null;
            }
            worldCounters = new Long2ObjectOpenHashMap<>();
            counters.put(world, worldCounters);
        }
        Counter counter = worldCounters.get(key);
        if (counter == null && create) {
            counter = new Counter();
            worldCounters.put(key, counter);
        }
        return counter;
    }

    private void compactWhenNeeded() {
        // Prunes only when the list grows past twice the tracked count plus 64, for example 264
        // entries for 100 tracked mobs, so stale entries are removed in batches.
        if (entities.size() <= tracked.size() * 2 + 64) {
            return;
        }
        // Pruned entries also leave listed, so those mobs can be appended again if they are
        // registered later.
        entities.removeIf(entity -> !tracked.containsKey(entity) && listed.remove(entity));
        if (cursor >= entities.size()) {
            cursor = 0;
        }
    }

    private long chunkKey(int x, int z) {
        return ((long) x << 32) ^ (z & 0xFFFFFFFFL);
    }

    private static final class Counter {
        /**
         * Maps each entity type ordinal to the number of mobs of that type. total is the sum over
         * all types.
         */
        private final Int2IntOpenHashMap types = new Int2IntOpenHashMap();
        private int total;
    }

    private static final class State {
        private World world;
        /**
         * World and chunk key record where the mob is counted now and change on move. The type
         * ordinal is fixed at registration.
         */
        private long chunkKey;
        private final int typeOrdinal;

        private State(World world, long chunkKey, int typeOrdinal) {
            this.world = world;
            this.chunkKey = chunkKey;
            this.typeOrdinal = typeOrdinal;
        }
    }
}
