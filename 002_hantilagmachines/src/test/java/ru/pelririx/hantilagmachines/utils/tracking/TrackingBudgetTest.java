/*
 * Runs the minecart, boat and mob trackers on the test server and checks how many entities each
 * samples per tick. Each test samples every tick with a small per-tick maximum, registers a few
 * spawned entities, then ticks the tracker itself, or calls run with "tick" for the boat tracker,
 * and reads back what was sampled or counted. Two tests register an entity, unregister it and
 * register it again, expecting one entry.
 */
package ru.pelririx.hantilagmachines.utils.tracking;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Boat;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Minecart;
import org.bukkit.entity.Mob;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ru.pelririx.hantilagmachines.Main;
import ru.pelririx.hantilagmachines.ServerTest;
import ru.pelririx.hantilagmachines.config.Config;
import ru.pelririx.hantilagmachines.config.boat.BoatBubbleConfig;
import ru.pelririx.hantilagmachines.config.mob.MobChunkLimitConfig;

// Three entities tracked and sampled every tick want three per tick; the budget's maximum of one or two caps that.
class TrackingBudgetTest extends ServerTest {

    private World world;
    private Location at;

    /**
     * Runs before each test, so every test spawns at the centre of block 0, 64, 0 in the world
     * named world.
     */
    @BeforeEach
    void spot() {
        world = Bukkit.getWorld("world");
        at = new Location(world, 0.5, 64, 0.5);
    }

    @Test
    void minecartSweepTakesTicksPastTheMaximum() {
        Config config = minecartConfig(2);
        MinecartTracker tracker = new MinecartTracker();
        for (int i = 0; i < 3; i++) {
            tracker.register((Minecart) world.spawnEntity(at, EntityType.MINECART));
        }

        // At two a tick the first tick samples two of the three minecarts and reports false; the
        // second takes the third and reports the sweep finished.
        assertFalse(tracker.tick(config));
        assertTrue(tracker.tick(config));
        // All three minecarts were spawned at one spot, so the test reads the world's first area
        // and expects all three counted there.
        assertEquals(3, tracker.nearbyMinecarts(tracker.areas.get(world).values().iterator().next(), 1));
    }

    @Test
    void boatsAreInspectedUpToTheMaximumEachTick() {
        BoatBubbleConfig config = new BoatBubbleConfig();
        config.closeClusterMaxBoats = 1;
        config.activeMinBoats = 1;
        config.activeMinAnyBoats = 1;
        config.trackingIntervalTicks = 1;
        config.trackingChunksPerTick = 1;
        config.activeSampleEveryTicks = 1;
        config.trackingMinEntitiesPerTick = 1;
        config.trackingMaxEntitiesPerTick = 2;
        List<Boat> inspected = new ArrayList<>();
        // The second callback records each inspected boat, so the list shows how many the tick
        // reached.
        BoatTracker tracker = new BoatTracker(JavaPlugin.getProvidingPlugin(Main.class), config, now -> { },
                (boat, now) -> inspected.add(boat));
        for (int i = 0; i < 3; i++) {
            // x = 0, 3 and 6 keep all three boats inside chunk 0, 0 while spacing them apart.
            tracker.register((Boat) world.spawnEntity(new Location(world, 3 * i, 64, 0), EntityType.OAK_BOAT));
        }

        run("tick");

        // All three boats are due, but trackingMaxEntitiesPerTick = 2 stops inspection after two.
        assertEquals(2, inspected.size());
    }

    @Test
    void deadMobLeavesTheChunkCountOnceTheSamplingReachesIt() {
        MobChunkLimitConfig config = mobConfig();
        MobChunkTracker tracker = new MobChunkTracker();
        List<Mob> cows = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            cows.add((Mob) world.spawnEntity(at, EntityType.COW));
            tracker.register(cows.get(i));
        }
        cows.get(1).remove();
        Mob candidate = cows.get(0);

        // At one mob a tick the removed cow still counts after the first tick and the limit of 2
        // is reached; the test expects the second tick's sampling to drop it below the limit.
        tracker.tick(config);
        assertTrue(tracker.reachesLimit(candidate, at, 2, Integer.MAX_VALUE));
        tracker.tick(config);
        assertFalse(tracker.reachesLimit(candidate, at, 2, Integer.MAX_VALUE));
    }

    // Unregistered and registered again before the sweep ends: still one entry, sampled once a sweep.
    @Test
    void reRegisteredMinecartIsSampledOnce() {
        Config config = minecartConfig(1);
        MinecartTracker tracker = new MinecartTracker();
        Minecart minecart = (Minecart) world.spawnEntity(at, EntityType.MINECART);
        tracker.register(minecart);
        tracker.unregister(minecart);
        tracker.register(minecart);

        // With one minecart a tick, a single tick only finishes the sweep if the re-registered
        // minecart holds one entry.
        assertTrue(tracker.tick(config));
        assertEquals(1, tracker.nearbyMinecarts(tracker.areas.get(world).values().iterator().next(), 1));
    }

    @Test
    void reRegisteredMobDoesNotDelayTheOthers() {
        MobChunkLimitConfig config = mobConfig();
        MobChunkTracker tracker = new MobChunkTracker();
        Mob cow = (Mob) world.spawnEntity(at, EntityType.COW);
        Mob other = (Mob) world.spawnEntity(at, EntityType.COW);
        tracker.register(cow);
        tracker.unregister(cow);
        tracker.register(cow);
        tracker.register(other);
        other.remove();

        // Two ticks at one mob a tick only reach the removed mob if the cow holds a single entry;
        // the test expects that mob no longer counted.
        tracker.tick(config);
        tracker.tick(config);
        assertFalse(tracker.reachesLimit(cow, at, 1, Integer.MAX_VALUE));
    }

    // Every minecart sampled each tick, up to the given number a tick.
    private static Config minecartConfig(int maxPerTick) {
        Config config = new Config(null);
        config.minecartTrackingChunksPerTick = 1;
        config.minecartActiveMinMinecarts = 1;
        config.minecartTrackingIntervalTicks = 1;
        config.minecartActiveSampleEveryTicks = 1;
        config.minecartTrackingMinEntitiesPerTick = 1;
        config.minecartTrackingMaxEntitiesPerTick = maxPerTick;
        return config;
    }

    // Every mob sampled each tick, one a tick.
    private static MobChunkLimitConfig mobConfig() {
        MobChunkLimitConfig config = new MobChunkLimitConfig();
        config.trackingChunksPerTick = 1;
        config.trackingIntervalTicks = 1;
        config.trackingSampleEveryTicks = 1;
        config.trackingMinEntitiesPerTick = 1;
        config.trackingMaxEntitiesPerTick = 1;
        return config;
    }
}
