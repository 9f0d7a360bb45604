package de.prinonor.powerfolder.disk;

/**
 * Scans folders one at a time and can abort the running scan between folders.
 */
public class FolderScanner {

    private volatile boolean abort;

    /**
     * Scans the folders in turn until aborted.
     *
     * @return the number of folders scanned
     */
    public int scan(Iterable<Folder> folders) {
        abort = false;
        int scanned = 0;
        for (Folder folder : folders) {
            if (abort) {
                break;
            }
            if (folder.scanLocalFiles()) {
                scanned++;
            }
        }
        return scanned;
    }

    public void abortScan() {
        abort = true;
    }
}
