package de.prinonor.powerfolder.task;

import java.io.Serializable;

import de.prinonor.powerfolder.Controller;

/**
 * Work that is done once it can be: the task manager keeps it (also over restarts) and runs it
 * until it is done.
 */
public abstract class PersistentTask implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Hands the task to the controller's task manager.
     */
    public void scheduleTask(Controller controller) {
        controller.getTaskManager().scheduleTask(this);
    }

    /**
     * @return true if the task is done, false to try again later.
     */
    public abstract boolean execute(Controller controller);
}
