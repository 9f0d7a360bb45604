package de.prinonor.powerfolder.net;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Runs long input/output work in threads of its own.
 */
public class IOProvider {

    private final ExecutorService ioPool = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "IO worker");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * @return the pending work, to wait for its end. A failure is still reported to the thread's
     *         uncaught exception handler.
     */
    public Future<?> startIO(Runnable work) {
        return ioPool.submit(() -> {
            try {
                work.run();
            } catch (RuntimeException | Error e) {
                Thread thread = Thread.currentThread();
                thread.getUncaughtExceptionHandler().uncaughtException(thread, e);
                throw e;
            }
        });
    }

    public void shutdown() {
        ioPool.shutdown();
        try {
            ioPool.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
