/*
 * Runs the application as a service under the Java Service Wrapper: main hands an instance to
 * WrapperManager, which then calls start, stop and controlEvent. start launches a background
 * thread that creates and configures the Controller, polls it, and builds a fresh one whenever a
 * restart is requested. The Controller sits in a static field shared by that thread and stop,
 * which shuts it down and waits for the shutdown to finish.
 */
package de.prinonor.powerfolder;

import de.prinonor.powerfolder.pro.D.B;
import de.prinonor.powerfolder.util.logging.Loggable;

import org.apache.commons.cli.CommandLine;
import org.tanukisoftware.wrapper.WrapperListener;
import org.tanukisoftware.wrapper.WrapperManager;

public class PowerFolderService extends Loggable implements WrapperListener {

    /**
     * Set and replaced only by the start thread; stop reads it to shut down whichever controller
     * is current.
     */
    private static Controller controller = null;

    protected PowerFolderService() {
    }

    public Integer start(final String[] args) {
        // Tells the wrapper that startup may take up to 20000 ms more.
        WrapperManager.signalStarting(20000);

        System.setProperty("user.home", B.Ã().toAbsolutePath().toString());

        // Enable config for all users by default
        Feature.CONFIGURATION_ALL_USERS.enable();

        // Run PowerFolder in new thread to prevent blocking of ServiceWrapper
        Thread th = new Thread() {
            public void run() {
                Thread
                    .setDefaultUncaughtExceptionHandler((Thread t, Throwable e) -> {
                        e.printStackTrace();
                        logSevere("Exception in " + t + ": " + e.toString(), e);
                    });
                WrapperManager.log(WrapperManager.WRAPPER_LOG_LEVEL_INFO,
                    "Starting PowerFolder as Service");

                // If a controller is left from an earlier start, this thread ends at once, so a
                // second controller is not created.
                if (controller != null) {
                    return;
                }

                CommandLine commandLine = PowerFolder.parseCommandLine(args);
                controller = Controller.createController();
                controller.startConfig(commandLine);

                // Wait while the controller runs; restart it if requested, otherwise end
                while (true) {
                    // The controller is polled every 400 ms while it runs or is still shutting
                    // down; only when it is neither does the loop choose between restart and exit.
                    if (controller.isStarted()
                            || controller.isShuttingDown())
                    {
                        try {
                            Thread.sleep(400);
                        } catch (InterruptedException e) {
                            logWarning(e);
                            return;
                        }
                        continue;
                    }

                    if (!controller.isRestartRequested()) {
                        // shutdown
                        return;
                    }

                    // Interrupt pool and connection threads
                    for (Thread waiter : Thread.getAllStackTraces().keySet()) {
                        // Threads whose names start with these prefixes are interrupted before the
                        // old controller is dropped and a new one is built.
                        if (waiter.getName().startsWith("PoolThread")
                                || waiter.getName().startsWith("Reconnector")
                                || waiter.getName().startsWith("ConHandler"))
                        {
                            waiter.interrupt();
                        }
                    }
                    WrapperManager.log(WrapperManager.WRAPPER_LOG_LEVEL_INFO,
                        "Restarting controller");
                    System.out
                        .println("------------ PowerFolder 26.0.102 restarting ------------");
                    controller = null;
                    System.gc();

                    // The same args are parsed again, so the new controller starts from the same
                    // options.
                    CommandLine commandLineReboot = PowerFolder
                        .parseCommandLine(args);
                    controller = Controller.createController();
                    controller.startConfig(commandLineReboot);
                }
            }
        };
        th.start();

        // Returning null causes the wrapper to wait till it has been stopped.
        return null;
    }

    public int stop(int exitCode) {
        WrapperManager.log(WrapperManager.WRAPPER_LOG_LEVEL_INFO,
            "Service is shutting down.");

        if (controller != null) {
            try {
                controller.shutdown();
                // The wrapper's stop call waits in 200 ms steps until the controller no longer
                // reports shutting down; an interrupt ends the wait early, and the exit code is
                // still returned.
                while (controller.isShuttingDown()) {
                    Thread.sleep(200);
                }
            } catch (InterruptedException e) {
                // Okay
            }
        }

        return exitCode;
    }

    public void controlEvent(int event) {
        // Ctrl-C, close and shutdown events stop the JVM with code 0 only when no native wrapper
        // is in control.
        if (!WrapperManager.isControlledByNativeWrapper()
            && (event == WrapperManager.WRAPPER_CTRL_C_EVENT
                || event == WrapperManager.WRAPPER_CTRL_CLOSE_EVENT
                || event == WrapperManager.WRAPPER_CTRL_SHUTDOWN_EVENT))
        {
            WrapperManager.stop(0);
        }
    }

    public static void main(String[] args) {
        // Control passes to the wrapper, which calls start with these arguments.
        WrapperManager.start(new PowerFolderService(), args);
    }
}
