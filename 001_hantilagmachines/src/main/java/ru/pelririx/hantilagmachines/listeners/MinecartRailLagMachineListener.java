/*
 * Detects minecart-and-rail lag machines in three ways and removes them. Placing a minecart item
 * on a rail and creating any minecart each trigger an immediate scan. Minecart update events are
 * sampled and counted per area, and a scan runs only once the weighted count reaches a threshold.
 * Any match goes through blockMachine, which quarantines the surrounding region keys, logs at most
 * once per cleanup cooldown, and schedules a task that removes nearby minecarts and rails and then
 * places a sign. The three in-memory maps are pruned lazily by cleanupMaps from the event
 * handlers, at most once per configured interval.
 */
package ru.pelririx.hantilagmachines.listeners;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Minecart;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.vehicle.VehicleCreateEvent;
import org.bukkit.event.vehicle.VehicleUpdateEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

import ru.pelririx.hantilagmachines.config.Config;
import ru.pelririx.hantilagmachines.hooks.WorldGuardHook;
import ru.pelririx.hantilagmachines.managers.LagLogManager;
import ru.pelririx.hantilagmachines.managers.LagMachineDatabase;
import ru.pelririx.hantilagmachines.managers.ProtectionSignManager;
import ru.pelririx.hantilagmachines.utils.AreaKey;
import ru.pelririx.hantilagmachines.utils.LagCheck;
import ru.pelririx.hantilagmachines.utils.LagMachineLog;
import ru.pelririx.hantilagmachines.utils.RegionKey;
import ru.pelririx.hantilagmachines.utils.WorldHeights;
import ru.pelririx.hantilagmachines.utils.activity.ActivityWindow;
import ru.pelririx.hantilagmachines.utils.activity.ActivityWindows;
import ru.pelririx.hantilagmachines.utils.cache.ExpiringMap;
import ru.pelririx.hantilagmachines.utils.quarantine.RegionQuarantine;
import ru.pelririx.hantilagmachines.utils.scanner.MinecartRailScanner;
import ru.pelririx.hantilagmachines.utils.stats.MinecartRailStats;
import ru.pelririx.hantilagmachines.utils.storage.BlockSnapshot;
import ru.pelririx.hantilagmachines.utils.storage.BlockSnapshots;
import ru.pelririx.hantilagmachines.utils.storage.EntitySnapshot;

public final class MinecartRailLagMachineListener implements Listener {
    private final JavaPlugin plugin;
    private final LagLogManager logManager;
    private final ProtectionSignManager signManager;
    private final LagMachineDatabase database;
    private final Config config;
    private final WorldGuardHook worldGuardHook;
    private final MinecartRailScanner scanner;
    /**
     * Per-area sample counters used by onVehicleUpdate; entries are created on the first sample in
     * an area and passed to ActivityWindows.expire with four window lengths in cleanupMaps.
     */
    private final Map<AreaKey, ActivityWindow> activityWindows = new HashMap<AreaKey, ActivityWindow>();
    /**
     * Maps region keys to a quarantine expiry time; it is filled by blockMachine and checked by
     * every event handler before any scan.
     */
    private final ExpiringMap<RegionKey> quarantineUntil = new ExpiringMap<RegionKey>();
    /**
     * Per-area deadline that keeps repeated detections at the same center from logging and
     * cleaning up again while the quarantine is still being refreshed.
     */
    private final ExpiringMap<AreaKey> cleanupCooldownUntil = new ExpiringMap<AreaKey>();
    /**
     * Starts at zero, so the first handled event always prunes the maps.
     */
    private long nextMapCleanupAt;

    public MinecartRailLagMachineListener(
            JavaPlugin plugin,
            LagLogManager logManager,
            ProtectionSignManager signManager,
            LagMachineDatabase database,
            Config config,
            WorldGuardHook worldGuardHook) {
        this.plugin = plugin;
        this.logManager = logManager;
        this.signManager = signManager;
        this.database = database;
        this.config = config;
        this.worldGuardHook = worldGuardHook;
        this.scanner = new MinecartRailScanner(config);
    }

    /**
     * Quarantines and cooldowns live only in these maps, so clearing them ends every active
     * quarantine.
     */
    public void onDisable() {
        activityWindows.clear();
        quarantineUntil.clear();
        cleanupCooldownUntil.clear();
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onMinecartPlace(PlayerInteractEvent event) {
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK || event.getClickedBlock() == null) {
            return;
        }

        ItemStack item = event.getItem();
        Block clicked = event.getClickedBlock();
        // Both the held item and the clicked block must be in the configured sets; any other click
        // passes through untouched.
        if (item == null || !config.materialsMinecartItems.contains(item.getType()) || !config.materialsRailTypes.contains(clicked.getType())) {
            return;
        }

        if (worldGuardHook.bypass(clicked, LagCheck.MINECART_RAIL)) {
            return;
        }

        long now = System.currentTimeMillis();
        cleanupMaps(now);
        // Inside a quarantined region placement is refused at once, without a scan.
        if (quarantineUntil.active(RegionKey.from(clicked), now)) {
            event.setCancelled(true);
            return;
        }

        MinecartRailStats stats = scanner.scan(clicked.getLocation(), 1);
        // If the surroundings do not match the spawn pattern, the placement goes ahead normally.
        if (stats.missesSpawnPattern(config)) {
            return;
        }

        // Cancelling comes before blockMachine, so the minecart is refused even when the cleanup
        // cooldown suppresses logging and removal.
        event.setCancelled(true);
        blockMachine(clicked, stats, now, config.reasonsMinecartRailPlace);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onVehicleCreate(VehicleCreateEvent event) {
        if (!(event.getVehicle() instanceof Minecart)) {
            return;
        }

        Location location = event.getVehicle().getLocation();
        if (worldGuardHook.bypass(location, LagCheck.MINECART_RAIL)) {
            return;
        }

        long now = System.currentTimeMillis();
        cleanupMaps(now);
        // In a quarantined region the creation is cancelled and the vehicle removed without a
        // scan.
        if (quarantineUntil.active(RegionKey.from(location), now)) {
            event.setCancelled(true);
            event.getVehicle().remove();
            return;
        }

        MinecartRailStats stats = scanner.scan(location, 1);
        if (stats.missesSpawnPattern(config)) {
            return;
        }

        event.setCancelled(true);
        event.getVehicle().remove();
        blockMachine(location.getBlock(), stats, now, config.reasonsMinecartRailCreate);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onVehicleUpdate(VehicleUpdateEvent event) {
        if (!(event.getVehicle() instanceof Minecart)) {
            return;
        }

        Minecart minecart = (Minecart) event.getVehicle();
        // Most updates are skipped before any other work; see skipVehicleSample.
        if (skipVehicleSample(minecart)) {
            return;
        }

        Location location = minecart.getLocation();
        if (worldGuardHook.bypass(location, LagCheck.MINECART_RAIL)) {
            return;
        }

        long now = System.currentTimeMillis();
        cleanupMaps(now);
        if (quarantineUntil.active(RegionKey.from(location), now)) {
            minecart.remove();
            return;
        }

        AreaKey areaKey = AreaKey.from(location);
        ActivityWindow window = activityWindows.get(areaKey);
        if (window == null) {
            window = new ActivityWindow(now);
            activityWindows.put(areaKey, window);
        }

        // The window restarts rather than slides. Example: with a 5000 ms window and startedAt
        // 1000, a sample at 6500 restarts counting at 6500.
        if (now - window.startedAt > config.minecartActiveWindowMillis) {
            window.reset(now);
        }

        // Each sampled update adds the configured weight. Example: with weight 4 and a threshold
        // of 40, ten sampled updates inside one window trigger a scan.
        window.events += config.minecartActiveSampleWeight;
        if (window.events < config.minecartActiveEventsToScan) {
            return;
        }

        MinecartRailStats stats = scanner.scan(location, 0);
        // A failed scan resets the window, so another scan needs a full threshold of new samples.
        if (!stats.matchesActivePattern(config)) {
            window.reset(now);
            return;
        }

        // After a match the window is not reset; later updates here hit the quarantine check above
        // and their minecarts are removed.
        blockMachine(location.getBlock(), stats, now, config.reasonsMinecartRailActive);
    }

    /**
     * Samples a minecart only when ticksLived plus entityId is a multiple of everyTicks, so carts
     * with different ids are sampled on different ticks. Example: everyTicks 5 and id 12 give
     * (3+12) mod 5 = 0, so the cart is sampled at tick 3 and skipped at tick 4. Values of 1 or
     * less disable skipping.
     */
    private boolean skipVehicleSample(Minecart minecart) {
        int everyTicks = config.minecartActiveSampleEveryTicks;
        return everyTicks > 1 && Math.floorMod(minecart.getTicksLived() + minecart.getEntityId(), everyTicks) != 0;
    }

    /**
     * The quarantine is refreshed on every detection, even during the cooldown, so repeated
     * triggers extend it; logging and removal happen at most once per center area per cooldown.
     */
    private void blockMachine(Block center, MinecartRailStats stats, long now, String reason) {
        RegionQuarantine.markFullHeight(
                center,
                config.minecartQuarantineRadiusXz,
                now + config.minecartQuarantineMillis,
                quarantineUntil
        );

        AreaKey centerKey = AreaKey.from(center);
        if (cleanupCooldownUntil.active(centerKey, now)) {
            return;
        }
        cleanupCooldownUntil.put(centerKey, now + config.minecartCleanupCooldownMillis);

        LagMachineLog log = logManager.logMachine(
                config.titlesMinecartRail,
                center,
                stats.toDetectionDetails(config, reason));

        // Removal runs in a scheduler task; the log entry is created first, so its id can tag the
        // saved snapshots.
        Bukkit.getScheduler().runTask(plugin, () -> removeMachine(center, stats, log));
    }

    /**
     * Minecarts are removed first, then rails; the warning reports both counts, and the sign is
     * placed last.
     */
    private void removeMachine(Block center, MinecartRailStats stats, LagMachineLog log) {
        int removedMinecarts = removeMinecarts(center.getLocation(), log);
        int removedRails = removeRails(center, log);

        logManager.warning(logManager.formatMachine(
                config.loggerMinecartRailBlocked,
                center,
                log,
                "{removedMinecarts}", String.valueOf(removedMinecarts),
                "{removedRails}", String.valueOf(removedRails),
                "{details}", stats.toLogDetails(config)));

        signManager.place(center, log);
    }

    /**
     * Collects minecarts in the configured box up to the cap, hands their snapshots to the
     * database under the log id, then removes the entities and returns how many were taken.
     */
    private int removeMinecarts(Location center, LagMachineLog log) {
        List<EntitySnapshot> snapshots = new ArrayList<EntitySnapshot>();
        List<Entity> entities = new ArrayList<Entity>();
        World world = center.getWorld();
        for (Entity entity : world.getNearbyEntities(
                center,
                config.minecartCleanupRadiusXz,
                config.minecartCleanupRadiusY,
                config.minecartCleanupRadiusXz)) {
            if (!(entity instanceof Minecart)) {
                continue;
            }
            snapshots.add(EntitySnapshot.from(entity));
            entities.add(entity);
            // The cap is checked after adding, so a cap of zero or less still takes one minecart.
            if (snapshots.size() >= config.minecartMaxRemovedMinecarts) {
                break;
            }
        }

        // Snapshots are built before any entity is removed, so the saved data reflects the
        // minecarts as they stood.
        database.saveEntitiesAsync(log.id(), snapshots);

        for (Entity entity : entities) {
            entity.remove();
        }
        return snapshots.size();
    }

    private int removeRails(Block center, LagMachineLog log) {
        World world = center.getWorld();
        // The vertical range is clamped to the world's height limits. Example: center y 2 with
        // radius 4 in a world whose minimum is 0 gives minY 0.
        int minY = Math.max(WorldHeights.min(world), center.getY() - config.minecartCleanupRadiusY);
        int maxY = Math.min(WorldHeights.maxBlockY(world), center.getY() + config.minecartCleanupRadiusY);
        List<BlockSnapshot> snapshots = new ArrayList<BlockSnapshot>();

        // Visits (2r+1)² columns over the clamped height. Example: radiusXz 3 and radiusY 2 give
        // 7·5·7 = 245 blocks.
        for (int x = center.getX() - config.minecartCleanupRadiusXz; x <= center.getX() + config.minecartCleanupRadiusXz; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = center.getZ() - config.minecartCleanupRadiusXz; z <= center.getZ() + config.minecartCleanupRadiusXz; z++) {
                    Block block = world.getBlockAt(x, y, z);
                    if (!config.materialsRailTypes.contains(block.getType())) {
                        continue;
                    }

                    snapshots.add(BlockSnapshot.from(block));
                    // At the cap, scanning stops and the blocks found so far go to
                    // BlockSnapshots.removeSaved, whose result is reported as the removed count.
                    if (snapshots.size() >= config.minecartMaxRemovedRails) {
                        return BlockSnapshots.removeSaved(database, log, snapshots);
                    }
                }
            }
        }
        return BlockSnapshots.removeSaved(database, log, snapshots);
    }

    private void cleanupMaps(long now) {
        if (now < nextMapCleanupAt) {
            return;
        }
        nextMapCleanupAt = now + config.minecartMapCleanupIntervalMillis;
        // Activity windows are allowed four window lengths before ActivityWindows.expire may drop
        // them, while quarantine and cooldown entries expire at their own deadlines.
        ActivityWindows.expire(activityWindows, config.minecartActiveWindowMillis * 4L, now);
        quarantineUntil.expire(now);
        cleanupCooldownUntil.expire(now);
    }
}
