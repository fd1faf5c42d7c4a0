// Stand-in for the Paper server, written for this project: the console that starts the server and feeds it commands, one a line.
package org.bukkit.stub;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.EntityType;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPhysicsEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.BlockRedstoneEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/**
 * Drives the stub server from text lines. The constructor builds a StubServer on a directory and
 * enables the plugin. Each line then goes through execute, which checks it against USAGE, runs the
 * matching action and prints the messages the server queued, followed by one result line. Unlike
 * the Paper server, actions fire the plugin's events directly and apply only simple effects
 * afterwards, so a piston or redstone action never moves blocks or changes power. Exceptions from
 * an action come back as error lines rather than ending the loop, and once stop has run every
 * further command is refused.
 */
public final class Console {
    // The arguments of each command; the <required> ones are counted
    private static final Map<String, String> USAGE = new HashMap<>();

    static {
        for (String usage : """
            world <name>
            setblock <world> <x> <y> <z> <block data>
            fill <world> <x1> <y1> <z1> <x2> <y2> <z2> <block data>
            block <world> <x> <y> <z>
            join <player> <world> <x> <y> <z> [op]
            place <player> <x> <y> <z> <block data>
            break <player> <x> <y> <z>
            click <player> <x> <y> <z> [item]
            summon <world> <entity type> <x> <y> <z> [count]
            redstone <world> <x> <y> <z> <old> <new> [times]
            piston <world> <x> <y> <z> <extend|retract> [times]
            physics <world> <x> <y> <z> [times]
            region <id> <world> <x1> <y1> <z1> <x2> <y2> <z2>
            tick [n]
            wait <millis>
            entities <world>
            cmd <player|console> <command line>
            tab <player|console> <command line>
            stop
            """.strip().split("\n")) {
            USAGE.put(usage.split(" ")[0], usage);
        }
    }

    private final StubServer server;
    private boolean stopped;

    // Starts a server in that directory and enables the plugin
    public Console(Path serverDir) {
        server = new StubServer(serverDir);
        try {
            server.enable();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot load the plugin", e);
        }
        String text = String.join("\n", server.drain());
        if (!text.isEmpty()) {
            System.out.println(text);
        }
    }

    public static void main(String[] args) throws IOException {
        Console console = new Console(Path.of(args.length > 0 ? args[0] : "run"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !console.stopped; line = in.readLine()) {
            console.execute(line);
        }
        if (!console.stopped) {
            console.execute("stop");
        }
    }

    // Runs one line; returns (and prints) the messages it caused and its result line
    public String execute(String line) {
        String result;
        try {
            result = run(line);
        } catch (IllegalArgumentException e) {
            result = "error: " + e.getMessage();
        } catch (RuntimeException | InterruptedException e) {
            e.printStackTrace();
            result = "error: " + e;
        }
        List<String> lines = server.drain();
        if (result != null) {
            lines.add(result);
        }
        String text = String.join("\n", lines);
        if (!text.isEmpty()) {
            System.out.println(text);
        }
        return text;
    }

    private String run(String line) throws InterruptedException {
        String[] a = line.strip().split("\\s+");
        if (a[0].isEmpty() || a[0].startsWith("#")) {
            return null;
        }
        String name = a[0].toLowerCase(Locale.ROOT);
        String usage = USAGE.get(name);
        if (usage == null) {
            throw new IllegalArgumentException("unknown command: " + a[0]);
        }
        if (stopped) {
            throw new IllegalArgumentException("the server is stopped");
        }
        // Counts the required words from the usage text: a split on "<" gives one more piece than
        // there are openings. For example, "block <world> <x> <y> <z>" splits into 5 pieces and so
        // needs 4 arguments, while [optional] words are not counted.
        if (a.length - 1 < usage.split("<", -1).length - 1) {
            throw new IllegalArgumentException("usage: " + usage);
        }
        return switch (name) {
            case "world" -> {
                if (server.worlds.containsKey(a[1])) {
                    throw new IllegalArgumentException("world " + a[1] + " exists");
                }
                server.world(a[1]);
                yield "world " + a[1] + " created";
            }
            case "setblock" -> {
                StubBlockData data = StubBlockData.parse(a[5]);
                world(a[1]).set(num(a[2]), num(a[3]), num(a[4]), data);
                yield "set " + data.getAsString();
            }
            case "fill" -> fill(world(a[1]), a, StubBlockData.parse(a[8]));
            case "block" -> describe(block(a));
            case "join" -> join(a);
            case "place" -> place(player(a[1]), num(a[2]), num(a[3]), num(a[4]), StubBlockData.parse(a[5]));
            case "break" -> {
                StubEntity.PlayerEntity player = player(a[1]);
                StubBlock block = player.chunk.world.getBlockAt(num(a[2]), num(a[3]), num(a[4]));
                String old = block.getBlockData().getAsString();
                if (server.fire(new BlockBreakEvent(block, player)).isCancelled()) {
                    yield "break cancelled";
                }
                block.setType(Material.AIR, true);
                yield "broke " + old;
            }
            case "click" -> click(player(a[1]), num(a[2]), num(a[3]), num(a[4]), a.length > 5 ? material(a[5]) : null);
            case "summon" -> summon(world(a[1]), a);
            case "redstone" -> {
                StubBlock block = block(a);
                BlockRedstoneEvent event = null;
                // Each firing gets a fresh event built from the given currents, so the result
                // shows only the new current left by the last firing, and this action never
                // changes the block.
                for (int i = times(a, 7); i > 0; i--) {
                    event = server.fire(new BlockRedstoneEvent(block, num(a[5]), num(a[6])));
                }
                yield "current " + event.getNewCurrent();
            }
            case "piston" -> piston(block(a), a[5], times(a, 6));
            case "physics" -> {
                StubBlock block = block(a);
                int times = times(a, 5);
                int cancelled = 0;
                for (int i = 0; i < times; i++) {
                    cancelled += server.fire(new BlockPhysicsEvent(block, block.getType())).isCancelled() ? 1 : 0;
                }
                yield "cancelled " + cancelled + " of " + times;
            }
            case "region" -> {
                world(a[2]).regions.addRegion(new ProtectedRegion(a[1], BlockVector3.at(num(a[3]), num(a[4]), num(a[5])),
                        BlockVector3.at(num(a[6]), num(a[7]), num(a[8]))));
                yield "region " + a[1] + " defined in " + a[2];
            }
            case "tick" -> {
                int times = times(a, 1);
                for (int i = 0; i < times; i++) {
                    server.tick();
                }
                yield "ticked " + times + ", now at tick " + server.tick;
            }
            case "wait" -> {
                Thread.sleep(num(a[1]));
                yield "waited " + a[1] + " ms";
            }
            case "entities" -> {
                TreeMap<String, Integer> counts = new TreeMap<>();
                world(a[1]).entities().forEach(entity -> counts.merge(entity.type.name(), 1, Integer::sum));
                yield counts.isEmpty() ? "none" : counts.toString().replaceAll("[{}]", "");
            }
            // Takes the rest of the line after the sender word without collapsing it, so a tab
            // line keeps its trailing spaces.
            case "cmd", "tab" -> command(name, sender(a[1]), line.stripLeading().split("\\s+", 3)[2]);
            default -> {
                server.stop();
                stopped = true;
                yield "stopped";
            }
        };
    }

    private String fill(StubWorld world, String[] a, StubBlockData data) {
        int[] p = new int[6];
        for (int i = 0; i < 6; i++) {
            p[i] = num(a[i + 2]);
        }
        long count = 0;
        for (int x = Math.min(p[0], p[3]); x <= Math.max(p[0], p[3]); x++) {
            for (int y = Math.min(p[1], p[4]); y <= Math.max(p[1], p[4]); y++) {
                for (int z = Math.min(p[2], p[5]); z <= Math.max(p[2], p[5]); z++) {
                    world.set(x, y, z, data);
                    count++;
                }
            }
        }
        return "filled " + count + " blocks with " + data.getAsString();
    }

    // The block data, and for a sign its four front lines
    private String describe(StubBlock block) {
        String text = block.getBlockData().getAsString();
        if (block.getState() instanceof StubSign sign) {
            for (Component line : sign.lines) {
                text += " | " + plain(line);
            }
            text += sign.waxed ? " | waxed" : "";
        }
        return text;
    }

    private static String plain(Component component) {
        StringBuilder text = new StringBuilder(component instanceof TextComponent t ? t.content() : "");
        component.children().forEach(child -> text.append(plain(child)));
        return text.toString();
    }

    // A second join of the same name moves the player
    private String join(String[] a) {
        StubWorld world = world(a[2]);
        StubEntity.PlayerEntity player = server.players.get(a[1]);
        boolean joined = player == null;
        if (joined) {
            player = new StubEntity.PlayerEntity(a[1]);
            server.players.put(a[1], player);
        } else {
            player.chunk.entities.remove(player);
        }
        player.op = a.length > 6 && a[6].equalsIgnoreCase("op");
        player.location = new Location(world, dec(a[3]), dec(a[4]), dec(a[5]));
        world.add(player, joined);
        return a[1] + (joined ? " joined " : " moved to ") + a[2] + " " + a[3] + " " + a[4] + " " + a[5]
                + (player.op ? " as op" : "");
    }

    // The new data shows while the handlers run; a cancelled place puts the old data back
    private String place(StubEntity.PlayerEntity player, int x, int y, int z, StubBlockData data) {
        StubWorld world = player.chunk.world;
        StubBlockData old = world.data(x, y, z);
        world.set(x, y, z, data);
        if (server.fire(new BlockPlaceEvent(world.getBlockAt(x, y, z), player)).isCancelled()) {
            world.set(x, y, z, old);
            return "place cancelled";
        }
        return "placed " + data.getAsString();
    }

    private String click(StubEntity.PlayerEntity player, int x, int y, int z, Material item) {
        StubWorld world = player.chunk.world;
        StubBlock block = world.getBlockAt(x, y, z);
        PlayerInteractEvent event = new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK,
                item == null ? null : new ItemStack(item, 1), block, BlockFace.UP, EquipmentSlot.HAND);
        if (server.fire(event).isCancelled()) {
            return "click cancelled";
        }
        StubBlockData data = world.data(x, y, z);
        // The lever toggles only after an uncancelled click, and a missing powered property reads
        // as false, so the first click sets it to true.
        if (data.material() == Material.LEVER) {
            data = data.with("powered", String.valueOf(!"true".equals(data.properties().get("powered"))));
            world.set(x, y, z, data);
            return "lever " + data.getAsString();
        }
        if (item != null && StubEntity.vehicle(item.name())) {
            Location top = new Location(world, x + 0.5, y + 1, z + 0.5);
            StubEntity vehicle = world.spawn(top, EntityType.valueOf(item.name()), null, null);
            return vehicle.dead ? "vehicle cancelled" : "placed " + vehicle.type;
        }
        return "clicked " + data.getAsString();
    }

    // item:<material> and falling_block:<block data> give those two kinds
    private String summon(StubWorld world, String[] a) {
        String kind = a[2];
        String lower = kind.toLowerCase(Locale.ROOT);
        EntityType type;
        StubBlockData data = null;
        ItemStack item = null;
        if (lower.startsWith("item:")) {
            type = EntityType.ITEM;
            item = new ItemStack(material(kind.substring(5)), 1);
        } else if (lower.startsWith("falling_block:")) {
            type = EntityType.FALLING_BLOCK;
            data = StubBlockData.parse(kind.substring(14));
        } else {
            type = entityType(kind);
        }
        if (type == EntityType.ITEM && item == null || type == EntityType.FALLING_BLOCK && data == null) {
            throw new IllegalArgumentException("use item:<material> or falling_block:<block data>");
        }
        Location at = new Location(world, dec(a[3]), dec(a[4]), dec(a[5]));
        int count = times(a, 6);
        int spawned = 0;
        for (int i = 0; i < count; i++) {
            spawned += world.spawn(at, type, data, item).dead ? 0 : 1;
        }
        return "spawned " + spawned + " of " + count + " " + type;
    }

    // Extend moves the line of blocks in front (up to 12, until air); retract pulls the block two in front
    private String piston(StubBlock piston, String move, int times) {
        StubBlockData data = piston.getBlockData();
        if (data.material() != Material.PISTON && data.material() != Material.STICKY_PISTON) {
            throw new IllegalArgumentException("not a piston: " + data.getAsString());
        }
        boolean extend = move.equalsIgnoreCase("extend");
        if (!extend && !move.equalsIgnoreCase("retract")) {
            throw new IllegalArgumentException("extend or retract, not " + move);
        }
        BlockFace facing = BlockFace.valueOf(data.properties().getOrDefault("facing", "up").toUpperCase(Locale.ROOT));
        List<Block> moved = new ArrayList<>();
        for (int i = extend ? 1 : 2; i <= (extend ? 12 : 2); i++) {
            Block block = piston.world().getBlockAt(piston.x() + facing.getModX() * i, piston.y() + facing.getModY() * i,
                    piston.z() + facing.getModZ() * i);
            if (block.isEmpty()) {
                break;
            }
            moved.add(block);
        }
        // Only the list of blocks is built and handed to the events; no block is moved afterwards,
        // even when no handler cancels.
        int cancelled = 0;
        for (int i = 0; i < times; i++) {
            CancellableEvent event = extend ? new BlockPistonExtendEvent(piston, new ArrayList<>(moved))
                    : new BlockPistonRetractEvent(piston, new ArrayList<>(moved));
            cancelled += server.fire(event).isCancelled() ? 1 : 0;
        }
        return "cancelled " + cancelled + " of " + times + " (" + moved.size() + " blocks)";
    }

    private String command(String name, CommandSender sender, String line) {
        // Tab splits on single spaces and keeps empty words, so a trailing space yields a last
        // empty argument, while cmd collapses runs of spaces.
        String[] words = name.equals("tab") ? line.split(" ", -1) : line.strip().split("\\s+");
        PluginCommand command = server.commands.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null) {
            throw new IllegalArgumentException("unknown plugin command: " + words[0]);
        }
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        if (name.equals("cmd")) {
            return "/" + words[0] + " returned " + command.execute(sender, words[0], args);
        }
        List<String> completions = command.tabComplete(sender, words[0], args);
        return completions.isEmpty() ? "none" : String.join(", ", completions);
    }

    private CommandSender sender(String name) {
        return name.equalsIgnoreCase("console") ? server.console : player(name);
    }

    private StubEntity.PlayerEntity player(String name) {
        StubEntity.PlayerEntity player = server.players.get(name);
        if (player == null) {
            throw new IllegalArgumentException("no player " + name + " (join first)");
        }
        return player;
    }

    // The block named by a[1..4]: world x y z
    private StubBlock block(String[] a) {
        return world(a[1]).getBlockAt(num(a[2]), num(a[3]), num(a[4]));
    }

    private StubWorld world(String name) {
        StubWorld world = server.worlds.get(name);
        if (world == null) {
            throw new IllegalArgumentException("no world " + name);
        }
        return world;
    }

    private static Material material(String name) {
        Material material = Material.matchMaterial(name);
        if (material == null) {
            throw new IllegalArgumentException("unknown material: " + name);
        }
        return material;
    }

    private static EntityType entityType(String name) {
        try {
            return EntityType.valueOf(name.toUpperCase(Locale.ROOT).replace("MINECRAFT:", ""));
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("unknown entity type: " + name);
        }
    }

    // The optional count at that index, 1 when absent
    private static int times(String[] a, int index) {
        int times = a.length > index ? num(a[index]) : 1;
        if (times < 1) {
            throw new IllegalArgumentException("count must be at least 1: " + times);
        }
        return times;
    }

    private static int num(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("not a whole number: " + text);
        }
    }

    private static double dec(String text) {
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("not a number: " + text);
        }
    }
}
