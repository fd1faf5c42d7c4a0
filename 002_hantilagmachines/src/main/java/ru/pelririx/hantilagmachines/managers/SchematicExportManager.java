/*
 * Allows only one schematic export session at a time and remembers the UUID of the player who
 * started it. start refuses while a session exists. The finished callback clears both fields so
 * another export can begin. cancel works only for the owning player, while shutdown cancels any
 * session and clears the state unconditionally.
 */
package ru.pelririx.hantilagmachines.managers;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

import ru.pelririx.hantilagmachines.config.Config;
import ru.pelririx.hantilagmachines.utils.schematic.SchematicExportSession;
import ru.pelririx.hantilagmachines.utils.schematic.SchematicSelection;

public final class SchematicExportManager {
    private final JavaPlugin plugin;
    private final Config config;
    private SchematicExportSession session;
    private UUID owner;

    public SchematicExportManager(JavaPlugin plugin, Config config) {
        this.plugin = plugin;
        this.config = config;
    }

    public boolean start(Player player, SchematicSelection selection) {
        if (session != null) {
            return false;
        }
        owner = player.getUniqueId();
        // finished is handed to the session as its completion callback, which frees the single
        // slot.
        session = new SchematicExportSession(plugin, config, player, selection, this::finished);
        session.start();
        return true;
    }

    public boolean cancel(Player player) {
        if (session == null || !player.getUniqueId().equals(owner)) {
            return false;
        }
        session.cancel();
        return true;
    }

    public void shutdown() {
        if (session != null) {
            session.cancel();
        }
        // Cleared here directly, whether or not the session invokes finished.
        session = null;
        owner = null;
    }

    private void finished() {
        session = null;
        owner = null;
    }
}
