/*
 * Maps each key to an expiry timestamp. A key is active strictly before its expiry, and expire
 * removes entries at or past it so the map stays bounded.
 */
package ru.pelririx.hantilagmachines.utils.cache;

import java.util.HashMap;
import java.util.Map;

public final class ExpiringMap<K> {

    private final Map<K, Long> values = new HashMap<>();

    public void put(K key, long expiresAt) {
        values.put(key, expiresAt);
    }

    public boolean active(K key, long now) {
        Long expiresAt = values.get(key);
        return expiresAt != null && now < expiresAt;
    }

    public void remove(K key) {
        values.remove(key);
    }

    public void clear() {
        values.clear();
    }

    public void expire(long now) {
        values.entrySet().removeIf(entry -> now >= entry.getValue());
    }

}
