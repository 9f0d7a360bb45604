package de.prinonor.powerfolder.light;

import java.io.Serializable;
import java.nio.file.Path;
import java.util.Date;
import java.util.Objects;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.disk.FolderRepository;
import de.prinonor.powerfolder.disk.Lock;

/**
 * A file of a folder at one version: where it is (folder and relative name with "/"
 * separators), its size, when and by whom it was modified, whether it is deleted. Equal if folder
 * and relative name are equal (ignoring the version); see
 * {@link #isVersionDateAndSizeIdentical(FileInfo)} for the rest.
 */
public class FileInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final FolderInfo folderInfo;
    private final String relativeName;
    private final String oid;
    private final long size;
    private final MemberInfo modifiedBy;
    private final AccountInfo modifiedByAccount;
    private final Date modifiedDate;
    private int version;
    private final boolean deleted;
    private final String hashes;
    private final String tags;
    private long previousSize;
    private boolean reupload;
    private transient boolean lookupInstance;

    protected FileInfo(FolderInfo folderInfo, String relativeName, String oid, long size,
        MemberInfo modifiedBy, AccountInfo modifiedByAccount, Date modifiedDate, int version,
        boolean deleted, String hashes, String tags)
    {
        this.folderInfo = folderInfo;
        this.relativeName = relativeName;
        this.oid = oid;
        this.size = size;
        this.modifiedBy = modifiedBy;
        this.modifiedByAccount = modifiedByAccount;
        this.modifiedDate = modifiedDate;
        this.version = version;
        this.deleted = deleted;
        this.hashes = hashes;
        this.tags = tags;
    }

    void setLookupInstance(boolean lookupInstance) {
        this.lookupInstance = lookupInstance;
    }

    void setPrevious(FileInfo previous) {
        this.previousSize = previous.size;
        this.reupload = previous.size == size && hashes != null && hashes.equals(previous.hashes);
    }

    public FolderInfo getFolderInfo() {
        return folderInfo;
    }

    public String getRelativeName() {
        return relativeName;
    }

    /**
     * @return the last part of the relative name.
     */
    public String getFilenameOnly() {
        int i = relativeName.lastIndexOf('/');
        return i < 0 ? relativeName : relativeName.substring(i + 1);
    }

    /**
     * @return the part of the file name after the last dot, in lower case, or "" if none.
     */
    public String getExtension() {
        String name = getFilenameOnly();
        int i = name.lastIndexOf('.');
        return i <= 0 ? "" : name.substring(i + 1).toLowerCase();
    }

    /**
     * @return the directory that holds this file (the folder's base directory for top files).
     */
    public DirectoryInfo getDirectory() {
        int i = relativeName.lastIndexOf('/');
        return FileInfoFactory.lookupDirectory(folderInfo, i < 0 ? "" : relativeName.substring(0, i));
    }

    public String getOID() {
        return oid;
    }

    public long getSize() {
        return size;
    }

    /**
     * @return the size of the version before this one, 0 if there is none.
     */
    public long getPreviousSize() {
        return previousSize;
    }

    /**
     * @return true if this version has the same content as the one before.
     */
    public boolean isReupload() {
        return reupload;
    }

    public MemberInfo getModifiedBy() {
        return modifiedBy;
    }

    public AccountInfo getModifiedByAccount() {
        return modifiedByAccount;
    }

    public Date getModifiedDate() {
        return modifiedDate;
    }

    public int getVersion() {
        return version;
    }

    public void increaseVersion(int by) {
        version += by;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public String getHashes() {
        return hashes;
    }

    public String getTags() {
        return tags;
    }

    public boolean isDiretory() {
        return false;
    }

    public boolean isFile() {
        return !isDiretory();
    }

    public boolean isBaseDirectory() {
        return false;
    }

    /**
     * @return true if this instance only stands for a file by name, to look it up.
     */
    public boolean isLookupInstance() {
        return lookupInstance;
    }

    public boolean isVersionDateAndSizeIdentical(FileInfo other) {
        return other != null && version == other.version && size == other.size
            && Objects.equals(modifiedDate, other.modifiedDate);
    }

    public Folder getFolder(FolderRepository repository) {
        return repository.getFolder(folderInfo);
    }

    /**
     * @return the file on disk, or null if the folder is not joined.
     */
    public Path getDiskFile(FolderRepository repository) {
        Folder folder = getFolder(repository);
        return folder == null ? null : folder.getDiskFile(this);
    }

    /**
     * @return the version of this file that the folder holds, or null.
     */
    public FileInfo getLocalFileInfo(FolderRepository repository) {
        Folder folder = getFolder(repository);
        return folder == null ? null : folder.getFile(this);
    }

    /**
     * @return the newest version of this file that the folder knows, or null.
     */
    public FileInfo getNewestVersion(Folder folder) {
        return folder.getFile(this);
    }

    public Lock getLock(Controller controller) {
        return controller.getFolderRepository().getLocking().getLock(this);
    }

    public boolean isLocked(Controller controller) {
        return getLock(controller) != null;
    }

    /**
     * Locks the file for the account on this node.
     *
     * @return true if locked, false if it is locked by someone else.
     */
    public boolean lock(Controller controller, AccountInfo account) {
        return controller.getFolderRepository().getLocking()
            .lock(this, controller.getMySelf().getInfo(), account);
    }

    /**
     * @return true if the file was locked.
     */
    public boolean unlock(Controller controller) {
        return controller.getFolderRepository().getLocking().unlock(this);
    }

    public String toDetailString() {
        return (deleted ? "(del) " : "") + toString() + " (v" + version + ", " + size + " bytes, modified "
            + modifiedDate + " by " + (modifiedByAccount != null ? modifiedByAccount : modifiedBy) + ")";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FileInfo)) {
            return false;
        }
        FileInfo other = (FileInfo) o;
        return Objects.equals(folderInfo, other.folderInfo) && Objects.equals(relativeName, other.relativeName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(folderInfo, relativeName);
    }

    @Override
    public String toString() {
        return "[" + (folderInfo != null ? folderInfo.getName() : null) + "]:" + relativeName;
    }
}
