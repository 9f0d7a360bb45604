package de.prinonor.powerfolder.util;

/**
 * One measured operation: its name and its start time.
 */
public class ProfilingEntry {

    private final String operationName;
    private final long startNanos;

    public ProfilingEntry(String operationName) {
        this.operationName = operationName;
        this.startNanos = System.nanoTime();
    }

    public String getOperationName() {
        return operationName;
    }

    /**
     * @return the milliseconds since the start.
     */
    public long elapsedMillis() {
        return (System.nanoTime() - startNanos) / 1_000_000L;
    }

    @Override
    public String toString() {
        return operationName + " (" + elapsedMillis() + "ms)";
    }
}
