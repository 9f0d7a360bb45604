/*
 * A single enum instance keeps one LongAdder per event name in a concurrent map. event creates the
 * counter atomically on first use and increments it; count sums it, or returns 0 for a name never
 * seen.
 */
package net.dratenix.nojs.telemetry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

/**
 * Counts named application events.
 */
public enum Telemetry {
    INSTANCE;

    private final Map<String, LongAdder> events = new ConcurrentHashMap<>();

    public void event(String name) {
        events.computeIfAbsent(name, n -> new LongAdder()).increment();
    }

    public long count(String name) {
        LongAdder counter = events.get(name);
        return null == counter ? 0 : counter.sum();
    }
}
