/*
 * Plugin entry point that builds the shared services (configuration, the removal batcher limits,
 * the database, the log manager, the protection-sign manager and the WorldGuard hook) and then
 * creates each lag-machine handler only when its config flag is on. All handlers, including the
 * nulls left for disabled features, go to one event listener, and the admin command is bound to a
 * handler that shares the same database and sign manager. On shutdown the export manager and each
 * created handler are stopped first, and the log manager and database are closed last.
 */
package ru.pelririx.hantilagmachines;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

import ru.pelririx.hantilagmachines.command.CommandHandler;
import ru.pelririx.hantilagmachines.config.Config;
import ru.pelririx.hantilagmachines.hooks.WorldGuardHook;
import ru.pelririx.hantilagmachines.listeners.LagMachineEventListener;
import ru.pelririx.hantilagmachines.managers.LagLogManager;
import ru.pelririx.hantilagmachines.managers.ProtectionSignManager;
import ru.pelririx.hantilagmachines.managers.SchematicExportManager;
import ru.pelririx.hantilagmachines.storage.LagMachineDatabase;
import ru.pelririx.hantilagmachines.utils.handlers.BoatBubbleHandler;
import ru.pelririx.hantilagmachines.utils.handlers.GravityCobwebHandler;
import ru.pelririx.hantilagmachines.utils.handlers.LeverSpamHandler;
import ru.pelririx.hantilagmachines.utils.handlers.MinecartRailHandler;
import ru.pelririx.hantilagmachines.utils.handlers.MobChunkLimitHandler;
import ru.pelririx.hantilagmachines.utils.handlers.PistonArmorStandHandler;
import ru.pelririx.hantilagmachines.utils.handlers.PistonSlimeWallHandler;
import ru.pelririx.hantilagmachines.utils.handlers.ProtectionSignHandler;
import ru.pelririx.hantilagmachines.utils.handlers.RedstoneGridHandler;
import ru.pelririx.hantilagmachines.utils.handlers.SculkSensorHandler;
import ru.pelririx.hantilagmachines.utils.piston.PistonRapidHandler;
import ru.pelririx.hantilagmachines.utils.removal.RemovalBatcher;

public final class Main extends JavaPlugin {

    /**
     * Kept as a field, not a local, so onDisable can stop it after every handler has been stopped.
     */
    private LagLogManager logManager;

    private LagMachineDatabase database;

    private SchematicExportManager schematicExportManager;

    /**
     * This and the handler fields below stay null when their feature is disabled in config, which
     * is why onDisable null-checks each one before stopping it.
     */
    private RedstoneGridHandler redstoneGridHandler;

    private GravityCobwebHandler gravityCobwebHandler;

    private MinecartRailHandler minecartRailHandler;

    private BoatBubbleHandler boatBubbleHandler;

    private MobChunkLimitHandler mobChunkLimitHandler;

    private PistonArmorStandHandler pistonArmorStandHandler;

    private PistonSlimeWallHandler pistonSlimeWallHandler;

    private PistonRapidHandler pistonRapidHandler;

    private LeverSpamHandler leverSpamHandler;

    private SculkSensorHandler sculkSensorHandler;

    @Override
    public void onEnable() {
        // Config is built and initialised before anything else because every later step reads its
        // values.
        Config config = new Config(this);
        config.init();

        // Set on the static batcher before any handler is constructed, so the per-tick block and
        // entity limits and the tick interval are already in place when handlers start.
        RemovalBatcher.configure(
                config.removalBlocksPerTick,
                config.removalEntitiesPerTick,
                config.removalIntervalTicks
        );

        // The database is initialised before the log manager, which takes it as a constructor
        // argument.
        database = new LagMachineDatabase(this);
        database.init();
        logManager = new LagLogManager(this, config, database);

        // The warning is only logged when the minecart feature is on and Config reports that it
        // corrected the sample interval; the message fills in the configured, minimum and applied
        // tick values so an admin can see which number is really used.
        if (config.minecartRailEnable && config.minecartActiveSampleEveryTicksCorrected) {
            logManager.warning(config.formatLogger(
                    config.loggerMinecartSampleTicksCorrected,
                    "{configuredTicks}",
                    String.valueOf(config.minecartActiveSampleEveryTicksConfigured),
                    "{minimumTicks}",
                    String.valueOf(config.minecartActiveSampleMinimumTicks),
                    "{appliedTicks}",
                    String.valueOf(config.minecartActiveSampleEveryTicks)
            ));
        }

        // Both objects are created once and passed to every handler that takes them, so all
        // features share one sign manager and one region hook.
        ProtectionSignManager signManager = new ProtectionSignManager(this, config);
        WorldGuardHook worldGuardHook = new WorldGuardHook(config);

        // Unlike the feature handlers, the protection-sign handler is always created, whatever the
        // config flags say.
        ProtectionSignHandler protectionSignHandler = new ProtectionSignHandler(signManager, database, config);
        schematicExportManager = new SchematicExportManager(this, config);
        CommandHandler commandHandler = new CommandHandler(config, database, signManager, schematicExportManager);
        // The command name must be declared in the plugin description; getCommand returns null
        // otherwise, and the next line would then throw.
        PluginCommand pluginCommand = getCommand("hantilagmachines");
        pluginCommand.setExecutor(commandHandler);
        pluginCommand.setTabCompleter(commandHandler);

        if (config.redstoneGridEnable) {
            redstoneGridHandler = new RedstoneGridHandler(this, logManager, signManager, database, config, worldGuardHook);
        }

        if (config.gravityCobwebEnable) {
            gravityCobwebHandler = new GravityCobwebHandler(this, logManager, signManager, database, config, worldGuardHook);
        }

        if (config.minecartRailEnable) {
            minecartRailHandler = new MinecartRailHandler(this, logManager, signManager, database, config, worldGuardHook);
        }

        if (config.boatBubble.enable) {
            boatBubbleHandler = new BoatBubbleHandler(this, logManager, signManager, database, config, worldGuardHook);
        }

        // This handler gets only its own config section, with no sign manager or database, unlike
        // most of the others.
        if (config.mobChunkLimit.enable) {
            mobChunkLimitHandler = new MobChunkLimitHandler(this, config.mobChunkLimit, logManager, worldGuardHook);
        }

        if (config.pistonArmorStandEnable) {
            pistonArmorStandHandler = new PistonArmorStandHandler(this, logManager, signManager, database, config, worldGuardHook);
        }

        if (config.pistonSlimeWallEnable) {
            pistonSlimeWallHandler = new PistonSlimeWallHandler(this, logManager, signManager, database, config, worldGuardHook);
        }

        if (config.pistonRapidEnable) {
            // The rapid-piston handler receives neither the plugin nor the database.
            pistonRapidHandler = new PistonRapidHandler(logManager, signManager, config, worldGuardHook);
        }

        if (config.leverSpam.enable) {
            leverSpamHandler = new LeverSpamHandler(config, logManager, database, signManager, worldGuardHook);
        }

        if (config.sculkSensorEnable) {
            sculkSensorHandler = new SculkSensorHandler(logManager, signManager, database, config, worldGuardHook);
            // A handler that reports itself unavailable is dropped, so the listener receives null
            // for it and onDisable skips it.
            if (!sculkSensorHandler.available) {
                sculkSensorHandler = null;
            }
        }

        // Registered once with every handler in a fixed argument order; disabled or unavailable
        // features are passed as null.
        Bukkit.getPluginManager().registerEvents(new LagMachineEventListener(
                protectionSignHandler,
                redstoneGridHandler,
                gravityCobwebHandler,
                minecartRailHandler,
                boatBubbleHandler,
                mobChunkLimitHandler,
                pistonArmorStandHandler,
                pistonSlimeWallHandler,
                pistonRapidHandler,
                leverSpamHandler,
                sculkSensorHandler
        ), this);
    }

    @Override
    public void onDisable() {
        // The export manager is shut down before the handlers.
        if (schematicExportManager != null) {
            schematicExportManager.shutdown();
        }
        if (redstoneGridHandler != null) {
            redstoneGridHandler.onDisable();
        }
        if (gravityCobwebHandler != null) {
            gravityCobwebHandler.onDisable();
        }
        if (minecartRailHandler != null) {
            minecartRailHandler.onDisable();
        }
        if (boatBubbleHandler != null) {
            boatBubbleHandler.onDisable();
        }
        if (mobChunkLimitHandler != null) {
            mobChunkLimitHandler.onDisable();
        }
        if (pistonArmorStandHandler != null) {
            pistonArmorStandHandler.onDisable();
        }
        if (pistonSlimeWallHandler != null) {
            pistonSlimeWallHandler.onDisable();
        }
        if (pistonRapidHandler != null) {
            pistonRapidHandler.onDisable();
        }
        if (leverSpamHandler != null) {
            leverSpamHandler.onDisable();
        }
        if (sculkSensorHandler != null) {
            sculkSensorHandler.onDisable();
        }

        // The log manager and then the database are closed after all handlers have been stopped,
        // so both stay open while each handler's onDisable runs.
        if (logManager != null) {
            logManager.onDisable();
        }
        if (database != null) {
            database.close();
        }
    }
}
