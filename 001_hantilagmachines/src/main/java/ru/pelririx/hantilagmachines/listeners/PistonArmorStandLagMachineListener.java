/*
 * Detects armor-stand-and-piston lag machines and removes them. Armor stand spawns and placements
 * of configured machine-part blocks each trigger a one-off scan. handlePiston is called with a
 * piston block and counts activity per region key, scanning once the count threshold is reached
 * and the scan cooldown has passed. Any match goes through blockMachine, which quarantines nearby
 * region keys, logs at most once per cleanup cooldown, and schedules a task that removes armor
 * stands and machine parts and then places a sign. Unlike the minecart listener, every map is
 * keyed by RegionKey, and the quarantine covers a Y radius rather than the full height.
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
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.plugin.java.JavaPlugin;

import ru.pelririx.hantilagmachines.config.Config;
import ru.pelririx.hantilagmachines.hooks.WorldGuardHook;
import ru.pelririx.hantilagmachines.managers.LagLogManager;
import ru.pelririx.hantilagmachines.managers.LagMachineDatabase;
import ru.pelririx.hantilagmachines.managers.ProtectionSignManager;
import ru.pelririx.hantilagmachines.utils.LagCheck;
import ru.pelririx.hantilagmachines.utils.LagMachineLog;
import ru.pelririx.hantilagmachines.utils.RegionKey;
import ru.pelririx.hantilagmachines.utils.WorldHeights;
import ru.pelririx.hantilagmachines.utils.activity.ActivityWindow;
import ru.pelririx.hantilagmachines.utils.activity.ActivityWindows;
import ru.pelririx.hantilagmachines.utils.cache.ExpiringMap;
import ru.pelririx.hantilagmachines.utils.quarantine.RegionQuarantine;
import ru.pelririx.hantilagmachines.utils.scanner.PistonArmorStandScanner;
import ru.pelririx.hantilagmachines.utils.stats.PistonArmorStandStats;
import ru.pelririx.hantilagmachines.utils.storage.BlockSnapshot;
import ru.pelririx.hantilagmachines.utils.storage.BlockSnapshots;
import ru.pelririx.hantilagmachines.utils.storage.EntitySnapshot;

public final class PistonArmorStandLagMachineListener implements Listener {
    private final JavaPlugin plugin;
    private final LagLogManager logManager;
    private final ProtectionSignManager signManager;
    private final LagMachineDatabase database;
    private final Config config;
    private final WorldGuardHook worldGuardHook;
    private final PistonArmorStandScanner scanner;
    /**
     * Per-region event counters used only by handlePiston.
     */
    private final Map<RegionKey, ActivityWindow> activityWindows = new HashMap<RegionKey, ActivityWindow>();
    /**
     * Region keys under quarantine mapped to their expiry; spawns there are cancelled and
     * handlePiston returns true.
     */
    private final ExpiringMap<RegionKey> quarantineUntil = new ExpiringMap<RegionKey>();
    /**
     * Per-region deadline that limits logging and cleanup to once per cooldown for each center.
     */
    private final ExpiringMap<RegionKey> cleanupCooldownUntil = new ExpiringMap<RegionKey>();
    private long nextMapCleanupAt;

    public PistonArmorStandLagMachineListener(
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
        this.scanner = new PistonArmorStandScanner(config);
    }

    public void onDisable() {
        activityWindows.clear();
        quarantineUntil.clear();
        cleanupCooldownUntil.clear();
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onArmorStandSpawn(EntitySpawnEvent event) {
        if (!(event.getEntity() instanceof ArmorStand)) {
            return;
        }

        Location location = event.getEntity().getLocation();
        if (worldGuardHook.bypass(location, LagCheck.PISTON_ARMOR_STAND)) {
            return;
        }

        long now = System.currentTimeMillis();
        cleanupMaps(now);
        RegionKey key = RegionKey.from(location);
        // In a quarantined region the spawn is cancelled without a scan.
        if (quarantineUntil.active(key, now)) {
            event.setCancelled(true);
            return;
        }

        // The second argument is true only for spawns; block placement and pistons pass false.
        PistonArmorStandStats stats = scanner.scan(location, true);
        if (stats.missesSpawnPattern(config)) {
            return;
        }

        event.setCancelled(true);
        blockMachine(location.getBlock(), stats, now, config.reasonsPistonArmorStandSpawn);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        Block block = event.getBlockPlaced();
        // Only blocks in the configured machine-part set are examined.
        if (!config.materialsPistonArmorParts.contains(block.getType())) {
            return;
        }

        if (worldGuardHook.bypass(block, LagCheck.PISTON_ARMOR_STAND)) {
            return;
        }

        // Placement is not checked against the quarantine map; it goes straight to the scan.
        PistonArmorStandStats stats = scanner.scan(block.getLocation(), false);
        if (stats.missesSpawnPattern(config)) {
            return;
        }

        // The time is read only after a match, since only blockMachine and the map pruning need
        // it.
        long now = System.currentTimeMillis();
        cleanupMaps(now);
        event.setCancelled(true);
        blockMachine(block, stats, now, config.reasonsPistonArmorStandBuild);
    }

    /**
     * Returns true when the piston's region is quarantined or this call detected a machine, and
     * false otherwise, including in bypass regions and below the thresholds.
     */
    public boolean handlePiston(Block piston) {
        long now = System.currentTimeMillis();
        cleanupMaps(now);

        if (worldGuardHook.bypass(piston, LagCheck.PISTON_ARMOR_STAND)) {
            return false;
        }

        RegionKey key = RegionKey.from(piston);
        if (quarantineUntil.active(key, now)) {
            return true;
        }

        ActivityWindow window = activityWindows.get(key);
        if (window == null) {
            window = new ActivityWindow(now);
            activityWindows.put(key, window);
        }
        if (now - window.startedAt > config.pistonArmorActiveWindowMillis) {
            window.reset(now);
        }

        window.events++;
        // Two gates apply: the event count must reach the threshold, and nextScanAt spaces out
        // scans that would otherwise run on every event past it.
        if (window.events < config.pistonArmorActiveEventsToBlock || now < window.nextScanAt) {
            return false;
        }

        // The next scan time is set before scanning, so the cooldown applies whether or not the
        // scan matches.
        window.nextScanAt = now + config.pistonArmorScanCooldownMillis;
        PistonArmorStandStats stats = scanner.scan(piston.getLocation(), false);
        // The piston pattern is tried first; if it fails, a second chance is given to the active
        // base pattern.
        if (stats.matchesPistonPattern(config)) {
            blockMachine(piston, stats, now, config.reasonsPistonArmorStandPiston);
            window.reset(now);
            return true;
        }

        // A scan matching neither pattern resets the window, so the full threshold must be reached
        // again.
        if (!stats.matchesActiveBasePattern(config)) {
            window.reset(now);
            return false;
        }

        blockMachine(piston, stats, now, config.reasonsPistonArmorStandActive);
        window.reset(now);
        return true;
    }

    /**
     * The quarantine is refreshed on every detection, even during the cooldown; logging and
     * removal are limited to once per center region per cooldown.
     */
    private void blockMachine(Block center, PistonArmorStandStats stats, long now, String reason) {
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
                stats.toDetectionDetails(config, reason));

        // Removal runs in a scheduler task after the log entry exists, so saved snapshots carry
        // its id.
        Bukkit.getScheduler().runTask(plugin, () -> removeMachine(center, stats, log));
    }

    /**
     * Armor stands are removed before machine parts; the warning reports both counts, and the sign
     * is placed last.
     */
    private void removeMachine(Block center, PistonArmorStandStats stats, LagMachineLog log) {
        int removedArmorStands = removeArmorStands(center.getLocation(), log);
        int removedMachineParts = removeMachineParts(center, log);

        logManager.warning(logManager.formatMachine(
                config.loggerPistonArmorStandBlocked,
                center,
                log,
                "{removedArmorStands}", String.valueOf(removedArmorStands),
                "{removedMachineParts}", String.valueOf(removedMachineParts),
                "{details}", stats.toLogDetails(config)));

        signManager.place(center, log);
    }

    /**
     * Collects armor stands in the box up to the cap, saves their snapshots under the log id, then
     * removes them and returns the count.
     */
    private int removeArmorStands(Location center, LagMachineLog log) {
        List<EntitySnapshot> snapshots = new ArrayList<EntitySnapshot>();
        List<Entity> entities = new ArrayList<Entity>();

        for (Entity entity : center.getWorld().getNearbyEntities(
                center,
                config.pistonArmorCleanupRadiusXz,
                config.pistonArmorCleanupRadiusY,
                config.pistonArmorCleanupRadiusXz)) {
            if (!(entity instanceof ArmorStand)) {
                continue;
            }

            snapshots.add(EntitySnapshot.from(entity));
            entities.add(entity);
            // The cap is checked after adding, so a cap of zero or less still takes one armor
            // stand.
            if (snapshots.size() >= config.pistonArmorMaxRemovedArmorStands) {
                break;
            }
        }

        database.saveEntitiesAsync(log.id(), snapshots);

        for (Entity entity : entities) {
            entity.remove();
        }
        return snapshots.size();
    }

    private int removeMachineParts(Block center, LagMachineLog log) {
        World world = center.getWorld();
        // The Y range is clamped to the world's limits, so no block outside the world is
        // requested.
        int minY = Math.max(WorldHeights.min(world), center.getY() - config.pistonArmorCleanupRadiusY);
        int maxY = Math.min(WorldHeights.maxBlockY(world), center.getY() + config.pistonArmorCleanupRadiusY);
        List<BlockSnapshot> snapshots = new ArrayList<BlockSnapshot>();

        for (int x = center.getX() - config.pistonArmorCleanupRadiusXz; x <= center.getX() + config.pistonArmorCleanupRadiusXz; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = center.getZ() - config.pistonArmorCleanupRadiusXz; z <= center.getZ() + config.pistonArmorCleanupRadiusXz; z++) {
                    Block block = world.getBlockAt(x, y, z);
                    if (!config.materialsPistonArmorParts.contains(block.getType())) {
                        continue;
                    }

                    snapshots.add(BlockSnapshot.from(block));
                    // At the cap, scanning stops and the blocks collected so far are saved and
                    // removed through BlockSnapshots.removeSaved.
                    if (snapshots.size() >= config.pistonArmorMaxRemovedMachineParts) {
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
        nextMapCleanupAt = now + config.pistonArmorMapCleanupIntervalMillis;
        // Activity windows are allowed four window lengths before ActivityWindows.expire may drop
        // them; quarantine and cooldown entries expire at their own deadlines.
        ActivityWindows.expire(activityWindows, config.pistonArmorActiveWindowMillis * 4L, now);
        quarantineUntil.expire(now);
        cleanupCooldownUntil.expire(now);
    }
}
