/*
 * Holds the metadata of one stored resource: whether it exists, its creation and modification
 * dates, its length, its content type, and whether it is a directory. The fields are plain and
 * mutable, and isMissing is simply the negation of existing.
 */
package de.prinonor.powerfolder.server.resource;

import java.util.Date;

public class ResourceInfo {
    private boolean existing;
    private Date lastModified;
    private Date created;
    private long length;
    private String contentType;
    private boolean directory;

    public boolean isExisting() {
        return existing;
    }

    public boolean isMissing() {
        return !existing;
    }

    public void setExisting(boolean value) {
        this.existing = value;
    }

    public Date getLastModified() {
        return lastModified;
    }

    public void setLastModified(Date value) {
        this.lastModified = value;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date value) {
        this.created = value;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long value) {
        this.length = value;
    }

    public boolean isDirectory() {
        return directory;
    }

    // Also resets all other attributes
    public void setDirectory(boolean value) {
        this.directory = value;
        this.existing = false;
        this.created = null;
        this.lastModified = null;
        this.length = 0;
        this.contentType = null;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String value) {
        this.contentType = value;
    }
}
