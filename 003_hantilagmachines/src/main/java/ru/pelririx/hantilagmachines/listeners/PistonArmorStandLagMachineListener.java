/*
 * Detects piston-and-armor-stand lag machines from armor stand spawns, placement of configured
 * machine-part blocks, and piston extend or retract events. A spawn-pattern match cancels the
 * spawn or placement and blocks the machine. A piston-pattern match blocks at once. An active-base
 * match counts piston moves per region until a threshold is reached. blockMachine quarantines a
 * box around the center, then logs at most once per region cooldown. It schedules removeMachine,
 * which deletes nearby armor stands and part blocks up to caps and places a sign. Every map is
 * keyed by RegionKey and is pruned lazily by cleanupMaps.
 */
package ru.pelririx.hantilagmachines.listeners;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.plugin.java.JavaPlugin;

import ru.pelririx.hantilagmachines.config.Config;
import ru.pelririx.hantilagmachines.managers.LagLogManager;
import ru.pelririx.hantilagmachines.managers.ProtectionSignManager;
import ru.pelririx.hantilagmachines.utils.LagMachineLog;
import ru.pelririx.hantilagmachines.utils.RegionKey;
import ru.pelririx.hantilagmachines.utils.WorldHeights;
import ru.pelririx.hantilagmachines.utils.activity.ActivityWindow;
import ru.pelririx.hantilagmachines.utils.activity.ActivityWindows;
import ru.pelririx.hantilagmachines.utils.cache.ExpiringMap;
import ru.pelririx.hantilagmachines.utils.quarantine.RegionQuarantine;
import ru.pelririx.hantilagmachines.utils.scanner.PistonArmorStandScanner;
import ru.pelririx.hantilagmachines.utils.stats.PistonArmorStandStats;

public final class PistonArmorStandLagMachineListener implements Listener {

    private final JavaPlugin plugin;
    private final LagLogManager logManager;
    private final ProtectionSignManager signManager;
    private final Config config;
    private final PistonArmorStandScanner scanner;

    /**
     * Counts, per region, the piston events that match the active base pattern within a time
     * window.
     */
    private final Map<RegionKey, ActivityWindow> activityWindows = new HashMap<>();
    /**
     * Holds quarantine expiry times per region. While an entry is active, armor stand spawns and
     * piston moves there are cancelled.
     */
    private final ExpiringMap<RegionKey> quarantineUntil = new ExpiringMap<>();
    /**
     * Holds per-region expiry times that limit logging, removal and sign placement to one per
     * cooldown.
     */
    private final ExpiringMap<RegionKey> cleanupCooldownUntil = new ExpiringMap<>();

    /**
     * Starts at 0, so the first call to cleanupMaps always prunes.
     */
    private long nextMapCleanupAt;

    public PistonArmorStandLagMachineListener(JavaPlugin plugin, LagLogManager logManager, ProtectionSignManager signManager, Config config) {
        this.plugin = plugin;
        this.logManager = logManager;
        this.signManager = signManager;
        this.config = config;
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
        long now = System.currentTimeMillis();
        cleanupMaps(now);

        RegionKey key = RegionKey.from(location);
        // A spawn inside quarantine is cancelled without scanning.
        if (quarantineUntil.active(key, now)) {
            event.setCancelled(true);
            return;
        }

        PistonArmorStandStats stats = scanner.scan(location, true);
        // A spawn that does not fit the pattern is allowed.
        if (stats.missesSpawnPattern(config)) {
            return;
        }

        event.setCancelled(true);
        blockMachine(location.getBlock(), stats, now, config.reasons_pistonArmorStandSpawn);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        Block block = event.getBlockPlaced();
        // Only placements of configured machine-part materials are scanned.
        if (!config.materials_pistonArmorParts.contains(block.getType())) {
            return;
        }

        PistonArmorStandStats stats = scanner.scan(block.getLocation(), false);
        if (stats.missesSpawnPattern(config)) {
            return;
        }

        // Time is read and the maps are pruned only after a match, which keeps ordinary placements
        // cheap.
        long now = System.currentTimeMillis();
        cleanupMaps(now);
        // Cancelling the place event undoes the placement.
        event.setCancelled(true);
        blockMachine(block, stats, now, config.reasons_pistonArmorStandBuild);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPistonExtend(BlockPistonExtendEvent event) {
        Block piston = event.getBlock();
        // handlePiston runs first. A detection in this call can quarantine the piston's region,
        // and the check below then cancels this same movement.
        handlePiston(piston);
        if (quarantineUntil.active(RegionKey.from(piston), System.currentTimeMillis())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPistonRetract(BlockPistonRetractEvent event) {
        Block piston = event.getBlock();
        handlePiston(piston);
        if (quarantineUntil.active(RegionKey.from(piston), System.currentTimeMillis())) {
            event.setCancelled(true);
        }
    }

    /**
     * Never cancels anything itself. In quarantine it returns early and leaves cancellation to the
     * calling handler.
     */
    private void handlePiston(Block piston) {
        long now = System.currentTimeMillis();
        cleanupMaps(now);

        RegionKey key = RegionKey.from(piston);
        if (quarantineUntil.active(key, now)) {
            return;
        }

        PistonArmorStandStats stats = scanner.scan(piston.getLocation(), false);
        // The piston pattern blocks immediately. Otherwise only moves matching the active base
        // pattern are counted.
        if (stats.matchesPistonPattern(config)) {
            blockMachine(piston, stats, now, config.reasons_pistonArmorStandPiston);
            return;
        }
        if (!stats.matchesActiveBasePattern(config)) {
            return;
        }

        ActivityWindow window = activityWindows.computeIfAbsent(key, ignored -> new ActivityWindow(now));
        // Example: with activeWindowMillis 2000 and activeEventsToBlock 20, twenty matching piston
        // moves since the window started trigger blocking. A window older than 2000 ms restarts
        // first.
        if (now - window.startedAt > config.pistonArmor_activeWindowMillis) {
            window.reset(now);
        }
        window.events++;
        // The window is not reset after blocking; later piston events in the region stop at the
        // quarantine check instead.
        if (window.events >= config.pistonArmor_activeEventsToBlock) {
            blockMachine(piston, stats, now, config.reasons_pistonArmorStandActive);
        }
    }

    /**
     * Unlike the full-height marking in the minecart listener, the quarantine box here is bounded
     * by both an XZ radius and a Y radius.
     */
    private void blockMachine(Block center, PistonArmorStandStats stats, long now, String reason) {
        RegionQuarantine.mark(
                center,
                config.pistonArmor_quarantineRadiusXz,
                config.pistonArmor_quarantineRadiusY,
                now + config.pistonArmor_quarantineMillis,
                quarantineUntil
        );

        RegionKey centerKey = RegionKey.from(center);
        if (cleanupCooldownUntil.active(centerKey, now)) {
            return;
        }
        // The cooldown is stored before scheduling, so detections that arrive before the task runs
        // do not queue duplicate removals.
        cleanupCooldownUntil.put(centerKey, now + config.pistonArmor_cleanupCooldownMillis);

        LagMachineLog log = logManager.logMachine(
                config.titles_pistonArmorStand,
                center,
                stats.toDetectionDetails(config, reason)
        );
        // Removal runs later as a main-thread scheduler task, outside the event handler that
        // detected the machine.
        Bukkit.getScheduler().runTask(plugin, () -> removeMachine(center, stats, log));
    }

    private void removeMachine(Block center, PistonArmorStandStats stats, LagMachineLog log) {
        // The counts returned fill the {removed_armor_stands} and {removed_machine_parts}
        // placeholders.
        int removedArmorStands = removeArmorStands(center.getLocation());
        int removedMachineParts = removeMachineParts(center);

        logManager.warning(logManager.formatMachine(
                config.logger_pistonArmorStandBlocked,
                center,
                log,
                "{removed_armor_stands}", String.valueOf(removedArmorStands),
                "{removed_machine_parts}", String.valueOf(removedMachineParts),
                "{details}", stats.toLogDetails(config)
        ));
        signManager.place(center, log);
    }

    private int removeArmorStands(Location center) {
        int removed = 0;
        // The radii are half-extents of the search box around the center location.
        for (Entity entity : center.getWorld().getNearbyEntities(
                center,
                config.pistonArmor_cleanupRadiusXz,
                config.pistonArmor_cleanupRadiusY,
                config.pistonArmor_cleanupRadiusXz)) {
            if (!(entity instanceof ArmorStand)) {
                continue;
            }
            entity.remove();
            removed++;
            // Stops at the cap; armor stands beyond it are left in place.
            if (removed >= config.pistonArmor_maxRemovedArmorStands) {
                return removed;
            }
        }
        return removed;
    }

    private int removeMachineParts(Block center) {
        World world = center.getWorld();
        // The Y range is clamped to world bounds so getBlockAt is never called outside the world.
        int minY = Math.max(WorldHeights.min(world), center.getY() - config.pistonArmor_cleanupRadiusY);
        int maxY = Math.min(WorldHeights.maxBlockY(world), center.getY() + config.pistonArmor_cleanupRadiusY);
        int removed = 0;

        // Example: XZ 5 with a clamped Y span of 7 checks 11·7·11 = 847 blocks.
        for (int x = center.getX() - config.pistonArmor_cleanupRadiusXz; x <= center.getX() + config.pistonArmor_cleanupRadiusXz; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = center.getZ() - config.pistonArmor_cleanupRadiusXz; z <= center.getZ() + config.pistonArmor_cleanupRadiusXz; z++) {
                    Block block = world.getBlockAt(x, y, z);
                    if (!config.materials_pistonArmorParts.contains(block.getType())) {
                        continue;
                    }
                    // Parts are cleared without physics updates, so neighbouring blocks are not
                    // notified.
                    block.setType(Material.AIR, false);
                    removed++;
                    if (removed >= config.pistonArmor_maxRemovedMachineParts) {
                        return removed;
                    }
                }
            }
        }
        return removed;
    }

    /**
     * Prunes at most once per interval. Activity windows use four times the window length as their
     * expiry span.
     */
    private void cleanupMaps(long now) {
        if (now < nextMapCleanupAt) {
            return;
        }
        // The next run time is set first, so calls before then return at once.
        nextMapCleanupAt = now + config.pistonArmor_mapCleanupIntervalMillis;
        ActivityWindows.expire(activityWindows, config.pistonArmor_activeWindowMillis * 4L, now);
        quarantineUntil.expire(now);
        cleanupCooldownUntil.expire(now);
    }
}
