package de.prinonor.powerfolder.disk;

import java.util.logging.Logger;

import de.prinonor.powerfolder.light.FolderInfo;

/**
 * Plain stand-in for the part of the file-transfer engine that asks other nodes for newer files:
 * the server runs as a single node, so there is no one to ask and nothing is requested.
 */
public class FileRequestor {

    private static final Logger LOG = Logger.getLogger(FileRequestor.class.getName());

    public void triggerFileRequesting() {
        LOG.finer("No files to request: single node");
    }

    public void triggerFileRequesting(FolderInfo folderInfo) {
        LOG.finer("No files to request for " + folderInfo + ": single node");
    }
}
