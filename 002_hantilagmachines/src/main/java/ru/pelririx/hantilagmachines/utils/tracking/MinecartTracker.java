/*
 * Counts tracked minecarts per chunk, grouped by world, by sampling a budgeted slice of them on
 * each tick call; nearbyMinecarts reads those counts. A tick returns true only when the
 * round-robin cursor wraps during that call, meaning every listed minecart has come up once since
 * the previous wrap. completeSweep then empties the counts so the next sweep starts from zero.
 * Dropping below the configured minimum also empties them.
 */
package ru.pelririx.hantilagmachines.utils.tracking;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.IdentityHashMap;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Minecart;

import ru.pelririx.hantilagmachines.config.Config;

public final class MinecartTracker {
    private final TrackedEntities<Minecart> tracked = new TrackedEntities<>(Minecart.class);
    /**
     * Maps each world to chunk keys and the number of minecarts sampled in that chunk during the
     * current sweep. Clearing empties the per-world maps but keeps the world entries.
     */
    public final Map<World, Long2ObjectOpenHashMap<MinecartAreaSample>> areas = new IdentityHashMap<>();
    public final Location locationBuffer = tracked.locationBuffer;

    public void register(Minecart minecart) {
        tracked.register(minecart);
    }

    public void unregister(Minecart minecart) {
        tracked.unregister(minecart);
    }

    public void indexChunks(int budget) {
        tracked.indexChunks(budget);
    }

    public int size() {
        return tracked.size();
    }

    public boolean tick(Config config) {
        indexChunks(config.minecartTrackingChunksPerTick);
        int trackedMinecarts = size();
        if (trackedMinecarts < config.minecartActiveMinMinecarts) {
            clearAreaSamples();
            return false;
        }
        long desiredBudget = ((long) trackedMinecarts * config.minecartTrackingIntervalTicks
                + config.minecartActiveSampleEveryTicks - 1L) / config.minecartActiveSampleEveryTicks;
        // The budget is not capped by the tracked count. Instead the loop stops as soon as a sweep
        // completes, after the minecart that ended it has been sampled.
        int budget = Math.clamp(desiredBudget, config.minecartTrackingMinEntitiesPerTick,
                config.minecartTrackingMaxEntitiesPerTick);
        for (int index = 0; index < budget; index++) {
            Minecart minecart = tracked.next();
            if (minecart != null) {
                sample(minecart);
            }
            // The check follows sample, so the minecart whose turn closed the lap is already
            // counted when true is returned.
            if (tracked.completedSweep()) {
                return true;
            }
        }
        return false;
    }

    public int nearbyMinecarts(MinecartAreaSample center, int radiusBlocks) {
        Long2ObjectOpenHashMap<MinecartAreaSample> worldAreas = areas.get(center.world);
        // Rounds the radius up to whole chunks. For example, 20 blocks gives (20 + 15) >> 4 = 2,
        // so a 5 by 5 square of chunks around the center is summed.
        int chunkRadius = (radiusBlocks + 15) >> 4;
        int total = 0;
        for (int x = center.chunkX - chunkRadius; x <= center.chunkX + chunkRadius; x++) {
            for (int z = center.chunkZ - chunkRadius; z <= center.chunkZ + chunkRadius; z++) {
                MinecartAreaSample nearby = worldAreas.get(areaKey(x, z));
                if (nearby != null) {
                    total += nearby.minecarts;
                }
            }
        }
        return total;
    }

    public void completeSweep() {
        clearAreaSamples();
    }

    private void sample(Minecart minecart) {
        minecart.getLocation(locationBuffer);
        World world = locationBuffer.getWorld();
        int chunkX = locationBuffer.getBlockX() >> 4;
        int chunkZ = locationBuffer.getBlockZ() >> 4;
        Long2ObjectOpenHashMap<MinecartAreaSample> worldAreas = areas.computeIfAbsent(world,
                ignored -> new Long2ObjectOpenHashMap<>());
        long key = areaKey(chunkX, chunkZ);
        MinecartAreaSample sample = worldAreas.get(key);
        if (sample == null) {
            sample = new MinecartAreaSample(locationBuffer);
            worldAreas.put(key, sample);
        }
        // Each sampled minecart adds one to its chunk, so a count only covers minecarts sampled
        // since the last clear.
        sample.minecarts++;
    }

    public void clear() {
        tracked.clear();
        areas.clear();
    }

    private long areaKey(int x, int z) {
        // Chunk X goes in the high 32 bits and Z in the low 32. Masking stops a negative Z from
        // sign-extending over X, so (1, -1) and (0, -1) get distinct keys.
        return ((long) x << 32) ^ (z & 0xFFFFFFFFL);
    }

    private void clearAreaSamples() {
        for (Long2ObjectOpenHashMap<MinecartAreaSample> worldAreas : areas.values()) {
            worldAreas.clear();
        }
    }
}
