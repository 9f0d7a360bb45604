package de.prinonor.powerfolder.message.clientserver;

import java.io.Serializable;
import java.util.Date;

/**
 * A share link to a file or folder as clients see it: its id and URL, what it points to and its
 * limits.
 */
public class ShareLinkInfo implements Serializable {

    private static final long serialVersionUID = 100L;

    private final String id;
    private final String url;
    private final String folderId;
    private final String fileRelativePath;
    private final Date expirationDate;
    private final int maxDownloads;
    private final String password;
    private final boolean uploadEnabled;

    /**
     * @param id
     *            the id of the link
     * @param url
     *            the URL of the link at its server
     * @param folderId
     *            the id of the folder of the file
     * @param fileRelativePath
     *            the path of the file in the folder, empty for the folder itself
     * @param expirationDate
     *            the date the link expires, null for never
     * @param maxDownloads
     *            the number of downloads allowed, -1 for no limit
     * @param password
     *            the password of the link, null for none
     * @param uploadEnabled
     *            whether files may be uploaded through the link
     */
    public ShareLinkInfo(String id, String url, String folderId,
        String fileRelativePath, Date expirationDate, int maxDownloads,
        String password, boolean uploadEnabled)
    {
        this.id = id;
        this.url = url;
        this.folderId = folderId;
        this.fileRelativePath = fileRelativePath;
        this.expirationDate = expirationDate;
        this.maxDownloads = maxDownloads;
        this.password = password;
        this.uploadEnabled = uploadEnabled;
    }

    public String getId() {
        return id;
    }

    public String getFolderId() {
        return folderId;
    }

    public String getFileRelativePath() {
        return fileRelativePath;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    public int getMaxDownloads() {
        return maxDownloads;
    }

    public String getPassword() {
        return password;
    }

    public boolean isUploadEnabled() {
        return uploadEnabled;
    }

    @Override
    public String toString() {
        return "ShareLinkInfo " + id + " " + url;
    }
}
