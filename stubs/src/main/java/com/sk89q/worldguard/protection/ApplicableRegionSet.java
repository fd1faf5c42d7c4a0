// Stand-in for WorldGuard, written for this project.
package com.sk89q.worldguard.protection;

import java.util.Set;

import com.sk89q.worldguard.protection.regions.ProtectedRegion;

public interface ApplicableRegionSet {
    Set<ProtectedRegion> getRegions();
}
