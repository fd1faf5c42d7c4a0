// Stand-in for the Paper server, written for this project: the running server with its worlds, plugin, events and scheduler.
package org.bukkit.stub;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public final class StubServer implements PluginManager, BukkitScheduler {
    private static volatile StubServer current;

    public final Path dir;
    public final Thread mainThread = Thread.currentThread();
    public final Map<String, StubWorld> worlds = new LinkedHashMap<>();
    public final Map<String, PluginCommand> commands = new HashMap<>();
    public YamlConfiguration description;
    public JavaPlugin plugin;
    final Map<String, StubEntity.PlayerEntity> players = new HashMap<>();
    final CommandSender console = new CommandSender() {
        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public void sendMessage(String message) {
            out("[console] " + message);
        }
    };
    private final List<Handler> handlers = new ArrayList<>();
    private final List<Task> tasks = new ArrayList<>();
    private final List<String> output = new ArrayList<>();
    private final ExecutorService async = Executors.newSingleThreadExecutor(Thread.ofPlatform().daemon().factory());
    long tick;

    private record Handler(Object listener, Method method, EventPriority priority, boolean ignoreCancelled) {
    }

    private static final class Task implements BukkitTask {
        final Runnable run;
        final long period;
        long due;
        volatile boolean cancelled;

        Task(Runnable run, long due, long period) {
            this.run = run;
            this.due = due;
            this.period = period;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }

    // Becomes the server that Bukkit answers for, with the world "world"
    StubServer(Path dir) {
        this.dir = dir.toAbsolutePath();
        current = this;
        world("world");
    }

    public static StubServer get() {
        return current;
    }

    StubWorld world(String name) {
        return worlds.computeIfAbsent(name, StubWorld::new);
    }

    // Loads the plugin named by plugin.yml on the classpath and enables it
    void enable() throws ReflectiveOperationException {
        ClassLoader loader = StubServer.class.getClassLoader();
        InputStream in = loader.getResourceAsStream("plugin.yml");
        if (in == null) {
            throw new IllegalStateException("plugin.yml is not on the classpath");
        }
        description = YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
        ConfigurationSection section = description.getConfigurationSection("commands");
        for (String name : section == null ? List.<String>of() : section.getKeys(false)) {
            PluginCommand command = new PluginCommand(name);
            List<String> names = new ArrayList<>(section.getStringList(name + ".aliases"));
            names.add(section.getString(name + ".aliases", ""));
            names.add(name);
            names.forEach(alias -> commands.put(alias.toLowerCase(Locale.ROOT), command));
        }
        commands.remove("");
        String main = description.getString("main", null);
        plugin = (JavaPlugin) Class.forName(main, true, loader).getDeclaredConstructor().newInstance();
        plugin.onEnable();
    }

    void stop() throws InterruptedException {
        plugin.onDisable();
        async.shutdown();
        async.awaitTermination(10, TimeUnit.SECONDS);
    }

    // Lines printed by the server since the last drain
    synchronized void out(String line) {
        output.add(line);
    }

    synchronized List<String> drain() {
        List<String> lines = new ArrayList<>(output);
        output.clear();
        return lines;
    }

    private void report(String what, Throwable error) {
        error.printStackTrace();
        out("[server] " + what + " failed: " + error);
    }

    /**
     * WorldGuard and WorldEdit always count as enabled here without being loaded, unlike Paper,
     * which answers only for plugins it has loaded and enabled.
     */
    @Override
    public boolean isPluginEnabled(String name) {
        return name.equals("WorldGuard") || name.equals("WorldEdit") || plugin != null && name.equals(plugin.getName());
    }

    @Override
    public void registerEvents(Listener listener, Plugin owner) {
        for (Method method : listener.getClass().getDeclaredMethods()) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler != null && method.getParameterCount() == 1) {
                method.setAccessible(true);
                handlers.add(new Handler(listener, method, handler.priority(), handler.ignoreCancelled()));
            }
        }
        handlers.sort(Comparator.comparing(Handler::priority));
    }

    // Calls the handlers of the event's type from LOWEST to MONITOR
    public <E> E fire(E event) {
        for (Handler handler : handlers) {
            if (!handler.method.getParameterTypes()[0].isInstance(event)
                    || handler.ignoreCancelled && event instanceof CancellableEvent c && c.isCancelled()) {
                continue;
            }
            try {
                handler.method.invoke(handler.listener, event);
            } catch (InvocationTargetException e) {
                report(handler.method.getName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return event;
    }

    @Override
    public BukkitTask runTask(Plugin owner, Runnable run) {
        return schedule(run, 1, 0);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin owner, Runnable run, long delay, long period) {
        return schedule(run, delay, Math.max(1, period));
    }

    private BukkitTask schedule(Runnable run, long delay, long period) {
        synchronized (tasks) {
            Task task = new Task(run, tick + Math.max(1, delay), period);
            tasks.add(task);
            return task;
        }
    }

    /**
     * All async tasks share one thread, so they run one at a time in submission order, unlike
     * Bukkit, which spreads them over a pool of threads.
     */
    @Override
    public BukkitTask runTaskAsynchronously(Plugin owner, Runnable run) {
        Task task = new Task(run, 0, 0);
        async.execute(() -> {
            if (!task.cancelled) {
                safely(run, "async task");
            }
        });
        return task;
    }

    private void safely(Runnable run, String what) {
        try {
            run.run();
        } catch (RuntimeException | Error e) {
            report(what, e);
        }
    }

    // One tick: the due tasks in order, then every live entity ages by one
    void tick() {
        tick++;
        List<Task> due;
        synchronized (tasks) {
            tasks.removeIf(task -> task.cancelled);
            due = tasks.stream().filter(task -> task.due <= tick)
                    .sorted(Comparator.comparingLong(task -> task.due)).toList();
        }
        for (Task task : due) {
            if (!task.cancelled) {
                safely(task.run, "task");
            }
            if (task.period > 0 && !task.cancelled) {
                task.due = tick + task.period;
            } else {
                synchronized (tasks) {
                    tasks.remove(task);
                }
            }
        }
        worlds.values().forEach(world -> world.entities().forEach(entity -> entity.ticksLived++));
    }
}
