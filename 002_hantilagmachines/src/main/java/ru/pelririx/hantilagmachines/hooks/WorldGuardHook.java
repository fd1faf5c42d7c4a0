/*
 * Decides whether a block lies in a configured WorldGuard region for a given lag check. The
 * constructor indexes the configured region rules once, keyed by world and check, with "*"
 * standing for any. bypass builds the merged region set for the block's world and check, caches it
 * in queryCache, and then asks WorldGuard whether any region at the block is in that set. When
 * WorldGuard access is unavailable or nothing was indexed, bypass returns false.
 */
package ru.pelririx.hantilagmachines.hooks;

import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.protection.ApplicableRegionSet;
import com.sk89q.worldguard.protection.managers.RegionManager;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.block.Block;

import ru.pelririx.hantilagmachines.config.Config;
import ru.pelririx.hantilagmachines.config.worldguard.WorldGuardConfig;
import ru.pelririx.hantilagmachines.utils.enums.LagCheck;

public final class WorldGuardHook {
    /**
     * Wildcard used both when indexing rules without worlds or checks and when merging lookups.
     */
    private static final String ALL = "*";

    private final Access access;
    private final Map<String, Set<String>> indexedRegions = new HashMap<>();
    /**
     * Entries are added but never removed, which matches indexedRegions, since that map only
     * changes inside the constructor.
     */
    private final Map<String, Set<String>> queryCache = new HashMap<>();

    public WorldGuardHook(Config config) {
        this.access = createAccess(config);
        if (this.access != null) {
            index(config.worldGuard);
        }
    }

    public boolean bypass(Block block, LagCheck check) {
        if (this.access == null || indexedRegions.isEmpty()) {
            return false;
        }

        Set<String> regions = regions(block.getWorld().getName(), check);
        // Any failure inside the WorldGuard lookup counts as no bypass.
        try {
            return !regions.isEmpty() && this.access.containsAny(block, regions);
        } catch (Throwable ignored) {
            return false;
        }
    }

    public boolean bypass(Location location, LagCheck check) {
        // Repeats the cheap guards so getBlock is only resolved when a lookup can succeed.
        return this.access != null && !indexedRegions.isEmpty() && bypass(location.getBlock(), check);
    }

    private Access createAccess(Config config) {
        // Returning null here also skips index, so bypass short-circuits on every call.
        if (!config.worldGuard.enable || !Bukkit.getPluginManager().isPluginEnabled("WorldGuard")) {
            return null;
        }

        // Catching Throwable also covers linkage errors raised while WorldGuard classes load for
        // DirectAccess.
        try {
            return new DirectAccess();
        } catch (Throwable ignored) {
            return null;
        }
    }

    private void index(WorldGuardConfig config) {
        for (WorldGuardConfig.RegionRule rule : config.regions) {
            if (rule.region.isEmpty()) {
                continue;
            }

            // Empty worlds or checks widen to "*", so a rule for world "w" with no checks is
            // stored under "w:*".
            for (String world : values(rule.worlds)) {
                for (String check : values(rule.checks)) {
                    addIndexedRegion(world, check, rule.region);
                }
            }
        }
    }

    private Set<String> regions(String world, LagCheck check) {
        String normalizedWorld = normalize(world);
        String cacheKey = key(normalizedWorld, check.normalizedId);
        Set<String> regions = queryCache.get(cacheKey);
        if (regions != null) {
            return regions;
        }

        // A miss merges four keys; for world "w" and check id c, the set is the union of "w:c",
        // "w:*", "*:c" and "*:*".
        regions = collect(normalizedWorld, check.normalizedId);
        queryCache.put(cacheKey, regions);
        return regions;
    }

    private void addIndexedRegion(String world, String check, String region) {
        String key = key(world, check);
        Set<String> regions = indexedRegions.computeIfAbsent(key, k -> new HashSet<>());
        regions.add(region);
    }

    private Set<String> collect(String world, String check) {
        Set<String> result = new HashSet<>();
        addAll(result, key(world, check));
        addAll(result, key(world, ALL));
        addAll(result, key(ALL, check));
        addAll(result, key(ALL, ALL));
        // Returning the empty set lets bypass skip WorldGuard, and a non-empty result is wrapped
        // read-only because the cache shares it between calls.
        return result.isEmpty() ? Collections.emptySet() : Collections.unmodifiableSet(result);
    }

    private void addAll(Set<String> result, String key) {
        Set<String> regions = indexedRegions.get(key);
        if (regions != null) {
            result.addAll(regions);
        }
    }

    private Set<String> values(Set<String> values) {
        return values.isEmpty() ? Set.of(ALL) : values;
    }

    private String key(String world, String check) {
        return world + ':' + check;
    }

    private String normalize(String value) {
        // Locale.ROOT keeps lower-casing the same regardless of the server's default locale.
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    private interface Access {
        boolean containsAny(Block block, Set<String> regions);
    }

    private static final class DirectAccess implements Access {
        @Override
        public boolean containsAny(Block block, Set<String> regions) {
            RegionManager manager = WorldGuard.getInstance().getPlatform().getRegionContainer()
                .get(BukkitAdapter.adapt(block.getWorld()));
            // A world without a region manager has no regions, so nothing can match.
            if (manager == null) {
                return false;
            }

            ApplicableRegionSet applicableRegions = manager.getApplicableRegions(BlockVector3.at(block.getX(), block.getY(), block.getZ()));
            for (ProtectedRegion region : applicableRegions.getRegions()) {
                // Region ids are lower-cased before the lookup, and the first region that matches
                // ends the loop.
                if (regions.contains(region.getId().toLowerCase(Locale.ROOT))) {
                    return true;
                }
            }
            return false;
        }
    }
}
