package de.prinonor.powerfolder.light;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Entity;
import javax.persistence.Id;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.disk.Folder;

/**
 * The identity of a folder: its id and name. Equal if the ids are equal. A folder's meta folder
 * (where the program keeps data about the folder) has the id of the folder with the prefix
 * {@link #METAFOLDER_ID_PREFIX}.
 */
@Entity
public class FolderInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String METAFOLDER_ID_PREFIX = "meta|";
    /** A subfolder shared on its own has the id "&lt;parent id&gt;/&lt;relative path&gt;". */
    public static final String SUBFOLDER_SEPARATOR = "/";

    @Id
    public String id;
    public String name;
    private int version;
    private transient boolean lookupInstance;

    protected FolderInfo() {
        // For persistence
    }

    public FolderInfo(String name, String id) {
        this.name = name;
        this.id = id;
    }

    public FolderInfo(String name, String id, int version) {
        this(name, id);
        this.version = version;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * @return the name shown to users: the name of the folder that a meta folder belongs to.
     */
    public String getLocalizedName() {
        return name;
    }

    public int getVersion() {
        return version;
    }

    public boolean isMetaFolder() {
        return id != null && id.startsWith(METAFOLDER_ID_PREFIX);
    }

    /**
     * @return true if this is a subfolder of another folder, shared on its own.
     */
    public boolean isSubFolder() {
        return id != null && id.contains(SUBFOLDER_SEPARATOR);
    }

    /**
     * @return true if this instance only stands for a folder by id, to look it up.
     */
    public boolean isLookupInstance() {
        return lookupInstance;
    }

    void setLookupInstance(boolean lookupInstance) {
        this.lookupInstance = lookupInstance;
    }

    /**
     * @return the folder with this id that this node has joined, or null.
     */
    public Folder getFolder(Controller controller) {
        return controller.getFolderRepository().getFolder(this);
    }

    /**
     * @return the one shared instance of equal folder infos.
     */
    public FolderInfo intern() {
        return intern(false);
    }

    /**
     * @param replace
     *            replaces the shared instance with this one (e.g. after a rename)
     */
    public FolderInfo intern(boolean replace) {
        return FolderInfoFactory.intern(this, replace);
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof FolderInfo && Objects.equals(id, ((FolderInfo) o).id);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

    @Override
    public String toString() {
        return "Folder '" + name + "'";
    }
}
