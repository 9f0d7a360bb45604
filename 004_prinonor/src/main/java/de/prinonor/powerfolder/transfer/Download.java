/*
 * Part of the plain stand-in for the file-transfer engine: the server runs as a single node, so
 * no file is ever transferred to or from another node.
 */
package de.prinonor.powerfolder.transfer;

import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.light.FileInfo;

/**
 * A file coming from another node.
 */
public class Download extends Transfer {

    private final DownloadManager downloadManager;

    public Download(DownloadManager downloadManager, FileInfo file, Member partner) {
        super(file, partner);
        this.downloadManager = downloadManager;
    }

    public DownloadManager getDownloadManager() {
        return downloadManager;
    }
}
