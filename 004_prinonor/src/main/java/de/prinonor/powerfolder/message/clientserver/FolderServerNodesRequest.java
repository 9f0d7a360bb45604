/*
 * Carries an array of folders whose hosting server nodes the receiver should name. The array is
 * set once with the request code and returned as given by its getter.
 */
package de.prinonor.powerfolder.message.clientserver;

import de.prinonor.powerfolder.d2d.D2DRequestMessage;
import de.prinonor.powerfolder.light.FolderInfo;

/**
 * Asks for the server nodes that host the given folders.
 */
public class FolderServerNodesRequest extends D2DRequestMessage {

    private static final long serialVersionUID = 100L;

    private final FolderInfo[] folderInfos;

    public FolderServerNodesRequest(String requestCode, FolderInfo[] folderInfos) {
        super(requestCode);
        this.folderInfos = folderInfos;
    }

    public FolderInfo[] getFolderInfos() {
        return folderInfos;
    }
}
