package de.prinonor.powerfolder.net;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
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

    public void startIO(Runnable work) {
        ioPool.execute(work);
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
