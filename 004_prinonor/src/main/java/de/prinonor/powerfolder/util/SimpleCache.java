package de.prinonor.powerfolder.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/**
 * A map whose entries are valid for a fixed time after they were put.
 */
public class SimpleCache<K, V> {

    private final long validMS;
    private final Map<K, Entry<V>> entries = new ConcurrentHashMap<>();

    public SimpleCache(long validTime, TimeUnit unit) {
        this.validMS = unit.toMillis(validTime);
    }

    /**
     * @return the value put before under the key (even if expired), or null.
     */
    public V put(K key, V value) {
        Entry<V> before = value == null ? entries.remove(key)
            : entries.put(key, new Entry<>(value, System.currentTimeMillis() + validMS));
        return before == null ? null : before.value;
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

    /**
     * @return the value removed, or null.
     */
    public V invalidate(K key) {
        Entry<V> removed = key == null ? null : entries.remove(key);
        return removed == null ? null : removed.value;
    }

    /**
     * Removes the entries whose value the filter selects.
     */
    public void invalidateEntry(Predicate<V> filter) {
        entries.values().removeIf(entry -> filter.test(entry.value));
    }

    /**
     * Removes the entries whose key the filter selects.
     */
    public void invalidateKey(Predicate<K> filter) {
        entries.keySet().removeIf(filter);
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
