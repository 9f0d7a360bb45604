package de.prinonor.powerfolder.event;

/**
 * Told when folders are created, removed or moved, and about the repository's maintenance.
 */
public interface FolderRepositoryListener extends CoreListener {

    void folderCreated(FolderRepositoryEvent e);

    void folderRemoved(FolderRepositoryEvent e);

    void folderMoved(FolderRepositoryEvent e);

    void maintenanceStarted(FolderRepositoryEvent e);

    void maintenanceFinished(FolderRepositoryEvent e);

    void cleanupStarted(FolderRepositoryEvent e);

    void cleanupFinished(FolderRepositoryEvent e);
}
