/*
 * Detects fast piston machines by counting piston events in a per-area activity window, then
 * scanning a cuboid around the piston for pistons and redstone parts once the window shows enough
 * events across enough distinct pistons. If the counts fit the configured pattern, nearby 16-block
 * columns are quarantined. A log entry, a warning and a sign are produced at most once per area
 * log cooldown. While an area is quarantined, handlePiston returns true without counting. The
 * window, quarantine and cooldown maps persist across calls, are swept at a configured interval
 * and are emptied by onDisable.
 */
package ru.pelririx.hantilagmachines.utils.piston;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;

import ru.pelririx.hantilagmachines.config.Config;
import ru.pelririx.hantilagmachines.hooks.WorldGuardHook;
import ru.pelririx.hantilagmachines.managers.LagLogManager;
import ru.pelririx.hantilagmachines.managers.ProtectionSignManager;
import ru.pelririx.hantilagmachines.utils.AreaKey;
import ru.pelririx.hantilagmachines.utils.LagCheck;
import ru.pelririx.hantilagmachines.utils.LagMachineLog;
import ru.pelririx.hantilagmachines.utils.WorldHeights;
import ru.pelririx.hantilagmachines.utils.activity.PistonActivityWindow;
import ru.pelririx.hantilagmachines.utils.cache.ExpiringMap;
import ru.pelririx.hantilagmachines.utils.stats.PistonRapidStats;

public final class PistonRapidHandler {
    private final LagLogManager logManager;
    private final ProtectionSignManager signManager;
    private final Config config;
    private final WorldGuardHook worldGuardHook;

    /**
     * Windows are only reset after a detection, not removed; stale entries are dropped by
     * expireWindows.
     */
    private final Map<AreaKey, PistonActivityWindow> activityWindows = new HashMap<>();
    /**
     * Holds expiry times per area; an active entry makes handlePiston return true at once.
     */
    private final ExpiringMap<AreaKey> quarantineUntil = new ExpiringMap<>();
    /**
     * Holds per-area times before which a new detection still quarantines but skips logging and
     * the sign.
     */
    private final ExpiringMap<AreaKey> logCooldownUntil = new ExpiringMap<>();

    /**
     * Starts at 0, so the first handlePiston call always sweeps the maps.
     */
    private long nextMapCleanupAt;

    public PistonRapidHandler(LagLogManager logManager, ProtectionSignManager signManager, Config config, WorldGuardHook worldGuardHook) {
        this.logManager = logManager;
        this.signManager = signManager;
        this.config = config;
        this.worldGuardHook = worldGuardHook;
    }

    public void onDisable() {
        activityWindows.clear();
        quarantineUntil.clear();
        logCooldownUntil.clear();
    }

    /**
     * Returns true when the piston's area is quarantined or this call just flagged a machine.
     * Returns false for non-piston blocks, a WorldGuard bypass, weak activity, the scan cooldown
     * or a pattern miss.
     */
    public boolean handlePiston(Block piston) {
        if (!config.materialsPistonTypes.contains(piston.getType())) {
            return false;
        }
        if (worldGuardHook.bypass(piston, LagCheck.PISTON_RAPID)) {
            return false;
        }

        long now = System.currentTimeMillis();
        // Sweeping happens before any lookup, so expired entries are not read as active.
        cleanupMaps(now);
        AreaKey key = AreaKey.from(piston);

        if (quarantineUntil.active(key, now)) {
            return true;
        }

        PistonActivityWindow window = activityWindows.get(key);
        if (window == null) {
            window = new PistonActivityWindow(now);
            activityWindows.put(key, window);
        }
        // An expired window restarts at now, so counts only cover the most recent window length.
        if (window.expired(now, config.pistonRapidWindowMillis)) {
            window.reset(now);
        }
        window.add(piston);

        // The weak-activity check runs first, so nextScanAt is only checked and advanced when
        // activity is strong enough.
        if (weakActivity(window) || now < window.nextScanAt) {
            return false;
        }
        // Set before scanning, so a pattern miss still waits out the scan cooldown.
        window.nextScanAt = now + config.pistonRapidScanCooldownMillis;

        PistonRapidStats stats = scan(piston, window);
        if (stats.missesPattern(config)) {
            return false;
        }

        blockMachine(piston, stats, now);
        // Resetting makes the next detection in this area need fresh activity.
        window.reset(now);
        return true;
    }

    /**
     * Activity counts as weak unless all three thresholds are met. For example, 12 events over 3
     * unique pistons with 5 required activations per piston gives 12 < 15, which is weak.
     */
    private boolean weakActivity(PistonActivityWindow window) {
        return window.events < config.pistonRapidEventsToScan
                || window.uniquePistons() < config.pistonRapidMinUniquePistons
                || window.events < window.uniquePistons() * config.pistonRapidMinActivationsPerPiston;
    }

    /**
     * The Y range is clamped to world height. For example, center y 10, radius 8 and world minimum
     * -64 give minY 2. Each block counts once, and a piston type is checked before redstone parts.
     */
    private PistonRapidStats scan(Block center, PistonActivityWindow window) {
        World world = center.getWorld();
        int minY = Math.max(WorldHeights.min(world), center.getY() - config.pistonRapidScanRadiusY);
        int maxY = Math.min(WorldHeights.maxBlockY(world), center.getY() + config.pistonRapidScanRadiusY);
        int pistons = 0;
        int redstoneParts = 0;

        for (int x = center.getX() - config.pistonRapidScanRadiusXz; x <= center.getX() + config.pistonRapidScanRadiusXz; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = center.getZ() - config.pistonRapidScanRadiusXz; z <= center.getZ() + config.pistonRapidScanRadiusXz; z++) {
                    Material type = world.getBlockAt(x, y, z).getType();
                    if (config.materialsPistonTypes.contains(type)) {
                        pistons++;
                    } else if (config.materialsPistonRapidRedstoneParts.contains(type)) {
                        redstoneParts++;
                    }
                }
            }
        }

        return new PistonRapidStats(window.events, window.uniquePistons(), pistons, redstoneParts);
    }

    private void blockMachine(Block center, PistonRapidStats stats, long now) {
        // Quarantine is applied even when the log cooldown below suppresses logging.
        markQuarantine(center, now + config.pistonRapidQuarantineMillis);

        AreaKey key = AreaKey.from(center);
        if (logCooldownUntil.active(key, now)) {
            return;
        }
        // The cooldown is set before logging, so repeated detections within it do not duplicate
        // logs or signs.
        logCooldownUntil.put(key, now + config.pistonRapidLogCooldownMillis);

        LagMachineLog log = logManager.logMachine(
                config.titlesPistonRapid,
                center,
                stats.toDetectionDetails(config, config.reasonsPistonRapidActive)
        );
        logManager.warning(logManager.formatMachine(config.loggerPistonRapidBlocked, center, log, "{details}", stats.toLogDetails(config)));
        signManager.place(center, log);
    }

    /**
     * Shifting right by 4 floors the coordinate to a 16-block column, so x -1 maps to -1 and x 17
     * maps to 1. A radius of 1 marks 3×3 = 9 keys.
     */
    private void markQuarantine(Block center, long expiresAt) {
        int areaX = center.getX() >> 4;
        int areaZ = center.getZ() >> 4;
        UUID worldId = center.getWorld().getUID();

        for (int x = areaX - config.pistonRapidQuarantineRadiusXz; x <= areaX + config.pistonRapidQuarantineRadiusXz; x++) {
            for (int z = areaZ - config.pistonRapidQuarantineRadiusXz; z <= areaZ + config.pistonRapidQuarantineRadiusXz; z++) {
                quarantineUntil.put(AreaKey.of(worldId, x, z), expiresAt);
            }
        }
    }

    private void cleanupMaps(long now) {
        if (now < nextMapCleanupAt) {
            return;
        }
        // The next sweep time is set first, so sweeps run at most once per interval however often
        // pistons fire.
        nextMapCleanupAt = now + config.pistonRapidMapCleanupIntervalMillis;
        expireWindows(now);
        quarantineUntil.expire(now);
        logCooldownUntil.expire(now);
    }

    private void expireWindows(long now) {
        Iterator<Map.Entry<AreaKey, PistonActivityWindow>> iterator = activityWindows.entrySet().iterator();
        while (iterator.hasNext()) {
            PistonActivityWindow window = iterator.next().getValue();
            // A window is dropped once it started more than four window lengths ago; with a 5000
            // ms window, that is after 20000 ms.
            if (now - window.startedAt > config.pistonRapidWindowMillis * 4L) {
                iterator.remove();
            }
        }
    }
}
