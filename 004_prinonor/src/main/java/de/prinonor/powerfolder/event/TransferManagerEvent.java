/*
 * Carries one transfer change from the transfer manager, its source, to listeners. Each
 * constructor fills either the download or the upload and leaves the other null. The file is read
 * from that transfer when the event is built, so the transfer must not be null.
 */
package de.prinonor.powerfolder.event;

import java.util.EventObject;

import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.transfer.Download;
import de.prinonor.powerfolder.transfer.TransferManager;
import de.prinonor.powerfolder.transfer.Upload;

/**
 * A download or upload changed its state.
 */
public class TransferManagerEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    /**
     * Transient: after deserialization, download and upload come back null and only the file
     * remains.
     */
    private final transient Download download;
    private final transient Upload upload;
    private final FileInfo file;

    public TransferManagerEvent(TransferManager source, Download download) {
        super(source);
        this.download = download;
        this.upload = null;
        this.file = download.getFile();
    }

    public TransferManagerEvent(TransferManager source, Upload upload) {
        super(source);
        this.download = null;
        this.upload = upload;
        this.file = upload.getFile();
    }

    public Download getDownload() {
        return download;
    }

    public Upload getUpload() {
        return upload;
    }

    public FileInfo getFile() {
        return file;
    }
}
