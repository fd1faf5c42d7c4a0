/*
 * Records detected lag machines and general plugin events by saving each detection through the
 * database asynchronously and appending a formatted line to logs.txt in the plugin data folder.
 * Log lines are handed to one daemon worker thread, so they are written in the order they were
 * submitted. If the executor refuses a task, the line is written directly on the caller's thread
 * instead. The writer is opened in the constructor and becomes null after any I/O failure or
 * close, after which every later message is silently dropped. onDisable queues the shutdown line
 * before it stops the executor and closes the file.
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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

import ru.pelririx.hantilagmachines.config.Config;
import ru.pelririx.hantilagmachines.storage.LagMachineDatabase;
import ru.pelririx.hantilagmachines.utils.LagMachineLog;

public final class LagLogManager {
    private final JavaPlugin plugin;
    private final Config config;
    private final LagMachineDatabase database;
    private final DateTimeFormatter timeFormat;
    private final DateTimeFormatter idFormat;
    private final DateTimeFormatter signDateFormat;
    /**
     * Increments once per created id, whatever the timestamp, so two logs formatted to the same
     * idFormat instant still get distinct ids.
     */
    private final AtomicInteger sequence = new AtomicInteger();
    private final ExecutorService executor;
    /**
     * Null whenever the file could not be opened or has been closed; both write paths check it
     * first.
     */
    private BufferedWriter writer;

    public LagLogManager(JavaPlugin plugin, Config config, LagMachineDatabase database) {
        this.plugin = plugin;
        this.config = config;
        this.database = database;
        this.timeFormat = createTimeFormat(config.loggerTimeFormat);
        this.idFormat = createTimeFormat(config.loggerIdFormat);
        this.signDateFormat = createTimeFormat(config.signDateFormat);
        // A single thread keeps lines in submission order, and the daemon flag keeps it from
        // holding the JVM open.
        this.executor = Executors.newSingleThreadExecutor(task -> {
            Thread thread = new Thread(task, "hAntiLagMachines-Logger");
            thread.setDaemon(true);
            return thread;
        });
        open();
    }

    public void onDisable() {
        // Queued before shutdown so it still runs: shutdown lets already-queued tasks finish, and
        // shutdownExecutor waits up to three seconds before close.
        write(config.loggerLevelInfo, config.loggerSystemDisabled);
        shutdownExecutor();
        close();
    }

    public void info(String message) {
        write(config.loggerLevelInfo, message);
    }

    public void warning(String message) {
        write(config.loggerLevelWarn, message);
    }

    public LagMachineLog logMachine(String title, Block center, String details) {
        LagMachineLog log = createLog(center);
        logMachine(log, title, center, details);
        return log;
    }

    /**
     * One LocalDateTime feeds the id, log time and sign date, so all three describe the same
     * instant.
     */
    public LagMachineLog createLog(Block center) {
        LocalDateTime now = LocalDateTime.now();
        return new LagMachineLog(
            createId(now),
            timeFormat.format(now),
            signDateFormat.format(now),
            nearbyPlayers(center)
        );
    }

    public void logMachine(LagMachineLog log, String title, Block center, String details) {
        // Coordinates are the raw block values; the warning line is queued right after the save is
        // submitted.
        database.saveMachineAsync(log, title, center.getWorld().getName(), center.getX(), center.getY(), center.getZ(), details);
        warning(formatMachine(config.loggerMachineDetected, center, log, "{title}", title, "{details}", details));
    }

    public String formatMachine(String message, Block center, LagMachineLog log, String... replacements) {
        String result = config.formatLogger(
            message,
            "{id}", log.id(),
            "{nearbyPlayers}", log.nearbyPlayers(),
            "{nearbyRadius}", String.valueOf(config.loggerNearbyPlayersRadius),
            "{world}", center.getWorld().getName(),
            "{x}", String.valueOf(center.getX()),
            "{y}", String.valueOf(center.getY()),
            "{z}", String.valueOf(center.getZ())
        );
        // Caller pairs are applied in a second pass, after the fixed placeholders have been
        // substituted.
        return config.formatLogger(result, replacements);
    }

    private void open() {
        try {
            Path dataPath = plugin.getDataFolder().toPath();
            Files.createDirectories(dataPath);

            Path logPath = dataPath.resolve("logs.txt");
            if (logPath.getParent() != null) {
                Files.createDirectories(logPath.getParent());
            }

            // CREATE plus APPEND keeps lines from earlier runs instead of truncating the file.
            writer = Files.newBufferedWriter(
                logPath,
                StandardCharsets.UTF_8,
                StandardOpenOption.CREATE,
                StandardOpenOption.APPEND
            );
            // Written synchronously so the enabled line comes before any queued line.
            writeDirect(config.loggerLevelInfo, config.loggerSystemEnabled);
        } catch (IOException exception) {
            // Any failure here leaves file logging off for the rest of the run, with no retry.
            writer = null;
        }
    }

    private void write(String level, String message) {
        // Skips queueing useless tasks; writeDirect repeats the check because the writer may be
        // closed before the task runs.
        if (writer == null || message == null || message.isEmpty()) {
            return;
        }

        try {
            executor.execute(() -> writeDirect(level, message));
        } catch (RejectedExecutionException exception) {
            // After shutdown, execute throws here, so late messages are written on the calling
            // thread under the same lock.
            writeDirect(level, message);
        }
    }

    private synchronized void writeDirect(String level, String message) {
        if (writer == null || message == null || message.isEmpty()) {
            return;
        }

        try {
            writer.write(config.formatLogger(
                config.loggerLineFormat,
                "{time}", timeFormat.format(LocalDateTime.now()),
                "{level}", level,
                "{message}", message
            ));
            writer.newLine();
            // Flushing each line keeps written content on disk even if the server stops abruptly,
            // at the cost of one flush per message.
            writer.flush();
        } catch (IOException exception) {
            // A single write failure closes the file, turning all later logging into no-ops.
            close();
        }
    }

    private synchronized void close() {
        if (writer == null) {
            return;
        }

        try {
            writer.close();
        } catch (IOException ignored) {
        } finally {
            // Runs even if close throws, so the writer is never reused after a close attempt.
            writer = null;
        }
    }

    private void shutdownExecutor() {
        executor.shutdown();
        try {
            if (!executor.awaitTermination(3, TimeUnit.SECONDS)) {
                // Tasks still queued after three seconds are dropped unwritten.
                executor.shutdownNow();
            }
        } catch (InterruptedException exception) {
            executor.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    private DateTimeFormatter createTimeFormat(String pattern) {
        // A missing or invalid pattern falls back to ISO local date-time instead of failing
        // construction.
        if (pattern == null || pattern.isEmpty()) {
            return DateTimeFormatter.ISO_LOCAL_DATE_TIME;
        }

        try {
            return DateTimeFormatter.ofPattern(pattern);
        } catch (IllegalArgumentException exception) {
            return DateTimeFormatter.ISO_LOCAL_DATE_TIME;
        }
    }

    private String createId(LocalDateTime now) {
        // The counter is rendered in upper-case base 36, so 35 becomes "Z" and 36 becomes "10",
        // appended after the formatted time and a dash.
        return idFormat.format(now) + "-" + Integer.toString(sequence.incrementAndGet(), 36).toUpperCase();
    }

    private String nearbyPlayers(Block center) {
        // A negative radius is clamped to zero, which matches only a player standing exactly at
        // the block centre.
        int radius = Math.max(0, config.loggerNearbyPlayersRadius);
        // Squared distances avoid a square root per player, and casting before multiplying avoids
        // int overflow for large radii.
        double radiusSquared = (double) radius * radius;
        StringBuilder players = new StringBuilder();

        for (Player player : center.getWorld().getPlayers()) {
            Location location = player.getLocation();
            double distanceSquared = distanceSquared(center, location);
            if (distanceSquared > radiusSquared) {
                continue;
            }

            // The separator goes only between entries, never before the first.
            if (!players.isEmpty()) {
                players.append(config.loggerNearbyPlayersSeparator);
            }
            players.append(nearbyPlayer(center, player, location, distanceSquared));
        }

        // With no player in range, the configured "none" text is returned instead of an empty
        // string.
        return players.isEmpty() ? config.loggerNearbyPlayersNone : players.toString();
    }

    private String nearbyPlayer(Block center, Player player, Location location, double distanceSquared) {
        // The distance is rounded to whole blocks, so a squared distance of 50 gives sqrt 7.07 and
        // prints 7.
        return config.formatLogger(
            config.loggerNearbyPlayersEntry,
            "{player}", player.getName(),
            "{world}", center.getWorld().getName(),
            "{x}", String.valueOf(location.getBlockX()),
            "{y}", String.valueOf(location.getBlockY()),
            "{z}", String.valueOf(location.getBlockZ()),
            "{distance}", String.valueOf(Math.round(Math.sqrt(distanceSquared)))
        );
    }

    private double distanceSquared(Block center, Location location) {
        // Distances are measured from the block's centre; block x 10 and player x 12.0 give an x
        // offset of 1.5.
        double x = location.getX() - (center.getX() + 0.5);
        double y = location.getY() - (center.getY() + 0.5);
        double z = location.getZ() - (center.getZ() + 0.5);
        return x * x + y * y + z * z;
    }
}
