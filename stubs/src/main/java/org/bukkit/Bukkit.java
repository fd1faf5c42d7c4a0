// Stand-in for the Paper server API, written for this project.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.block.data.BlockData;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.stub.StubBlockData;
import org.bukkit.stub.StubServer;

public final class Bukkit {
    private Bukkit() {
    }

    public static BlockData createBlockData(String data) {
        return StubBlockData.parse(data);
    }

    public static PluginManager getPluginManager() {
        return StubServer.get();
    }

    public static BukkitScheduler getScheduler() {
        return StubServer.get();
    }

    public static World getWorld(String name) {
        // The name is looked up as given, while Paper lowercases it first.
        return StubServer.get().worlds.get(name);
    }

    public static List<World> getWorlds() {
        return new ArrayList<>(StubServer.get().worlds.values());
    }

    // True only on the thread that runs the server and its console
    public static boolean isPrimaryThread() {
        return Thread.currentThread() == StubServer.get().mainThread;
    }
}
