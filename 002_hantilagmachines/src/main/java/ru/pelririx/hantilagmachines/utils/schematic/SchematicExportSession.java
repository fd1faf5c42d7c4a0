/*
 * Drives one player's schematic copy across many server ticks, reading the selection chunk by
 * chunk and streaming records to disk through SchematicExportIo. start creates the partial file,
 * and a repeating task then calls tick. Each tick either loads the next chunk asynchronously,
 * skips a chunk that was never generated, or captures a budgeted slice of entities and then
 * blocks. The loading, writing and finishing flags keep ticks from overlapping, so at most one
 * chunk load or file write is in flight and records reach the file in order. The session ends
 * through success, fail or cancel, and finishCallback runs at most once.
 */
package ru.pelririx.hantilagmachines.utils.schematic;

import java.io.File;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

import ru.pelririx.hantilagmachines.config.Config;

public final class SchematicExportSession {
    private static final Entity[] NO_ENTITIES = new Entity[0];

    private final JavaPlugin plugin;
    private final Config config;
    private final Player player;
    private final SchematicSelection selection;
    private final SchematicExportIo io;
    private final SchematicChunkCursor cursor;
    private final Runnable finishCallback;

    private int entityIndex;
    private int nonAirBlocks;
    private int entityCount;
    private int skippedChunks;
    private long processedBlocks;
    private long progressTicks;
    private Chunk chunk;
    private Entity[] entities = NO_ENTITIES;
    private BukkitTask task;
    private File file;
    /**
     * True only when this session caused the chunk load, so only such chunks are asked to unload
     * again.
     */
    private boolean chunkLoadedBySession;
    private boolean loading;
    private boolean writing;
    private boolean finishing;
    private boolean cancelled;
    private boolean managerFinished;

    public SchematicExportSession(JavaPlugin plugin, Config config, Player player,
                                  SchematicSelection selection, Runnable finishCallback) {
        this.plugin = plugin;
        this.config = config;
        this.player = player;
        this.selection = selection;
        this.finishCallback = finishCallback;
        this.io = new SchematicExportIo(plugin);
        this.cursor = new SchematicChunkCursor(selection);
    }

    public void start() {
        writing = true;
        io.create(player.getName(), selection, this::acceptFile, this::fail);
    }

    public void cancel() {
        // Ignored once cancelled, or after success or failure has already finished the session.
        if (cancelled || managerFinished) return;
        cancelled = true;
        stopTask();
        releaseChunk();
        finishManager();
        // While a write is in flight, the file is deleted by that write's callback instead, which
        // sees cancelled.
        if (!writing) deletePartial();
    }

    private void acceptFile(File partial) {
        file = partial;
        writing = false;
        // A cancel during file creation could not delete anything yet, because file was still null
        // at that point.
        if (cancelled) {
            deletePartial();
            return;
        }
        // The timer starts only once the header file exists and fires every
        // schematicCopyIntervalTicks ticks.
        task = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 1L, config.schematicCopyIntervalTicks);
    }

    private void tick() {
        // A pending load, write or completion makes this tick do nothing; the timer simply fires
        // again later.
        if (cancelled || finishing || loading || writing) return;
        if (chunk == null) {
            if (cursor.finished()) complete();
            else requestChunk();
            return;
        }

        StringBuilder records = new StringBuilder();
        captureEntities(records);
        captureBlocks(records);

        // The chunk is done only when both its entities and its blocks are finished; the cursor
        // then moves on, and the next tick requests a new chunk.
        if (entityIndex >= entities.length && cursor.blocksFinished()) {
            releaseChunk();
            cursor.advanceChunk();
        }

        sendProgress();
        // An append sets writing, so the next chunk waits for it to finish; with nothing to write
        // and the cursor finished, no append callback will follow, so completion starts here
        // directly.
        if (!records.isEmpty()) append(records.toString());
        else if (chunk == null && cursor.finished()) complete();
    }

    private void requestChunk() {
        World world = selection.world();
        // Ungenerated chunks are never generated for the copy; they are recorded as skipped.
        if (!world.isChunkGenerated(cursor.chunkX, cursor.chunkZ)) {
            skipChunk();
            return;
        }

        boolean alreadyLoaded = world.isChunkLoaded(cursor.chunkX, cursor.chunkZ);
        loading = true;
        try {
            // Passing false asks the server not to generate the chunk.
            var future = world.getChunkAtAsync(cursor.chunkX, cursor.chunkZ, false);
            // The future may complete off the main thread, so acceptChunk is handed back to the
            // main thread.
            future.whenComplete((loaded, error) ->
                    sync(() -> acceptChunk(loaded, error, alreadyLoaded)));
        } catch (RuntimeException ignored) {
            // If the asynchronous load cannot even be started, the chunk counts as skipped.
            loading = false;
            skipChunk();
        }
    }

    private void acceptChunk(Chunk loaded, Throwable error, boolean alreadyLoaded) {
        loading = false;
        if (cancelled) {
            // A load that arrives after a cancel is undone only if this session caused it.
            if (loaded != null && !alreadyLoaded) {
                selection.world().unloadChunkRequest(loaded.getX(), loaded.getZ());
            }
            return;
        }
        if (error != null || loaded == null) {
            skipChunk();
            return;
        }

        chunk = loaded;
        chunkLoadedBySession = !alreadyLoaded;
        entities = chunk.getEntities();
        entityIndex = 0;
        cursor.prepare();
    }

    private void captureEntities(StringBuilder records) {
        int budget = config.schematicCopyEntitiesPerTick;
        while (entityIndex < entities.length && budget-- > 0) {
            Entity entity = entities[entityIndex++];
            // Players are never copied, and a skipped player or invalid entity still uses up one
            // unit of the per-tick budget.
            if (entity instanceof Player || !entity.isValid()) continue;
            // A failure while formatting one entity drops only that entity.
            try {
                String record = SchematicRecordFormatter.entity(entity, selection);
                // A null record means the entity belongs to this chunk but lies outside the
                // selection.
                if (record != null) {
                    records.append(record);
                    entityCount++;
                }
            } catch (RuntimeException ignored) {
            }
        }
    }

    // Blocks of a chunk are only captured after all of its entities.
    private void captureBlocks(StringBuilder records) {
        if (entityIndex < entities.length) return;
        int budget = config.schematicCopyBlocksPerTick;

        while (!cursor.blocksFinished() && budget-- > 0) {
            Block block = cursor.next(chunk);
            // Air is counted as processed but not written, which matches the air=omitted line in
            // the header.
            if (!block.getType().isAir()) {
                records.append(SchematicRecordFormatter.block(block, selection));
                nonAirBlocks++;
            }
            processedBlocks++;
        }
    }

    private void skipChunk() {
        skippedChunks++;
        // The skipped chunk's volume is still counted, so the progress figure keeps advancing.
        processedBlocks += cursor.volume();
        // For example, chunk 3,-2 gives the record S|3,-2 on its own line.
        String record = "S|" + cursor.chunkX + "," + cursor.chunkZ + "\n";
        cursor.advanceChunk();
        sendProgress();
        append(record);
    }

    private void append(String records) {
        writing = true;
        io.append(file, records, this::appendFinished, this::fail);
    }

    private void appendFinished() {
        writing = false;
        if (cancelled) deletePartial();
    }

    private void complete() {
        // Setting finishing and stopping the task keep tick from running again while the footer is
        // written.
        finishing = true;
        stopTask();
        String footer = "\n[END]\nprocessed=" + processedBlocks +
                "\nnonAirBlocks=" + nonAirBlocks +
                "\nentities=" + entityCount +
                "\nskippedChunks=" + skippedChunks + "\n";
        writing = true;
        io.complete(file, footer, this::success, this::fail);
    }

    private void success(File completed) {
        writing = false;
        if (cancelled) {
            // The file field still holds the .partial path, so the renamed file is deleted
            // directly.
            io.delete(completed);
            return;
        }
        if (player.isOnline()) {
            player.sendMessage(config.formatLogger(config.commandCopySuccess,
                    "{file}", completed.getAbsolutePath(),
                    "{blocks}", String.valueOf(selection.blocks()),
                    "{nonAirBlocks}", String.valueOf(nonAirBlocks),
                    "{entities}", String.valueOf(entityCount),
                    "{skippedChunks}", String.valueOf(skippedChunks)));
        }
        finishManager();
    }

    private void fail() {
        writing = false;
        // Already cancelled means cancel ran earlier, and only removal of the file is left to do.
        if (cancelled) {
            deletePartial();
            return;
        }
        // Setting cancelled makes any later callbacks do cleanup only.
        cancelled = true;
        stopTask();
        releaseChunk();
        deletePartial();
        if (player.isOnline()) player.sendMessage(config.commandCopyFailed);
        finishManager();
    }

    private void sendProgress() {
        if (config.schematicCopyProgressIntervalTicks <= 0) return;
        // Each call counts as one timer interval; with an interval of 2 and a progress interval of
        // 20, every tenth call sends a message.
        progressTicks += config.schematicCopyIntervalTicks;
        if (progressTicks < config.schematicCopyProgressIntervalTicks) return;
        progressTicks = 0L;
        // Example: 500 of 2000 blocks gives 25. An empty selection counts as 100 to avoid dividing
        // by zero, and Math.min below caps the shown value at 100.
        long percent = selection.blocks() == 0L ? 100L : (long) (processedBlocks * 100.0D / selection.blocks());
        if (player.isOnline()) {
            player.sendMessage(config.formatLogger(config.commandCopyProgress,
                    "{processed}", String.valueOf(processedBlocks),
                    "{blocks}", String.valueOf(selection.blocks()),
                    "{percent}", String.valueOf(Math.min(100L, percent))));
        }
    }

    private void releaseChunk() {
        if (chunk != null && chunkLoadedBySession) {
            selection.world().unloadChunkRequest(chunk.getX(), chunk.getZ());
        }
        chunk = null;
        entities = NO_ENTITIES;
        chunkLoadedBySession = false;
    }

    private void stopTask() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    private void deletePartial() {
        File partial = file;
        if (partial == null) return;
        file = null;
        io.delete(partial);
    }

    private void finishManager() {
        // Guards finishCallback so that cancel, success and fail between them run it only once.
        if (!managerFinished) {
            managerFinished = true;
            finishCallback.run();
        }
    }

    private void sync(Runnable action) {
        try {
            Bukkit.getScheduler().runTask(plugin, action);
        } catch (RuntimeException ignored) {
        }
    }
}
