/*
 * Callbacks that a listener implements to follow transfers: eight for downloads and six for
 * uploads, each receiving a TransferManagerEvent.
 */
package de.prinonor.powerfolder.event;

/**
 * Told about the downloads and uploads of the transfer manager.
 */
public interface TransferManagerListener extends CoreListener {

    /**
     * The interface gives no default bodies, so every implementation must define all fourteen
     * methods, even the ones it ignores.
     */
    void downloadRequested(TransferManagerEvent event);

    void downloadQueued(TransferManagerEvent event);

    void downloadStarted(TransferManagerEvent event);

    void downloadAborted(TransferManagerEvent event);

    void downloadBroken(TransferManagerEvent event);

    void downloadCompleted(TransferManagerEvent event);

    void completedDownloadRemoved(TransferManagerEvent event);

    void pendingDownloadEnqueued(TransferManagerEvent event);

    void uploadRequested(TransferManagerEvent event);

    void uploadStarted(TransferManagerEvent event);

    void uploadAborted(TransferManagerEvent event);

    void uploadBroken(TransferManagerEvent event);

    void uploadCompleted(TransferManagerEvent event);

    void completedUploadRemoved(TransferManagerEvent event);
}
