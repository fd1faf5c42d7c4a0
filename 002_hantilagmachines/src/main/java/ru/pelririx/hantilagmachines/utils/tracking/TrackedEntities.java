/*
 * Keeps a round-robin list of entities of one class for budgeted sampling. Entities enter through
 * register, or through indexChunks, which scans a queue of chunks loaded at construction a budget
 * at a time. unregister only marks an entity untracked. next hands entities out in list order and
 * returns null for stale ones. At the end of each lap it prunes the list and raises the
 * completedSweep flag.
 */
package ru.pelririx.hantilagmachines.utils.tracking;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;

public final class TrackedEntities<T extends Entity> {
    private final Class<T> type;
    private final List<T> entities = new ArrayList<>();
    /**
     * tracked is the live set counted by size. listed mirrors the list contents, so an entity
     * unregistered and then registered again is not appended twice.
     */
    private final Set<T> tracked = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Set<T> listed = Collections.newSetFromMap(new IdentityHashMap<>());
    private final ArrayDeque<Chunk> initialChunks = new ArrayDeque<>();
    public final Location locationBuffer = new Location(null, 0, 0, 0);
    private int cursor;
    private boolean completedSweep;

    public TrackedEntities(Class<T> type) {
        this.type = type;
        for (World world : Bukkit.getWorlds()) {
            Collections.addAll(initialChunks, world.getLoadedChunks());
        }
    }

    public void register(T entity) {
        if (entity != null && tracked.add(entity) && listed.add(entity)) {
            entities.add(entity);
        }
    }

    public void unregister(T entity) {
        tracked.remove(entity);
    }

    public void indexChunks(int budget) {
        // The budget counts chunks, including unloaded ones that are skipped.
        for (int index = 0; index < budget; index++) {
            Chunk chunk = initialChunks.pollFirst();
            if (chunk == null) {
                return;
            }
            if (!chunk.isLoaded()) {
                continue;
            }
            for (Entity entity : chunk.getEntities()) {
                if (type.isInstance(entity)) {
                    register(type.cast(entity));
                }
            }
        }
    }

    public int size() {
        return tracked.size();
    }

    public T next() {
        // The flag only describes the latest call, so completedSweep must be read right after
        // next.
        completedSweep = false;
        if (entities.isEmpty()) {
            return null;
        }
        if (cursor >= entities.size()) {
            cursor = 0;
        }
        T entity = entities.get(cursor++);
        // Taking the last entry ends a lap: the cursor wraps, stale entries are pruned and the
        // flag is set. With three entries, for example, this happens when index 2 is taken.
        if (cursor >= entities.size()) {
            cursor = 0;
            compact();
            completedSweep = true;
        }
        if (tracked.contains(entity) && entity.isValid() && !entity.isDead()) {
            return entity;
        }
        // A stale entry is untracked here and leaves the list at the next compact.
        tracked.remove(entity);
        return null;
    }

    public boolean completedSweep() {
        return completedSweep;
    }

    public void clear() {
        entities.clear();
        tracked.clear();
        listed.clear();
        initialChunks.clear();
        cursor = 0;
        completedSweep = false;
    }

    private void compact() {
        entities.removeIf(entity -> {
            // The same staleness test as next, so entities that died mid-lap are dropped even if
            // nobody unregistered them.
            boolean remove = !tracked.contains(entity) || !entity.isValid() || entity.isDead();
            if (remove) {
                tracked.remove(entity);
                listed.remove(entity);
            }
            return remove;
        });
    }
}
