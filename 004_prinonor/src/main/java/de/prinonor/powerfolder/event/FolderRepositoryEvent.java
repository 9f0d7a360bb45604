/*
 * Event of the folder repository. The repository is the source, the affected folder and, for
 * moves, the previous folder are held alongside it, and the folder's info is captured when the
 * event is built. The two-argument and one-argument constructors leave the unused folders null.
 */
package de.prinonor.powerfolder.event;

import java.util.EventObject;

import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.disk.FolderRepository;
import de.prinonor.powerfolder.light.FolderInfo;

/**
 * An event of the folder repository: the folder concerned and, after a move, the folder before.
 */
public class FolderRepositoryEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    /**
     * Transient, so both folders are null after serialization; folderInfo still identifies the
     * folder.
     */
    private final transient Folder folder;
    private final transient Folder oldFolder;
    private final FolderInfo folderInfo;

    public FolderRepositoryEvent(FolderRepository source) {
        this(source, null, null);
    }

    public FolderRepositoryEvent(FolderRepository source, Folder folder) {
        this(source, folder, null);
    }

    public FolderRepositoryEvent(FolderRepository source, Folder folder, Folder oldFolder) {
        super(source);
        this.folder = folder;
        this.oldFolder = oldFolder;
        // Taken once here, so it reflects the folder at event time and is null for repository-wide
        // events such as maintenance.
        this.folderInfo = folder != null ? folder.getInfo() : null;
    }

    public Folder getFolder() {
        return folder;
    }

    public Folder getOldFolder() {
        return oldFolder;
    }

    public FolderInfo getFolderInfo() {
        return folderInfo;
    }
}
