/*
 * Builds a text dump of each live thread's name, state and stack trace, optionally only runnable
 * ones, then adds a count of deadlocked threads as reported by the JVM's thread management bean.
 */
package de.prinonor.powerfolder.util;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.util.Map;

/**
 * Debugging helpers.
 */
public final class Debug {

    private Debug() {
    }

    /**
     * @param onlyActive
     *            only threads that are runnable
     * @return the stack traces of all current threads.
     */
    public static String dumpCurrentStacktraces(boolean onlyActive) {
        StringBuilder b = new StringBuilder();
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            Thread thread = entry.getKey();
            // With onlyActive, threads that are blocked, waiting or in any other non-RUNNABLE
            // state are skipped, header line included.
            if (onlyActive && thread.getState() != Thread.State.RUNNABLE) {
                continue;
            }
            b.append('"').append(thread.getName()).append("\" ").append(thread.getState()).append('\n');
            for (StackTraceElement element : entry.getValue()) {
                b.append("    at ").append(element).append('\n');
            }
            b.append('\n');
        }
        ThreadInfo[] deadlocked = null;
        // findDeadlockedThreads returns null when no thread is deadlocked, so the count line
        // appears only when some are.
        long[] ids = ManagementFactory.getThreadMXBean().findDeadlockedThreads();
        if (ids != null) {
            deadlocked = ManagementFactory.getThreadMXBean().getThreadInfo(ids);
            b.append("Deadlocked threads: ").append(deadlocked.length).append('\n');
        }
        return b.toString();
    }
}
