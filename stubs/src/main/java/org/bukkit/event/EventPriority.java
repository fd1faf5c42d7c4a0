// Stand-in for the Paper server API, written for this project.
package org.bukkit.event;

// Handlers run in this order
public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
