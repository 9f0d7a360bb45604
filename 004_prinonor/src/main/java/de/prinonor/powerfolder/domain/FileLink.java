package de.prinonor.powerfolder.domain;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HexFormat;
import java.util.UUID;

import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FileInfoFactory;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.message.clientserver.ShareLinkInfo;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.security.FolderReadWritePermission;
import de.prinonor.powerfolder.util.Base58;

/**
 * A public link to a file (or a directory) of a folder: who created it, what it allows (read,
 * or read/write for uploads), an optional password, an expiry date and a download limit.
 */
@Entity
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class FileLink implements Serializable {
    private static final long serialVersionUID = 1L;

    private static final String LINK_PATH = "/getlink/";
    private static final String DOWNLOAD_PATH = "/dl/";
    private static final int NO_LIMIT = -1;

    @Id
    private String id;
    @ManyToOne
    @JoinColumn(name = "folderInfo_id")
    private FolderInfo folderInfo;
    private String relativeName;
    @Type(type = "permissionType")
    private FolderPermission publicPermission;
    private String password;
    @Temporal(TemporalType.TIMESTAMP)
    private Date expirationDate;
    @Temporal(TemporalType.TIMESTAMP)
    private Date creationDate;
    private int maxDownloads = NO_LIMIT;
    private int downloads;
    @Embedded
    private AccountInfo creator;

    protected FileLink() {
        // For hibernate
    }

    /**
     * @param randomId
     *            true for a random id, false for an id that follows from the file
     */
    public FileLink(FileInfo fileInfo, boolean randomId) {
        this.folderInfo = fileInfo.getFolderInfo();
        this.relativeName = fileInfo.getRelativeName();
        this.id = randomId ? UUID.randomUUID().toString().replace("-", "") : idOf(folderInfo,
            relativeName);
        this.creationDate = new Date();
    }

    private static String idOf(FolderInfo folder, String relativeName) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(
                (folder.getId() + '/' + relativeName).getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(hash, 0, 16);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getId() {
        return id;
    }

    public FolderInfo getFolderInfo() {
        return folderInfo;
    }

    public String getRelativeName() {
        return relativeName;
    }

    /**
     * @return the file of the link, as the folder knows it if the folder is loaded
     */
    public FileInfo getFileInfo(Controller controller) {
        FileInfo lookup = FileInfoFactory.lookupInstance(folderInfo, relativeName);
        Folder folder = folderInfo.getFolder(controller);
        FileInfo known = folder != null ? folder.getFile(lookup) : null;
        return known != null ? known : lookup;
    }

    /**
     * @return the name of the file, without its directories
     */
    public String getDisplayName() {
        int slash = relativeName.lastIndexOf('/');
        return slash >= 0 ? relativeName.substring(slash + 1) : relativeName;
    }

    /**
     * @return the extension of the file in lower case, empty if it has none
     */
    public String getExtension() {
        String name = getDisplayName();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(dot + 1).toLowerCase() : "";
    }

    /**
     * @return what the link allows, null if it allows nothing
     */
    public FolderPermission getPublicPermission() {
        return publicPermission;
    }

    /**
     * @param publicAccessAllowed
     *            false if public access through links is not allowed: the link then allows
     *            nothing
     */
    public void setPublicPermission(FolderPermission permission, boolean publicAccessAllowed) {
        this.publicPermission = publicAccessAllowed ? permission : null;
    }

    public AccountInfo getCreator() {
        return creator;
    }

    public void setCreator(AccountInfo creator) {
        this.creator = creator;
    }

    /**
     * @return the username of the creator, null if unknown
     */
    public String getAccountUsername() {
        return creator != null ? creator.getUsername() : null;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(Date expirationDate) {
        this.expirationDate = expirationDate;
    }

    public boolean isExpired() {
        return expirationDate != null && expirationDate.before(new Date());
    }

    public int getMaxDownloads() {
        return maxDownloads;
    }

    /**
     * @param maxDownloads
     *            the downloads allowed, 0 or less for no limit
     */
    public void setMaxDownloads(int maxDownloads) {
        this.maxDownloads = maxDownloads > 0 ? maxDownloads : NO_LIMIT;
    }

    public int getDownloads() {
        return downloads;
    }

    /**
     * Counts one download through the link.
     */
    public void countDownload() {
        downloads++;
    }

    public boolean isDownloadLimitHit() {
        return maxDownloads > 0 && downloads >= maxDownloads;
    }

    public boolean isPasswordProtected() {
        return password != null && !password.isEmpty();
    }

    /**
     * @param password
     *            the password, null or empty for none
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * @return true if the link has no password or the given one is it
     */
    public boolean isCorrectPassword(String password) {
        return !isPasswordProtected() || this.password.equals(password);
    }

    /**
     * @return the token that stands for the password in URLs
     */
    public String getToken(String password) {
        return Base58.encode((id + password).getBytes(StandardCharsets.UTF_8));
    }

    public boolean isCorrectToken(String token) {
        return isPasswordProtected() && getToken(password).equals(token);
    }

    public String getLinkURI() {
        return LINK_PATH + id;
    }

    /**
     * @return "/dl/ID/": the request context reads the link ID from the segment before the slash
     *         and a name after it, so that a directory link can carry the suffix ".dir"
     */
    public String getDownloadURI() {
        return DOWNLOAD_PATH + id + '/';
    }

    /**
     * @return true if the link gives the file (or a file in the linked directory) to read: it
     *         allows reading, has not expired nor hit its download limit and the password (or
     *         its token) is right
     */
    public boolean hasReadPermissions(Controller controller, String folderId,
        String fileRelativeName, String linkPassword)
    {
        return grants(FolderPermission.read(folderInfo), folderId, fileRelativeName, linkPassword);
    }

    /**
     * @return as {@link #hasReadPermissions}, for changing and uploading files
     */
    public boolean hasWritePermissions(Controller controller, String folderId,
        String fileRelativeName, String linkPassword)
    {
        return grants(FolderPermission.readWrite(folderInfo), folderId, fileRelativeName,
            linkPassword);
    }

    private boolean grants(FolderPermission needed, String folderId, String fileRelativeName,
        String linkPassword)
    {
        if (publicPermission == null || !publicPermission.implies(needed) || isExpired()
            || isDownloadLimitHit()
            || !isCorrectPassword(linkPassword) && !isCorrectToken(linkPassword))
        {
            return false;
        }
        if (!folderInfo.getId().equals(folderId) || fileRelativeName == null) {
            return false;
        }
        return relativeName.isEmpty() || fileRelativeName.equals(relativeName)
            || fileRelativeName.startsWith(relativeName + '/');
    }

    /**
     * @return the link as it is told to clients of the server
     */
    public ShareLinkInfo toShareLinkInfo(ServerInfo server) {
        return new ShareLinkInfo(id, server.getWebUrl() + getLinkURI(), folderInfo.getId(),
            relativeName, expirationDate, maxDownloads, password,
            publicPermission instanceof FolderReadWritePermission);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof FileLink && id.equals(((FileLink) obj).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return "FileLink " + id + " to " + folderInfo + "/" + relativeName;
    }
}
