/*
 * Writes one CSV row for each upload or download that completes, aborts or breaks, into files
 * inside a given monitor folder. A private listener registered on the controller's transfer
 * manager receives those end events and drops transfers of the monitor folder itself and of meta
 * folders. It passes the rest to a synchronized log method for the transfer's direction. That
 * method builds the current file name from a date pattern in the configuration, opens a new writer
 * when the name changes, and writes the transfer through a fixed list of column objects.
 * startListening must run before anything is logged; stopListening unregisters the listener and
 * closes both writers.
 */
package de.prinonor.powerfolder.server.monitor;

import de.prinonor.powerfolder.ConfigurationProEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.event.TransferManagerEvent;
import de.prinonor.powerfolder.event.TransferManagerListener;
import de.prinonor.powerfolder.pro.csv.CsvLogWriter;
import de.prinonor.powerfolder.pro.csv.CsvLogWriter.LogColumn;
import de.prinonor.powerfolder.transfer.Download;
import de.prinonor.powerfolder.transfer.Transfer;
import de.prinonor.powerfolder.transfer.Upload;
import de.prinonor.powerfolder.util.Format;
import de.prinonor.powerfolder.util.Reject;

import java.io.IOException;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * A Listener that plugs to the TransferManager of the server and writes CSV
 * files.
 * <p>
 * TODO Currently "Monitor"-folder is special and is ignored.
 */
public class CsvTransferLogger extends PFComponent {

    /**
     * Folder whose local base directory holds the CSV files; isLoggable skips every transfer whose
     * file belongs to this folder.
     */
    private Folder monitorFolder;
    /**
     * Non-null exactly while listening, since isRunning tests it; log calls that arrive after
     * stopListening are therefore dropped.
     */
    private CsvTransferListener listener;
    /**
     * Opened lazily by getDownloadWriter and getUploadWriter and replaced when the date-formatted
     * path changes; null before the first row and after stopListening.
     */
    private CsvLogWriter<Transfer> downloadWriter;
    private CsvLogWriter<Transfer> uploadWriter;

    /**
     * Built once by getColumns and passed to both writers, so upload and download files share one
     * header and column order.
     */
    private List<LogColumn<Transfer>> columns;

    /**
     * Uses the current time when the transfer has no completed date, so this cell is never left
     * without a date.
     */
    private static LogColumn<Transfer> endDateColumn = new LogColumn<Transfer>()
    {
        @Override
        public String getHeader() {
            return "enddatetime";
        }

        @Override
        public String getValue(Transfer transfer) {
            return Format.formatDateShort(transfer.getCompletedDate() != null ? transfer.getCompletedDate() : new Date(), false);
        }
    };

    /**
     * Same fallback as the end date: the current time stands in when no start time is set.
     */
    private static LogColumn<Transfer> startDateColumn = new LogColumn<Transfer>()
    {
        @Override
        public String getHeader() {
            return "startdatetime";
        }

        @Override
        public String getValue(Transfer transfer) {
            return Format.formatDateShort(transfer.getStartTime() != null ? transfer.getStartTime() : new Date(), false);
        }
    };

    /**
     * Completed takes precedence over broken; an ended transfer that is neither is written as
     * "abort".
     */
    private static LogColumn<Transfer> statusColumn = new LogColumn<Transfer>()
    {
        @Override
        public String getHeader() {
            return "status";
        }

        @Override
        public String getValue(Transfer transfer) {
            if (transfer.isCompleted()) {
                return "success";
            }
            if (transfer.isBroken()) {
                return "broken";
            }
            return "abort";
        }
    };

    /**
     * Anything that is not an Upload, downloads included, is written as "dl".
     */
    private static LogColumn<Transfer> typeColumn = new LogColumn<Transfer>()
    {
        @Override
        public String getHeader() {
            return "type";
        }

        @Override
        public String getValue(Transfer transfer) {
            return transfer instanceof Upload ? "ul" : "dl";
        }
    };

    /**
     * File version 0 gives "new" and any other version gives "upd"; e.g. a file at version 3 is
     * logged as "upd".
     */
    private static LogColumn<Transfer> newUpdColumn = new LogColumn<Transfer>()
    {
        @Override
        public String getHeader() {
            return "newupd";
        }

        @Override
        public String getValue(Transfer transfer) {
            return transfer.getFile().getVersion() == 0 ? "new" : "upd";
        }
    };

    /**
     * An instance field rather than static like most columns, because it calls getController() of
     * the enclosing logger; for an upload the local node is the sender, otherwise the partner is.
     */
    private LogColumn<Transfer> senderColumn = new LogColumn<Transfer>() {
        @Override
        public String getHeader() {
            return "sender";
        }

        @Override
        public String getValue(Transfer transfer) {
            if (transfer instanceof Upload) {
                return getController().getMySelf().getNick();
            }
            return transfer.getPartner().getNick();
        }
    };

    /**
     * Mirror of the sender column: for an upload the partner receives, otherwise the local node
     * does.
     */
    private LogColumn<Transfer> receiverColumn = new LogColumn<Transfer>()
    {
        @Override
        public String getHeader() {
            return "receiver";
        }

        @Override
        public String getValue(Transfer transfer) {
            if (transfer instanceof Upload) {
                return transfer.getPartner().getNick();
            }
            return getController().getMySelf().getNick();
        }
    };

    private static LogColumn<Transfer> versionColumn = new LogColumn<Transfer>()
    {
        @Override
        public String getHeader() {
            return "version";
        }

        @Override
        public String getValue(Transfer transfer) {
            return String.valueOf(transfer.getFile().getVersion());
        }
    };

    private static LogColumn<Transfer> folderColumn = new LogColumn<Transfer>()
    {
        @Override
        public String getHeader() {
            return "folder";
        }

        @Override
        public String getValue(Transfer transfer) {
            return transfer.getFile().getFolderInfo().getName();
        }
    };

    /**
     * Writes the bare file name; the absolute disk location goes into the separate "file" column.
     */
    private static LogColumn<Transfer> filenameColumn = new LogColumn<Transfer>()
    {
        @Override
        public String getHeader() {
            return "filename";
        }

        @Override
        public String getValue(Transfer transfer) {
            return transfer.getFile().getFilenameOnly();
        }
    };

    /**
     * Needs the folder repository from the enclosing instance to resolve the file on disk; when no
     * disk path comes back the cell reads "n/a".
     */
    private LogColumn<Transfer> fileColumn = new LogColumn<Transfer>()
    {
        @Override
        public String getHeader() {
            return "file";
        }

        @Override
        public String getValue(Transfer transfer) {
            Path diskFile = transfer.getFile().getDiskFile(getController().getFolderRepository());
            if (diskFile == null) {
                return "n/a";
            }
            return diskFile.toAbsolutePath().toString();
        }
    };

    private static LogColumn<Transfer> sizeColumn = new LogColumn<Transfer>()
    {
        @Override
        public String getHeader() {
            return "size";
        }

        @Override
        public String getValue(Transfer transfer) {
            return String.valueOf(transfer.getFile().getSize());
        }
    };

    /**
     * For broken transfers the problem enum's name is preferred and the free-text problem
     * information is used only when no enum is set; every other status gets an empty cell.
     */
    private static LogColumn<Transfer> failReasonColumn = new LogColumn<Transfer>()
    {
        @Override
        public String getHeader() {
            return "failreason";
        }

        @Override
        public String getValue(Transfer transfer) {
            if (transfer.isBroken()) {
                return transfer.getTransferProblem() != null ? transfer.getTransferProblem().name() : transfer.getProblemInformation();
            }
            return "";
        }
    };

    /**
     * Bytes counted by the transfer's counter, written as a decimal string.
     */
    private static LogColumn<Transfer> transferredColumn = new LogColumn<Transfer>()
    {
        @Override
        public String getHeader() {
            return "transferred";
        }

        @Override
        public String getValue(Transfer transfer) {
            return String.valueOf(transfer.getCounter().getBytesTransferred());
        }
    };

    public CsvTransferLogger(Controller controller, Folder folder) {
        super(controller);
        // Failing fast on a null folder lets isLoggable and the writer getters dereference
        // monitorFolder without further checks.
        Reject.ifNull(folder, "Monitor folder null");
        monitorFolder = folder;
    }

    /**
     * Starts the TransferListener.
     */
    void startListening() {
        listener = new CsvTransferListener();
        // Registering the listener is what makes isRunning true and lets logUpload and logDownload
        // write rows.
        getController().getTransferManager().addListener(listener);
    }

    /**
     * Stops the TransferListener.
     */
    void stopListening() {
        // The listener is removed before the writers are closed so no new events start writing;
        // nulling the writers makes the next log call open a fresh file.
        if (listener != null) {
            getController().getTransferManager().removeListener(listener);
            listener = null;
        }

        if (uploadWriter != null) {
            uploadWriter.close();
            uploadWriter = null;
        }

        if (downloadWriter != null) {
            downloadWriter.close();
            downloadWriter = null;
        }
    }

    public boolean isRunning() {
        return listener != null;
    }

    /**
     * Synchronized so concurrent end events do not interleave rows or race on swapping the lazily
     * opened writer; the isRunning check discards events that arrive after stopListening.
     */
    private synchronized void logUpload(Upload upload) {
        Reject.ifNull(upload, "Upload is null");
        if (!isRunning()) {
            return;
        }

        try {
            // A one-element collection, so each event produces exactly one row.
            getUploadWriter().write(Collections.singleton(upload));
        }
        catch (IOException e) {
            logSevere("Unable to log transfer: " + e, e);
        }
    }

    /**
     * Same flow as logUpload for downloads; both methods share the instance lock, so upload and
     * download rows are never written at the same moment.
     */
    private synchronized void logDownload(Download download) {
        Reject.ifNull(download, "Download is null");
        if (!isRunning()) {
            return;
        }

        try {
            getDownloadWriter().write(Collections.singleton(download));
        }
        catch (IOException e) {
            logSevere("Unable to log transfer: " + e, e);
        }
    }

    private CsvLogWriter<Transfer> getUploadWriter() {
        // The configured value is used as a SimpleDateFormat pattern applied to the current time.
        // For example, a pattern of 'up-'yyyy-MM-dd'.csv' would switch to a new file each day.
        String s = new SimpleDateFormat(ConfigurationProEntry.MONITOR_TRANSFER_LOG_UPLOADS_LOGFILE_PATTERN.getValue(getController())).format(new Date());
        Path path = monitorFolder.getLocalBase().resolve(s);
        // If the freshly resolved path differs from the open writer's path, that writer is closed
        // and replaced; an unchanged path reuses the open writer.
        boolean change = uploadWriter != null && !path.equals(uploadWriter.getPath());
        if (change && uploadWriter != null) {
            uploadWriter.close();
            uploadWriter = null;
        }
        if (uploadWriter == null) {
            uploadWriter = new CsvLogWriter<Transfer>(path, getColumns());
        }
        return uploadWriter;
    }

    private CsvLogWriter<Transfer> getDownloadWriter() {
        // Same rollover logic as getUploadWriter, using the download pattern and the download
        // writer field.
        String s = new SimpleDateFormat(ConfigurationProEntry.MONITOR_TRANSFER_LOG_DOWNLOADS_LOGFILE_PATTERN.getValue(getController())).format(new Date());
        Path path = monitorFolder.getLocalBase().resolve(s);
        boolean change = downloadWriter != null && !path.equals(downloadWriter.getPath());
        if (change && downloadWriter != null) {
            downloadWriter.close();
            downloadWriter = null;
        }
        if (downloadWriter == null) {
            downloadWriter = new CsvLogWriter<Transfer>(path, getColumns());
        }
        return downloadWriter;
    }

    /**
     * @return the columns to use for logging transfers
     */
    private List<LogColumn<Transfer>> getColumns() {
        // Lazily built on the first writer creation, which in this class happens only inside the
        // synchronized log methods. The add order below is the CSV column order.
        if (columns == null) {
            columns = new ArrayList<LogColumn<Transfer>>();
            columns.add(startDateColumn);
            columns.add(endDateColumn);
            columns.add(statusColumn);
            columns.add(typeColumn);
            columns.add(newUpdColumn);
            columns.add(versionColumn);
            columns.add(senderColumn);
            columns.add(receiverColumn);
            columns.add(folderColumn);
            columns.add(filenameColumn);
            columns.add(fileColumn);
            columns.add(sizeColumn);
            columns.add(failReasonColumn);
        }
        return columns;
    }

    private boolean isLoggable(Transfer transfer) {
        // Excludes files of the monitor folder itself and files of any meta folder.
        return !monitorFolder.getInfo().equals(transfer.getFile().getFolderInfo()) && !transfer.getFile().getFolderInfo().isMetaFolder();
    }

    /**
     * Common listener for logging the transfer to file.
     */
    private class CsvTransferListener implements TransferManagerListener {

        @Override
        public void downloadCompleted(TransferManagerEvent event) {
            // Completed, aborted and broken downloads all go to logDownload; the status column
            // tells them apart.
            if (isLoggable(event.getDownload())) {
                logDownload(event.getDownload());
            }
        }

        @Override
        public void uploadCompleted(TransferManagerEvent event) {
            if (isLoggable(event.getUpload())) {
                logUpload(event.getUpload());
            }
        }

        /**
         * Removal, queue, request and start events are ignored, so only transfers that have ended
         * produce rows.
         */
        @Override
        public void completedDownloadRemoved(TransferManagerEvent event) {}

        @Override
        public void completedUploadRemoved(TransferManagerEvent event) {}

        @Override
        public void downloadAborted(TransferManagerEvent event) {
            if (isLoggable(event.getDownload())) {
                logDownload(event.getDownload());
            }
        }

        @Override
        public void downloadBroken(TransferManagerEvent event) {
            if (isLoggable(event.getDownload())) {
                logDownload(event.getDownload());
            }
        }

        @Override
        public void downloadQueued(TransferManagerEvent event) {}

        @Override
        public void downloadRequested(TransferManagerEvent event) {}

        @Override
        public void downloadStarted(TransferManagerEvent event) {}

        @Override
        public void pendingDownloadEnqueued(TransferManagerEvent event) {}

        @Override
        public void uploadAborted(TransferManagerEvent event) {
            if (isLoggable(event.getUpload())) {
                logUpload(event.getUpload());
            }
        }

        @Override
        public void uploadBroken(TransferManagerEvent event) {
            if (isLoggable(event.getUpload())) {
                logUpload(event.getUpload());
            }
        }

        @Override
        public void uploadRequested(TransferManagerEvent event) {}

        @Override
        public void uploadStarted(TransferManagerEvent event) {}

        @Override
        public boolean fireInEventDispatchThread() {
            // Returning false asks the transfer manager not to deliver these callbacks on the
            // event dispatch thread, so file writes do not run there.
            return false;
        }
    }
}
