/*
 * Detects minecart-on-rail lag machines and dismantles them. There are three entry points: a
 * player right-clicking a rail with a minecart item, a minecart vehicle being created, and a timer
 * that samples minecart density per area. Each path checks the WorldGuard bypass and the region
 * quarantine, then scans the surroundings. When the configured pattern matches, it calls
 * blockMachine, which quarantines the region, logs the machine and schedules removal of minecarts
 * and rails as a later task. Expiring cooldown and quarantine maps are purged at most once per
 * cleanup interval, and rail changes invalidate the scanner's rail cache.
 */
package ru.pelririx.hantilagmachines.utils.handlers;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Minecart;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.vehicle.VehicleCreateEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

import ru.pelririx.hantilagmachines.config.Config;
import ru.pelririx.hantilagmachines.hooks.WorldGuardHook;
import ru.pelririx.hantilagmachines.managers.LagLogManager;
import ru.pelririx.hantilagmachines.managers.ProtectionSignManager;
import ru.pelririx.hantilagmachines.storage.LagMachineDatabase;
import ru.pelririx.hantilagmachines.utils.AreaKey;
import ru.pelririx.hantilagmachines.utils.LagMachineLog;
import ru.pelririx.hantilagmachines.utils.RegionKey;
import ru.pelririx.hantilagmachines.utils.cache.ExpiringMap;
import ru.pelririx.hantilagmachines.utils.enums.LagCheck;
import ru.pelririx.hantilagmachines.utils.quarantine.RegionQuarantine;
import ru.pelririx.hantilagmachines.utils.removal.BlockRemoval;
import ru.pelririx.hantilagmachines.utils.removal.EntityRemoval;
import ru.pelririx.hantilagmachines.utils.scanner.MinecartRailScanner;
import ru.pelririx.hantilagmachines.utils.stats.MinecartRailStats;
import ru.pelririx.hantilagmachines.utils.tracking.MinecartAreaSample;
import ru.pelririx.hantilagmachines.utils.tracking.MinecartTracker;

public final class MinecartRailHandler {

    private final JavaPlugin plugin;
    private final LagLogManager logManager;
    private final ProtectionSignManager signManager;
    private final LagMachineDatabase database;
    private final Config config;
    private final WorldGuardHook worldGuardHook;
    private final MinecartRailScanner scanner;
    private final MinecartTracker tracker;

    /**
     * Keyed by region. RegionQuarantine.markFullHeight fills it, and both quarantined overloads
     * read it.
     */
    private final ExpiringMap<RegionKey> quarantineUntil = new ExpiringMap<>();
    /**
     * Per-chunk cooldown, so the tracking sweep scans the same area at most once per
     * minecartActiveScanCooldownMillis.
     */
    private final ExpiringMap<AreaKey> activeScanCooldownUntil = new ExpiringMap<>();
    /**
     * Per-area cooldown. blockMachine refreshes the quarantine on every call but logs and removes
     * at most once per minecartCleanupCooldownMillis.
     */
    private final ExpiringMap<AreaKey> cleanupCooldownUntil = new ExpiringMap<>();

    private final BukkitTask trackingTask;
    /**
     * Starts at 0, so the first cleanupMaps call always purges.
     */
    private long nextMapCleanupAt;
    /**
     * Only grows through Math.max in blockMachine and is reset to 0 in onDisable.
     */
    private long latestQuarantineExpiresAt;

    public MinecartRailHandler(
        JavaPlugin plugin,
        LagLogManager logManager,
        ProtectionSignManager signManager,
        LagMachineDatabase database,
        Config config,
        WorldGuardHook worldGuardHook
    ) {
        this.plugin = plugin;
        this.logManager = logManager;
        this.signManager = signManager;
        this.database = database;
        this.config = config;
        this.worldGuardHook = worldGuardHook;
        this.scanner = new MinecartRailScanner(config);
        this.tracker = new MinecartTracker();

        // Runs synchronously on the main thread, first after 1 tick and then every
        // minecartTrackingIntervalTicks, so it shares the maps and the location buffer with the
        // event handlers.
        this.trackingTask = Bukkit.getScheduler().runTaskTimer(
            plugin, this::trackingTick, 1L, config.minecartTrackingIntervalTicks);
    }

    public void onDisable() {
        this.trackingTask.cancel();
        this.tracker.clear();
        this.quarantineUntil.clear();
        this.activeScanCooldownUntil.clear();
        this.cleanupCooldownUntil.clear();
        this.scanner.clearRailCache();
        // With this reset to 0, quarantined returns false at once until a new quarantine is set.
        this.latestQuarantineExpiresAt = 0L;
    }

    public void handleMinecartPlace(PlayerInteractEvent event) {
        // Only a right-click on an existing block can put a minecart item onto a rail.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK || event.getClickedBlock() == null) return;

        ItemStack item = event.getItem();
        Block clicked = event.getClickedBlock();
        if (item == null || !config.materialsMinecartItems.contains(item.getType())
            || !config.materialsRailTypes.contains(clicked.getType())) {
            return;
        }
        if (this.worldGuardHook.bypass(clicked, LagCheck.MINECART_RAIL)) return;

        long now = System.currentTimeMillis();
        this.cleanupMaps(now);
        // Inside a quarantine the placement is cancelled without scanning or logging again.
        if (this.quarantined(clicked, now)) {
            event.setCancelled(true);
            return;
        }

        // The Location is written into the tracker's shared buffer, so it stays valid only until
        // the next call that reuses that buffer.
        MinecartRailStats stats = this.scanner.scan(
            clicked.getLocation(this.tracker.locationBuffer), 1,
            this.config.minecartSpawnMinMinecarts, this.config.minecartSpawnMinRails,
            this.config.minecartSpawnMinRailColumns);
        // When the pattern is not met, the event proceeds untouched.
        if (stats.missesSpawnPattern(this.config)) return;

        // Cancelled now, because blockMachine defers the actual removal to a scheduled task.
        event.setCancelled(true);
        this.blockMachine(clicked, stats, now, this.config.reasonsMinecartRailPlace);
    }

    public void handleVehicleCreate(VehicleCreateEvent event, Minecart minecart) {
        // Registered before any check so tracking counts bypassed and non-matching minecarts too.
        // A blocked one is unregistered again in blockCreatedMinecart.
        this.tracker.register(minecart);

        Location location = minecart.getLocation(this.tracker.locationBuffer);
        if (this.worldGuardHook.bypass(location, LagCheck.MINECART_RAIL)) return;

        long now = System.currentTimeMillis();
        this.cleanupMaps(now);
        // A minecart created in a quarantined region is removed, but no new machine is logged.
        if (this.quarantined(location, now)) {
            this.blockCreatedMinecart(event, minecart);
            return;
        }

        MinecartRailStats stats = this.scanner.scan(location, 0,
            this.config.minecartSpawnMinMinecarts, this.config.minecartSpawnMinRails,
            this.config.minecartSpawnMinRailColumns);
        if (stats.missesSpawnPattern(this.config)) return;

        this.blockCreatedMinecart(event, minecart);
        this.blockMachine(location.getBlock(), stats, now, this.config.reasonsMinecartRailCreate);
    }

    public void handleEntityAdd(Minecart minecart) {
        this.tracker.register(minecart);
    }

    public void handleEntityRemove(Minecart minecart) {
        this.tracker.unregister(minecart);
    }

    /**
     * Any rail change drops the whole rail cache, not only entries near this block.
     */
    public void handleRailChange(Block block) {
        if (this.config.materialsRailTypes.contains(block.getType())) {
            this.scanner.clearRailCache();
        }
    }

    /**
     * One rail among the moved blocks is enough, so the loop returns after the first clear.
     */
    public void handlePistonMovement(List<Block> movedBlocks) {
        for (Block block : movedBlocks) {
            if (this.config.materialsRailTypes.contains(block.getType())) {
                this.scanner.clearRailCache();
                return;
            }
        }
    }

    private void trackingTick() {
        long now = System.currentTimeMillis();
        this.cleanupMaps(now);
        // When tracker.tick returns false, no area is inspected and completeSweep is not called.
        if (!this.tracker.tick(this.config)) return;

        for (Long2ObjectOpenHashMap<MinecartAreaSample> worldAreas : this.tracker.areas.values()) {
            for (MinecartAreaSample area : worldAreas.values()) inspectArea(area, now);
        }
        // Runs only after every sampled area in every world has been inspected.
        this.tracker.completeSweep();
    }

    private void inspectArea(MinecartAreaSample area, long now) {
        // The cheap density check comes first. Areas below minecartActiveMinMinecarts never touch
        // the cooldown map.
        if (this.tracker.nearbyMinecarts(area, this.config.minecartEntityScanRadiusXz)
            < this.config.minecartActiveMinMinecarts) return;

        AreaKey areaKey = AreaKey.of(area.world.getUID(), area.chunkX, area.chunkZ);
        if (this.activeScanCooldownUntil.active(areaKey, now)) return;
        // The cooldown is set before the quarantine and bypass checks, so a quarantined or
        // bypassed area also waits out the cooldown before it is rescanned.
        this.activeScanCooldownUntil.put(areaKey, now + this.config.minecartActiveScanCooldownMillis);

        // Reuses the shared buffer and centres it on the sampled block's X/Z, with Y at the
        // block's base.
        Location location = this.tracker.locationBuffer;
        location.setWorld(area.world);
        location.setX(area.blockX + 0.5D);
        location.setY(area.blockY);
        location.setZ(area.blockZ + 0.5D);

        if (this.quarantined(location, now)
            || this.worldGuardHook.bypass(location, LagCheck.MINECART_RAIL)) {
            return;
        }

        // Passing now lets the scanner reuse a cached rail result until expireRailCache or a rail
        // change drops it.
        MinecartRailStats stats = this.scanner.scanCached(location,
            this.config.minecartActiveMinMinecarts, this.config.minecartActiveMinRails,
            this.config.minecartActiveMinRailColumns, now);
        if (!stats.matchesActivePattern(this.config)) return;

        this.blockMachine(location.getBlock(), stats, now, this.config.reasonsMinecartRailActive);
    }

    /**
     * Undoes the register from handleVehicleCreate before removing the entity.
     */
    private void blockCreatedMinecart(VehicleCreateEvent event, Minecart minecart) {
        event.setCancelled(true);
        this.tracker.unregister(minecart);
        minecart.remove();
    }

    private void blockMachine(
        Block center,
        MinecartRailStats stats,
        long now,
        String reason
    ) {
        // The quarantine is extended on every detection, even when the cleanup cooldown below
        // suppresses logging and removal.
        long quarantineExpiresAt = now + this.config.minecartQuarantineMillis;
        this.latestQuarantineExpiresAt = Math.max(this.latestQuarantineExpiresAt, quarantineExpiresAt);
        RegionQuarantine.markFullHeight(center, this.config.minecartQuarantineRadiusXz,
            quarantineExpiresAt, this.quarantineUntil);

        AreaKey centerKey = AreaKey.from(center);
        // Within the cooldown only the quarantine is refreshed.
        if (this.cleanupCooldownUntil.active(centerKey, now)) return;
        this.cleanupCooldownUntil.put(centerKey,
            now + this.config.minecartCleanupCooldownMillis);

        // The log entry is created now so the deferred removal can record saved entities and
        // blocks against it.
        LagMachineLog log = this.logManager.logMachine(
            this.config.titlesMinecartRail, center,
            stats.toDetectionDetails(this.config, reason));

        // The stats captured at detection drive the removal limits, even if the area changes
        // before the task runs.
        Bukkit.getScheduler().runTask(this.plugin,
            () -> this.removeMachine(center, stats, log));
    }

    private void removeMachine(Block center, MinecartRailStats stats, LagMachineLog log) {
        // Minecarts are removed before rails. The warning then reports both counts, and the sign
        // is placed last.
        int removedMinecarts = this.removeMinecarts(center.getLocation(this.tracker.locationBuffer), stats, log);
        int removedRails = this.removeRails(center, stats, log);
        this.logManager.warning(this.logManager.formatMachine(
            this.config.loggerMinecartRailBlocked, center, log,
            "{removedMinecarts}", String.valueOf(removedMinecarts),
            "{removedRails}", String.valueOf(removedRails),
            "{details}", stats.toLogDetails(this.config)));
        this.signManager.place(center, log);
    }

    private int removeMinecarts(Location center, MinecartRailStats stats, LagMachineLog log) {
        // Pattern-only mode removes within the entity scan radii; otherwise the wider cleanup
        // radii are used.
        double radiusXz = this.config.minecartCleanupPatternOnly()
            ? this.config.minecartEntityScanRadiusXz : this.config.minecartCleanupRadiusXz;
        double radiusY = this.config.minecartCleanupPatternOnly()
            ? this.config.minecartEntityScanRadiusY : this.config.minecartCleanupRadiusY;
        // In pattern-only mode below the high-density threshold, removal is capped by the detected
        // count. For example, with a threshold of 50, a maximum of 30 and 12 detected minecarts,
        // min(30, 12) gives 12. With 60 detected, the cap stays 30.
        int maxRemoved = this.config.minecartCleanupPatternOnly()
            && stats.minecarts() < this.config.minecartHighDensityMinecarts
            ? Math.min(this.config.minecartMaxRemovedMinecarts, stats.minecarts())
            : this.config.minecartMaxRemovedMinecarts;
        return EntityRemoval.removeSaved(this.database, log, center,
            radiusXz, radiusY, Minecart.class, maxRemoved);
    }

    private int removeRails(Block center, MinecartRailStats stats, LagMachineLog log) {
        // Outside pattern-only mode the config cap and cleanup radii apply regardless of what was
        // detected.
        if (!this.config.minecartCleanupPatternOnly()) {
            return BlockRemoval.removeSaved(this.database, log, center,
                this.config.minecartCleanupRadiusXz, this.config.minecartCleanupRadiusY,
                this.config.minecartMaxRemovedRails, this.config.materialsRailTypes);
        }
        // Example: with a maximum of 64 and stats.rails() of 0, this gives 0, and the method
        // returns without calling BlockRemoval.
        int maxRemoved = Math.min(this.config.minecartMaxRemovedRails, stats.rails());
        if (maxRemoved <= 0) return 0;
        return BlockRemoval.removeSaved(this.database, log, center,
            this.config.minecartRailScanRadiusXz, this.config.minecartRailScanRadiusY,
            maxRemoved, this.config.materialsRailTypes);
    }

    // latestQuarantineExpiresAt skips the map lookup once every quarantine has run out
    private boolean quarantined(Location location, long now) {
        return now < this.latestQuarantineExpiresAt
            && this.quarantineUntil.active(RegionKey.from(location), now);
    }

    /**
     * Same short-circuit as the Location overload, keyed from the block.
     */
    private boolean quarantined(Block block, long now) {
        return now < this.latestQuarantineExpiresAt
            && this.quarantineUntil.active(RegionKey.from(block), now);
    }

    private void cleanupMaps(long now) {
        // Throttle: with an interval of 60000 and a purge at 1000, later calls return here until
        // 61000.
        if (now < this.nextMapCleanupAt) return;
        this.nextMapCleanupAt = now + this.config.minecartMapCleanupIntervalMillis;
        this.quarantineUntil.expire(now);
        this.activeScanCooldownUntil.expire(now);
        this.cleanupCooldownUntil.expire(now);
        this.scanner.expireRailCache(now);
    }
}
