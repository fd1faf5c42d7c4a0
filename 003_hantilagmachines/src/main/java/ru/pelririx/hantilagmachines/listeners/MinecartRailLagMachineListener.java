/*
 * Detects minecart-and-rail lag machines and takes them apart. Three handlers watch minecart-item
 * placement on rails, minecart vehicle creation, and minecart update ticks. Each handler first
 * checks the region quarantine, then asks MinecartRailScanner for stats, and on a pattern match
 * calls blockMachine. blockMachine quarantines regions around the center, then logs the machine at
 * most once per area cooldown. It schedules removeMachine, which deletes nearby minecarts and
 * rails up to configured caps and places a protection sign. All handlers share the three maps, and
 * cleanupMaps prunes them lazily.
 */
package ru.pelririx.hantilagmachines.listeners;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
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
import ru.pelririx.hantilagmachines.managers.LagLogManager;
import ru.pelririx.hantilagmachines.managers.ProtectionSignManager;
import ru.pelririx.hantilagmachines.utils.AreaKey;
import ru.pelririx.hantilagmachines.utils.LagMachineLog;
import ru.pelririx.hantilagmachines.utils.RegionKey;
import ru.pelririx.hantilagmachines.utils.WorldHeights;
import ru.pelririx.hantilagmachines.utils.activity.ActivityWindow;
import ru.pelririx.hantilagmachines.utils.activity.ActivityWindows;
import ru.pelririx.hantilagmachines.utils.cache.ExpiringMap;
import ru.pelririx.hantilagmachines.utils.quarantine.RegionQuarantine;
import ru.pelririx.hantilagmachines.utils.scanner.MinecartRailScanner;
import ru.pelririx.hantilagmachines.utils.stats.MinecartRailStats;

public final class MinecartRailLagMachineListener implements Listener {

    private final JavaPlugin plugin;
    private final LagLogManager logManager;
    private final ProtectionSignManager signManager;
    private final Config config;
    private final MinecartRailScanner scanner;

    /**
     * Counts minecart update events per area within a time window. Entries are created by
     * onVehicleUpdate and leave only through cleanupMaps or onDisable.
     */
    private final Map<AreaKey, ActivityWindow> activityWindows = new HashMap<>();
    /**
     * Holds quarantine expiry times per region. While an entry is active, placement and creation
     * are cancelled and updating minecarts are removed, all without scanning.
     */
    private final ExpiringMap<RegionKey> quarantineUntil = new ExpiringMap<>();
    /**
     * Holds per-area expiry times that keep repeated detections from logging and removing the same
     * machine again. Quarantine is still refreshed on each detection.
     */
    private final ExpiringMap<AreaKey> cleanupCooldownUntil = new ExpiringMap<>();

    /**
     * Starts at 0, so the first call to cleanupMaps always prunes.
     */
    private long nextMapCleanupAt;

    public MinecartRailLagMachineListener(JavaPlugin plugin, LagLogManager logManager, ProtectionSignManager signManager, Config config) {
        this.plugin = plugin;
        this.logManager = logManager;
        this.signManager = signManager;
        this.config = config;
        this.scanner = new MinecartRailScanner(config);
    }

    /**
     * Drops all tracked state at once; otherwise entries leave only through expiry.
     */
    public void onDisable() {
        activityWindows.clear();
        quarantineUntil.clear();
        cleanupCooldownUntil.clear();
    }

    /**
     * HIGHEST priority with ignoreCancelled skips interactions that an earlier handler has already
     * cancelled.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onMinecartPlace(PlayerInteractEvent event) {
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }
        Block block = event.getClickedBlock();
        if (block == null) {
            return;
        }
        ItemStack item = event.getItem();
        // The item is null for an empty hand; only configured minecart items used on configured
        // rail types go on to a scan.
        if (item == null || !config.materials_minecartItems.contains(item.getType())) {
            return;
        }
        if (!config.materials_railTypes.contains(block.getType())) {
            return;
        }
        long now = System.currentTimeMillis();
        cleanupMaps(now);

        // A click inside a quarantined region is refused outright, with no scan and no new log.
        if (quarantineUntil.active(RegionKey.from(block), now)) {
            event.setCancelled(true);
            return;
        }

        MinecartRailStats stats = scanner.scan(block.getLocation(), 1);
        // When the scan around the clicked rail does not fit the spawn pattern, the placement goes
        // ahead untouched.
        if (stats.missesSpawnPattern(config)) {
            return;
        }
        // The event is cancelled before blockMachine runs, so the minecart is never placed.
        event.setCancelled(true);
        blockMachine(block, stats, now, config.reasons_minecartRailPlace);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onVehicleCreate(VehicleCreateEvent event) {
        if (!(event.getVehicle() instanceof Minecart)) {
            return;
        }
        Location location = event.getVehicle().getLocation();
        long now = System.currentTimeMillis();
        cleanupMaps(now);

        // In quarantine both steps are taken: the creation is cancelled and the vehicle entity is
        // removed.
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
        // The vehicle is removed as well as the event being cancelled, so no minecart is left
        // behind from this creation.
        event.getVehicle().remove();
        blockMachine(location.getBlock(), stats, now, config.reasons_minecartRailCreate);
    }

    /**
     * This handler runs on every minecart update, so the activity window throttles scanning before
     * any scan happens.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onVehicleUpdate(VehicleUpdateEvent event) {
        if (!(event.getVehicle() instanceof Minecart)) {
            return;
        }
        Location location = event.getVehicle().getLocation();
        long now = System.currentTimeMillis();
        cleanupMaps(now);

        if (quarantineUntil.active(RegionKey.from(location), now)) {
            // Minecarts that move inside a quarantined region are deleted on their next update.
            event.getVehicle().remove();
            return;
        }

        // Example: with activeWindowMillis 1000 and activeEventsToScan 200, a scan runs only once
        // the area has seen 200 updates since its window started. A window older than 1000 ms is
        // restarted first.
        ActivityWindow window = activityWindows.computeIfAbsent(AreaKey.from(location), key -> new ActivityWindow(now));
        if (now - window.startedAt > config.minecart_activeWindowMillis) {
            window.reset(now);
        }
        window.events++;
        if (window.events < config.minecart_activeEventsToScan) {
            return;
        }

        MinecartRailStats stats = scanner.scan(location, 0);
        if (!stats.matchesActivePattern(config)) {
            // A failed scan resets the window, so the next scan needs a fresh run of events. A
            // match leaves the window as it is.
            window.reset(now);
            return;
        }
        blockMachine(location.getBlock(), stats, now, config.reasons_minecartRailActive);
    }

    /**
     * Quarantine is applied on every detection, even during the cleanup cooldown. Logging, removal
     * and the sign happen at most once per cooldown for the area.
     */
    private void blockMachine(Block center, MinecartRailStats stats, long now, String reason) {
        RegionQuarantine.markFullHeight(
                center,
                config.minecart_quarantineRadiusXz,
                now + config.minecart_quarantineMillis,
                quarantineUntil
        );

        AreaKey centerKey = AreaKey.from(center);
        if (cleanupCooldownUntil.active(centerKey, now)) {
            return;
        }
        // The cooldown is stored before the task is scheduled, so detections that arrive before
        // the task runs do not schedule duplicate removals.
        cleanupCooldownUntil.put(centerKey, now + config.minecart_cleanupCooldownMillis);

        LagMachineLog log = logManager.logMachine(
                config.titles_minecartRail,
                center,
                stats.toDetectionDetails(config, reason)
        );
        // Removal runs as a scheduler task on the main thread after this handler returns, so the
        // world is not edited while the current event is still being handled.
        Bukkit.getScheduler().runTask(plugin, () -> removeMachine(center, stats, log));
    }

    private void removeMachine(Block center, MinecartRailStats stats, LagMachineLog log) {
        // The counts returned here fill the {removed_minecarts} and {removed_rails} placeholders
        // in the warning.
        int removedMinecarts = removeMinecarts(center.getLocation());
        int removedRails = removeRails(center);

        logManager.warning(logManager.formatMachine(
                config.logger_minecartRailBlocked,
                center,
                log,
                "{removed_minecarts}", String.valueOf(removedMinecarts),
                "{removed_rails}", String.valueOf(removedRails),
                "{details}", stats.toLogDetails(config)
        ));
        signManager.place(center, log);
    }

    private int removeMinecarts(Location center) {
        int removed = 0;
        World world = center.getWorld();
        // The radii are half-extents around the center. Example: XZ 8 and Y 4 give a 16 by 8 by 16
        // box.
        for (Entity entity : world.getNearbyEntities(center,
                config.minecart_cleanupRadiusXz,
                config.minecart_cleanupRadiusY,
                config.minecart_cleanupRadiusXz)) {
            if (!(entity instanceof Minecart)) {
                continue;
            }
            entity.remove();
            removed++;
            // The loop stops at the cap. Example: with a cap of 50, any further minecarts in the
            // box stay.
            if (removed >= config.minecart_maxRemovedMinecarts) {
                return removed;
            }
        }
        return removed;
    }

    private int removeRails(Block center) {
        World world = center.getWorld();
        // The Y range is clamped to the world. Example: at y -62 with radius 4 and a world minimum
        // of -64, minY is -64.
        int minY = Math.max(WorldHeights.min(world), center.getY() - config.minecart_cleanupRadiusY);
        int maxY = Math.min(WorldHeights.maxBlockY(world), center.getY() + config.minecart_cleanupRadiusY);
        int removed = 0;

        // This scans a (2r+1)² column. Example: XZ 8 with a Y span of 9 gives 17·9·17 = 2601
        // blocks.
        for (int x = center.getX() - config.minecart_cleanupRadiusXz; x <= center.getX() + config.minecart_cleanupRadiusXz; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = center.getZ() - config.minecart_cleanupRadiusXz; z <= center.getZ() + config.minecart_cleanupRadiusXz; z++) {
                    Block block = world.getBlockAt(x, y, z);
                    if (!config.materials_railTypes.contains(block.getType())) {
                        continue;
                    }
                    // Passing false skips physics updates, so neighbouring blocks are not notified
                    // while rails are cleared.
                    block.setType(Material.AIR, false);
                    removed++;
                    if (removed >= config.minecart_maxRemovedRails) {
                        return removed;
                    }
                }
            }
        }
        return removed;
    }

    /**
     * Prunes at most once per configured interval. Activity windows use four times the window
     * length as their expiry span.
     */
    private void cleanupMaps(long now) {
        if (now < nextMapCleanupAt) {
            return;
        }
        // The next run time is set before pruning, so every call until then returns at once.
        nextMapCleanupAt = now + config.minecart_mapCleanupIntervalMillis;
        ActivityWindows.expire(activityWindows, config.minecart_activeWindowMillis * 4L, now);
        quarantineUntil.expire(now);
        cleanupCooldownUntil.expire(now);
    }
}
