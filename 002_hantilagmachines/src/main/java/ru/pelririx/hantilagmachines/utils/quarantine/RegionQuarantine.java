/*
 * Marks 16-block cube regions around a block as quarantined until a given time by putting region
 * keys into a caller-owned expiring map. mark covers a box of regions along all three axes, while
 * markFullHeight covers every vertical region of the world within the horizontal radius.
 */
package ru.pelririx.hantilagmachines.utils.quarantine;

import java.util.UUID;

import org.bukkit.block.Block;

import ru.pelririx.hantilagmachines.utils.RegionKey;
import ru.pelririx.hantilagmachines.utils.WorldHeights;
import ru.pelririx.hantilagmachines.utils.cache.ExpiringMap;

public final class RegionQuarantine {

    public static void mark(Block center, int radiusXz, int radiusY, long expiresAt, ExpiringMap<RegionKey> target) {
        // Each coordinate is floor-divided by 16, so y -1 maps to -1 and y 70 maps to 4. radiusXz
        // 1 with radiusY 0 marks 9 keys.
        int regionX = center.getX() >> 4;
        int regionY = center.getY() >> 4;
        int regionZ = center.getZ() >> 4;
        UUID worldId = center.getWorld().getUID();

        for (int x = regionX - radiusXz; x <= regionX + radiusXz; x++) {
            for (int y = regionY - radiusY; y <= regionY + radiusY; y++) {
                for (int z = regionZ - radiusXz; z <= regionZ + radiusXz; z++) {
                    target.put(new RegionKey(worldId, x, y, z), expiresAt);
                }
            }
        }
    }

    public static void markFullHeight(Block center, int radiusXz, long expiresAt, ExpiringMap<RegionKey> target) {
        int regionX = center.getX() >> 4;
        int regionZ = center.getZ() >> 4;
        // Example: a world spanning -64 to 319 gives regions -4 to 19, which is 24 layers per
        // column.
        int minRegionY = WorldHeights.min(center.getWorld()) >> 4;
        int maxRegionY = WorldHeights.maxBlockY(center.getWorld()) >> 4;
        UUID worldId = center.getWorld().getUID();

        for (int x = regionX - radiusXz; x <= regionX + radiusXz; x++) {
            for (int y = minRegionY; y <= maxRegionY; y++) {
                for (int z = regionZ - radiusXz; z <= regionZ + radiusXz; z++) {
                    target.put(new RegionKey(worldId, x, y, z), expiresAt);
                }
            }
        }
    }
}
