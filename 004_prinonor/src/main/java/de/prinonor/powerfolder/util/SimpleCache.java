package de.prinonor.powerfolder.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * A map whose entries are valid for a fixed time after they were put.
 */
public class SimpleCache<K, V> {

    private final long validMS;
    private final Map<K, Entry<V>> entries = new ConcurrentHashMap<>();

    public SimpleCache(long validTime, TimeUnit unit) {
        this.validMS = unit.toMillis(validTime);
    }

    public void put(K key, V value) {
        if (value == null) {
            entries.remove(key);
        } else {
            entries.put(key, new Entry<>(value, System.currentTimeMillis() + validMS));
        }
    }

    /**
     * @return the value, or null if there is none or it is expired.
     */
    public V getValidEntry(K key) {
        if (key == null) {
            return null;
        }
        Entry<V> entry = entries.get(key);
        if (entry == null) {
            return null;
        }
        if (entry.validTill < System.currentTimeMillis()) {
            entries.remove(key, entry);
            return null;
        }
        return entry.value;
    }

    public void invalidate(K key) {
        if (key != null) {
            entries.remove(key);
        }
    }

    public void invalidateAll() {
        entries.clear();
    }

    private static class Entry<V> {
        private final V value;
        private final long validTill;

        Entry(V value, long validTill) {
            this.value = value;
            this.validTill = validTill;
        }
    }
}
