/*
 * Keeps a list of pending tasks, runs them, drops each one that reports done, and writes the rest
 * to disk. start loads the saved list and sets up a repeating run. scheduleTask adds a task and
 * triggers a run on the IO provider. runPending and save are synchronized, so a save never
 * overlaps a run. The copy-on-write list lets scheduleTask and getPendingTasks proceed while a run
 * iterates.
 */
package de.prinonor.powerfolder.task;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;

/**
 * Runs the persistent tasks until they are done: at once when scheduled, then every minute; the
 * pending ones are saved in the file "&lt;config name&gt;.tasks" and loaded at the next start.
 */
public class PersistentTaskManager extends PFComponent {

    /**
     * Used both as the first delay and as the repeat interval after start.
     */
    private static final long RETRY_PERIOD_MS = 60 * 1000L;

    private final List<PersistentTask> pending = new CopyOnWriteArrayList<>();

    public PersistentTaskManager(Controller controller) {
        super(controller);
    }

    private Path getTasksFile() {
        return Controller.getMiscFilesLocation().resolve(getController().getConfigName() + ".tasks");
    }

    /**
     * Loads the saved tasks and starts running them.
     */
    @SuppressWarnings("unchecked")
    public void start() {
        Path file = getTasksFile();
        if (Files.exists(file)) {
            // The file holds one serialized list, as save writes it. A damaged or incompatible
            // file is only logged, so the manager starts without the saved tasks.
            try (InputStream in = Files.newInputStream(file); ObjectInputStream oin = new ObjectInputStream(in)) {
                pending.addAll((List<PersistentTask>) oin.readObject());
            } catch (IOException | ClassNotFoundException | ClassCastException e) {
                logWarning("Unable to read tasks from " + file + ": " + e);
            }
        }
        getController().scheduleAndRepeat(this::runPending, RETRY_PERIOD_MS, RETRY_PERIOD_MS);
    }

    public void scheduleTask(PersistentTask task) {
        pending.add(task);
        getController().getIOProvider().startIO(this::runPending);
    }

    public List<PersistentTask> getPendingTasks() {
        return new ArrayList<>(pending);
    }

    private synchronized void runPending() {
        boolean changed = false;
        // Iterates a snapshot of the copy-on-write list, so removing a done task does not disturb
        // the loop. A task added meanwhile is picked up by a later run.
        for (PersistentTask task : pending) {
            boolean done;
            try {
                done = task.execute(getController());
            } catch (RuntimeException e) {
                logWarning("Task " + task + " failed: " + e);
                done = false;
            }
            if (done) {
                pending.remove(task);
                changed = true;
            }
        }
        // Also saves when nothing changed but tasks remain. With no change and an empty list, the
        // file is left as it was.
        if (changed || !pending.isEmpty()) {
            save();
        }
    }

    /**
     * Saves the pending tasks.
     */
    public synchronized void save() {
        Path file = getTasksFile();
        // newOutputStream truncates the file, so the list written replaces the previous one
        // entirely.
        try (OutputStream out = Files.newOutputStream(file); ObjectOutputStream oout = new ObjectOutputStream(out)) {
            oout.writeObject(new ArrayList<>(pending));
        } catch (IOException e) {
            logWarning("Unable to save tasks to " + file + ": " + e);
        }
    }
}
