package de.prinonor.powerfolder.event;

/**
 * Told about changes of the files, statistic and settings of a folder.
 */
public interface FolderListener extends CoreListener {

    void statisticsCalculated(FolderEvent folderEvent);

    void syncProfileChanged(FolderEvent folderEvent);

    void archiveSettingsChanged(FolderEvent folderEvent);

    void archivePurged(FolderEvent folderEvent);

    void remoteContentsChanged(FolderEvent folderEvent);

    void scanResultCommitted(FolderEvent folderEvent);

    void fileChanged(FolderEvent folderEvent);

    void filesDeleted(FolderEvent folderEvent);
}
