/*
 * Keeps a plain-text log file for the plugin and builds records of detected lag machines. The
 * constructor resolves three time formats and then opens the log file. Both info and warning go
 * through the synchronized write, which formats one line and flushes it. Any I/O error drops the
 * writer, and every later write then does nothing. logMachine stamps a machine with an id, a sign
 * date and the players near its block, logs it as a warning and returns the record. onDisable logs
 * one last line and then closes the writer, so it belongs at the end.
 */
package ru.pelririx.hantilagmachines.managers;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

import ru.pelririx.hantilagmachines.config.Config;
import ru.pelririx.hantilagmachines.utils.LagMachineLog;

public final class LagLogManager {
    private final JavaPlugin plugin;
    private final Config config;
    private final DateTimeFormatter timeFormat;
    private final DateTimeFormatter idFormat;
    private final DateTimeFormatter signDateFormat;
    /**
     * Shared id counter, atomic so concurrent logMachine calls get distinct suffixes; the first id
     * gets 1.
     */
    private final AtomicInteger sequence = new AtomicInteger();
    /**
     * Null when file logging is off, opening failed or a write failed; write and close read and
     * reset it under the same lock.
     */
    private BufferedWriter writer;

    public LagLogManager(JavaPlugin plugin, Config config) {
        this.plugin = plugin;
        this.config = config;
        this.timeFormat = createTimeFormat(config.logger_timeFormat);
        this.idFormat = createTimeFormat(config.logger_idFormat);
        this.signDateFormat = createTimeFormat(config.sign_dateFormat);
        // open runs last because its enabled message goes through write, which needs timeFormat
        // already set.
        open();
    }

    public void onDisable() {
        info(config.logger_systemDisabled);
        close();
    }

    public void info(String message) {
        write(config.logger_levelInfo, message);
    }

    public void warning(String message) {
        write(config.logger_levelWarn, message);
    }

    public LagMachineLog logMachine(String title, Block center, String details) {
        LocalDateTime now = LocalDateTime.now();
        LagMachineLog log = new LagMachineLog(createId(now), signDateFormat.format(now), nearbyPlayers(center));
        warning(formatMachine(config.logger_machineDetected, center, log, "{title}", title, "{details}", details));
        return log;
    }

    public String formatMachine(String message, Block center, LagMachineLog log, String... replacements) {
        // The block's own coordinates fill {x}, {y} and {z} here, while player entries use each
        // player's location. The caller's replacements are applied in a second pass over this
        // result.
        String result = config.formatLogger(message, "{id}", log.id(), "{nearby_players}", log.nearbyPlayers(), "{nearby_radius}", String.valueOf(config.logger_nearbyPlayersRadius), "{world}", center.getWorld().getName(), "{x}", String.valueOf(center.getX()), "{y}", String.valueOf(center.getY()), "{z}", String.valueOf(center.getZ()));

        return config.formatLogger(result, replacements);
    }

    private void open() {
        try {
            Path dataPath = plugin.getDataFolder().toPath();
            // The data folder is created even when file logging is disabled.
            Files.createDirectories(dataPath);

            // An empty file name disables file logging
            if (config.logger_fileName == null || config.logger_fileName.isEmpty())
                return;

            Path logPath = dataPath.resolve(config.logger_fileName);

            // Covers file names with subfolders: "logs/lag.log" needs the logs folder created
            // first.
            if (logPath.getParent() != null)
                Files.createDirectories(logPath.getParent());

            // APPEND keeps earlier logs across restarts, and CREATE makes the file on the first
            // run.
            writer = Files.newBufferedWriter(logPath, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            info(config.logger_systemEnabled);
        } catch (IOException ignored) {
            writer = null;
        }
    }

    private synchronized void write(String level, String message) {
        // A null or empty message is dropped, so a blank message in the config turns that line
        // off.
        if (writer == null || message == null || message.isEmpty())
            return;

        try {
            writer.write(config.formatLogger(config.logger_lineFormat, "{time}", timeFormat.format(LocalDateTime.now()), "{level}", level, "{message}", message));
            writer.newLine();
            // Flushing every line keeps the file current even if the server stops without
            // onDisable.
            writer.flush();
        } catch (IOException ignored) {
            // A failed write turns file logging off for the rest of the run.
            close();
        }
    }

    private synchronized void close() {
        if (writer == null)
            return;

        try {
            writer.close();
        } catch (IOException ignored) {
        } finally {
            // Nulled in finally even when close throws, so a second close returns at once.
            writer = null;
        }
    }

    private DateTimeFormatter createTimeFormat(String pattern) {
        // Blank or invalid patterns fall back to ISO_LOCAL_DATE_TIME instead of failing the
        // constructor.
        if (pattern == null || pattern.isEmpty())
            return DateTimeFormatter.ISO_LOCAL_DATE_TIME;

        try {
            return DateTimeFormatter.ofPattern(pattern);
        } catch (IllegalArgumentException ignored) {
            return DateTimeFormatter.ISO_LOCAL_DATE_TIME;
        }
    }

    // Formatted time plus a base-36 sequence number
    private String createId(LocalDateTime now) {
        // The suffix is base 36 in upper case: sequence 35 gives "Z" and 36 gives "10".
        return idFormat.format(now) + "-" + Integer.toString(sequence.incrementAndGet(), 36).toUpperCase();
    }

    private String nearbyPlayers(Block center) {
        // A negative radius counts as 0. Comparing squared distances avoids a square root for
        // players out of range.
        int radius = Math.max(0, config.logger_nearbyPlayersRadius);
        double radiusSquared = (double) radius * radius;
        StringBuilder players = new StringBuilder();

        for (Player player : center.getWorld().getPlayers()) {
            Location location = player.getLocation();
            double distanceSquared = distanceSquared(center, location);

            if (distanceSquared > radiusSquared)
                continue;

            // The separator goes before every entry except the first.
            if (!players.isEmpty())
                players.append(config.logger_nearbyPlayersSeparator);

            players.append(nearbyPlayer(center, player, location, distanceSquared));
        }

        return players.isEmpty() ? config.logger_nearbyPlayersNone : players.toString();
    }

    private String nearbyPlayer(Block center, Player player, Location location, double distanceSquared) {
        // The distance is rounded to whole blocks: a squared distance of 10 gives 3.16, shown as
        // 3.
        return config.formatLogger(config.logger_nearbyPlayersEntry, "{player}", player.getName(), "{world}", center.getWorld().getName(), "{x}", String.valueOf(location.getBlockX()), "{y}", String.valueOf(location.getBlockY()), "{z}", String.valueOf(location.getBlockZ()), "{distance}", String.valueOf(Math.round(Math.sqrt(distanceSquared))));
    }

    // Squared distance from the block centre to the location
    private double distanceSquared(Block center, Location location) {
        // Adding 0.5 measures from the block centre. A player at y 64.0 beside a block at y 64 has
        // dy of -0.5.
        double x = location.getX() - (center.getX() + 0.5d);
        double y = location.getY() - (center.getY() + 0.5d);
        double z = location.getZ() - (center.getZ() + 0.5d);

        return x * x + y * y + z * z;
    }
}
