/*
 * Counts boats and dropped boat items near a location with Bukkit entity searches, and checks
 * whether a boat sits over a bubble column. A bubble column here is one of the nine block columns
 * around the boat that has a configured liquid block near the boat's height and a configured
 * source block below it, within sourceDepth. scan passes each boat through a reused Counter that
 * tallies boats, bubble boats and distinct source columns, and returns as soon as the thresholds
 * are met. One Location buffer and one Counter are shared by all calls on an instance, so calls
 * must not overlap or re-enter.
 */
package ru.pelririx.hantilagmachines.utils.scanner;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.function.Predicate;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Boat;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;

import ru.pelririx.hantilagmachines.config.boat.BoatBubbleConfig;
import ru.pelririx.hantilagmachines.utils.WorldHeights;
import ru.pelririx.hantilagmachines.utils.stats.BoatBubbleStats;

public final class BoatBubbleScanner {
    /**
     * Sentinel that sourceColumn returns when no column around the location qualifies.
     */
    private static final long NO_COLUMN = Long.MIN_VALUE;
    private static final Predicate<Entity> BOAT_FILTER = entity -> entity instanceof Boat;
    private static final Predicate<Entity> ITEM_FILTER = entity -> entity instanceof Item;

    private final BoatBubbleConfig config;
    /**
     * Filled in place by getLocation so no Location is allocated per entity; its contents are only
     * valid until the next call that writes it.
     */
    private final Location locationBuffer = new Location(null, 0, 0, 0);
    private final Counter counter = new Counter();

    public BoatBubbleScanner(BoatBubbleConfig config) {
        this.config = config;
    }

    /**
     * Extra boats are counted first, all at the center, then real nearby boats. Because it returns
     * at the first point where reached holds, the counts are then lower bounds, not full totals. A
     * location with no world yields all zeros.
     */
    public BoatBubbleStats scan(Location center, int extraBoats, int requiredBoats, int requiredBubbleBoats) {
        World world = center.getWorld();
        if (world == null) {
            return new BoatBubbleStats(0, 0, 0);
        }

        counter.reset();
        countExtra(center, extraBoats, counter);
        // Checked before the entity search so that enough extra boats alone avoid the world query.
        if (counter.reached(requiredBoats, requiredBubbleBoats, config.highDensityBoats)) {
            return counter.stats();
        }

        for (Entity entity : world.getNearbyEntities(
                center,
                config.entityScanRadiusXz,
                config.entityScanRadiusY,
                config.entityScanRadiusXz,
                BOAT_FILTER)) {
            entity.getLocation(locationBuffer);
            counter.addBoat(locationBuffer);
            if (counter.reached(requiredBoats, requiredBubbleBoats, config.highDensityBoats)) {
                return counter.stats();
            }
        }

        return counter.stats();
    }

    /**
     * Counts every boat in the scan box with no bubble check and no early exit, so the bubble
     * fields are always zero.
     */
    public BoatBubbleStats scanBoats(Location center, int extraBoats) {
        World world = center.getWorld();
        if (world == null) {
            return new BoatBubbleStats(0, 0, 0);
        }

        int boats = extraBoats + world.getNearbyEntities(
                center,
                config.entityScanRadiusXz,
                config.entityScanRadiusY,
                config.entityScanRadiusXz,
                BOAT_FILTER
        ).size();

        return new BoatBubbleStats(boats, 0, 0);
    }

    /**
     * Sums stack amounts, not entity count. For example, stacks of 1 and 2 with requiredItems 3
     * return 3 after the second stack. Items that fail boatItem, or that are the ignored entity,
     * add nothing.
     */
    public BoatBubbleStats scanBoatItems(Location center, int extraItems, Entity ignored, int requiredItems) {
        World world = center.getWorld();
        if (world == null) {
            return new BoatBubbleStats(0, 0, 0);
        }

        int items = extraItems;
        for (Entity entity : world.getNearbyEntities(
                center,
                config.itemScanRadiusXz,
                config.itemScanRadiusY,
                config.itemScanRadiusXz,
                ITEM_FILTER)) {
            if (sameEntity(entity, ignored)) {
                continue;
            }

            Item item = (Item) entity;
            if (!boatItem(item)) {
                continue;
            }

            items += item.getItemStack().getAmount();
            if (items >= requiredItems) {
                return new BoatBubbleStats(items, 0, 0);
            }
        }

        return new BoatBubbleStats(items, 0, 0);
    }

    /**
     * Overwrites the shared locationBuffer, so callers must not rely on its previous contents.
     */
    public boolean boatItem(Item item) {
        item.getLocation(locationBuffer);
        return config.items.contains(item.getItemStack().getType()) && liquidNear(locationBuffer);
    }

    /**
     * Stops once the count exceeds closeClusterMaxBoats, so callers only learn that the limit was
     * passed, not the true count. Starting from extraBoats lets not-yet-spawned boats count toward
     * the cluster.
     */
    public BoatBubbleStats scanCloseBoats(Location center, int extraBoats, Entity ignored) {
        World world = center.getWorld();
        if (world == null) {
            return new BoatBubbleStats(0, 0, 0);
        }

        int boats = extraBoats;
        for (Entity entity : world.getNearbyEntities(
                center,
                config.closeClusterRadiusXz,
                config.closeClusterRadiusY,
                config.closeClusterRadiusXz,
                BOAT_FILTER)) {
            if (sameEntity(entity, ignored)) {
                continue;
            }

            boats++;
            if (boats > config.closeClusterMaxBoats) {
                return new BoatBubbleStats(boats, 0, 0);
            }
        }

        return new BoatBubbleStats(boats, 0, 0);
    }

    private boolean sameEntity(Entity entity, Entity ignored) {
        // Matches by reference or by entity id; a null ignored skips nothing.
        return ignored != null && (entity == ignored || entity.getEntityId() == ignored.getEntityId());
    }

    public boolean bubbleBoat(Location location) {
        return sourceColumn(location) != NO_COLUMN;
    }

    public boolean bubbleBoat(Boat boat) {
        boat.getLocation(locationBuffer);
        return bubbleBoat(locationBuffer);
    }

    /**
     * Every extra boat gets the same source check at the center. With 3 extra boats over a source,
     * bubbleBoats rises by 3 but sourceColumns gains only one key, because it is a set.
     */
    private void countExtra(Location center, int extraBoats, Counter counter) {
        for (int i = 0; i < extraBoats; i++) {
            counter.addBoat(center);
        }
    }

    /**
     * Walks the 3x3 columns x-major, then z. The first column with liquid near centerY and a
     * source block anywhere from centerY down to minY wins, so which key is returned depends on
     * that order.
     */
    private long sourceColumn(Location location) {
        World world = location.getWorld();
        if (world == null || config.liquidBlocks.isEmpty() || config.sourceBlocks.isEmpty()) {
            return NO_COLUMN;
        }

        int centerX = location.getBlockX();
        int centerY = location.getBlockY();
        int centerZ = location.getBlockZ();
        // Clamped so the downward search never reads below the world floor.
        int minY = Math.max(
                WorldHeights.min(world),
                centerY - config.sourceDepth
        );

        for (int x = centerX - 1; x <= centerX + 1; x++) {
            for (int z = centerZ - 1; z <= centerZ + 1; z++) {
                if (!liquidNearBoat(world, x, centerY, z)) {
                    continue;
                }

                for (int y = centerY; y >= minY; y--) {
                    if (config.sourceBlocks.contains(world.getType(x, y, z))) {
                        return columnKey(x, z);
                    }
                }
            }
        }

        return NO_COLUMN;
    }

    private boolean liquidNear(Location location) {
        World world = location.getWorld();
        return world != null && liquidNearBoat(
                world,
                location.getBlockX(),
                location.getBlockY(),
                location.getBlockZ()
        );
    }

    /**
     * Looks at centerY+1 down to centerY-2, normally four blocks, clamped to the world's height
     * range, and returns on the first liquid match from the top.
     */
    private boolean liquidNearBoat(World world, int x, int centerY, int z) {
        int minY = Math.max(
                WorldHeights.min(world),
                centerY - 2
        );
        int maxY = Math.min(
                WorldHeights.maxBlockY(world),
                centerY + 1
        );
        for (int y = maxY; y >= minY; y--) {
            Material type = world.getType(x, y, z);
            if (config.liquidBlocks.contains(type)) {
                return true;
            }
        }
        return false;
    }

    // Packs x into the high 32 bits and z into the low 32 bits.
    private long columnKey(int x, int z) {
        // Masking z stops sign extension. For z = -1, an unmasked int widens to all ones and the
        // XOR would flip every bit of x.
        return ((long) x << 32) ^ (z & 0xffffffffL);
    }

    /**
     * Per-scan state; reset clears it at the start of each scan call.
     */
    private final class Counter {
        private final LongOpenHashSet sourceColumns = new LongOpenHashSet();
        private int boats;
        private int bubbleBoats;

        private void reset() {
            sourceColumns.clear();
            boats = 0;
            bubbleBoats = 0;
        }

        private void addBoat(Location location) {
            boats++;
            long sourceColumn = sourceColumn(location);
            if (sourceColumn != NO_COLUMN) {
                bubbleBoats++;
                sourceColumns.add(sourceColumn);
            }
        }

        /**
         * Requires at least one source column, enough bubble boats, and total boats at either
         * limit. For example, with requiredBoats 10, highDensityBoats 6, 6 boats and 2 bubble
         * boats against a requirement of 2, it is true.
         */
        private boolean reached(int requiredBoats, int requiredBubbleBoats, int highDensityBoats) {
            return !sourceColumns.isEmpty()
                    && bubbleBoats >= requiredBubbleBoats
                    && (boats >= requiredBoats || boats >= highDensityBoats);
        }

        private BoatBubbleStats stats() {
            // The third value is the number of distinct source columns, not the number of boats.
            return new BoatBubbleStats(boats, bubbleBoats, sourceColumns.size());
        }
    }

}
