// Stand-in for the Paper server API, written for this project.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.stub.StubServer;

// The server reads plugin.yml before it creates the main class, so the constructor finds its name there
public abstract class JavaPlugin implements Plugin {
    private final String name;
    private final File dataFolder;

    public JavaPlugin() {
        StubServer server = StubServer.get();
        name = server.description.getString("name", getClass().getSimpleName());
        dataFolder = server.dir.resolve("plugins").resolve(name).toFile();
    }

    public static JavaPlugin getProvidingPlugin(Class<?> type) {
        return StubServer.get().plugin;
    }

    @Override
    public String getName() {
        return name;
    }

    // The commands of plugin.yml, by name or alias
    public PluginCommand getCommand(String name) {
        return StubServer.get().commands.get(name.toLowerCase(Locale.ROOT));
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public InputStream getResource(String path) {
        return getClass().getClassLoader().getResourceAsStream(path.replace('\\', '/'));
    }

    // Copies a bundled file into the data folder, keeping an existing one unless replace is set
    public void saveResource(String path, boolean replace) {
        File target = new File(dataFolder, path);
        try (InputStream in = getResource(path)) {
            if (in == null) {
                throw new IllegalArgumentException("no bundled resource " + path);
            }
            if (target.exists() && !replace) {
                return;
            }
            target.getParentFile().mkdirs();
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void onEnable() {
    }

    public void onDisable() {
    }
}
