package de.prinonor.powerfolder.util;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Measures how long operations take and how often they run, if enabled with the system property
 * "profiling.enabled". When disabled, {@link #start()} returns null and {@link #end(ProfilingEntry)}
 * ignores it.
 */
public final class Profiling {

    public static final boolean ENABLED = Boolean.getBoolean("profiling.enabled");

    private static final Map<String, AtomicLong[]> STATS = new ConcurrentHashMap<>();

    private Profiling() {
    }

    public static boolean isEnabled() {
        return ENABLED;
    }

    /**
     * Starts an entry named after the calling method.
     */
    public static ProfilingEntry start() {
        if (!ENABLED) {
            return null;
        }
        StackTraceElement caller = new Throwable().getStackTrace()[1];
        return new ProfilingEntry(caller.getClassName() + '.' + caller.getMethodName());
    }

    public static ProfilingEntry start(String operationName) {
        return ENABLED ? new ProfilingEntry(operationName) : null;
    }

    public static ProfilingEntry start(Class<?> clazz, String method, String... details) {
        if (!ENABLED) {
            return null;
        }
        StringBuilder name = new StringBuilder(clazz.getSimpleName()).append('.').append(method);
        for (String detail : details) {
            name.append(' ').append(detail);
        }
        return new ProfilingEntry(name.toString());
    }

    public static void end(ProfilingEntry entry) {
        if (entry == null) {
            return;
        }
        AtomicLong[] stat = STATS.computeIfAbsent(entry.getOperationName(),
            k -> new AtomicLong[]{new AtomicLong(), new AtomicLong(), new AtomicLong()});
        long took = entry.elapsedMillis();
        stat[0].incrementAndGet();
        stat[1].addAndGet(took);
        stat[2].accumulateAndGet(took, Math::max);
    }

    /**
     * @return the URI without ids: path segments of 20 or more characters become "*".
     */
    public static String shortenURI(String uri) {
        if (uri == null) {
            return null;
        }
        String[] parts = uri.split("/", -1);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                b.append('/');
            }
            b.append(parts[i].length() >= 20 ? "*" : parts[i]);
        }
        return b.toString();
    }

    /**
     * @return one line per operation: count, total and maximum milliseconds.
     */
    public static String dumpStats() {
        StringBuilder b = new StringBuilder("Operation;Count;TotalMS;MaxMS\n");
        for (Map.Entry<String, AtomicLong[]> e : new TreeMap<>(STATS).entrySet()) {
            AtomicLong[] s = e.getValue();
            b.append(e.getKey()).append(';').append(s[0]).append(';').append(s[1]).append(';')
                .append(s[2]).append('\n');
        }
        return b.toString();
    }
}
