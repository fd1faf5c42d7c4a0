/*
 * Handles the admin command and its tab completion. Each subcommand requires the
 * hantilagmachines.admin permission, and the first argument, matched without regard to case,
 * selects restore, pos1, pos2 or copy. pos1 and pos2 store the player's corners in a selection
 * manager owned by this handler; copy reads both corners back, builds a selection and asks the
 * export manager to start. restore asks the database to rebuild a removed machine by id and, on
 * success, removes the protection signs around it. Each outcome is reported with a message string
 * from Config.
 */
package ru.pelririx.hantilagmachines.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.util.StringUtil;
import org.jetbrains.annotations.NotNull;

import ru.pelririx.hantilagmachines.config.Config;
import ru.pelririx.hantilagmachines.managers.ProtectionSignManager;
import ru.pelririx.hantilagmachines.managers.SchematicExportManager;
import ru.pelririx.hantilagmachines.managers.SchematicSelectionManager;
import ru.pelririx.hantilagmachines.storage.LagMachineDatabase;
import ru.pelririx.hantilagmachines.utils.enums.RestoreStatus;
import ru.pelririx.hantilagmachines.utils.restore.MachineRecord;
import ru.pelririx.hantilagmachines.utils.restore.RestoreReport;
import ru.pelririx.hantilagmachines.utils.schematic.SchematicSelection;

public final class CommandHandler implements CommandExecutor, TabCompleter {
    /**
     * Subcommand names are compared against the first argument after it has been lowercased.
     */
    private static final String RESTORE_COMMAND = "restore";
    private static final String POS1_COMMAND = "pos1";
    private static final String POS2_COMMAND = "pos2";
    private static final String COPY_COMMAND = "copy";
    private static final String CANCEL_COMMAND = "cancel";
    /**
     * cancel is left out here because it is only offered as the second argument after copy.
     */
    private static final List<String> ROOT_COMPLETIONS = List.of(RESTORE_COMMAND, POS1_COMMAND, POS2_COMMAND, COPY_COMMAND);

    private final Config config;
    private final LagMachineDatabase database;
    private final ProtectionSignManager signManager;
    private final SchematicExportManager exports;
    /**
     * Created here and never handed to other objects, so corners set with pos1 and pos2 live only
     * in this handler's manager.
     */
    private final SchematicSelectionManager selections = new SchematicSelectionManager();

    public CommandHandler(
            Config config,
            LagMachineDatabase database,
            ProtectionSignManager signManager,
            SchematicExportManager exports
    ) {
        this.config = config;
        this.database = database;
        this.signManager = signManager;
        this.exports = exports;
    }

    @Override
    public boolean onCommand(CommandSender sender, @NotNull Command command, @NotNull String label, String @NotNull [] args) {
        // The permission check comes before any argument parsing, so a sender without it never
        // sees the usage text.
        if (!sender.hasPermission("hantilagmachines.admin")) {
            sender.sendMessage(config.commandNoPermission);
            return true;
        }
        if (args.length == 0) {
            sender.sendMessage(config.commandUsage);
            return true;
        }
        // Lowercasing with Locale.ROOT makes, for example, "RESTORE" match the same way whatever
        // the server's default locale is.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case RESTORE_COMMAND -> restore(sender, args);
            case POS1_COMMAND -> position(sender, args, true);
            case POS2_COMMAND -> position(sender, args, false);
            case COPY_COMMAND -> copy(sender, args);
            default -> sender.sendMessage(config.commandUsage);
        }
        // Always returning true means Bukkit never prints the usage line from the plugin
        // description; every error message comes from Config instead.
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, @NotNull Command command, @NotNull String alias, String @NotNull [] args) {
        if (!sender.hasPermission("hantilagmachines.admin")) {
            return List.of();
        }
        if (args.length == 1) {
            // For example, "p" completes to pos1 and pos2, and an empty argument lists all four
            // root subcommands.
            return StringUtil.copyPartialMatches(args[0], ROOT_COMPLETIONS, new ArrayList<>());
        }
        // Only copy has a second-argument completion; every other position and subcommand
        // completes to an empty list.
        if (args.length == 2 && COPY_COMMAND.equalsIgnoreCase(args[0])) {
            return StringUtil.copyPartialMatches(args[1], List.of(CANCEL_COMMAND), new ArrayList<>());
        }
        return List.of();
    }

    private void restore(CommandSender sender, String[] args) {
        // Exactly one id must follow restore, for example "restore abc" gives an args length of 2.
        if (args.length != 2) {
            sender.sendMessage(config.commandRestoreUsage);
            return;
        }
        // The id is passed to the database as the raw string, without parsing or validation here.
        RestoreReport report = database.restore(args[1]);
        sendRestoreResult(sender, args[1], report);
    }

    private void position(CommandSender sender, String[] args, boolean first) {
        if (args.length != 1) {
            sender.sendMessage(config.commandUsage);
            return;
        }
        if (!(sender instanceof Player player)) {
            sender.sendMessage(config.commandPlayersOnly);
            return;
        }
        // The stored location is returned, and the message reports its world and block coordinates
        // under the name pos1 or pos2.
        Location location = first ? selections.setFirst(player) : selections.setSecond(player);
        sender.sendMessage(config.formatLogger(
                config.commandPositionSet,
                "{position}", first ? POS1_COMMAND : POS2_COMMAND,
                "{world}", location.getWorld().getName(),
                "{x}", String.valueOf(location.getBlockX()),
                "{y}", String.valueOf(location.getBlockY()),
                "{z}", String.valueOf(location.getBlockZ())
        ));
    }

    private void copy(CommandSender sender, String[] args) {
        // The player check runs first, so a console sender gets the players-only message even for
        // "copy cancel".
        if (!(sender instanceof Player player)) {
            sender.sendMessage(config.commandPlayersOnly);
            return;
        }
        // cancel is tested before the length check, so "copy cancel" cancels while "copy cancel x"
        // has three arguments and falls through to the usage message.
        if (args.length == 2 && CANCEL_COMMAND.equalsIgnoreCase(args[1])) {
            sender.sendMessage(exports.cancel(player)
                    ? config.commandCopyCancelled
                    : config.commandCopyNothingToCancel);
            return;
        }
        if (args.length != 1) {
            sender.sendMessage(config.commandUsage);
            return;
        }

        Location first = selections.first(player);
        Location second = selections.second(player);
        if (first == null || second == null) {
            sender.sendMessage(config.commandSelectionMissing);
            return;
        }
        // A null selection is reported to the sender as corners in different worlds.
        SchematicSelection selection = SchematicSelection.between(first, second);
        if (selection == null) {
            sender.sendMessage(config.commandSelectionDifferentWorlds);
            return;
        }
        // When start returns false, the sender is told a copy is already running; on success, the
        // message includes the selection's block count.
        if (exports.start(player, selection)) {
            sender.sendMessage(config.formatLogger(
                    config.commandCopyStarted,
                    "{blocks}",
                    String.valueOf(selection.blocks())
            ));
        } else {
            sender.sendMessage(config.commandCopyAlreadyRunning);
        }
    }

    private void sendRestoreResult(CommandSender sender, String id, RestoreReport report) {
        // Only a successful restore removes signs; any status other than SUCCESS, NOT_FOUND or
        // ALREADY_RESTORED falls through to the generic failure message.
        if (report.status() == RestoreStatus.SUCCESS) {
            removeSign(report.machine());
            sender.sendMessage(config.formatLogger(
                    config.commandRestoreSuccess,
                    "{id}",
                    id,
                    "{blocks}",
                    String.valueOf(report.blocks()),
                    "{entities}",
                    String.valueOf(report.entities())
            ));
            return;
        }
        if (report.status() == RestoreStatus.NOT_FOUND) {
            sender.sendMessage(config.formatLogger(config.commandRestoreNotFound, "{id}", id));
            return;
        }
        if (report.status() == RestoreStatus.ALREADY_RESTORED) {
            sender.sendMessage(config.formatLogger(config.commandRestoreAlready, "{id}", id));
            return;
        }
        sender.sendMessage(config.formatLogger(config.commandRestoreFailed, "{id}", id));
    }

    private void removeSign(MachineRecord machine) {
        // The world is looked up by its stored name; if it is not loaded, sign removal is skipped,
        // but the success message is still sent.
        World world = Bukkit.getWorld(machine.world());
        if (world != null) {
            signManager.removeAround(world, machine.x(), machine.y(), machine.z(), machine.id());
        }
    }
}
