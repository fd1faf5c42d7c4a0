/*
 * Detects boat lag machines built on bubble columns from four inputs: player boat placement, boat
 * creation, boat-item drops, and the tracker's periodic inspection of each registered boat. The
 * event paths check the WorldGuard bypass, prune maps lazily, reject anything in a quarantined
 * section, then run scanner patterns in a fixed order. The inspection path checks bypass only once
 * it has a match. Every match goes to blockMachine, which quarantines nearby sections and, unless
 * that area is on cleanup cooldown, logs the machine and schedules removal plus a sign on a later
 * tick. The per-area windows, quarantine expiries and cooldowns are shared by all paths and
 * cleared in onDisable.
 */
package ru.pelririx.hantilagmachines.utils.handlers;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Boat;
import org.bukkit.entity.Item;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.ItemSpawnEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.vehicle.VehicleCreateEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

import ru.pelririx.hantilagmachines.config.Config;
import ru.pelririx.hantilagmachines.hooks.WorldGuardHook;
import ru.pelririx.hantilagmachines.managers.LagLogManager;
import ru.pelririx.hantilagmachines.managers.ProtectionSignManager;
import ru.pelririx.hantilagmachines.storage.LagMachineDatabase;
import ru.pelririx.hantilagmachines.utils.AreaKey;
import ru.pelririx.hantilagmachines.utils.LagMachineLog;
import ru.pelririx.hantilagmachines.utils.RegionKey;
import ru.pelririx.hantilagmachines.utils.activity.ActivityWindow;
import ru.pelririx.hantilagmachines.utils.activity.ActivityWindowCleaner;
import ru.pelririx.hantilagmachines.utils.cache.ExpiringMap;
import ru.pelririx.hantilagmachines.utils.enums.BoatRemovalMode;
import ru.pelririx.hantilagmachines.utils.enums.LagCheck;
import ru.pelririx.hantilagmachines.utils.quarantine.RegionQuarantine;
import ru.pelririx.hantilagmachines.utils.removal.BoatRemoval;
import ru.pelririx.hantilagmachines.utils.scanner.BoatBubbleScanner;
import ru.pelririx.hantilagmachines.utils.stats.BoatBubbleStats;
import ru.pelririx.hantilagmachines.utils.tracking.BoatTracker;

/**
 * Обнаруживает лодочные лагмашины с пузырьковыми столбами: установку и создание лодок,
 * выпадение предметов-лодок и активность отслеживаемых лодок.
 */
public final class BoatBubbleHandler {

    private final JavaPlugin plugin;
    private final LagLogManager logManager;
    private final ProtectionSignManager signManager;
    private final LagMachineDatabase database;
    private final Config config;
    private final WorldGuardHook worldGuardHook;
    private final BoatBubbleScanner scanner;
    private final BoatTracker tracker;
    /**
     * Per-area inspection activity windows, pruned in cleanupMaps after four times
     * activeWindowMillis.
     */
    private final Map<AreaKey, ActivityWindow> activityWindows = new HashMap<>();
    /**
     * Per-area boat-creation counters used by spawnBurstExceeded.
     */
    private final Map<AreaKey, ActivityWindow> spawnWindows = new HashMap<>();
    /**
     * Quarantine expiry per 16-block section, written by RegionQuarantine.mark in blockMachine.
     */
    private final ExpiringMap<RegionKey> quarantineUntil = new ExpiringMap<>();
    /**
     * Limits close-stack scans in inspectTrackedBoat to one per area per scanCooldownMillis.
     */
    private final ExpiringMap<AreaKey> closeScanCooldownUntil = new ExpiringMap<>();
    /**
     * Limits logging and removal in blockMachine to one per center area per cleanupCooldownMillis.
     */
    private final ExpiringMap<AreaKey> cleanupCooldownUntil = new ExpiringMap<>();
    private long nextMapCleanupAt;
    /**
     * The largest expiry blockMachine has marked. Once now passes it, no section marked here can
     * still be quarantined, which lets quarantined skip the map lookup.
     */
    private long latestQuarantineExpiresAt;

    public BoatBubbleHandler(JavaPlugin plugin, LagLogManager logManager, ProtectionSignManager signManager,
                             LagMachineDatabase database, Config config, WorldGuardHook worldGuardHook) {
        this.plugin = plugin;
        this.logManager = logManager;
        this.signManager = signManager;
        this.database = database;
        this.config = config;
        this.worldGuardHook = worldGuardHook;
        this.scanner = new BoatBubbleScanner(config.boatBubble);
        // The tracker is handed cleanupMaps and inspectTrackedBoat as callbacks, so both also run
        // on the tracker's schedule.
        this.tracker = new BoatTracker(plugin, config.boatBubble, this::cleanupMaps, this::inspectTrackedBoat);
    }

    /**
     * Останавливает трекер лодок и очищает накопленное состояние.
     */
    public void onDisable() {
        tracker.shutdown();
        activityWindows.clear();
        spawnWindows.clear();
        quarantineUntil.clear();
        closeScanCooldownUntil.clear();
        cleanupCooldownUntil.clear();
        // Zeroed together with the quarantine map so the fast path in quarantined stays
        // consistent.
        latestQuarantineExpiresAt = 0L;
    }

    /**
     * Проверяет установку лодки игроком правым кликом по блоку.
     */
    public void handleBoatPlace(PlayerInteractEvent event) {
        // Only a right-click on a block can place a boat here, and placementLocation needs a
        // non-null clicked block.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK || event.getClickedBlock() == null) {
            return;
        }

        ItemStack item = event.getItem();
        Block clicked = event.getClickedBlock();
        if (item == null || !config.boatBubble.items.contains(item.getType())) {
            return;
        }

        // Bypass is checked before any map work, so bypassed regions never reach quarantine or
        // scans on this path.
        if (worldGuardHook.bypass(clicked, LagCheck.BOAT_BUBBLE)) {
            return;
        }

        long now = System.currentTimeMillis();
        cleanupMaps(now);
        // Placing into a quarantined section is cancelled without logging anything new.
        if (quarantineUntil.active(RegionKey.from(clicked), now)) {
            event.setCancelled(true);
            return;
        }

        // The close scan centers on the block the boat would occupy. It passes null where
        // handleVehicleCreate passes the boat itself, since no boat entity exists yet.
        BoatBubbleStats closeStats = scanner.scanCloseBoats(placementLocation(event), 1, null);
        if (closeStats.matchesClosePattern(config.boatBubble)) {
            event.setCancelled(true);
            return;
        }

        // The spawn pattern is scanned around the clicked block, not the placement target.
        BoatBubbleStats stats = scanner.scan(clicked.getLocation(), 1,
                config.boatBubble.spawnMinBoats, config.boatBubble.spawnMinBubbleBoats);
        if (stats.missesSpawnPattern(config.boatBubble)) {
            return;
        }

        event.setCancelled(true);
        // Only boats in bubble columns are removed for a placement match.
        blockMachine(clicked, stats, now, config.boatBubble.reasonPlace, BoatRemovalMode.BUBBLE_BOATS);
    }

    /**
     * Проверяет создание лодки: карантин, всплеск спавна, плотный стек и шаблон спавна.
     */
    public void handleVehicleCreate(VehicleCreateEvent event, Boat boat) {
        // The boat is registered before the bypass check, so boats in bypassed regions are still
        // inspected periodically. inspectTrackedBoat rechecks bypass before acting.
        tracker.register(boat);
        // This Location is the tracker's shared buffer and is overwritten by the next getLocation
        // call into it. That is why blockMachine receives a Block rather than this object.
        Location location = boat.getLocation(tracker.locationBuffer);

        if (worldGuardHook.bypass(location, LagCheck.BOAT_BUBBLE)) {
            return;
        }

        long now = System.currentTimeMillis();
        cleanupMaps(now);
        if (quarantineUntil.active(RegionKey.from(location), now)) {
            blockCreatedBoat(event, boat);
            return;
        }

        // Слишком много лодок создано в области за короткое время.
        if (spawnBurstExceeded(location, now)) {
            BoatBubbleStats stats = scanner.scanBoats(location, 0);
            blockCreatedBoat(event, boat);
            // Burst and stack matches use ALL_BOATS, while the spawn-pattern match below removes
            // only BUBBLE_BOATS.
            blockMachine(location.getBlock(), stats, now, config.boatBubble.reasonBurst, BoatRemovalMode.ALL_BOATS);
            return;
        }

        // Несколько лодок стоят вплотную к новой.
        BoatBubbleStats closeStats = scanner.scanCloseBoats(location, 1, boat);
        if (closeStats.matchesClosePattern(config.boatBubble)) {
            blockCreatedBoat(event, boat);
            blockMachine(location.getBlock(), closeStats, now, config.boatBubble.reasonStack, BoatRemovalMode.ALL_BOATS);
            return;
        }

        // Reached only after the burst and close-stack checks have both failed.
        BoatBubbleStats stats = scanner.scan(location, 0, config.boatBubble.spawnMinBoats,
                config.boatBubble.spawnMinBubbleBoats);
        if (stats.missesSpawnPattern(config.boatBubble)) {
            return;
        }

        blockCreatedBoat(event, boat);
        blockMachine(location.getBlock(), stats, now, config.boatBubble.reasonCreate, BoatRemovalMode.BUBBLE_BOATS);
    }

    /**
     * Проверяет выпадение предметов-лодок рядом с машиной.
     */
    public void handleItemSpawn(ItemSpawnEvent event) {
        Item item = event.getEntity();
        if (!config.boatBubble.items.contains(item.getItemStack().getType())) {
            return;
        }

        // Same shared buffer as in handleVehicleCreate.
        Location location = item.getLocation(tracker.locationBuffer);
        if (worldGuardHook.bypass(location, LagCheck.BOAT_BUBBLE)) {
            return;
        }

        long now = System.currentTimeMillis();
        cleanupMaps(now);
        if (quarantineUntil.active(RegionKey.from(location), now)) {
            event.setCancelled(true);
            item.remove();
            return;
        }

        // The type check above is cheap; boatItem then applies the scanner's own test before the
        // area scan.
        if (!scanner.boatItem(item)) {
            return;
        }

        // The dropped stack's own amount is passed with the item so it counts toward itemMinItems.
        BoatBubbleStats stats = scanner.scanBoatItems(location, item.getItemStack().getAmount(), item,
                config.boatBubble.itemMinItems);
        if (!stats.matchesItemPattern(config.boatBubble)) {
            return;
        }

        event.setCancelled(true);
        // Only this drop is removed here; other items are left to the scheduled cleanup in
        // BOAT_ITEMS mode.
        item.remove();
        blockMachine(location.getBlock(), stats, now, config.boatBubble.reasonItems, BoatRemovalMode.BOAT_ITEMS);
    }

    /**
     * Начинает отслеживание появившейся лодки.
     */
    public void handleEntityAdd(Boat boat) {
        tracker.register(boat);
    }

    /**
     * Прекращает отслеживание удалённой лодки.
     */
    public void handleEntityRemove(Boat boat) {
        tracker.unregister(boat);
    }

    /**
     * Периодическая проверка отслеживаемой лодки: карантин, плотный стек и активность в области.
     */
    private void inspectTrackedBoat(Boat boat, long now) {
        Location location = boat.getLocation(tracker.locationBuffer);
        // Uses the fast quarantined check. A bypassed boat is left alone but still skips every
        // check below.
        if (quarantined(location, now)) {
            if (!worldGuardHook.bypass(location, LagCheck.BOAT_BUBBLE)) {
                tracker.unregister(boat);
                boat.remove();
            }
            return;
        }

        AreaKey areaKey = AreaKey.from(location);
        if (!closeScanCooldownUntil.active(areaKey, now)) {
            // The cooldown is set before the scan. An area therefore gets one close scan per
            // scanCooldownMillis whatever the result, even when many boats there are inspected.
            closeScanCooldownUntil.put(areaKey,
                    now + config.boatBubble.scanCooldownMillis);
            BoatBubbleStats closeStats = scanner.scanCloseBoats(location, 1, boat);
            if (closeStats.matchesClosePattern(config.boatBubble)) {
                if (worldGuardHook.bypass(location, LagCheck.BOAT_BUBBLE)) {
                    return;
                }
                // Unregistered before removal so the tracker stops inspecting this boat.
                tracker.unregister(boat);
                boat.remove();
                blockMachine(location.getBlock(), closeStats, now, config.boatBubble.reasonStack,
                        BoatRemovalMode.ALL_BOATS);
                return;
            }
        }

        // Each inspection adds activeSampleWeight. For example, weight 2 and activeEventsToScan 10
        // trigger a scan on the fifth inspection in the window, then at most once per
        // activeScanCooldownMillis.
        ActivityWindow window = ActivityWindow.select(activityWindows, areaKey, now);
        // A window older than activeWindowMillis restarts counting from this inspection.
        if (now - window.startedAt > config.boatBubble.activeWindowMillis) {
            window.reset(now);
        }
        window.events += config.boatBubble.activeSampleWeight;
        if (window.events < config.boatBubble.activeEventsToScan
                || now < window.nextScanAt) {
            return;
        }

        // Set before scanning so both the match and no-match outcomes wait out the cooldown.
        window.nextScanAt = now + config.boatBubble.activeScanCooldownMillis;
        BoatBubbleStats densityStats = scanner.scanBoats(location, 0);
        // The density check uses scanBoats with no bubble requirement and removes all boats on a
        // match.
        if (densityStats.matchesAnyDensityPattern(config.boatBubble)) {
            if (worldGuardHook.bypass(location, LagCheck.BOAT_BUBBLE)) {
                // reset also zeroes nextScanAt, so in a bypassed area the next scan waits only for
                // events to build up again.
                window.reset(now);
                return;
            }
            blockMachine(location.getBlock(), densityStats, now, config.boatBubble.reasonActive,
                    BoatRemovalMode.ALL_BOATS);
            return;
        }

        BoatBubbleStats stats = scanner.scan(location, 0, config.boatBubble.activeMinBoats,
                config.boatBubble.activeMinBubbleBoats);
        if (!stats.matchesActivePattern(config.boatBubble)) {
            // reset zeroes nextScanAt, so the cooldown has to be set again after it. In the
            // opposite order a rescan could run as soon as events built up again.
            window.reset(now);
            window.nextScanAt = now + config.boatBubble.activeScanCooldownMillis;
            return;
        }

        if (worldGuardHook.bypass(location, LagCheck.BOAT_BUBBLE)) {
            window.reset(now);
            return;
        }
        blockMachine(location.getBlock(), stats, now, config.boatBubble.reasonActive, BoatRemovalMode.BUBBLE_BOATS);
    }

    /**
     * Считает созданные в области лодки и сообщает, достигнут ли порог всплеска.
     */
    private boolean spawnBurstExceeded(Location location, long now) {
        AreaKey areaKey = AreaKey.from(location);
        ActivityWindow window = ActivityWindow.select(spawnWindows, areaKey, now);
        // Example: with spawnBurstWindowMillis 1000 and spawnBurstEventsToBlock 5, the fifth boat
        // created in one area within 1000 ms of the window start returns true. The count includes
        // the current boat, and a true result does not reset it.
        if (now - window.startedAt > config.boatBubble.spawnBurstWindowMillis) {
            window.reset(now);
        }
        window.events++;
        return window.events >= config.boatBubble.spawnBurstEventsToBlock;
    }

    /**
     * Центр блока, в который ставится лодка.
     */
    private Location placementLocation(PlayerInteractEvent event) {
        Block clicked = event.getClickedBlock();
        // Example: clicking the top face of the block at (10, 64, 10) yields (10.5, 65.5, 10.5).
        Block target = clicked.getRelative(event.getBlockFace());
        return target.getLocation().add(0.5D, 0.5D, 0.5D);
    }

    /**
     * Отменяет создание лодки и удаляет её.
     */
    private void blockCreatedBoat(VehicleCreateEvent event, Boat boat) {
        event.setCancelled(true);
        // Drops the registration made at the start of handleVehicleCreate before the entity is
        // removed.
        tracker.unregister(boat);
        boat.remove();
    }

    /**
     * Ставит область на карантин; если очистка не на перезарядке, пишет лог и планирует удаление машины.
     */
    private void blockMachine(Block center, BoatBubbleStats stats, long now, String reason, BoatRemovalMode cleanupMode) {
        // Quarantine is marked on every detection, so repeated hits extend it even when the
        // cleanup below is skipped.
        long quarantineExpiresAt = now + config.boatBubble.quarantineMillis;
        latestQuarantineExpiresAt = Math.max(latestQuarantineExpiresAt, quarantineExpiresAt);
        RegionQuarantine.mark(center, config.boatBubble.quarantineRadiusXz,
                config.boatBubble.quarantineRadiusY, quarantineExpiresAt, quarantineUntil);

        AreaKey centerKey = AreaKey.from(center);
        // Repeated detections around the same center within cleanupCooldownMillis neither log
        // again nor schedule another removal.
        if (cleanupCooldownUntil.active(centerKey, now)) {
            return;
        }
        cleanupCooldownUntil.put(centerKey,
                now + config.boatBubble.cleanupCooldownMillis);

        // The log entry is created here, before the task is scheduled, so removal, warning and
        // sign all refer to this same record.
        LagMachineLog log = logManager.logMachine(config.boatBubble.title, center,
                stats.toDetectionDetails(config, reason));
        // Removal runs through the Bukkit scheduler on a later server tick, after the current
        // handler has returned, using the center and stats captured here.
        Bukkit.getScheduler().runTask(plugin, () -> removeMachine(center, stats, log, cleanupMode));
    }

    /**
     * Удаляет лодки машины, пишет предупреждение и ставит табличку.
     */
    private void removeMachine(Block center, BoatBubbleStats stats, LagMachineLog log,
                               BoatRemovalMode cleanupMode) {
        // The count BoatRemoval returns fills the {removedBoats} placeholder in the warning.
        int removed = BoatRemoval.remove(database, log, center, config.boatBubble, scanner, cleanupMode);
        logManager.warning(logManager.formatMachine(config.boatBubble.loggerBlocked, center, log,
                "{removedBoats}", String.valueOf(removed), "{details}", stats.toLogDetails(config)));
        signManager.place(center, log);
    }

    /**
     * Находится ли точка в действующем карантине.
     */
    private boolean quarantined(Location location, long now) {
        // The cheap comparison runs first. Once every quarantine marked here has expired, the map
        // is not consulted.
        return now < latestQuarantineExpiresAt
                && quarantineUntil.active(RegionKey.from(location), now);
    }

    /**
     * Периодически удаляет устаревшие окна и истёкшие ключи из карт.
     */
    private void cleanupMaps(long now) {
        // Called at the start of most paths; this guard limits real pruning to once per
        // mapCleanupIntervalMillis.
        if (now < nextMapCleanupAt) {
            return;
        }
        nextMapCleanupAt = now + config.boatBubble.mapCleanupIntervalMillis;
        // Each window map is pruned with an age limit of four times its own window length,
        // computed as a long.
        ActivityWindowCleaner.expire(activityWindows, config.boatBubble.activeWindowMillis * 4L, now);
        ActivityWindowCleaner.expire(spawnWindows, config.boatBubble.spawnBurstWindowMillis * 4L, now);
        quarantineUntil.expire(now);
        closeScanCooldownUntil.expire(now);
        cleanupCooldownUntil.expire(now);
    }
}
