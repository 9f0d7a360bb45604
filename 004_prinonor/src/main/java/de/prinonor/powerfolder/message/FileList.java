package de.prinonor.powerfolder.message;

import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FolderInfo;

/**
 * The files of a folder that a node has. A long list is sent in parts: this one tells how many
 * more follow.
 */
public class FileList extends Message {

    private static final long serialVersionUID = 100L;

    private final FolderInfo folder;
    private final FileInfo[] files;
    private final int nFollowingDeltas;

    public FileList(FolderInfo folder, FileInfo[] files, int nFollowingDeltas) {
        this.folder = folder;
        this.files = files.clone();
        this.nFollowingDeltas = nFollowingDeltas;
    }

    @Override
    public String toString() {
        return "FileList of " + folder + ": " + files.length + " files, "
            + nFollowingDeltas + " more parts follow";
    }
}
