package de.prinonor.powerfolder.disk;

/**
 * Whether changes on disk are noticed for a folder. The folder notices changes through its scans
 * ({@link Folder#scanLocalFiles()}, {@link Folder#scanChangedFile}); while the watcher ignores all,
 * scans of single changed files are skipped (e.g. while the program itself moves files).
 */
public class FolderWatcher {

    private volatile boolean ignoreAll;

    public void setIngoreAll(boolean ignoreAll) {
        this.ignoreAll = ignoreAll;
    }

    public boolean isIgnoreAll() {
        return ignoreAll;
    }
}
