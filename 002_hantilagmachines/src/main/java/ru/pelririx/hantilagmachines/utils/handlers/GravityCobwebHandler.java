/*
 * Detects and tears down traps that drop gravity blocks onto cobwebs, using two triggers: a player
 * breaking a relevant block, and a falling gravity block spawning. Each trigger first passes a
 * WorldGuard bypass check and a cobweb count below the point, then runs a wider scan whose stats
 * must match a configured pattern. A match quarantines nearby regions, so later falling-block
 * spawns there are cancelled. Unless the center region is on cleanup cooldown, it also logs the
 * machine and schedules removal of gravity blocks, cobwebs and falling entities, followed by a
 * protection sign. Three keyed maps hold this state, and a throttled cleanup prunes them on each
 * triggered call.
 */
package ru.pelririx.hantilagmachines.utils.handlers;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.FallingBlock;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.plugin.java.JavaPlugin;

import ru.pelririx.hantilagmachines.config.Config;
import ru.pelririx.hantilagmachines.hooks.WorldGuardHook;
import ru.pelririx.hantilagmachines.managers.LagLogManager;
import ru.pelririx.hantilagmachines.managers.ProtectionSignManager;
import ru.pelririx.hantilagmachines.storage.LagMachineDatabase;
import ru.pelririx.hantilagmachines.utils.LagMachineLog;
import ru.pelririx.hantilagmachines.utils.RegionKey;
import ru.pelririx.hantilagmachines.utils.WorldHeights;
import ru.pelririx.hantilagmachines.utils.activity.ActivityWindow;
import ru.pelririx.hantilagmachines.utils.activity.ActivityWindowCleaner;
import ru.pelririx.hantilagmachines.utils.cache.ExpiringMap;
import ru.pelririx.hantilagmachines.utils.enums.LagCheck;
import ru.pelririx.hantilagmachines.utils.quarantine.RegionQuarantine;
import ru.pelririx.hantilagmachines.utils.removal.BlockRemoval;
import ru.pelririx.hantilagmachines.utils.removal.EntityRemoval;
import ru.pelririx.hantilagmachines.utils.scanner.GravityCobwebScanner;
import ru.pelririx.hantilagmachines.utils.stats.GravityCobwebStats;

public final class GravityCobwebHandler {

    private final JavaPlugin plugin;
    private final LagLogManager logManager;
    private final ProtectionSignManager signManager;
    private final LagMachineDatabase database;
    private final Config config;
    private final WorldGuardHook worldGuardHook;
    private final GravityCobwebScanner scanner;

    /**
     * getLocation(Location) fills this shared instance in place; the next call overwrites its
     * contents, so nothing read from it may be kept beyond the method that filled it.
     */
    private final Location locationBuffer = new Location(null, 0, 0, 0);

    /**
     * Counts qualifying falling-block spawns per region within a time window; resetting a window
     * keeps its entry, and only cleanupMaps drops entries.
     */
    private final Map<RegionKey, ActivityWindow> spawnWindows = new HashMap<>();
    /**
     * Values are expiry timestamps (now plus a configured duration); falling-block spawns in a
     * region active here are cancelled before any scanning.
     */
    private final ExpiringMap<RegionKey> quarantineUntil = new ExpiringMap<>();
    /**
     * Expiry per trap center region; while it is active, a repeat detection still extends
     * quarantine but skips logging and removal.
     */
    private final ExpiringMap<RegionKey> cleanupCooldownUntil = new ExpiringMap<>();

    /**
     * Starts at zero, so the first triggered call always runs a cleanup.
     */
    private long nextMapCleanupAt;

    public GravityCobwebHandler(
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
        this.scanner = new GravityCobwebScanner(config);
    }

    public void onDisable() {
        spawnWindows.clear();
        quarantineUntil.clear();
        cleanupCooldownUntil.clear();
    }

    public void handleBlockBreak(BlockBreakEvent event) {
        Block block = event.getBlock();
        // The filters run in order: relevance, then bypass, then the cobweb count. The full scan
        // runs only for breaks that pass all three.
        if (!scanner.relevantBreak(block)) {
            return;
        }
        if (worldGuardHook.bypass(block, LagCheck.GRAVITY_COBWEB)) {
            return;
        }

        int cobwebCount = scanner.countCobwebsBelow(
            block.getWorld(),
            block.getX(),
            block.getY(),
            block.getZ(),
            config.gravityQuickCobwebRadiusXz,
            config.gravityQuickCobwebDepth,
            config.gravityQuickMinCobwebs
        );
        // The minimum is passed to countCobwebsBelow, but the result is still compared here, and
        // any count under it ends handling.
        if (cobwebCount < config.gravityQuickMinCobwebs) {
            return;
        }

        GravityCobwebStats stats = scanner.scan(
            block,
            config.gravityBreakScanRadiusXz,
            config.gravityBreakScanAbove,
            config.gravityBreakScanBelow
        );
        if (!stats.matchesBreakPattern(config)) {
            return;
        }

        // The break is cancelled only after the full pattern matches; every earlier return lets
        // the break proceed.
        long now = System.currentTimeMillis();
        cleanupMaps(now);
        event.setCancelled(true);
        blockTrap(block, stats, now, config.reasonsGravityCobwebBreak);
    }

    public void handleEntitySpawn(EntitySpawnEvent event) {
        // Entities of any other type, and falling blocks whose material is not a configured
        // gravity block, pass untouched.
        if (!(event.getEntity() instanceof FallingBlock fallingBlock)) {
            return;
        }
        if (!config.materialsGravityBlocks.contains(fallingBlock.getBlockData().getMaterial())) {
            return;
        }

        Location location = fallingBlock.getLocation(locationBuffer);
        if (worldGuardHook.bypass(location, LagCheck.GRAVITY_COBWEB)) {
            return;
        }

        long now = System.currentTimeMillis();
        cleanupMaps(now);

        RegionKey key = RegionKey.from(location);
        // The quarantine check comes before the cobweb count, so spawns in a quarantined region
        // are cancelled and have item drops turned off without any scan.
        if (quarantineUntil.active(key, now)) {
            event.setCancelled(true);
            fallingBlock.setDropItem(false);
            return;
        }

        int cobwebCount = scanner.countCobwebsBelow(
            location.getWorld(),
            location.getBlockX(),
            location.getBlockY(),
            location.getBlockZ(),
            config.gravitySpawnCobwebRadiusXz,
            config.gravitySpawnCobwebDepth,
            config.gravitySpawnMinCobwebs
        );
        if (cobwebCount < config.gravitySpawnMinCobwebs) {
            return;
        }

        // Example: with a 2000 ms window and 5 events to block, qualifying spawns at 0, 400, 800,
        // 1200 and 1600 ms bring events to 5, and the fifth is cancelled. A spawn at 2100 ms finds
        // now - startedAt = 2100 > 2000, so the window is reset before counting.
        ActivityWindow window = spawnWindows.get(key);
        if (window == null) {
            window = new ActivityWindow(now);
            spawnWindows.put(key, window);
        } else if (now - window.startedAt > config.gravitySpawnWindowMillis) {
            window.reset(now);
        }
        window.events++;

        // The window is not reset after blocking, so every further qualifying spawn in the same
        // window is also cancelled and rescanned.
        if (window.events < config.gravitySpawnEventsToBlock) {
            return;
        }

        event.setCancelled(true);
        fallingBlock.setDropItem(false);

        Block center = location.getBlock();
        GravityCobwebStats stats = scanner.scan(
            center,
            config.gravitySpawnScanRadiusXz,
            config.gravitySpawnScanAbove,
            config.gravitySpawnScanBelow
        );

        // The spawn stays cancelled even when the pattern does not match; only a match quarantines
        // and cleans up.
        if (stats.matchesSpawnPattern(window.events, cobwebCount, config)) {
            blockTrap(center, stats, now, config.reasonsGravityCobwebSpawn);
        }
    }

    private void blockTrap(Block center, GravityCobwebStats stats, long now, String reason) {
        // Quarantine is marked before the cooldown check, so repeat detections keep extending it
        // even while cleanup is on cooldown.
        RegionQuarantine.mark(center, config.gravityQuarantineRadiusXz, config.gravityQuarantineRadiusY, now + config.gravityQuarantineMillis, quarantineUntil);

        RegionKey centerKey = RegionKey.from(center);
        if (cleanupCooldownUntil.active(centerKey, now)) {
            return;
        }
        cleanupCooldownUntil.put(centerKey, now + config.gravityCleanupCooldownMillis);
        LagMachineLog log = logManager.logMachine(config.titlesGravityCobweb, center, stats.toDetectionDetails(config, reason));
        // Removal runs in a task handed to the Bukkit scheduler, so it happens after the current
        // event handler returns, using the stats and log captured at detection.
        Bukkit.getScheduler().runTask(plugin, () -> removeTrap(center, stats, log));
    }

    private void removeTrap(Block center, GravityCobwebStats stats, LagMachineLog log) {
        World world = center.getWorld();

        int radiusXz = config.gravityCleanupRadiusXz;
        // The Y range is clamped to WorldHeights bounds. For example, center Y -62 with 5 below
        // and a minimum of -64 gives minY = max(-64, -67) = -64.
        int minY = Math.max(WorldHeights.min(world), center.getY() - config.gravityCleanupBelow);
        int maxY = Math.min(WorldHeights.maxBlockY(world), center.getY() + config.gravityCleanupAbove);

        // Gravity blocks go first, then cobwebs, then loose falling entities; each call shares the
        // same log and receives its own configured cap.
        int removedGravity = removeGravityBlocks(center, radiusXz, minY, maxY, log);
        int removedCobwebs = removeCobwebs(center, radiusXz, minY, maxY, log);
        // The center's location is written into locationBuffer here, overwriting whatever a spawn
        // event left there.
        int removedFalling = removeNearbyFallingBlocks(center.getLocation(locationBuffer), log);

        logBlockedTrap(center, stats, removedGravity, removedCobwebs, removedFalling, log);
        signManager.place(center, log);
    }

    private int removeGravityBlocks(Block center, int radiusXz, int minY, int maxY, LagMachineLog log) {
        return BlockRemoval.removeSavedDescending(
            database,
            log,
            center,
            radiusXz,
            minY,
            maxY,
            config.gravityMaxRemovedGravityBlocks,
            config.materialsGravityBlocks
        );
    }

    private int removeCobwebs(Block center, int radiusXz, int minY, int maxY, LagMachineLog log) {
        return BlockRemoval.removeSavedByLayer(
            database,
            log,
            center,
            radiusXz,
            minY,
            maxY,
            config.gravityMaxRemovedCobwebs,
            Material.COBWEB
        );
    }

    private int removeNearbyFallingBlocks(Location center, LagMachineLog log) {
        // Integer.MAX_VALUE is passed where the block removals pass config maxima. The first
        // lambda keeps only falling blocks of configured gravity materials, and the second turns
        // off their item drops.
        return EntityRemoval.removeSaved(
            database,
            log,
            center,
            config.gravityFallingEntityCleanupRadiusXz,
            config.gravityFallingEntityCleanupRadiusY,
            FallingBlock.class,
            Integer.MAX_VALUE,
            falling -> config.materialsGravityBlocks.contains(falling.getBlockData().getMaterial()),
            falling -> falling.setDropItem(false)
        );
    }

    private void logBlockedTrap(
        Block center,
        GravityCobwebStats stats,
        int removedGravity,
        int removedCobwebs,
        int removedFalling,
        LagMachineLog log
    ) {
        // Fills the logger template's placeholders with the three removal counts and the scan's
        // log details.
        logManager.warning(logManager.formatMachine(
            config.loggerGravityCobwebBlocked,
            center,
            log,
            "{removedGravity}",
            String.valueOf(removedGravity),
            "{removedCobwebs}",
            String.valueOf(removedCobwebs),
            "{removedFalling}",
            String.valueOf(removedFalling),
            "{details}",
            stats.toLogDetails(config)
        ));
    }

    private void cleanupMaps(long now) {
        // Throttled to run at most once per gravityMapCleanupIntervalMillis; the next run time is
        // set before expiring.
        if (now < nextMapCleanupAt) {
            return;
        }
        // The 4L factor below keeps the window multiple in long arithmetic.
        nextMapCleanupAt = now + config.gravityMapCleanupIntervalMillis;
        // Spawn windows are kept for several window lengths before being dropped
        ActivityWindowCleaner.expire(spawnWindows, config.gravitySpawnWindowMillis * 4L, now);
        quarantineUntil.expire(now);
        cleanupCooldownUntil.expire(now);
    }
}
