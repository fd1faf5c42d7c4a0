/*
 * Sets blocks to air and removes entities on the server main thread, spreading long lists over
 * several ticks. A public call made off the main thread reschedules itself there. A list no longer
 * than the per-tick limit is handled at once. A longer list goes to a repeating task that works
 * through one slice per run and cancels itself at the end. The limits and interval are static
 * state that configure sets.
 */
package ru.pelririx.hantilagmachines.utils.removal;

import java.util.List;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

import ru.pelririx.hantilagmachines.utils.snapshot.BlockSnapshot;

public final class RemovalBatcher {
    private static int blocksPerTick = 300;
    private static int entitiesPerTick = 80;
    private static long intervalTicks = 1L;

    /**
     * Each value is clamped to at least 1, so a zero or negative setting can neither stop a batch
     * from advancing nor make the interval zero.
     */
    public static void configure(int blocks, int entities, int interval) {
        blocksPerTick = Math.max(1, blocks);
        entitiesPerTick = Math.max(1, entities);
        intervalTicks = Math.max(1L, interval);
    }

    public static void removeBlocks(List<BlockSnapshot> snapshots) {
        if (snapshots.isEmpty()) {
            return;
        }

        JavaPlugin plugin = JavaPlugin.getProvidingPlugin(RemovalBatcher.class);
        if (!Bukkit.isPrimaryThread()) {
            // The same list is handed to the main-thread call, so it must stay unchanged until the
            // removal has run.
            Bukkit.getScheduler().runTask(plugin, () -> removeBlocks(snapshots));
            return;
        }

        if (snapshots.size() <= blocksPerTick) {
            removeBlockRange(snapshots, 0, snapshots.size());
            return;
        }

        new BukkitRunnable() {
            private int index;

            @Override
            public void run() {
                // With 700 snapshots and a limit of 300, the runs clear 0–300, 300–600 and
                // 600–700, and the task cancels after the third run. The limit is read again on
                // each run, so a configure call affects batches already in progress.
                int end = Math.min(index + blocksPerTick, snapshots.size());
                removeBlockRange(snapshots, index, end);
                index = end;
                if (index >= snapshots.size()) {
                    cancel();
                }
            }
        }.runTaskTimer(plugin, 0L, intervalTicks);
    }

    public static <T extends Entity> void removeEntities(List<T> entities, Consumer<T> beforeRemove) {
        if (entities.isEmpty()) {
            return;
        }

        JavaPlugin plugin = JavaPlugin.getProvidingPlugin(RemovalBatcher.class);
        if (!Bukkit.isPrimaryThread()) {
            Bukkit.getScheduler().runTask(plugin, () -> removeEntities(entities, beforeRemove));
            return;
        }

        if (entities.size() <= entitiesPerTick) {
            removeEntityRange(entities, beforeRemove, 0, entities.size());
            return;
        }

        new BukkitRunnable() {
            private int index;

            @Override
            public void run() {
                int end = Math.min(index + entitiesPerTick, entities.size());
                removeEntityRange(entities, beforeRemove, index, end);
                index = end;
                if (index >= entities.size()) {
                    cancel();
                }
            }
        }.runTaskTimer(plugin, 0L, intervalTicks);
    }

    private static void removeBlockRange(List<BlockSnapshot> snapshots, int start, int end) {
        for (int i = start; i < end; i++) {
            BlockSnapshot snapshot = snapshots.get(i);
            World world = Bukkit.getWorld(snapshot.world());
            if (world != null) {
                // A snapshot is skipped if Bukkit finds no world for it. Passing false tells
                // setType not to apply physics.
                world.getBlockAt(snapshot.x(), snapshot.y(), snapshot.z()).setType(Material.AIR, false);
            }
        }
    }

    private static <T extends Entity> void removeEntityRange(List<T> entities, Consumer<T> beforeRemove, int start, int end) {
        for (int i = start; i < end; i++) {
            T entity = entities.get(i);
            // An entry is skipped if it is null or no longer valid, for example if it was removed
            // after the list was built, so the optional beforeRemove hook only sees live entities.
            if (entity != null && entity.isValid()) {
                if (beforeRemove != null) {
                    beforeRemove.accept(entity);
                }
                entity.remove();
            }
        }
    }
}
