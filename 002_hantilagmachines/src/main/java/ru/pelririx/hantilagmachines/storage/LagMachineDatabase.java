/*
 * Stores detected lag machine logs with their block and entity snapshots in a SQLite file through
 * a one-connection Hikari pool, and restores them into worlds on request. Writes go through a
 * single daemon thread, so they run in the order they were submitted. Reads (`machine`, `restore`)
 * run on the caller's thread after `awaitStoredWrites` has waited for queued writes. `init` must
 * run before any save or read, since `dataSource` stays null until then. `close` stops the
 * executor first, giving pending writes up to three seconds before the pool closes. Errors are
 * swallowed: saves drop silently, and reads return null or a FAILED report.
 */
package ru.pelririx.hantilagmachines.storage;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.EntityType;
import org.bukkit.plugin.java.JavaPlugin;

import ru.pelririx.hantilagmachines.utils.LagMachineLog;
import ru.pelririx.hantilagmachines.utils.restore.MachineRecord;
import ru.pelririx.hantilagmachines.utils.restore.RestoreReport;
import ru.pelririx.hantilagmachines.utils.enums.RestoreStatus;
import ru.pelririx.hantilagmachines.utils.snapshot.BlockSnapshot;
import ru.pelririx.hantilagmachines.utils.snapshot.EntitySnapshot;

public final class LagMachineDatabase {
    private final JavaPlugin plugin;
    /**
     * One worker thread keeps writes in call order, so a machine row and its snapshots are written
     * in the sequence they were queued. Being a daemon thread, it does not keep the JVM running.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "hAntiLagMachines-Database");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Null until `init` runs.
     */
    private HikariDataSource dataSource;

    public LagMachineDatabase(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public void init() {
        // The database file is <dataFolder>/storage/LagMachinesDatabase. A failure to create the
        // folder is ignored, and the pool then fails when it connects.
        Path path = plugin.getDataFolder().toPath().resolve("storage").resolve("LagMachinesDatabase");
        try {
            Files.createDirectories(path.getParent());
        } catch (Exception ignored) {
        }

        HikariConfig config = new HikariConfig();
        config.setJdbcUrl("jdbc:sqlite:" + path.toAbsolutePath());
        // A single pooled connection means the worker's writes and the caller-thread reads wait
        // for one another in `getConnection`.
        config.setMaximumPoolSize(1);
        config.setPoolName("hAntiLagMachines-SQLite");
        config.addDataSourceProperty("journal_mode", "WAL");
        config.addDataSourceProperty("synchronous", "NORMAL");
        dataSource = new HikariDataSource(config);
        createTables();
    }

    public void close() {
        shutdownExecutor();
        if (dataSource != null) {
            dataSource.close();
        }
    }

    public void saveMachineAsync(LagMachineLog log, String title, String world, int x, int y, int z, String details) {
        executeAsync(() -> saveMachine(log, title, world, x, y, z, details));
    }

    private void saveMachine(LagMachineLog log, String title, String world, int x, int y, int z, String details) {
        // INSERT OR IGNORE keeps the first row for a repeated id. The restored flag starts at 0.
        String sql = "INSERT OR IGNORE INTO lag_machines(id,time,title,world,x,y,z,details,nearby_players,restored) VALUES(?,?,?,?,?,?,?,?,?,0)";
        try (Connection connection = dataSource.getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, log.id());
            statement.setString(2, log.time());
            statement.setString(3, title);
            statement.setString(4, world);
            statement.setInt(5, x);
            statement.setInt(6, y);
            statement.setInt(7, z);
            statement.setString(8, details);
            statement.setString(9, log.nearbyPlayers());
            statement.executeUpdate();
        } catch (Exception ignored) {
        }
    }

    public void saveBlocksAsync(String id, List<BlockSnapshot> blocks) {
        if (blocks.isEmpty()) {
            return;
        }

        // The copy is taken on the caller's thread, so later changes to the caller's list do not
        // affect what the worker writes.
        List<BlockSnapshot> snapshotCopy = List.copyOf(blocks);
        executeAsync(() -> saveBlocks(id, snapshotCopy));
    }

    private void saveBlocks(String id, List<BlockSnapshot> blocks) {
        if (blocks.isEmpty()) {
            return;
        }

        String sql = "INSERT INTO lag_machine_blocks(log_id,world,x,y,z,block_data) VALUES(?,?,?,?,?,?)";
        try (Connection connection = dataSource.getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            // With autocommit off, the whole batch commits once. If any row fails, the exception
            // skips the commit.
            connection.setAutoCommit(false);
            for (BlockSnapshot block : blocks) {
                statement.setString(1, id);
                statement.setString(2, block.world());
                statement.setInt(3, block.x());
                statement.setInt(4, block.y());
                statement.setInt(5, block.z());
                statement.setString(6, block.blockData());
                statement.addBatch();
            }
            statement.executeBatch();
            connection.commit();
        } catch (Exception ignored) {
        }
    }

    public void saveEntitiesAsync(String id, List<EntitySnapshot> entities) {
        if (entities.isEmpty()) {
            return;
        }

        List<EntitySnapshot> snapshotCopy = List.copyOf(entities);
        executeAsync(() -> saveEntities(id, snapshotCopy));
    }

    private void saveEntities(String id, List<EntitySnapshot> entities) {
        if (entities.isEmpty()) {
            return;
        }

        String sql = "INSERT INTO lag_machine_entities(log_id,type,world,x,y,z,yaw,pitch,block_data) VALUES(?,?,?,?,?,?,?,?,?)";
        try (Connection connection = dataSource.getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            connection.setAutoCommit(false);
            for (EntitySnapshot entity : entities) {
                statement.setString(1, id);
                statement.setString(2, entity.type());
                statement.setString(3, entity.world());
                statement.setDouble(4, entity.x());
                statement.setDouble(5, entity.y());
                statement.setDouble(6, entity.z());
                statement.setFloat(7, entity.yaw());
                statement.setFloat(8, entity.pitch());
                statement.setString(9, entity.blockData());
                statement.addBatch();
            }
            statement.executeBatch();
            connection.commit();
        } catch (Exception ignored) {
        }
    }

    /**
     * Waits for queued writes first, so that a save issued just before is visible. Returns null
     * when no row matches or any error occurs.
     */
    public MachineRecord machine(String id) {
        awaitStoredWrites();
        String sql = "SELECT * FROM lag_machines WHERE id=?";
        try (Connection connection = dataSource.getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, id);
            try (ResultSet result = statement.executeQuery()) {
                return result.next() ? machineRecord(result) : null;
            }
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Status is NOT_FOUND when the lookup yields nothing and ALREADY_RESTORED when the flag is
     * set. It is SUCCESS with counts of rows actually applied, and FAILED if a query or the flag
     * update throws. For example, 10 block rows of which 2 name unloaded worlds report 8 blocks.
     */
    public RestoreReport restore(String id) {
        MachineRecord machine = machine(id);
        if (machine == null) {
            return new RestoreReport(RestoreStatus.NOT_FOUND, null, 0, 0);
        }
        if (machine.restored()) {
            return new RestoreReport(RestoreStatus.ALREADY_RESTORED, machine, 0, 0);
        }

        try {
            int blocks = restoreBlocks(id);
            int entities = restoreEntities(id);
            markRestored(id);
            return new RestoreReport(RestoreStatus.SUCCESS, machine, blocks, entities);
        } catch (Exception ignored) {
            return new RestoreReport(RestoreStatus.FAILED, machine, 0, 0);
        }
    }

    private void createTables() {
        try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
            // `restored_at` stays empty until `markRestored` fills it.
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS lag_machines(id TEXT PRIMARY KEY,time TEXT,title TEXT,world TEXT,x INTEGER,y INTEGER,z INTEGER,details TEXT,nearby_players TEXT,restored INTEGER DEFAULT 0,restored_at TEXT)");
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS lag_machine_blocks(log_id TEXT,world TEXT,x INTEGER,y INTEGER,z INTEGER,block_data TEXT)");
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS lag_machine_entities(log_id TEXT,type TEXT,world TEXT,x REAL,y REAL,z REAL,yaw REAL,pitch REAL,block_data TEXT)");
        } catch (Exception ignored) {
        }
    }

    /**
     * Rows whose world is not loaded are skipped. Rows with unparsable block data are skipped one
     * by one. Only connection or query errors reach `restore`. Block data is applied without
     * physics.
     */
    private int restoreBlocks(String id) throws Exception {
        int restored = 0;
        String sql = "SELECT world,x,y,z,block_data FROM lag_machine_blocks WHERE log_id=?";
        try (Connection connection = dataSource.getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, id);
            try (ResultSet result = statement.executeQuery()) {
                while (result.next()) {
                    World world = Bukkit.getWorld(result.getString("world"));
                    if (world == null) {
                        continue;
                    }
                    try {
                        Block block = world.getBlockAt(result.getInt("x"), result.getInt("y"), result.getInt("z"));
                        block.setBlockData(Bukkit.createBlockData(result.getString("block_data")), false);
                        restored++;
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        return restored;
    }

    private int restoreEntities(String id) throws Exception {
        int restored = 0;
        String sql = "SELECT * FROM lag_machine_entities WHERE log_id=?";
        try (Connection connection = dataSource.getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, id);
            try (ResultSet result = statement.executeQuery()) {
                while (result.next()) {
                    World world = Bukkit.getWorld(result.getString("world"));
                    if (world == null) {
                        continue;
                    }
                    Location location = new Location(world, result.getDouble("x"), result.getDouble("y"), result.getDouble("z"), result.getFloat("yaw"), result.getFloat("pitch"));
                    try {
                        restoreEntity(result, world, location);
                        restored++;
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        return restored;
    }

    private void restoreEntity(ResultSet result, World world, Location location) throws Exception {
        String type = result.getString("type");
        // Falling blocks are spawned from their stored block data. Other types go by enum name, so
        // an unknown name throws and that row is skipped.
        if ("FALLING_BLOCK".equals(type)) {
            world.spawnFallingBlock(location, Bukkit.createBlockData(result.getString("block_data")));
            return;
        }
        world.spawnEntity(location, EntityType.valueOf(type));
    }

    private void markRestored(String id) throws Exception {
        // `datetime('now')` stores SQLite's current UTC time as text.
        try (Connection connection = dataSource.getConnection(); PreparedStatement statement = connection.prepareStatement("UPDATE lag_machines SET restored=1,restored_at=datetime('now') WHERE id=?")) {
            statement.setString(1, id);
            statement.executeUpdate();
        }
    }

    private MachineRecord machineRecord(ResultSet result) throws Exception {
        return new MachineRecord(
            result.getString("id"),
            result.getString("time"),
            result.getString("title"),
            result.getString("world"),
            result.getInt("x"),
            result.getInt("y"),
            result.getInt("z"),
            result.getString("details"),
            result.getString("nearby_players"),
            result.getInt("restored") == 1
        );
    }

    /**
     * Queued tasks get up to three seconds to run; after that `shutdownNow` interrupts the worker.
     * An interrupt during the wait is passed on to the current thread.
     */
    private void shutdownExecutor() {
        executor.shutdown();
        try {
            if (!executor.awaitTermination(3, TimeUnit.SECONDS)) {
                executor.shutdownNow();
            }
        } catch (InterruptedException exception) {
            executor.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    /**
     * After `close`, the executor rejects tasks and they are dropped without notice.
     */
    private void executeAsync(Runnable task) {
        try {
            executor.execute(task);
        } catch (RejectedExecutionException ignored) {
        }
    }

    /**
     * Submits an empty task. Because the single worker runs tasks in order, its completion means
     * every earlier write has finished. The wait is at most three seconds; a timeout or a
     * rejection is ignored and the read goes ahead.
     */
    private void awaitStoredWrites() {
        try {
            executor.submit(() -> {
            }).get(3, TimeUnit.SECONDS);
        } catch (Exception ignored) {
        }
    }
}
