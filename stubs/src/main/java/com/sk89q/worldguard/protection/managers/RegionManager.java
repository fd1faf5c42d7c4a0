// Stand-in for WorldGuard, written for this project.
package com.sk89q.worldguard.protection.managers;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldguard.protection.ApplicableRegionSet;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;

// The regions of one world
public class RegionManager {
    private final Map<String, ProtectedRegion> regions = new LinkedHashMap<>();

    // A region of the same id is replaced
    public void addRegion(ProtectedRegion region) {
        regions.put(region.getId(), region);
    }

    public ApplicableRegionSet getApplicableRegions(BlockVector3 point) {
        Set<ProtectedRegion> result = new LinkedHashSet<>();
        for (ProtectedRegion region : regions.values()) {
            if (region.contains(point)) {
                result.add(region);
            }
        }
        return () -> result;
    }
}
