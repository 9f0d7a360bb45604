package de.prinonor.powerfolder.light;

import java.util.Date;

/**
 * A directory of a folder. The directory with the empty relative name is the folder's base
 * directory.
 */
public class DirectoryInfo extends FileInfo {

    private static final long serialVersionUID = 1L;

    protected DirectoryInfo(FolderInfo folderInfo, String relativeName, String oid,
        MemberInfo modifiedBy, AccountInfo modifiedByAccount, Date modifiedDate, int version,
        boolean deleted, String tags)
    {
        super(folderInfo, relativeName, oid, 0, modifiedBy, modifiedByAccount, modifiedDate, version,
            deleted, null, tags);
    }

    @Override
    public boolean isDiretory() {
        return true;
    }

    @Override
    public boolean isBaseDirectory() {
        return getRelativeName().isEmpty();
    }
}
