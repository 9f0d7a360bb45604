package de.prinonor.powerfolder.clientserver;

import java.io.Serializable;
import java.util.Collection;

import de.prinonor.powerfolder.light.FolderInfo;

/**
 * Selects file links by folders and a free query. Null folders select the links of all
 * folders, an empty collection selects none.
 */
public class FileLinkFilterModel implements Serializable {
    private static final long serialVersionUID = 1L;

    private Collection<FolderInfo> folders;
    private String query;

    public Collection<FolderInfo> getFolders() {
        return folders;
    }

    public void setFolders(Collection<FolderInfo> folders) {
        this.folders = folders;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }
}
