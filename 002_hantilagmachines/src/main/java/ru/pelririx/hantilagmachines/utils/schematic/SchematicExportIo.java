/*
 * Moves each schematic file operation off the server's main thread and hands its result back to
 * the main thread. create, append and complete all go through execute, which runs the exporter
 * call in an asynchronous Bukkit task and then schedules either the success or the failure
 * callback with runTask. If the asynchronous task cannot be scheduled, failure runs at once on the
 * calling thread, while delete instead falls back to deleting synchronously.
 */
package ru.pelririx.hantilagmachines.utils.schematic;

import java.io.File;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public final class SchematicExportIo {
    private final JavaPlugin plugin;
    private final SchematicExporter exporter;

    public SchematicExportIo(JavaPlugin plugin) {
        this.plugin = plugin;
        this.exporter = new SchematicExporter(plugin);
    }

    public void create(String ownerName, SchematicSelection selection, Consumer<File> success, Runnable failure) {
        execute(() -> exporter.create(ownerName, selection), success, failure);
    }

    /**
     * append has no result of its own, so its supplier returns null and the success consumer
     * ignores that value.
     */
    public void append(File output, String records, Runnable success, Runnable failure) {
        execute(() -> {
            exporter.append(output, records);
            return null;
        }, ignored -> success.run(), failure);
    }

    public void complete(File partial, String footer, Consumer<File> success, Runnable failure) {
        execute(() -> exporter.complete(partial, footer), success, failure);
    }

    public void delete(File partial) {
        try {
            // Deletion reports nothing back; if the scheduler refuses the task, the file is
            // deleted on the current thread instead.
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> deleteNow(partial));
        } catch (RuntimeException ignored) {
            deleteNow(partial);
        }
    }

    // Runs the operation off the main thread and reports the outcome back on it.
    private <T> void execute(IoSupplier<T> operation, Consumer<T> success, Runnable failure) {
        try {
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                try {
                    T result = operation.run();
                    sync(() -> success.accept(result));
                } catch (Exception exception) {
                    sync(failure);
                }
            });
        } catch (RuntimeException exception) {
            failure.run();
        }
    }

    /**
     * If scheduling back to the main thread throws, the callback is dropped and never runs, so
     * neither success nor failure is reported.
     */
    private void sync(Runnable action) {
        try {
            Bukkit.getScheduler().runTask(plugin, action);
        } catch (RuntimeException ignored) {
        }
    }

    private void deleteNow(File partial) {
        try {
            exporter.delete(partial);
        } catch (Exception ignored) {
        }
    }

    @FunctionalInterface
    private interface IoSupplier<T> {
        T run() throws Exception;
    }
}
