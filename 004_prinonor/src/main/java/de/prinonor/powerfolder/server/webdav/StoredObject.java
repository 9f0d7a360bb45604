/*
 * A mutable holder that a DavStore fills with what it knows of one resource. Nothing is computed
 * here: each getter returns exactly what its setter last stored.
 */
package de.prinonor.powerfolder.server.webdav;

import java.util.Date;

/**
 * What a {@link DavStore} tells about a resource: directory or file, its dates and length.
 */
public class StoredObject {

    private boolean directory;
    /**
     * Stays null until setCreationDate is called, and lastModified does the same.
     */
    private Date creationDate;
    private Date lastModified;
    /**
     * Zero until set, which is the default of a long field.
     */
    private long contentLength;

    public boolean isDirectory() {
        return directory;
    }

    public void setDirectory(boolean directory) {
        this.directory = directory;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public Date getLastModified() {
        return lastModified;
    }

    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }

    public long getContentLength() {
        return contentLength;
    }

    public void setContentLength(long contentLength) {
        this.contentLength = contentLength;
    }
}
