/*
 * Detects minecart-on-rail lag machines from three Bukkit event paths and shuts them down.
 * Placement and vehicle creation scan right away around the spot. Vehicle updates first add
 * weighted samples to a per-area activity window and scan only once enough arrive. Every path
 * checks the WorldGuard bypass and the region quarantine before scanning. A detected pattern goes
 * to blockMachine, which marks a quarantine over the full height around the center. Outside the
 * cleanup cooldown it also logs the detection and schedules removal of minecarts and rails plus a
 * protection sign. The three maps are shared by all paths and pruned lazily by cleanupMaps.
 */
package ru.pelririx.hantilagmachines.utils.handlers;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Minecart;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.vehicle.VehicleCreateEvent;
import org.bukkit.event.vehicle.VehicleUpdateEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

import ru.pelririx.hantilagmachines.config.Config;
import ru.pelririx.hantilagmachines.hooks.WorldGuardHook;
import ru.pelririx.hantilagmachines.managers.LagLogManager;
import ru.pelririx.hantilagmachines.managers.ProtectionSignManager;
import ru.pelririx.hantilagmachines.storage.LagMachineDatabase;
import ru.pelririx.hantilagmachines.utils.AreaKey;
import ru.pelririx.hantilagmachines.utils.LagCheck;
import ru.pelririx.hantilagmachines.utils.LagMachineLog;
import ru.pelririx.hantilagmachines.utils.RegionKey;
import ru.pelririx.hantilagmachines.utils.activity.ActivityWindow;
import ru.pelririx.hantilagmachines.utils.activity.ActivityWindowCleaner;
import ru.pelririx.hantilagmachines.utils.cache.ExpiringMap;
import ru.pelririx.hantilagmachines.utils.quarantine.RegionQuarantine;
import ru.pelririx.hantilagmachines.utils.removal.BlockRemoval;
import ru.pelririx.hantilagmachines.utils.removal.EntityRemoval;
import ru.pelririx.hantilagmachines.utils.scanner.MinecartRailScanner;
import ru.pelririx.hantilagmachines.utils.stats.MinecartRailStats;

public final class MinecartRailHandler {

    private final JavaPlugin plugin;
    private final LagLogManager logManager;
    private final ProtectionSignManager signManager;
    private final LagMachineDatabase database;
    private final Config config;
    private final WorldGuardHook worldGuardHook;
    private final MinecartRailScanner scanner;

    /**
     * Per-area counters for the update path. An entry is created on the first sample and handed to
     * ActivityWindowCleaner with four window lengths as its age limit.
     */
    private final Map<AreaKey, ActivityWindow> activityWindows = new HashMap<>();
    /**
     * Region keys mapped to the time their quarantine ends. blockMachine fills it, and every event
     * path checks it before scanning.
     */
    private final ExpiringMap<RegionKey> quarantineUntil = new ExpiringMap<>();
    /**
     * Per-area end times that keep one center from being logged and cleaned again in quick
     * succession. Quarantine is still renewed while an entry is active.
     */
    private final ExpiringMap<AreaKey> cleanupCooldownUntil = new ExpiringMap<>();

    /**
     * Zero makes the very first event run a cleanup pass.
     */
    private long nextMapCleanupAt = 0;

    public MinecartRailHandler(JavaPlugin plugin,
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
     * Drops all tracked windows, quarantines and cooldowns; none of this state is persisted.
     */
    public void onDisable() {
        activityWindows.clear();
        quarantineUntil.clear();
        cleanupCooldownUntil.clear();
    }

    public void handleMinecartPlace(PlayerInteractEvent event) {
        // Only a right click on a real block can put a minecart onto rails, so every other
        // interaction returns at once.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK || event.getClickedBlock() == null) {
            return;
        }

        ItemStack item = event.getItem();
        Block clicked = event.getClickedBlock();

        // Cheap material checks run before the WorldGuard lookup and the area scan. The held item
        // must be a configured minecart item, and the clicked block must be a configured rail
        // type.
        if (item == null
                || !config.materialsMinecartItems.contains(item.getType())
                || !config.materialsRailTypes.contains(clicked.getType())) {
            return;
        }

        if (worldGuardHook.bypass(clicked, LagCheck.MINECART_RAIL)) {
            return;
        }

        long now = System.currentTimeMillis();
        cleanupMaps(now);

        RegionKey regionKey = RegionKey.from(clicked);
        // Inside a quarantined region the placement is refused without scanning.
        if (quarantineUntil.active(regionKey, now)) {
            event.setCancelled(true);
            return;
        }

        // Scans around the clicked rail with the spawn thresholds. The second argument is 1 on the
        // place and create paths and 0 on the update path.
        MinecartRailStats stats = scanner.scan(
                clicked.getLocation(),
                1,
                config.minecartSpawnMinMinecarts,
                config.minecartSpawnMinRails,
                config.minecartSpawnMinRailColumns
        );

        if (stats.missesSpawnPattern(config)) {
            return;
        }

        // Cancelling stops this minecart from being placed, and blockMachine then deals with what
        // is already built.
        event.setCancelled(true);

        blockMachine(clicked, stats, now, config.reasonsMinecartRailPlace);
    }

    public void handleVehicleCreate(VehicleCreateEvent event) {
        if (!(event.getVehicle() instanceof Minecart)) {
            return;
        }

        Location location = event.getVehicle().getLocation();
        if (worldGuardHook.bypass(location, LagCheck.MINECART_RAIL)) {
            return;
        }

        long now = System.currentTimeMillis();
        cleanupMaps(now);

        RegionKey regionKey = RegionKey.from(location);
        if (quarantineUntil.active(regionKey, now)) {
            event.setCancelled(true);
            // In a quarantined region the vehicle is both cancelled and removed, with no scan.
            event.getVehicle().remove();
            return;
        }

        MinecartRailStats stats = scanner.scan(
                location,
                1,
                config.minecartSpawnMinMinecarts,
                config.minecartSpawnMinRails,
                config.minecartSpawnMinRailColumns
        );

        if (stats.missesSpawnPattern(config)) {
            return;
        }

        event.setCancelled(true);
        event.getVehicle().remove();

        // The block the minecart occupies becomes the center for quarantine, cleanup and the sign.
        blockMachine(location.getBlock(), stats, now, config.reasonsMinecartRailCreate);
    }

    public void handleVehicleUpdate(VehicleUpdateEvent event) {
        if (!(event.getVehicle() instanceof Minecart)) {
            return;
        }

        Minecart minecart = (Minecart) event.getVehicle();
        // Sampling is checked before the bypass and quarantine lookups, so a skipped update costs
        // only one modulo.
        if (skipVehicleSample(minecart)) {
            return;
        }

        Location location = minecart.getLocation();
        if (worldGuardHook.bypass(location, LagCheck.MINECART_RAIL)) {
            return;
        }

        long now = System.currentTimeMillis();
        cleanupMaps(now);

        RegionKey regionKey = RegionKey.from(location);
        // Update events are not cancelled here; a minecart moving in a quarantined region is
        // removed directly.
        if (quarantineUntil.active(regionKey, now)) {
            minecart.remove();
            return;
        }

        AreaKey areaKey = AreaKey.from(location);
        ActivityWindow window = activityWindows.computeIfAbsent(areaKey, k -> new ActivityWindow(now));

        // A window older than the configured length starts over, so only events within one window
        // add up.
        if (now - window.startedAt > config.minecartActiveWindowMillis) {
            window.reset(now);
        }

        // Each sampled update adds the configured weight. With weight 4 and a threshold of 40, the
        // tenth sample in one window reaches the scan, provided nextScanAt has passed.
        window.events += config.minecartActiveSampleWeight;
        if (window.events < config.minecartActiveEventsToScan || now < window.nextScanAt) {
            return;
        }

        // The cooldown is set before scanning, so both a match and a miss are rate-limited.
        window.nextScanAt = now + config.minecartActiveScanCooldownMillis;

        MinecartRailStats stats = scanner.scan(
                location,
                0,
                config.minecartActiveMinMinecarts,
                config.minecartActiveMinRails,
                config.minecartActiveMinRailColumns
        );

        if (!stats.matchesActivePattern(config)) {
            // On a miss the count starts over. nextScanAt is assigned again after reset so the
            // cooldown holds whatever reset does to it.
            window.reset(now);
            window.nextScanAt = now + config.minecartActiveScanCooldownMillis;
            return;
        }

        blockMachine(location.getBlock(), stats, now, config.reasonsMinecartRailActive);
    }

    // Samples each minecart only every N ticks, staggered by entity id.
    private boolean skipVehicleSample(Minecart minecart) {
        int sampleEveryTicks = config.minecartActiveSampleEveryTicks;
        // With sampleEveryTicks 4, a cart with id 7 at 13 ticks gives (13 + 7) mod 4 = 0 and is
        // sampled, while a cart with id 8 at the same age is skipped. Values of 1 or less sample
        // every update, and floorMod keeps the remainder non-negative.
        return sampleEveryTicks > 1 && Math.floorMod(minecart.getTicksLived() + minecart.getEntityId(), sampleEveryTicks) != 0;
    }

    private void blockMachine(Block center,
                              MinecartRailStats stats,
                              long now,
                              String detectionReason) {
        // Quarantine is renewed on every detection, before the cooldown check. Repeated hits keep
        // the region closed even when no new cleanup runs.
        RegionQuarantine.markFullHeight(
                center,
                config.minecartQuarantineRadiusXz,
                now + config.minecartQuarantineMillis,
                quarantineUntil
        );

        AreaKey centerKey = AreaKey.from(center);
        // While the center is in cooldown, no new log entry, removal or sign is made.
        if (cleanupCooldownUntil.active(centerKey, now)) {
            return;
        }

        cleanupCooldownUntil.put(centerKey, now + config.minecartCleanupCooldownMillis);

        LagMachineLog log = logManager.logMachine(
                config.titlesMinecartRail,
                center,
                stats.toDetectionDetails(config, detectionReason)
        );

        // Removal runs as a scheduler task on the server thread after this handler returns. The
        // lambda holds the center, the stats and the log created above.
        Bukkit.getScheduler().runTask(plugin, () -> removeMachine(center, stats, log));
    }

    private void removeMachine(Block center, MinecartRailStats stats, LagMachineLog log) {
        // Minecarts are removed before rails. Both counts are capped by config and fill the
        // warning placeholders.
        int removedMinecarts = removeMinecarts(center.getLocation(), log);
        int removedRails = removeRails(center, log);

        logManager.warning(logManager.formatMachine(
                config.loggerMinecartRailBlocked,
                center,
                log,
                "{removedMinecarts}", String.valueOf(removedMinecarts),
                "{removedRails}", String.valueOf(removedRails),
                "{details}", stats.toLogDetails(config)
        ));

        // The sign goes at the center after the rails around it have been removed.
        signManager.place(center, log);
    }

    private int removeMinecarts(Location center, LagMachineLog log) {
        // Removes minecarts within the XZ and Y cleanup radii, up to the configured maximum,
        // passing along the database and this log.
        return EntityRemoval.removeSaved(
                database,
                log,
                center,
                config.minecartCleanupRadiusXz,
                config.minecartCleanupRadiusY,
                Minecart.class,
                config.minecartMaxRemovedMinecarts
        );
    }

    private int removeRails(Block center, LagMachineLog log) {
        // Only blocks whose material is a configured rail type are eligible, up to the configured
        // maximum.
        return BlockRemoval.removeSaved(
                database,
                log,
                center,
                config.minecartCleanupRadiusXz,
                config.minecartCleanupRadiusY,
                config.minecartMaxRemovedRails,
                config.materialsRailTypes
        );
    }

    private void cleanupMaps(long now) {
        // Runs at most one pruning pass per configured interval, however many events call it.
        if (now < nextMapCleanupAt) {
            return;
        }

        nextMapCleanupAt = now + config.minecartMapCleanupIntervalMillis;
        // A 5000 ms window gives idle activity entries an age limit of 20000 ms.
        ActivityWindowCleaner.expire(activityWindows, config.minecartActiveWindowMillis * 4L, now);
        quarantineUntil.expire(now);
        cleanupCooldownUntil.expire(now);
    }
}
