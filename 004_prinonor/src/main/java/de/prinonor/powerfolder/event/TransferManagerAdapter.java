/*
 * Lets a class receive transfer events while overriding only the callbacks it needs: the download
 * steps (requested, queued, started, aborted, broken, completed, removed, pending enqueued) and
 * the upload steps (requested, started, aborted, broken, completed, removed) are all empty here.
 */
package de.prinonor.powerfolder.event;

/**
 * A transfer manager listener that does nothing: override what is needed.
 */
public abstract class TransferManagerAdapter implements TransferManagerListener {

    @Override
    public void downloadRequested(TransferManagerEvent event) {
    }

    @Override
    public void downloadQueued(TransferManagerEvent event) {
    }

    @Override
    public void downloadStarted(TransferManagerEvent event) {
    }

    @Override
    public void downloadAborted(TransferManagerEvent event) {
    }

    @Override
    public void downloadBroken(TransferManagerEvent event) {
    }

    @Override
    public void downloadCompleted(TransferManagerEvent event) {
    }

    @Override
    public void completedDownloadRemoved(TransferManagerEvent event) {
    }

    @Override
    public void pendingDownloadEnqueued(TransferManagerEvent event) {
    }

    @Override
    public void uploadRequested(TransferManagerEvent event) {
    }

    @Override
    public void uploadStarted(TransferManagerEvent event) {
    }

    @Override
    public void uploadAborted(TransferManagerEvent event) {
    }

    @Override
    public void uploadBroken(TransferManagerEvent event) {
    }

    @Override
    public void uploadCompleted(TransferManagerEvent event) {
    }

    @Override
    public void completedUploadRemoved(TransferManagerEvent event) {
    }

    /**
     * Returning false means, per CoreListener, that these callbacks run in the thread that fires
     * the event.
     */
    @Override
    public boolean fireInEventDispatchThread() {
        return false;
    }
}
