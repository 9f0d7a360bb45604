package de.prinonor.powerfolder.ui.widget;

import java.util.concurrent.ExecutionException;
import java.util.logging.Logger;

import javax.swing.SwingWorker;

import de.prinonor.powerfolder.ui.UIController;

/**
 * Work that runs in the background while the user interface shows that it is working:
 * {@link #construct()} in a background thread, then {@link #finished()} in the event dispatch
 * thread, where {@link #get()} gives the result.
 */
public abstract class ActivityVisualizationWorker {

    private static final Logger LOG = Logger.getLogger(ActivityVisualizationWorker.class.getName());

    private final UIController uiController;
    private final SwingWorker<Object, Void> worker = new SwingWorker<Object, Void>() {
        @Override
        protected Object doInBackground() {
            return construct();
        }

        @Override
        protected void done() {
            finished();
        }
    };

    protected ActivityVisualizationWorker(UIController uiController) {
        this.uiController = uiController;
    }

    protected UIController getUIController() {
        return uiController;
    }

    protected abstract String getTitle();

    protected abstract String getWorkingText();

    /**
     * The work, in the background.
     */
    public abstract Object construct();

    /**
     * Called in the event dispatch thread when the work is done.
     */
    public abstract void finished();

    public void start() {
        LOG.fine(getTitle() + ": " + getWorkingText());
        worker.execute();
    }

    /**
     * @return the result of {@link #construct()}, or null if it failed.
     */
    public Object get() {
        try {
            return worker.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        } catch (ExecutionException e) {
            LOG.warning(getTitle() + " failed: " + e.getCause());
            return null;
        }
    }
}
