package ru.pelririx.hantilagmachines.utils.cache;

import it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap;

/**
 * fastutil-карта ключей со временем истечения.
 */
public final class ExpiringMap<K> {

    private final Object2LongOpenHashMap<K> values = new Object2LongOpenHashMap<>();

    public ExpiringMap() {
        values.defaultReturnValue(Long.MIN_VALUE);
    }

    /** Делает ключ активным до указанного времени. */
    public void put(K key, long expiresAt) {
        values.put(key, expiresAt);
    }

    /** Проверяет, активен ли ключ в указанный момент. */
    public boolean active(K key, long now) {
        long expiresAt = values.getLong(key);
        return now < expiresAt;
    }

    /** Удаляет ключ досрочно. */
    public void remove(K key) {
        values.removeLong(key);
    }

    /** Полностью очищает карту. */
    public void clear() {
        values.clear();
    }

    /** Удаляет истёкшие ключи. */
    public void expire(long now) {
        values.object2LongEntrySet().removeIf(entry -> now >= entry.getLongValue());
    }
}
