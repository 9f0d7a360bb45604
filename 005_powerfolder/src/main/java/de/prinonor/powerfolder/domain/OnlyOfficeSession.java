/*
 * A persisted record of one ONLYOFFICE view or edit session on a file, storing the folder id and
 * relative name rather than the file object, plus the owning account OID, creation and touch times
 * and a Type. A session counts as active while less than a caller-given time has passed since
 * touchDate, and touch() renews it. The check methods throw SecurityException when the account may
 * not use the session, lacks the needed permission, tries to save in a read-only session or uses
 * an expired one. The Type constants decide whether writing is allowed and which folder permission
 * a session requires.
 */
package de.prinonor.powerfolder.domain;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FileInfoFactory;
import de.prinonor.powerfolder.light.FolderInfoFactory;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.security.Permission;
import de.prinonor.powerfolder.util.IdGenerator;
import de.prinonor.powerfolder.util.Reject;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;

/**
 * A ONLYOFFICE edit/collaboration session holds the info on which file someone
 * is actively working. A session is active until a specific amount of time has
 * passed since the last touch.
 */
@Entity
public class OnlyOfficeSession {

    public static final String PROPERTYNAME_OID = "id";
    public static final String PROPERTYNAME_CREATED = "createdDate";
    public static final String PROPERTYNAME_TOUCHED = "touchedDate";
    public static final String PROPERTYNAME_FOLDER_ID = "folderID";
    public static final String PROPERTYNAME_FILENAME = "relativeName";
    public static final String PROPERTYNAME_ACCOUNT_OID = "accountOID";
    public static final String PROPERTYNAME_TYPE = "type";

    /**
     * Generated by IdGenerator.makeId for each new session.
     */
    @Id
    private String id;
    private Date createdDate;
    private Date touchDate;
    private String folderID;
    @Column(length = 512)
    private String relativeName;
    private String accountOID;
    /**
     * Stored by constant name in column "sessionType", so reordering the constants does not change
     * stored rows, but renaming one does.
     */
    @Column(name = "sessionType")
    @Enumerated(EnumType.STRING)
    private Type type;

    /**
     * No-argument constructor for JPA loading.
     */
    private OnlyOfficeSession() {
    }

    /**
     * Creation and touch time are both set to the same current date through the chained
     * constructors.
     */
    public OnlyOfficeSession(Type type, FileInfo file, String accountOID) {
        this(type, file, accountOID, new Date());
    }

    private OnlyOfficeSession(Type type, FileInfo fInfo, String accountOID,
        Date date) {
        this(type, fInfo, accountOID, date, date);
    }

    public OnlyOfficeSession(Type type, FileInfo file, String accountOID,
        Date createdDate, Date touchedDate) {
        // File, dates and type must be non-null; accountOID is not checked.
        Reject.ifNull(file, "File must not be null.");
        Reject.ifNull(createdDate, "Created date must not be null.");
        Reject.ifNull(touchedDate, "Touched date must not be null.");
        Reject.ifNull(type, "Type must not be null.");
        this.id = IdGenerator.makeId();
        this.createdDate = createdDate;
        this.touchDate = touchedDate;
        // Only the folder id and the relative name are kept, so the file is rebuilt later by
        // createFileInfo.
        this.folderID = file.getFolderInfo().id;
        this.relativeName = file.getRelativeName();
        this.accountOID = accountOID;
        this.type = type;
    }

    public Date getTouchDate() {
        return touchDate;
    }

    public void setTouchDate(Date touchDate) {
        this.touchDate = touchDate;
    }

    /**
     * Renews the session: isActive measures time from this moment.
     */
    public void touch() {
        this.touchDate = new Date();
    }

    public String getId() {
        return id;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public String getRelativeName() {
        return relativeName;
    }

    public String getFolderID() {
        return folderID;
    }

    public String getAccountOID() {
        return accountOID;
    }

    public Type getType() {
        return type;
    }

    /**
     * @param experationTime
     *            the time in ms a session stays active after the last touch
     * @param now
     *            the current date
     * @return true if the session is still active.
     */
    public boolean isActive(long experationTime, Date now) {
        // Strictly less than: touched at 10:00:00 with 600,000 ms expiration, the session is
        // active at 10:09:59 but not at 10:10:00.
        return now.getTime() - touchDate.getTime() < experationTime;
    }

    public boolean isActive(long experationTime) {
        return isActive(experationTime, new Date());
    }

    /**
     * @return the file info for this session.
     */
    public FileInfo createFileInfo() {
        // Builds the file info from the stored folder id and relative name through the factories'
        // lookupInstance.
        return FileInfoFactory.lookupInstance(
            FolderInfoFactory.lookupInstance(folderID), relativeName);
    }

    public FileInfo createFileInfo(Controller controller) {
        // Prefers the FolderInfo of the local folder when the repository has one, otherwise falls
        // back to the id-only lookup.
        Folder folder = controller.getFolderRepository().getFolder(folderID);
        if (folder != null) {
            return FileInfoFactory.lookupInstance(folder.getInfo(),
                relativeName);
        } else {
            return createFileInfo();
        }
    }

    public void checkPermission(Account acc) {
        // Uses the permission this session's Type demands, e.g. read-write for edit sessions.
        checkPermission(acc, type.getPermission(this));
    }

    public void checkPermission(Account acc, Permission perm) {
        // FIXME Necessary? Allow other users add to session?
        if (type != Type.COLLABORATIVE_EDIT && !acc.getOID().equals(accountOID))
        {
            throw new de.prinonor.powerfolder.security.SecurityException(acc
                + " may not use this ONLYOFFICE Session");
        }
        // The permission check runs for every session type, after the owner check.
        if (!acc.hasPermission(perm)) {
            throw new de.prinonor.powerfolder.security.SecurityException(
                "Access denied for " + acc);
        }
    }

    public void checkWriteAllowed() {
        // Only USER_VIEW is created with writeAllowed false, so saving is refused for view
        // sessions.
        if (!getType().isWriteAllowed()) {
            throw new de.prinonor.powerfolder.security.SecurityException(
                "Read-Only session does not permit saving files");
        }
    }

    public void checkActive(long experationTime) {
        // Uses the current time; any session whose last touch is at least experationTime ms old is
        // rejected.
        if (!isActive(experationTime)) {
            throw new de.prinonor.powerfolder.security.SecurityException(
                "ONLYOFFICE Session expired: " + id);
        }
    }

    // Object's general behavior ***********************************************

    @Override
    public String toString() {
        return "OnlyOfficeSession{" + "id='" + id + '\'' + ", folderID='"
            + folderID + '\'' + ", relativeName='" + relativeName + '\''
            + ", accountOID='" + accountOID + '\'' + ", createdDate="
            + createdDate + ", touchDate=" + touchDate + ", type=" + type + '}';
    }

    // Inner classes ***********************************************************

    public static enum Type {
        /**
         * View sessions need only read permission on the session's folder and do not allow
         * writing.
         */
        USER_VIEW(false) {
            @Override
            public Permission getPermission(OnlyOfficeSession session) {
                return FolderPermission
                    .read(FolderInfoFactory.lookupInstance(session.folderID));
            }
        },
        /**
         * Single-user edit: needs read-write permission and allows writing.
         */
        USER_EDIT(true) {
            @Override
            public Permission getPermission(OnlyOfficeSession session) {
                return FolderPermission.readWrite(
                    FolderInfoFactory.lookupInstance(session.folderID));
            }
        },
        /**
         * Same permission and write access as USER_EDIT, but checkPermission lets accounts other
         * than the owner use it.
         */
        COLLABORATIVE_EDIT(true) {
            @Override
            public Permission getPermission(OnlyOfficeSession session) {
                return FolderPermission.readWrite(
                    FolderInfoFactory.lookupInstance(session.folderID));
            }
        },;

        /**
         * Fixed per constant by the constructor and read by checkWriteAllowed through
         * isWriteAllowed.
         */
        boolean writeAllowed;

        Type(boolean writeAllowed) {
            this.writeAllowed = writeAllowed;
        }

        public boolean isWriteAllowed() {
            return writeAllowed;
        }

        public abstract Permission getPermission(OnlyOfficeSession session);
    }
}
