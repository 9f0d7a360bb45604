package de.prinonor.powerfolder.disk.dao;

import java.util.Collection;
import java.util.List;

import de.prinonor.powerfolder.light.FileInfo;

/**
 * The files that a folder knows, per domain (the id of the node whose view of the files is asked
 * for; null for this node).
 */
public interface FileInfoDAO {

    /**
     * @return the files that match the criteria, in the order of their relative names.
     */
    List<FileInfo> findFiles(FileInfoCriteria criteria);

    /**
     * Like {@link #findFiles(FileInfoCriteria)}, without checks against the disk.
     */
    List<FileInfo> findFilesFast(FileInfoCriteria criteria);

    Collection<FileInfo> findAllFiles(String domain);

    /**
     * @param path
     *            the relative name of the directory, "" for the base directory
     */
    Collection<FileInfo> findInDirectory(String domain, String path, boolean recursive);

    /**
     * @return the number of files (and directories, if asked) of the domain.
     */
    int count(String domain, boolean includeDirs, boolean excludeDeleted);
}
