/*
 * Part of the plain stand-in for the file-transfer engine: the server runs as a single node, so
 * no file is ever transferred to or from another node.
 */
package de.prinonor.powerfolder.transfer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.light.FileInfo;

/**
 * The downloads of one file from its sources.
 */
public class DownloadManager {

    private final FileInfo fileInfo;
    private final Map<Member, Download> sources = new ConcurrentHashMap<>();
    private volatile boolean aborted;

    public DownloadManager(FileInfo fileInfo) {
        this.fileInfo = fileInfo;
    }

    public FileInfo getFileInfo() {
        return fileInfo;
    }

    /**
     * @return the download from the node, or null.
     */
    public Download getSourceFor(Member member) {
        return sources.get(member);
    }

    public void abortAndCleanup() {
        aborted = true;
        sources.clear();
    }

    public boolean isAborted() {
        return aborted;
    }
}
