/*
 * Lets a class receive folder events while overriding only the callbacks it needs: each
 * FolderListener method is implemented here as an empty body.
 */
package de.prinonor.powerfolder.event;

/**
 * A folder listener that does nothing: override what is needed.
 */
public abstract class FolderAdapter implements FolderListener {

    @Override
    public void statisticsCalculated(FolderEvent folderEvent) {
    }

    @Override
    public void syncProfileChanged(FolderEvent folderEvent) {
    }

    @Override
    public void archiveSettingsChanged(FolderEvent folderEvent) {
    }

    @Override
    public void archivePurged(FolderEvent folderEvent) {
    }

    @Override
    public void remoteContentsChanged(FolderEvent folderEvent) {
    }

    @Override
    public void scanResultCommitted(FolderEvent folderEvent) {
    }

    @Override
    public void fileChanged(FolderEvent folderEvent) {
    }

    @Override
    public void filesDeleted(FolderEvent folderEvent) {
    }

    /**
     * Returning false means, per CoreListener, that listeners are called in the thread that fires
     * the event.
     */
    @Override
    public boolean fireInEventDispatchThread() {
        return false;
    }
}
