package de.prinonor.powerfolder.activity;

import de.prinonor.powerfolder.activity.domain.ActivityType;
import de.prinonor.powerfolder.event.FolderEvent;
import de.prinonor.powerfolder.event.FolderListener;
import de.prinonor.powerfolder.light.FileInfo;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * To inform activity from the {@link ActivityController} about new files if a folder is scanned.
 *
 * @see ActivityController
 * @see FolderEvent
 */
public class FileActivityListener implements FolderListener {
    /**
     * When null, every process method does nothing, so events are silently ignored.
     */
    private ActivityController activityController;

    /**
     * Just the constructor to set the {@link ActivityController}
     *
     * @param activityController the {@link ActivityController}
     */
    FileActivityListener(@Nullable ActivityController activityController) {
        this.activityController = activityController;
    }

    @Override
    public void scanResultCommitted(FolderEvent folderEvent) {
        // Scans without changes store nothing.
        if (!folderEvent.getScanResult().isChangeDetected()) {
            return;
        }
        // set up all updates for each file
        for (FileInfo changedFile : folderEvent.getScanResult().getChangedFiles()) {
            processChangedFileActivity(changedFile);
        }
        for (FileInfo changedFile : folderEvent.getScanResult().getNewFiles()) {
            processCreateFileActivity(changedFile);
        }
        for (FileInfo changedFile : folderEvent.getScanResult().getDeletedFiles()) {
            processDeletedFileActivity(changedFile);
        }
    }

    /**
     * Some files changed. If it is a modified or a created file depends on the version and whether it is a reupload.
     * <p>
     * {@inheritDoc}
     */

    @Override
    public void fileChanged(FolderEvent folderEvent) {
        for (FileInfo changedFile : folderEvent.getScannedFileInfos()) {
            // Version 0 or a reupload counts as a creation, any other version as a modification.
            // Example: version 3 that is not a reupload is FILE_MODIFIED; version 3 marked as
            // reupload is FILE_CREATED.
            if (changedFile.getVersion() != 0 && !changedFile.isReupload()) {
                processChangedFileActivity(changedFile);
            } else {
                processCreateFileActivity(changedFile);
            }
        }
    }

    @Override
    public void filesDeleted(FolderEvent folderEvent) {
        for (FileInfo deletedFile : folderEvent.getDeletedFileInfos()) {
            processDeletedFileActivity(deletedFile);
        }
    }

    @Override
    public void statisticsCalculated(FolderEvent folderEvent) {
        // nothing to do
    }

    @Override
    public void syncProfileChanged(FolderEvent folderEvent) {
        // nothing to do
    }

    @Override
    public void archiveSettingsChanged(FolderEvent folderEvent) {
        // nothing to do
    }

    @Override
    public void archivePurged(FolderEvent folderEvent) {
        // nothing to do
    }

    @Override
    public void remoteContentsChanged(FolderEvent folderEvent) {
        // nothing to do
    }

    @Override
    public boolean fireInEventDispatchThread() {
        return false;
    }

    /**
     * Processes the file change if any PowerFolder client edit an existing file. The activity controller will store
     * the file update in the database.
     *
     * @param changedFile the file info from the changed file
     */
    private void processChangedFileActivity(@NotNull FileInfo changedFile) {
        if (activityController != null) {
            // The account may be null; the controller then resolves the initiator from the
            // session, node or admin.
            activityController.storeFileActivity(ActivityType.FILE_MODIFIED, changedFile.getModifiedByAccount(), changedFile);
        }
    }

    /**
     * Processes new file change if any PowerFolder client create a new file. The activity controller will store the
     * file update in the database.
     *
     * @param changedFile the file info from the changed file
     */
    private void processCreateFileActivity(@NotNull FileInfo changedFile) {
        if (activityController != null) {
            activityController.storeFileActivity(ActivityType.FILE_CREATED, changedFile.getModifiedByAccount(), changedFile);
        }
    }

    /**
     * Processes file deletion if any PowerFolder client delete an existing file. The activity controller will store
     * the file update in the database.
     *
     * @param changedFile the file info from the changed file
     */
    private void processDeletedFileActivity(@NotNull FileInfo changedFile) {
        if (activityController != null) {
            // A deleted file is still recorded against whoever the file info names as last
            // modifier.
            activityController.storeFileActivity(ActivityType.FILE_DELETED, changedFile.getModifiedByAccount(), changedFile);
        }
    }
}
