/*
 * Samples tracked boats on a repeating scheduler task. Each run passes the current time to the
 * maintenance callback and indexes a few more of the chunks that were loaded at construction. It
 * then hands a budgeted share of the boats to the inspector. TrackedEntities holds the boat list
 * and its round-robin cursor, so each run continues where the previous one stopped.
 */
package ru.pelririx.hantilagmachines.utils.tracking;

import java.util.function.LongConsumer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Boat;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

import ru.pelririx.hantilagmachines.config.boat.BoatBubbleConfig;

public final class BoatTracker {
    private final TrackedEntities<Boat> boats = new TrackedEntities<>(Boat.class);
    private final BoatBubbleConfig config;
    private final LongConsumer maintenance;
    private final Inspector inspector;
    private final BukkitTask task;
    private final int minimumBoats;
    public final Location locationBuffer = boats.locationBuffer;

    public BoatTracker(JavaPlugin plugin, BoatBubbleConfig config, LongConsumer maintenance, Inspector inspector) {
        this.config = config;
        this.maintenance = maintenance;
        this.inspector = inspector;
        // Runs skip inspection below this count. It is the smallest of the three configured
        // thresholds, so inspection runs once the tracked count reaches any one of them.
        this.minimumBoats = Math.min(config.closeClusterMaxBoats + 1, Math.min(config.activeMinBoats,
                config.activeMinAnyBoats));
        // The first run comes after one tick, then one every trackingIntervalTicks. The task is
        // kept only so shutdown can cancel it.
        this.task = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 1L, config.trackingIntervalTicks);
    }

    public void register(Boat boat) {
        boats.register(boat);
    }

    public void unregister(Boat boat) {
        boats.unregister(boat);
    }

    public void shutdown() {
        task.cancel();
        boats.clear();
    }

    private void tick() {
        long now = System.currentTimeMillis();
        maintenance.accept(now);
        boats.indexChunks(config.trackingChunksPerTick);
        int trackedBoats = boats.size();
        if (trackedBoats < minimumBoats) {
            return;
        }
        // Ceiling division, so each boat is visited about once per activeSampleEveryTicks. For
        // example, 50 boats, an interval of 5 and a sample period of 20 give (250 + 19) / 20 = 13
        // per run before clamping.
        long desired = ((long) trackedBoats * config.trackingIntervalTicks + config.activeSampleEveryTicks - 1L)
                / config.activeSampleEveryTicks;
        int budget = Math.min(trackedBoats, Math.clamp(desired, config.trackingMinEntitiesPerTick,
                config.trackingMaxEntitiesPerTick));
        for (int index = 0; index < budget; index++) {
            Boat boat = boats.next();
            // next returns null for boats that are no longer tracked, valid or alive, and such
            // slots still use up the budget.
            if (boat != null) {
                inspector.inspect(boat, now);
            }
        }
    }

    @FunctionalInterface
    public interface Inspector {
        void inspect(Boat boat, long now);
    }
}
