/*
 * Stores one TransferLogEntry for each upload or download that completes, aborts or breaks, in the
 * server statistics store of the server plugin's database. A private listener on the transfer
 * manager maps each end event to logTransfer with a DOWNLOAD or UPLOAD type. That synchronized
 * method skips meta-folder files, fills the entry from the transfer and hands it to the store.
 * start must be called before anything is stored, and stop unregisters the listener. Apart from
 * meta folders, no folder is excluded.
 */
package de.prinonor.powerfolder.server.monitor;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.domain.TransferLogEntry;
import de.prinonor.powerfolder.domain.TransferLogEntry.TransferFlag;
import de.prinonor.powerfolder.domain.TransferLogEntry.TransferStatus;
import de.prinonor.powerfolder.domain.TransferLogEntry.TransferType;
import de.prinonor.powerfolder.event.TransferManagerEvent;
import de.prinonor.powerfolder.event.TransferManagerListener;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.server.cluster.ServerPlugin;
import de.prinonor.powerfolder.server.cache.ServerStatistics;
import de.prinonor.powerfolder.transfer.Transfer;

import java.nio.file.Path;

/**
 * A Listener that plugs to the TransferManager of the server and logs all
 * transfer information into the internal database.
 */
public class SqlTransferLogger extends PFComponent {

    private SqlTransferListener listener;
    /**
     * Resolved once at construction from the server plugin's database; every logged entry goes to
     * this store.
     */
    private ServerStatistics store;

    public SqlTransferLogger(Controller controller) {
        super(controller);
        store = ServerPlugin.findInstance(controller).getDatabase().getServerStatistics();
    }

    /**
     * Starts the TransferListener.
     */
    void start() {
        listener = new SqlTransferListener();
        // Registering the listener makes isRunning true, which logTransfer requires before storing
        // anything.
        getController().getTransferManager().addListener(listener);
    }

    /**
     * Stops the TransferListener.
     */
    void stop() {
        if (listener != null) {
            getController().getTransferManager().removeListener(listener);
            listener = null;
        }
    }

    public boolean isRunning() {
        return listener != null;
    }

    /**
     * Synchronized so entries are built and stored one at a time; the isRunning check discards
     * events that arrive after stop.
     */
    private synchronized void logTransfer(TransferType type, Transfer transfer) {
        if (!isRunning()) {
            return;
        }

        try {
            TransferLogEntry entry = new TransferLogEntry(type);
            FileInfo file = transfer.getFile();

            // The entry is already created at this point; for meta-folder files it is discarded
            // and nothing is stored.
            if (file.getFolderInfo().isMetaFolder()) {
                // skip meta folders
                return;
            }

            // Start and completed dates are passed through unchanged, with no substitution of the
            // current time as the CSV columns do.
            entry.setStartDate(transfer.getStartTime());
            entry.setStopDate(transfer.getCompletedDate());

            // Same precedence as the CSV status: completed, then broken, otherwise abort.
            if (transfer.isCompleted()) {
                entry.setTransferStatus(TransferStatus.SUCCESS);
            } else {
                if (transfer.isBroken()) {
                    entry.setTransferStatus(TransferStatus.BROKEN);
                } else {
                    entry.setTransferStatus(TransferStatus.ABORT);
                }
            }

            // The type argument, not the transfer's class, sets the direction: for DOWNLOAD the
            // partner is the sender and the local node the receiver.
            if (TransferType.DOWNLOAD == type) {
                entry.setTransferSender(transfer.getPartner().getNick());
                entry.setTransferReceiver(getController().getMySelf().getNick());
            } else {
                entry.setTransferSender(getController().getMySelf().getNick());
                entry.setTransferReceiver(transfer.getPartner().getNick());
            }

            // Version 0 is flagged NEW and any other version UPDATE; e.g. version 2 gives UPDATE.
            entry.setTransferFlag(0 == file.getVersion() ? TransferFlag.NEW
                    : TransferFlag.UPDATE);

            Path diskFile = transfer.getFile().getDiskFile(getController().getFolderRepository());
            // The folder name is read through the file's directory rather than directly from the
            // file.
            entry.setFolderName(file.getDirectory().getFolderInfo().getName());
            entry.setFileName(file.getFilenameOnly());
            entry.setFilePath(null != diskFile ? diskFile.toAbsolutePath().toString() : "n/a");
            // The size is the bytes the counter recorded, not the file size; e.g. a broken
            // transfer that moved 4096 bytes of a larger file stores 4096.
            entry.setTransferSize(transfer.getCounter().getBytesTransferred());

            // A fail reason is set only when a problem enum is present, and the stored text is the
            // free-text problem information.
            if (null != transfer.getTransferProblem()) {
                entry.setTransferFailreason(transfer.getProblemInformation());
            }

            store.store(entry);
        } catch (Throwable e) {
            logSevere("Unable to log transfer: " + e, e);
        }
    }

    /**
     * Common listener for logging the transfer to SQL database.
     */
    private class SqlTransferListener implements TransferManagerListener {

        @Override
        public void downloadCompleted(TransferManagerEvent event) {
            // Completed, aborted and broken events all route to logTransfer; the status is derived
            // from the transfer's state, not from the event kind.
            logTransfer(TransferType.DOWNLOAD, event.getDownload());
        }

        @Override
        public void uploadCompleted(TransferManagerEvent event) {
            logTransfer(TransferType.UPLOAD, event.getUpload());
        }

        /**
         * Removal, queue, request and start events are no-ops, so only ended transfers are stored.
         */
        @Override
        public void completedDownloadRemoved(TransferManagerEvent event) {
        }

        @Override
        public void completedUploadRemoved(TransferManagerEvent event) {
        }

        @Override
        public void downloadAborted(TransferManagerEvent event) {
            logTransfer(TransferType.DOWNLOAD, event.getDownload());
        }

        @Override
        public void downloadBroken(TransferManagerEvent event) {
            logTransfer(TransferType.DOWNLOAD, event.getDownload());
        }

        @Override
        public void downloadQueued(TransferManagerEvent event) {
        }

        @Override
        public void downloadRequested(TransferManagerEvent event) {
        }

        @Override
        public void downloadStarted(TransferManagerEvent event) {
        }

        @Override
        public void pendingDownloadEnqueued(TransferManagerEvent event) {
        }

        @Override
        public void uploadAborted(TransferManagerEvent event) {
            logTransfer(TransferType.UPLOAD, event.getUpload());
        }

        @Override
        public void uploadBroken(TransferManagerEvent event) {
            logTransfer(TransferType.UPLOAD, event.getUpload());
        }

        @Override
        public void uploadRequested(TransferManagerEvent event) {
        }

        @Override
        public void uploadStarted(TransferManagerEvent event) {
        }

        @Override
        public boolean fireInEventDispatchThread() {
            // Returning false asks the transfer manager not to deliver these callbacks on the
            // event dispatch thread, so database writes do not run there.
            return false;
        }
    }
}
