/*
 * Loads the per-chunk mob limits and the entity tracking budgets into MobChunkLimitConfig. The
 * scalar values are floored as in the boat loader, with the maximum budget floored at the minimum
 * just loaded. Then "limit.types" becomes a map from EntityType to limit, and keys that name no
 * EntityType are collected in invalidTypes instead of failing the load. The section must be
 * non-null.
 */
package ru.pelririx.hantilagmachines.config.loaders;

import java.util.Locale;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.EntityType;

import ru.pelririx.hantilagmachines.config.mob.MobChunkLimitConfig;

public final class ConfigMobChunkLimitLoader {

    // Загружает лимиты мобов в чанке и настройки отслеживания сущностей.
    public static void load(MobChunkLimitConfig target, ConfigurationSection config) {
        // The floor is 0 here, so a limit of zero is kept.
        target.limitPerChunk = intValue(config, "limit.per.chunk", 25, 0);
        target.trackingIntervalTicks = intValue(config, "tracking.interval.ticks", 1, 1);
        target.trackingSampleEveryTicks = intValue(config, "tracking.sample.every.ticks", 20, 1);
        target.trackingChunksPerTick = intValue(config, "tracking.index.chunksPerTick", 2, 1);
        target.trackingMinEntitiesPerTick = intValue(config, "tracking.budget.minEntitiesPerTick", 1, 1);
        // The floor is the minimum just read, so a minimum of 300 raises the default 256 to 300.
        target.trackingMaxEntitiesPerTick = intValue(config, "tracking.budget.maxEntitiesPerTick", 256, target.trackingMinEntitiesPerTick);
        loadTypeLimits(target, config.getConfigurationSection("limit.types"));
    }

    // Разбирает персональные лимиты типов мобов.
    private static void loadTypeLimits(MobChunkLimitConfig target, ConfigurationSection section) {
        // Both collections are cleared first, so a missing section leaves them empty rather than
        // stale.
        target.typeLimits.clear();
        target.invalidTypes.clear();
        if (section == null) return;
        for (String key : section.getKeys(false)) {
            try {
                // Keys are trimmed and upper-cased, so " zombie " maps to ZOMBIE, while "zombi"
                // throws and is recorded as invalid.
                EntityType type = EntityType.valueOf(key.trim().toUpperCase(Locale.ROOT));
                // Negative limits are stored as 0.
                target.typeLimits.put(type, Math.max(0, section.getInt(key)));
            } catch (IllegalArgumentException exception) {
                // The key is stored exactly as written, without trimming.
                target.invalidTypes.add(key);
            }
        }
    }

    // Возвращает целочисленное значение с нижней границей.
    private static int intValue(ConfigurationSection config, String path, int fallback, int min) {
        return Math.max(min, config.getInt(path, fallback));
    }
}
