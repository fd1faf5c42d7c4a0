/*
 * Detects piston-driven armor stand machines and stops them. Armor stand spawns and placements of
 * configured machine parts trigger an immediate scan. Piston firings are counted per region in an
 * activity window and scanned only once enough add up within it. A matching pattern goes to
 * blockMachine, which quarantines a box around the center. Outside the cleanup cooldown it also
 * logs the detection and schedules removal of nearby armor stands and parts, followed by a
 * protection sign. handlePiston returns true when the region is quarantined or a machine was just
 * blocked, and false otherwise.
 */
package ru.pelririx.hantilagmachines.utils.handlers;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.ArmorStand;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.plugin.java.JavaPlugin;

import ru.pelririx.hantilagmachines.config.Config;
import ru.pelririx.hantilagmachines.hooks.WorldGuardHook;
import ru.pelririx.hantilagmachines.managers.LagLogManager;
import ru.pelririx.hantilagmachines.managers.ProtectionSignManager;
import ru.pelririx.hantilagmachines.storage.LagMachineDatabase;
import ru.pelririx.hantilagmachines.utils.LagCheck;
import ru.pelririx.hantilagmachines.utils.LagMachineLog;
import ru.pelririx.hantilagmachines.utils.RegionKey;
import ru.pelririx.hantilagmachines.utils.activity.ActivityWindow;
import ru.pelririx.hantilagmachines.utils.activity.ActivityWindowCleaner;
import ru.pelririx.hantilagmachines.utils.cache.ExpiringMap;
import ru.pelririx.hantilagmachines.utils.quarantine.RegionQuarantine;
import ru.pelririx.hantilagmachines.utils.removal.BlockRemoval;
import ru.pelririx.hantilagmachines.utils.removal.EntityRemoval;
import ru.pelririx.hantilagmachines.utils.scanner.PistonArmorStandScanner;
import ru.pelririx.hantilagmachines.utils.stats.PistonArmorStandStats;

public final class PistonArmorStandHandler {

    private final JavaPlugin plugin;
    private final LagLogManager logManager;
    private final ProtectionSignManager signManager;
    private final LagMachineDatabase database;
    private final Config config;
    private final WorldGuardHook worldGuardHook;
    private final PistonArmorStandScanner scanner;

    /**
     * Piston firing counters, keyed by the same RegionKey that is used for quarantine.
     */
    private final Map<RegionKey, ActivityWindow> activityWindows = new HashMap<>();
    private final ExpiringMap<RegionKey> quarantineUntil = new ExpiringMap<>();
    /**
     * Detections whose center maps to the same RegionKey share one cleanup cooldown.
     */
    private final ExpiringMap<RegionKey> cleanupCooldownUntil = new ExpiringMap<>();

    private long nextMapCleanupAt = 0;

    public PistonArmorStandHandler(JavaPlugin plugin,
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
        this.scanner = new PistonArmorStandScanner(config);
    }

    public void onDisable() {
        activityWindows.clear();
        quarantineUntil.clear();
        cleanupCooldownUntil.clear();
    }

    public void handleArmorStandSpawn(EntitySpawnEvent event) {
        if (!(event.getEntity() instanceof ArmorStand)) {
            return;
        }

        Location location = event.getEntity().getLocation();
        if (worldGuardHook.bypass(location, LagCheck.PISTON_ARMOR_STAND)) {
            return;
        }

        long now = System.currentTimeMillis();
        cleanupMaps(now);

        RegionKey regionKey = RegionKey.from(location);
        // A spawn in a quarantined region is cancelled without scanning.
        if (quarantineUntil.active(regionKey, now)) {
            event.setCancelled(true);
            return;
        }

        // The second argument is true only on this spawn path and false on the build and piston
        // paths.
        PistonArmorStandStats stats = scanner.scan(location, true);
        if (stats.missesSpawnPattern(config)) {
            return;
        }

        event.setCancelled(true);
        blockMachine(location.getBlock(), stats, now, config.reasonsPistonArmorStandSpawn);
    }

    public void handleBlockPlace(BlockPlaceEvent event) {
        Block block = event.getBlockPlaced();
        // Only placements of configured armor-machine materials are considered.
        if (!config.materialsPistonArmorParts.contains(block.getType())) {
            return;
        }

        if (worldGuardHook.bypass(block, LagCheck.PISTON_ARMOR_STAND)) {
            return;
        }

        // The scan runs before the clock is read, and cleanupMaps runs only once a placement
        // matches.
        PistonArmorStandStats stats = scanner.scan(block.getLocation(), false);
        if (stats.missesSpawnPattern(config)) {
            return;
        }

        long now = System.currentTimeMillis();
        cleanupMaps(now);

        event.setCancelled(true);
        blockMachine(block, stats, now, config.reasonsPistonArmorStandBuild);
    }

    public boolean handlePiston(Block piston) {
        // Maps are pruned before the bypass check here, unlike on the spawn path.
        long now = System.currentTimeMillis();
        cleanupMaps(now);

        if (worldGuardHook.bypass(piston, LagCheck.PISTON_ARMOR_STAND)) {
            return false;
        }

        RegionKey regionKey = RegionKey.from(piston);
        if (quarantineUntil.active(regionKey, now)) {
            // Every piston event inside a quarantined region returns true, with no counting or
            // scanning.
            return true;
        }

        ActivityWindow window = activityWindows.computeIfAbsent(regionKey, k -> new ActivityWindow(now));
        if (now - window.startedAt > config.pistonArmorActiveWindowMillis) {
            window.reset(now);
        }

        // Each firing counts as one event. With a threshold of 12, the twelfth firing in one
        // window is the first that may scan, provided nextScanAt has passed.
        window.events++;
        if (window.events < config.pistonArmorActiveEventsToBlock || now < window.nextScanAt) {
            return false;
        }

        window.nextScanAt = now + config.pistonArmorScanCooldownMillis;

        PistonArmorStandStats stats = scanner.scan(piston.getLocation(), false);
        // The piston pattern is tried first and blocks with its own reason. The active base
        // pattern is a second check with a different reason.
        if (stats.matchesPistonPattern(config)) {
            blockMachine(piston, stats, now, config.reasonsPistonArmorStandPiston);
            // The window restarts after blocking, so counting begins again from zero.
            window.reset(now);
            return true;
        }

        if (!stats.matchesActiveBasePattern(config)) {
            // A scan that matches neither pattern restarts the count and returns false.
            window.reset(now);
            return false;
        }

        blockMachine(piston, stats, now, config.reasonsPistonArmorStandActive);
        window.reset(now);
        return true;
    }

    private void blockMachine(Block center,
                              PistonArmorStandStats stats,
                              long now,
                              String detectionReason) {
        // Quarantine covers a box with separate XZ and Y radii. It is renewed on each detection,
        // before the cooldown check.
        RegionQuarantine.mark(
                center,
                config.pistonArmorQuarantineRadiusXz,
                config.pistonArmorQuarantineRadiusY,
                now + config.pistonArmorQuarantineMillis,
                quarantineUntil
        );

        RegionKey centerKey = RegionKey.from(center);
        if (cleanupCooldownUntil.active(centerKey, now)) {
            return;
        }

        cleanupCooldownUntil.put(centerKey, now + config.pistonArmorCleanupCooldownMillis);

        LagMachineLog log = logManager.logMachine(
                config.titlesPistonArmorStand,
                center,
                stats.toDetectionDetails(config, detectionReason)
        );

        // Removal is deferred to a scheduler task that holds the center, the stats and the log.
        Bukkit.getScheduler().runTask(plugin, () -> removeMachine(center, stats, log));
    }

    private void removeMachine(Block center, PistonArmorStandStats stats, LagMachineLog log) {
        // Armor stands are removed before machine blocks. Both counts fill the warning
        // placeholders.
        int removedArmorStands = removeArmorStands(center.getLocation(), log);
        int removedMachineParts = removeMachineParts(center, log);

        logManager.warning(logManager.formatMachine(
                config.loggerPistonArmorStandBlocked,
                center,
                log,
                "{removedArmorStands}", String.valueOf(removedArmorStands),
                "{removedMachineParts}", String.valueOf(removedMachineParts),
                "{details}", stats.toLogDetails(config)
        ));

        signManager.place(center, log);
    }

    private int removeArmorStands(Location center, LagMachineLog log) {
        return EntityRemoval.removeSaved(
                database,
                log,
                center,
                config.pistonArmorCleanupRadiusXz,
                config.pistonArmorCleanupRadiusY,
                ArmorStand.class,
                config.pistonArmorMaxRemovedArmorStands
        );
    }

    private int removeMachineParts(Block center, LagMachineLog log) {
        // Only configured armor-machine materials within the cleanup radii are eligible, capped by
        // the configured maximum.
        return BlockRemoval.removeSaved(
                database,
                log,
                center,
                config.pistonArmorCleanupRadiusXz,
                config.pistonArmorCleanupRadiusY,
                config.pistonArmorMaxRemovedMachineParts,
                config.materialsPistonArmorParts
        );
    }

    private void cleanupMaps(long now) {
        if (now < nextMapCleanupAt) {
            return;
        }

        nextMapCleanupAt = now + config.pistonArmorMapCleanupIntervalMillis;
        // Activity windows get four window lengths as their age limit; for example, a 3000 ms
        // window gives 12000 ms.
        ActivityWindowCleaner.expire(activityWindows, config.pistonArmorActiveWindowMillis * 4L, now);
        quarantineUntil.expire(now);
        cleanupCooldownUntil.expire(now);
    }
}
