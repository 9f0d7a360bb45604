/*
 * Data access for FileLink records: lookup and deletion by file, folder, account or filter model.
 * storeFileLinks passes each link to the inherited store one at a time.
 */
package de.prinonor.powerfolder.server.cache;

import de.prinonor.powerfolder.clientserver.FileLinkFilterModel;
import de.prinonor.powerfolder.domain.FileLink;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.util.db.GenericDAO;

import java.util.Collection;
import java.util.List;

public interface FileLinkDAO extends GenericDAO<FileLink> {
    void deleteAll(Collection<FileLink> fileLinks);

    FileLink findByFileInfo(FileInfo fileInfo);
    Collection<FileLink> findAllByFolder(FolderInfo folderInfo);
    Collection<FileLink> findByFolderAndName(FolderInfo folderInfo, String filterName);
    FileLink findFirstByFolder(FolderInfo folderInfo);

    void deleteByAccount(Account account);

    void deleteByFolder(FolderInfo folderInfo);

    void deleteByFileInfo(FileInfo fileInfo);

    Collection<FileLink> findAllByAccount(Account account);
    List<FileLink> findFiltered(FileLinkFilterModel fileLinkFilterModel);

    /**
     * Stores each of the file links.
     */
    default void storeFileLinks(Collection<FileLink> fileLinks) {
        // No batching: if store throws, the loop stops and the links before it have already been
        // passed to store.
        for (FileLink fileLink : fileLinks) {
            store(fileLink);
        }
    }
}
