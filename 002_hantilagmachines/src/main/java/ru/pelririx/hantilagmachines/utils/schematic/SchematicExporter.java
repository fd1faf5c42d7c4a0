/*
 * Writes a schematic as a text stream on disk. It starts with a .partial file holding a header,
 * appends batches of records to it, and finally adds a footer and renames the file to .txt. Every
 * method does blocking file I/O and throws IOException instead of handling it.
 */
package ru.pelririx.hantilagmachines.utils.schematic;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.bukkit.plugin.java.JavaPlugin;

public final class SchematicExporter {
    private final JavaPlugin plugin;

    public SchematicExporter(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public File create(String ownerName, SchematicSelection selection) throws IOException {
        File folder = new File(plugin.getDataFolder(), "schematics");
        Files.createDirectories(folder.toPath());

        // The name is the owner name plus the current millisecond time, for example
        // owner-123.partial, in the schematics folder under the plugin data folder.
        File partial = new File(folder, ownerName + "-" + System.currentTimeMillis() + ".partial");
        String header = "HALM_SCHEMATIC_V2_STREAM\n" +
                "world=" + selection.world().getName() + "\n" +
                "min=" + selection.minX() + "," + selection.minY() + "," + selection.minZ() + "\n" +
                "max=" + selection.maxX() + "," + selection.maxY() + "," + selection.maxZ() + "\n" +
                "size=" + selection.sizeX() + "," + selection.sizeY() + "," + selection.sizeZ() + "\n" +
                "volume=" + selection.blocks() + "\n" +
                "air=omitted\n" +
                "B=relativeX,relativeY,relativeZ|fullBlockData\n" +
                "E=entityType|relative location|velocity|ticksLived|snapshotBase64\n" +
                "S=skippedChunkX,skippedChunkZ\n\n" +
                "[DATA]\n";

        // CREATE_NEW makes create throw if a file with this name already exists.
        Files.writeString(partial.toPath(), header, StandardCharsets.UTF_8,
                StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
        return partial;
    }

    public void append(File partial, String records) throws IOException {
        // There is no CREATE option, so appending to a file that no longer exists throws instead
        // of starting a new file without a header.
        Files.writeString(partial.toPath(), records, StandardCharsets.UTF_8,
                StandardOpenOption.APPEND, StandardOpenOption.WRITE);
    }

    public File complete(File partial, String footer) throws IOException {
        append(partial, footer);
        String name = partial.getName();
        // The .partial suffix becomes .txt, so owner-123.partial becomes owner-123.txt; move has
        // no REPLACE_EXISTING, so an existing target makes it throw.
        File finished = new File(partial.getParentFile(),
                name.substring(0, name.length() - ".partial".length()) + ".txt");
        return Files.move(partial.toPath(), finished.toPath()).toFile();
    }

    public void delete(File partial) throws IOException {
        // A file that is already gone is not treated as an error.
        Files.deleteIfExists(partial.toPath());
    }
}
