package de.prinonor.powerfolder.light;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.util.IdGenerator;
import de.prinonor.powerfolder.util.Reject;

/**
 * Creates folder infos and keeps one shared instance per folder id.
 */
public final class FolderInfoFactory {

    private static final Map<String, FolderInfo> INSTANCES = new ConcurrentHashMap<>();

    private FolderInfoFactory() {
    }

    static FolderInfo intern(FolderInfo info, boolean replace) {
        if (info.id == null) {
            return info;
        }
        FolderInfo existing = INSTANCES.get(info.id);
        if (existing != null && !existing.isLookupInstance() && !replace) {
            return existing;
        }
        if (!info.isLookupInstance()) {
            INSTANCES.put(info.id, info);
        }
        return info;
    }

    /**
     * @return the known folder info of the id, or one that only stands for it.
     */
    public static FolderInfo lookupInstance(String id) {
        Reject.ifBlank(id, "Folder id is blank");
        FolderInfo known = INSTANCES.get(id);
        if (known != null) {
            return known;
        }
        FolderInfo info = new FolderInfo(null, id);
        info.setLookupInstance(true);
        return info;
    }

    /**
     * @return the folder info of the id and name (shared if known under the same name).
     */
    public static FolderInfo lookupInstance(String id, String name) {
        Reject.ifBlank(id, "Folder id is blank");
        FolderInfo known = INSTANCES.get(id);
        if (known != null && known.name != null && known.name.equals(name)) {
            return known;
        }
        return new FolderInfo(name, id).intern(known == null || known.isLookupInstance());
    }

    /**
     * @return a new folder with a new unique id.
     */
    public static FolderInfo newTopFolder(String name) {
        return newTopFolder(IdGenerator.makeId(), name);
    }

    public static FolderInfo newTopFolder(String id, String name) {
        Reject.ifBlank(name, "Folder name is blank");
        return new FolderInfo(name, id).intern(true);
    }

    /**
     * @return a new folder named after the parent folder and the name.
     */
    public static FolderInfo newTopFolder(FolderInfo parent, String name) {
        return newTopFolder(parent.getName() + " - " + name);
    }

    /**
     * @return the folder info of a folder that exists already (e.g. read from the database).
     */
    public static FolderInfo unmarshallExistingTopFolder(String id, String name, int version) {
        return new FolderInfo(name, id, version).intern(true);
    }

    /**
     * @return the same folder under the new name.
     */
    public static FolderInfo rename(FolderInfo info, String newName) {
        return new FolderInfo(newName, info.id, info.getVersion() + 1).intern(true);
    }

    /**
     * @return the info of the folder.
     */
    public static FolderInfo copyFrom(Folder folder) {
        return new FolderInfo(folder.getName(), folder.getId()).intern();
    }

    /**
     * @return a new folder for the backup of the named folder of the account.
     */
    public static FolderInfo backupFolderOfAccount(String folderName, AccountInfo account) {
        return newTopFolder(folderName + " (" + account.getUsername() + ")");
    }
}
