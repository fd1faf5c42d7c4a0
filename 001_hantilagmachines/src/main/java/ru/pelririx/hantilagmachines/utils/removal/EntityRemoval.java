/*
 * Finds entities of a given class in a box around a location, optionally filtered, and records a
 * snapshot of each. It passes the snapshots to the database under the log's id, then removes each
 * entity after an optional callback. Returns the number of entities snapshotted.
 */
package ru.pelririx.hantilagmachines.utils.removal;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;

import ru.pelririx.hantilagmachines.storage.LagMachineDatabase;
import ru.pelririx.hantilagmachines.utils.LagMachineLog;
import ru.pelririx.hantilagmachines.utils.snapshot.EntitySnapshot;

public final class EntityRemoval {

    /**
     * Same as the full overload, with no filter and no pre-removal callback.
     */
    public static <T extends Entity> int removeSaved(LagMachineDatabase database, LagMachineLog log, Location center, double radiusXz, double radiusY, Class<T> type, int maxRemoved) {
        return removeSaved(database, log, center, radiusXz, radiusY, type, maxRemoved, null, null);
    }

    public static <T extends Entity> int removeSaved(LagMachineDatabase database, LagMachineLog log, Location center, double radiusXz, double radiusY, Class<T> type, int maxRemoved, Predicate<T> filter, Consumer<T> beforeRemove) {
        List<EntitySnapshot> snapshots = new ArrayList<>();
        List<T> entities = new ArrayList<>();
        World world = center.getWorld();

        // radiusXz and radiusY are the box's half-extents on each axis.
        for (Entity entity : world.getNearbyEntities(center, radiusXz, radiusY, radiusXz)) {
            if (!type.isInstance(entity)) {
                continue;
            }

            T typed = type.cast(entity);
            if (filter != null && !filter.test(typed)) {
                continue;
            }

            snapshots.add(EntitySnapshot.from(typed));
            entities.add(typed);
            // The cap is checked after adding, so maxRemoved of 0 or less still takes one entity.
            if (snapshots.size() >= maxRemoved) {
                break;
            }
        }

        // Saving is requested before any entity is removed; snapshots were already taken as each
        // entity was collected.
        database.saveEntitiesAsync(log.id(), snapshots);
        for (T entity : entities) {
            if (beforeRemove != null) {
                beforeRemove.accept(entity);
            }
            entity.remove();
        }

        return snapshots.size();
    }
}
