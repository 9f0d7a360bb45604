/*
 * Keeps a copy of a file's folder id, relative name, version and size as they were when the
 * activity happened, so the record is unaffected by later changes to the file.
 */
package de.prinonor.powerfolder.activity.domain;

import java.io.Serializable;
import java.util.UUID;

import javax.persistence.Entity;
import javax.persistence.Id;

import de.prinonor.powerfolder.light.FileInfo;

/**
 * The file an activity was about: its folder, path, version and size at that time.
 */
@Entity
public class FileActivity implements Serializable {
    private static final long serialVersionUID = 1L;

    @Id
    private String oid;
    private String folderId;
    private String relativeName;
    private int version;
    private long size;

    protected FileActivity() {
        // For hibernate
    }

    /**
     * Copies values from the FileInfo at this moment; a null file or a null folder info throws
     * NullPointerException.
     */
    public FileActivity(FileInfo file) {
        // A new random key for each detail record.
        this.oid = UUID.randomUUID().toString();
        this.folderId = file.getFolderInfo().getId();
        this.relativeName = file.getRelativeName();
        this.version = file.getVersion();
        this.size = file.getSize();
    }

    public String getOID() {
        return oid;
    }

    public String getFolderId() {
        return folderId;
    }

    public String getRelativeName() {
        return relativeName;
    }

    public int getVersion() {
        return version;
    }

    public long getSize() {
        return size;
    }
}
