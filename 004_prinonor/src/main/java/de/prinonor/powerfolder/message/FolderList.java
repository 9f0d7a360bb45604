package de.prinonor.powerfolder.message;

import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.light.FolderInfo;

import java.util.Arrays;

/**
 * The folders a node has, as it tells the nodes it connects to.
 */
public class FolderList extends Message {

    private static final long serialVersionUID = 100L;

    public final FolderInfo[] folders;

    public FolderList(FolderInfo[] folders) {
        this.folders = folders != null ? folders.clone() : new FolderInfo[0];
    }

    /**
     * @param foInfo
     *            the folder
     * @param node
     *            the node that sent this list
     * @return true if the node listed the folder
     */
    public boolean contains(FolderInfo foInfo, Member node) {
        return Arrays.asList(folders).contains(foInfo);
    }

    @Override
    public String toString() {
        return "FolderList of " + folders.length + " folders";
    }
}
