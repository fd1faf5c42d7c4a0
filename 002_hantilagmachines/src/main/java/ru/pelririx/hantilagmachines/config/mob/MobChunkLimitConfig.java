/*
 * Plain mutable holder for the per-chunk mob limit settings; nothing in it checks ranges or fills
 * itself, so whatever writes these fields decides their values.
 */
package ru.pelririx.hantilagmachines.config.mob;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.bukkit.entity.EntityType;

public final class MobChunkLimitConfig {
    public boolean enable;
    public int limitPerChunk;
    public int trackingIntervalTicks;
    public int trackingSampleEveryTicks;
    public int trackingChunksPerTick;
    public int trackingMinEntitiesPerTick;
    public int trackingMaxEntitiesPerTick;
    /**
     * EnumMap keeps per-type limits in enum declaration order and throws on a null key.
     */
    public final Map<EntityType, Integer> typeLimits = new EnumMap<>(EntityType.class);
    public final List<String> invalidTypes = new ArrayList<>();
    public String loggerInvalidEntityType;
}
