// Stand-in for WorldGuard, written for this project.
package com.sk89q.worldguard;

import com.sk89q.worldguard.internal.platform.WorldGuardPlatform;
import com.sk89q.worldguard.protection.regions.RegionContainer;

public final class WorldGuard {
    private static final WorldGuard INSTANCE = new WorldGuard();
    private static final RegionContainer CONTAINER = new RegionContainer();

    public static WorldGuard getInstance() {
        return INSTANCE;
    }

    public WorldGuardPlatform getPlatform() {
        // Unlike WorldGuard's, offers only the region container.
        return () -> CONTAINER;
    }
}
