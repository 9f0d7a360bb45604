package de.prinonor.ikarus;

import de.prinonor.powerfolder.light.FolderInfo;

import java.util.Collection;

/**
 * The malware scan service of one server. Other servers of the cluster call it remotely to have
 * the folders of an account scanned in full.
 */
public interface IKARUSService {

    /**
     * Queues every file of the given folders for a scan.
     */
    void queueForScan(Collection<FolderInfo> folderInfos);
}
