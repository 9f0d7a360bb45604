/*
 * Event raised for a folder, carrying one of three payloads depending on the constructor used: a
 * scan result, a new sync profile, or a collection of changed or deleted files. The folder is
 * stored as the event source and returned by getFolder.
 */
package de.prinonor.powerfolder.event;

import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;

import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.disk.ScanResult;
import de.prinonor.powerfolder.disk.SyncProfile;
import de.prinonor.powerfolder.light.FileInfo;

/**
 * An event of a folder: the result of a scan, the files changed or deleted, or the new sync
 * profile.
 */
public class FolderEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    /**
     * Transient, so the scan result is dropped on serialization and reads as null afterwards.
     */
    private transient ScanResult scanResult;
    /**
     * Both collections default to empty lists, so their getters return null only if a caller
     * passes a null collection.
     */
    private Collection<FileInfo> scannedFileInfos = Collections.emptyList();
    private Collection<FileInfo> deletedFileInfos = Collections.emptyList();
    private SyncProfile newSyncProfile;

    public FolderEvent(Folder source) {
        super(source);
    }

    public FolderEvent(Folder source, ScanResult scanResult) {
        super(source);
        this.scanResult = scanResult;
    }

    public FolderEvent(Folder source, SyncProfile newSyncProfile) {
        super(source);
        this.newSyncProfile = newSyncProfile;
    }

    /**
     * @param deleted
     *            true if the files were deleted, false if they changed
     */
    public FolderEvent(Folder source, Collection<FileInfo> files, boolean deleted) {
        super(source);
        if (deleted) {
            this.deletedFileInfos = files;
        } else {
            this.scannedFileInfos = files;
        }
    }

    public Folder getFolder() {
        // The cast holds because every constructor only accepts a Folder as the source.
        return (Folder) getSource();
    }

    public ScanResult getScanResult() {
        return scanResult;
    }

    public Collection<FileInfo> getScannedFileInfos() {
        return scannedFileInfos;
    }

    public Collection<FileInfo> getDeletedFileInfos() {
        return deletedFileInfos;
    }

    public SyncProfile getNewSyncProfile() {
        return newSyncProfile;
    }
}
