// Stand-in for WorldEdit, written for this project.
package com.sk89q.worldedit.bukkit;

import com.sk89q.worldedit.world.World;

public final class BukkitAdapter {
    private BukkitAdapter() {
    }

    // The server's worlds serve as WorldEdit worlds too
    public static World adapt(org.bukkit.World world) {
        return (World) world;
    }
}
