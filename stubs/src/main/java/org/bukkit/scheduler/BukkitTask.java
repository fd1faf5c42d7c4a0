// Stand-in for the Paper server API, written for this project.
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
}
