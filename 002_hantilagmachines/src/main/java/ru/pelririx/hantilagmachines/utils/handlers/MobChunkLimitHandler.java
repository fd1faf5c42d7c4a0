/*
 * Caps how many mobs may stay in a chunk, overall and per entity type, by cancelling spawns that
 * would reach a limit. handleSpawn checks the WorldGuard bypass, then asks the tracker whether the
 * chunk reaches limitPerChunk or the type's limit. The add, remove and chunk-unload handlers keep
 * the tracker's counts in step with the world, and a timer passes the config to tracker.tick. Each
 * invalid type name in the config is warned about once at construction, and onDisable cancels the
 * timer and clears the tracker.
 */
package ru.pelririx.hantilagmachines.utils.handlers;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.entity.Mob;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

import ru.pelririx.hantilagmachines.config.mob.MobChunkLimitConfig;
import ru.pelririx.hantilagmachines.hooks.WorldGuardHook;
import ru.pelririx.hantilagmachines.managers.LagLogManager;
import ru.pelririx.hantilagmachines.utils.enums.LagCheck;
import ru.pelririx.hantilagmachines.utils.tracking.MobChunkTracker;

public final class MobChunkLimitHandler {

    private final MobChunkLimitConfig config;
    private final WorldGuardHook worldGuardHook;
    private final MobChunkTracker tracker = new MobChunkTracker();
    private final BukkitTask trackingTask;

    public MobChunkLimitHandler(
        JavaPlugin plugin,
        MobChunkLimitConfig config,
        LagLogManager logManager,
        WorldGuardHook worldGuardHook
    ) {
        this.config = config;
        this.worldGuardHook = worldGuardHook;
        // First run after 1 tick, then every trackingIntervalTicks on the main thread.
        this.trackingTask = Bukkit.getScheduler().runTaskTimer(
            plugin, this::trackingTick, 1L, config.trackingIntervalTicks);

        for (String invalidType : config.invalidTypes) {
            logManager.warning(config.loggerInvalidEntityType
                .replace("{entityType}", invalidType));
        }
    }

    public void handleSpawn(EntitySpawnEvent event, Mob mob) {
        Location location = mob.getLocation(this.tracker.locationBuffer);
        if (this.worldGuardHook.bypass(location, LagCheck.MOB_CHUNK_LIMIT)) return;

        // Types without an entry get Integer.MAX_VALUE, so only limitPerChunk can stop them.
        int typeLimit = this.config.typeLimits.getOrDefault(
            mob.getType(), Integer.MAX_VALUE);
        if (this.tracker.reachesLimit(mob, location,
            this.config.limitPerChunk, typeLimit)) {
            event.setCancelled(true);
            // Unregistering after cancelling keeps a mob that never spawned out of the counts.
            this.tracker.unregister(mob);
            return;
        }

        // Reuses the location already read into the buffer instead of reading it again.
        this.tracker.register(mob, location);
    }

    public void handleEntityAdd(Mob mob) {
        this.tracker.register(mob);
    }

    public void handleEntityRemove(Mob mob) {
        this.tracker.unregister(mob);
    }

    public void handleChunkUnload(Chunk chunk) {
        this.tracker.unload(chunk);
    }

    public void onDisable() {
        this.trackingTask.cancel();
        this.tracker.clear();
    }

    private void trackingTick() {
        this.tracker.tick(this.config);
    }
}
