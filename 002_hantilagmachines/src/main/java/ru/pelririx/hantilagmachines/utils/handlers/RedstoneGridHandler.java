/*
 * Finds dense or overly busy redstone builds and shuts them down. Block placements, redstone
 * current changes and piston moves each run the scanner's cheap sparseness check before a full
 * area scan; when the resulting stats match the relevant pattern, blockMachine quarantines the
 * nearby regions, logs the machine, and schedules a main-thread task that removes saved parts and
 * places a protection sign. Redstone activity is counted per 16-block cube region in
 * ActivityWindow objects, with a one-entry cache for the most recent region. Quarantine and
 * cleanup-cooldown deadlines live in expiring maps that cleanupMaps prunes at most once per
 * configured interval, and onDisable clears all of this state.
 */
package ru.pelririx.hantilagmachines.utils.handlers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.BlockRedstoneEvent;
import org.bukkit.plugin.java.JavaPlugin;

import ru.pelririx.hantilagmachines.config.Config;
import ru.pelririx.hantilagmachines.hooks.WorldGuardHook;
import ru.pelririx.hantilagmachines.managers.LagLogManager;
import ru.pelririx.hantilagmachines.managers.ProtectionSignManager;
import ru.pelririx.hantilagmachines.storage.LagMachineDatabase;
import ru.pelririx.hantilagmachines.utils.LagMachineLog;
import ru.pelririx.hantilagmachines.utils.RegionKey;
import ru.pelririx.hantilagmachines.utils.activity.ActivityWindow;
import ru.pelririx.hantilagmachines.utils.activity.ActivityWindowCleaner;
import ru.pelririx.hantilagmachines.utils.cache.ExpiringMap;
import ru.pelririx.hantilagmachines.utils.enums.LagCheck;
import ru.pelririx.hantilagmachines.utils.quarantine.RegionQuarantine;
import ru.pelririx.hantilagmachines.utils.removal.BlockRemoval;
import ru.pelririx.hantilagmachines.utils.scanner.RedstoneGridScanner;
import ru.pelririx.hantilagmachines.utils.stats.RedstoneGridStats;

public final class RedstoneGridHandler {
    private final JavaPlugin plugin;
    private final LagLogManager logManager;
    private final ProtectionSignManager signManager;
    private final LagMachineDatabase database;
    private final Config config;
    private final WorldGuardHook worldGuardHook;
    private final RedstoneGridScanner scanner;

    /**
     * Keyed by world and block coordinates shifted right by 4 on all three axes; cleanupMaps drops
     * entries older than four activity windows.
     */
    private final Map<RegionKey, ActivityWindow> activityWindows = new HashMap<>();
    /**
     * Region keys mapped to quarantine deadlines, filled by RegionQuarantine.mark and read by
     * quarantined.
     */
    private final ExpiringMap<RegionKey> quarantineUntil = new ExpiringMap<>();
    /**
     * Per-center-region deadline that limits logging and part removal to once per cooldown, while
     * the quarantine itself is still refreshed.
     */
    private final ExpiringMap<RegionKey> cleanupCooldownUntil = new ExpiringMap<>();

    /**
     * Starts at 0, so the first cleanupMaps call always prunes.
     */
    private long nextMapCleanupAt;
    /**
     * Highest quarantine deadline ever set; once the clock passes it, quarantined can answer false
     * without a map lookup.
     */
    private long latestQuarantineExpiresAt;
    /**
     * Coordinates and window of the last region looked up; the world is compared by reference.
     */
    private World recentActivityWorld;
    private int recentActivityX;
    private int recentActivityY;
    private int recentActivityZ;
    private ActivityWindow recentActivityWindow;

    public RedstoneGridHandler(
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
        this.scanner = new RedstoneGridScanner(config);
    }

    /**
     * Resetting latestQuarantineExpiresAt to 0 makes every later quarantined check return false at
     * once.
     */
    public void onDisable() {
        activityWindows.clear();
        quarantineUntil.clear();
        cleanupCooldownUntil.clear();
        latestQuarantineExpiresAt = 0L;
        recentActivityWorld = null;
        recentActivityWindow = null;
    }

    /**
     * Cancels placing a redstone or hybrid part when the area around the placed block already
     * matches the build pattern.
     */
    public void handleBlockPlace(BlockPlaceEvent event) {
        Block block = event.getBlockPlaced();
        if (ignoresBlockType(block.getType())) {
            return;
        }

        // Regions with a bypass and blocks with sparse surroundings skip the full scan, which is
        // the costly step.
        if (worldGuardHook.bypass(block, LagCheck.REDSTONE_GRID) || scanner.sparseLocalRedstone(block)) {
            return;
        }

        RedstoneGridStats stats = scanner.scan(block, config.redstoneScanRadiusXz, config.redstoneScanRadiusY);
        if (!stats.matchesBuildPattern(config)) {
            return;
        }

        long now = System.currentTimeMillis();
        // The placement is cancelled first, and blockMachine then quarantines and clears the parts
        // already around it.
        event.setCancelled(true);
        blockMachine(block, stats, now);
    }

    public void handleRedstone(BlockRedstoneEvent event, Block block, Material type) {
        if (!config.materialsRedstoneParts.contains(type) || worldGuardHook.bypass(block, LagCheck.REDSTONE_GRID)) {
            return;
        }

        long now = System.currentTimeMillis();
        cleanupMaps(now);

        // Inside a quarantined region every current change is forced to 0, so circuits stay
        // unpowered until the deadline passes.
        if (quarantined(block, now)) {
            event.setNewCurrent(0);
            return;
        }

        ActivityWindow window = activityWindow(block, now);
        // Windows expire lazily: with a 1000 ms window started at 5000, an event at 6001 resets
        // the counters to start at 6001.
        if (now - window.startedAt > config.redstoneActivityWindowMillis) {
            window.reset(now);
        }

        // Every call counts as an event, but only a real level change counts as a power change; a
        // 15 to 15 update adds an event only.
        window.events++;
        if (event.getOldCurrent() != event.getNewCurrent()) {
            window.powerChanges++;
        }

        // A scan needs both the minimum event count and a passed cooldown; the cooldown is set
        // before the sparse check so sparse regions are not rechecked on every event.
        if (window.events < config.redstoneActivityEventsToScan || now < window.nextScanAt) {
            return;
        }

        window.nextScanAt = now + config.redstoneScanCooldownMillis;
        if (scanner.sparseLocalRedstone(block)) {
            // Sparse surroundings restart the count, so the window has to fill again before the
            // next scan.
            window.reset(now);
            return;
        }

        RedstoneGridStats stats = scanner.scan(block, config.redstoneScanRadiusXz, config.redstoneScanRadiusY);
        // On a mismatch the counters are kept, and the next scan waits only for the cooldown.
        if (!stats.matchesActivePattern(window.powerChanges, config)) {
            return;
        }

        event.setNewCurrent(0);
        blockMachine(block, stats, now);
    }

    /**
     * Returns true when the move lies in quarantine or the scan matches the hybrid piston pattern;
     * only moves that carry at least one hybrid part are examined.
     */
    public boolean handlePiston(Block piston, List<Block> movedBlocks) {
        if (!config.materialsPistonTypes.contains(piston.getType()) || worldGuardHook.bypass(piston, LagCheck.REDSTONE_GRID)) {
            return false;
        }

        if (!movesHybridPart(movedBlocks)) {
            return false;
        }

        long now = System.currentTimeMillis();
        cleanupMaps(now);

        if (quarantined(piston, now)) {
            return true;
        }

        Block center = densePistonScanCenter(piston, movedBlocks);
        if (center == null) {
            return false;
        }
        // The scan center may lie in a different region from the piston, so it is checked for
        // quarantine separately.
        if (quarantined(center, now)) {
            return true;
        }

        RedstoneGridStats stats = scanner.scan(center, config.redstoneScanRadiusXz, config.redstoneScanRadiusY);
        if (!stats.matchesHybridPistonPattern(config)) {
            return false;
        }

        blockMachine(center, stats, now);
        return true;
    }

    /**
     * Picks the first moved hybrid part with non-sparse surroundings, otherwise the piston itself;
     * null means neither is dense enough to scan.
     */
    private Block densePistonScanCenter(Block piston, List<Block> movedBlocks) {
        for (Block block : movedBlocks) {
            if (config.materialsRedstoneHybridParts.contains(block.getType()) && !scanner.sparseLocalRedstone(block)) {
                return block;
            }
        }
        return scanner.sparseLocalRedstone(piston) ? null : piston;
    }

    private boolean movesHybridPart(List<Block> movedBlocks) {
        for (Block block : movedBlocks) {
            if (config.materialsRedstoneHybridParts.contains(block.getType())) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only for types in neither the redstone-parts set nor the hybrid-parts set.
     */
    private boolean ignoresBlockType(Material type) {
        return !config.materialsRedstoneParts.contains(type)
                && !config.materialsRedstoneHybridParts.contains(type);
    }

    /**
     * The quarantine is extended on every detection, but the cooldown check below lets only the
     * first detection per center region within a cooldown log and remove.
     */
    private void blockMachine(Block center, RedstoneGridStats stats, long now) {
        long quarantineExpiresAt = now + config.redstoneQuarantineMillis;
        latestQuarantineExpiresAt = Math.max(latestQuarantineExpiresAt, quarantineExpiresAt);
        RegionQuarantine.mark(
                center,
                config.redstoneQuarantineRadiusXz,
                config.redstoneQuarantineRadiusY,
                quarantineExpiresAt,
                quarantineUntil
        );

        RegionKey centerKey = RegionKey.from(center);
        if (cleanupCooldownUntil.active(centerKey, now)) {
            return;
        }
        cleanupCooldownUntil.put(centerKey, now + config.redstoneCleanupCooldownMillis);

        LagMachineLog log = logManager.logMachine(config.titlesRedstoneGrid, center, stats.toDetectionDetails(config));
        // Removal, logging and sign placement run in a task on the server scheduler, all sharing
        // the log created here.
        Bukkit.getScheduler().runTask(plugin, () -> {
            int removed = removeMachineParts(center, stats, log);
            logBlockedMachine(center, stats, removed, log);
            signManager.place(center, log);
        });
    }

    private int removeMachineParts(Block center, RedstoneGridStats stats, LagMachineLog log) {
        // The hybrid profile takes priority over the flat-grid one, and the default applies when
        // neither matches; both special profiles remove from the hybrid-parts set.
        boolean hybrid = stats.matchesHybridCleanupPattern(config);
        boolean flat = stats.matchesFlatGridCleanupPattern(config);
        int radiusXz = hybrid ? config.redstoneHybridCleanupRadiusXz
                : flat ? config.redstoneFlatGridCleanupRadiusXz
                : config.redstoneCleanupRadiusXz;
        int radiusY = hybrid ? config.redstoneHybridCleanupRadiusY
                : flat ? config.redstoneFlatGridCleanupRadiusY
                : config.redstoneCleanupRadiusY;
        int maxRemoved = hybrid ? config.redstoneHybridMaxRemovedParts
                : flat ? config.redstoneFlatGridMaxRemovedParts
                : config.redstoneMaxRemovedParts;
        Set<Material> materials = hybrid || flat
                ? config.materialsRedstoneHybridParts
                : config.materialsRedstoneParts;
        return BlockRemoval.removeSaved(
                database,
                log,
                center,
                radiusXz,
                radiusY,
                maxRemoved,
                materials
        );
    }

    private void logBlockedMachine(Block center, RedstoneGridStats stats, int removed, LagMachineLog log) {
        logManager.warning(
                logManager.formatMachine(
                        config.loggerRedstoneGridBlocked,
                        center,
                        log,
                        "{removed}", String.valueOf(removed),
                        "{details}", stats.toLogDetails(config)
                )
        );
    }

    /**
     * Shifting by 4 floors to a 16-block cell, so x=-1 gives -1 and x=17 gives 1.
     */
    private ActivityWindow activityWindow(Block block, long now) {
        World world = block.getWorld();
        int regionX = block.getX() >> 4;
        int regionY = block.getY() >> 4;
        int regionZ = block.getZ() >> 4;
        // Reuse the last window while activity stays in the same 16-block region.
        if (recentActivityWindow != null && recentActivityWorld == world && recentActivityX == regionX
                && recentActivityY == regionY && recentActivityZ == regionZ) {
            return recentActivityWindow;
        }
        RegionKey key = new RegionKey(world.getUID(), regionX, regionY, regionZ);
        // A new window starts counting at the current time.
        ActivityWindow window = activityWindows.computeIfAbsent(key, k -> new ActivityWindow(now));
        recentActivityWorld = world;
        recentActivityX = regionX;
        recentActivityY = regionY;
        recentActivityZ = regionZ;
        recentActivityWindow = window;
        return window;
    }

    private boolean quarantined(Block block, long now) {
        // The deadline check runs first, so the map lookup is skipped once every quarantine has
        // expired.
        return now < latestQuarantineExpiresAt && quarantineUntil.active(RegionKey.from(block), now);
    }

    /**
     * With a 60000 ms interval, a call at 0 prunes and the next prune happens at the first call at
     * or after 60000.
     */
    private void cleanupMaps(long now) {
        if (now < nextMapCleanupAt) {
            return;
        }
        nextMapCleanupAt = now + config.redstoneMapCleanupIntervalMillis;
        ActivityWindowCleaner.expire(activityWindows, config.redstoneActivityWindowMillis * 4L, now);
        quarantineUntil.expire(now);
        cleanupCooldownUntil.expire(now);
    }
}
