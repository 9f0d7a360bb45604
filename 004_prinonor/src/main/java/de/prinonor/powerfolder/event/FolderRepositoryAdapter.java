/*
 * Lets a class receive folder repository events while overriding only the callbacks it needs: each
 * FolderRepositoryListener method is implemented here as an empty body.
 */
package de.prinonor.powerfolder.event;

/**
 * A folder repository listener that does nothing: override what is needed.
 */
public abstract class FolderRepositoryAdapter implements FolderRepositoryListener {

    @Override
    public void folderCreated(FolderRepositoryEvent e) {
    }

    @Override
    public void folderRemoved(FolderRepositoryEvent e) {
    }

    @Override
    public void folderMoved(FolderRepositoryEvent e) {
    }

    @Override
    public void maintenanceStarted(FolderRepositoryEvent e) {
    }

    @Override
    public void maintenanceFinished(FolderRepositoryEvent e) {
    }

    @Override
    public void cleanupStarted(FolderRepositoryEvent e) {
    }

    @Override
    public void cleanupFinished(FolderRepositoryEvent e) {
    }

    /**
     * False means, per CoreListener, that listeners are called in the firing thread.
     */
    @Override
    public boolean fireInEventDispatchThread() {
        return false;
    }
}
