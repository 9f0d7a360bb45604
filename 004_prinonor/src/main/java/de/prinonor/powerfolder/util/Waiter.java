package de.prinonor.powerfolder.util;

import java.util.concurrent.ThreadLocalRandom;

/**
 * Waits in small steps until a timeout is reached.
 */
public class Waiter {

    private static final long STEP_MS = 10;

    private final long timeoutMS;
    private final long start;

    public Waiter(long timeoutMS) {
        this.timeoutMS = timeoutMS;
        this.start = System.currentTimeMillis();
    }

    public boolean isTimeout() {
        return getWaitTimeMS() >= timeoutMS;
    }

    /**
     * @return the milliseconds since this waiter was created.
     */
    public long getWaitTimeMS() {
        return System.currentTimeMillis() - start;
    }

    /**
     * Waits one step.
     *
     * @throws WaiterInterruptedException if the thread was interrupted
     */
    public void waitABit() {
        waitABit(STEP_MS);
    }

    public static void waitABit(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new WaiterInterruptedException(e);
        }
    }

    /**
     * Waits a random time between zero and maxMS.
     */
    public static void waitRandom(long maxMS) {
        waitABit(ThreadLocalRandom.current().nextLong(Math.max(1, maxMS)));
    }

    /**
     * Thrown when a wait was interrupted.
     */
    public static class WaiterInterruptedException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public WaiterInterruptedException(InterruptedException cause) {
            super("Interrupted while waiting", cause);
        }
    }
}
