// Stand-in for the Paper server API, written for this project.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.command.CommandSender;

public interface Player extends Entity, CommandSender {
    String getName();

    UUID getUniqueId();

    boolean isOnline();
}
