package de.prinonor.powerfolder.domain;

import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;

import javax.persistence.Entity;
import javax.persistence.Id;

import de.prinonor.powerfolder.Controller;

/**
 * A directory in which the server stores folders. Disabled storage paths take no new folders.
 */
@Entity
public class StoragePath {
    @Id
    private String id;
    private String path;
    private String notes;
    private boolean enabled;

    protected StoragePath() {
        // For hibernate
    }

    public StoragePath(String path) {
        this(path, null);
    }

    public StoragePath(String path, String notes) {
        this.id = UUID.randomUUID().toString();
        this.path = path;
        this.notes = notes;
    }

    public String getID() {
        return id;
    }

    public String getPath() {
        return path;
    }

    public Path getPathObject() {
        return Paths.get(path);
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isDisabled() {
        return !enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * @return true if this is the directory the folders of the server are currently created in
     */
    public boolean isPrimary(Controller controller) {
        return getPathObject().equals(controller.getFolderRepository().getFoldersBasedir());
    }

    /**
     * @return true if the directory exists and can be written, e.g. its drive is mounted
     */
    public boolean isConnected() {
        Path p = getPathObject();
        return Files.isDirectory(p) && Files.isWritable(p);
    }

    /**
     * @return the bytes still free on the drive of this path, 0 if it is not connected
     */
    public long getFreeSpace() {
        FileStore store = getFileStore();
        try {
            return store != null ? store.getUsableSpace() : 0;
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * @return the bytes in use on the drive of this path, 0 if it is not connected
     */
    public long getUsedSpace() {
        FileStore store = getFileStore();
        try {
            return store != null ? store.getTotalSpace() - store.getUnallocatedSpace() : 0;
        } catch (IOException e) {
            return 0;
        }
    }

    private FileStore getFileStore() {
        if (!isConnected()) {
            return null;
        }
        try {
            return Files.getFileStore(getPathObject());
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof StoragePath && ((StoragePath) obj).id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return "StoragePath " + path + (enabled ? "" : " (disabled)");
    }
}
