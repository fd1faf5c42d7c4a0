// Stand-in for WorldGuard, written for this project.
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.world.World;
import com.sk89q.worldguard.protection.managers.RegionManager;

import org.bukkit.stub.StubWorld;

public class RegionContainer {
    // Each world of the server keeps its own regions
    public RegionManager get(World world) {
        // Any world but a StubWorld throws here, while WorldGuard gives null for a world without a
        // manager.
        return ((StubWorld) world).regions;
    }
}
