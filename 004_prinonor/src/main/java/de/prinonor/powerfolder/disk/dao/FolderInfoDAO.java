package de.prinonor.powerfolder.disk.dao;

import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.util.db.GenericDAO;

/**
 * Stores the folder infos (raw type: the implementation takes and gives objects).
 */
@SuppressWarnings("rawtypes")
public interface FolderInfoDAO extends GenericDAO {

    FolderInfo findByID(String folderId);

    @Override
    FolderInfo findById(String folderId);

    /**
     * @return a folder of that name, null if there is none.
     */
    FolderInfo findByName(String name);

    /**
     * @return the number of accounts and groups that may access the folder.
     */
    int countMembers(FolderInfo folderInfo);

    /**
     * @return true if the folder has more than one owner.
     */
    boolean hasMultipleOwner(FolderInfo folderInfo);
}
