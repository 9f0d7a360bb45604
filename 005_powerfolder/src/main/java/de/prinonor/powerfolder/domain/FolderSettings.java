/*
 * A persisted entity that holds one folder's storage and access settings: default and web
 * permissions, the server or base path where the folder is stored, archive and sync settings,
 * organization, usage counters and a block counter. createDefaultSettings reads the default
 * permission from the server configuration and hands it to a private constructor, which refuses
 * meta folders and reuses the folder's id as the entity id. The base path is kept both as the
 * persisted string and as a transient Path, which setBasePath refreshes and getBasePath rebuilds
 * lazily after loading. Several setters report whether the value changed, and equals and hashCode
 * cover only id, folder, server and the two permissions.
 */
package de.prinonor.powerfolder.domain;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Constants;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.disk.EncryptedFileSystemUtils;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderStatisticInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.security.AccessMode;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AuditFields;
import de.prinonor.powerfolder.security.Auditable;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Util;

import java.io.Serializable;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.logging.Logger;

import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Transient;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.Index;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;

/**
 * Domain class to describe the storage of a folder. A folder's settings for
 * storage are either managed by a server or are stored in a base directory.
 */
@Entity
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class FolderSettings implements Serializable, Auditable {

    /**
     * Property name strings for the fields below; PROPERTYNAME_ORGANIZATION_ID names the
     * organizationOID field.
     */
    public static final String PROPERTYNAME_ID = "id";
    public static final String PROPERTYNAME_FOLDER = "folder";
    public static final String PROPERTYNAME_DEFAULT_PERMISSION = "defaultPermission";
    public static final String PROPERTYNAME_WEB_PERMISSION = "webPermission";
    public static final String PROPERTYNAME_SERVER = "server";
    public static final String PROPERTYNAME_SYNC_PROFILE = "syncProfile";
    public static final String PROPERTYNAME_BASE_PATH = "basePath";
    public static final String PROPERTYNAME_ORGANIZATION_ID = "organizationOID";
    public static final String PROPERTYNAME_USED_STORAGE = "usedStorage";
    public static final String PROPERTYNAME_ARCHIVED_STORAGE = "archivedStorage";
    public static final String PROPERTYNAME_ITEMS_COUNT = "itemsCount";
    public static final String PROPERTYNAME_BLOCKS = "blocks";

    private static final long serialVersionUID = 100L;

    /**
     * Set from the folder's id in the constructor, so the settings row shares its key with the
     * folder it describes.
     */
    @Id
    private String id;
    @ManyToOne
    @JoinColumn(name = "folderInfo_id")
    private FolderInfo folder;
    /**
     * Either this server or a non-blank basePath makes isStoredInCloud return true;
     * isStoredInFederation also needs this server to report a federated service.
     */
    @ManyToOne
    @JoinColumn(name = "serverInfo_id")
    private ServerInfo server;
    /**
     * Stored through the custom Hibernate type "permissionType"; may be null, as
     * setDefaultPermission allows.
     */
    @Type(type = "permissionType")
    private FolderPermission defaultPermission;
    /**
     * The web permission. Can be null.
     *
     * @see #setWebPermission(FolderPermission)
     */
    @Type(type = "permissionType")
    private FolderPermission webPermission;
    /**
     * Backed by the database index IDX_FOSET_ORG_ID.
     */
    @Index(name = "IDX_FOSET_ORG_ID")
    private String organizationOID;
    /**
     * The base path for the storage.
     */
    private String basePath;
    /**
     * Not persisted, so it is null after loading until getBasePath or setBasePath rebuilds it from
     * basePath.
     */
    @Transient
    private Path theRealPath;
    /**
     * The number of archive versions that this folder keeps
     */
    private int archiveVersions;
    /**
     * The sync profil the folder uses
     */
    private String syncProfile;

    /**
     * Nesting counter: block adds one and unblock removes one, so two block calls need two unblock
     * calls before isBlocked turns false.
     */
    private int blocks;

    /**
     * Storage and item counters start at zero rather than null, but their setters accept null.
     */
    private Long usedStorage = 0L;

    private Long archivedStorage = 0L;

    private Long itemsCount = 0L;

    /**
     * Public and embedded; auditFields() replaces a null value, so the audit setters always have
     * an object to write to.
     */
    @Embedded
    @Fetch(FetchMode.JOIN)
    public AuditFields auditFields = new AuditFields();

    /**
     * No-argument constructor, as JPA needs to instantiate loaded entities.
     */
    protected FolderSettings() {
    }

    /**
     * Custom FolderSettings
     * <p>
     * Construct a custom FolderSettings with the given default permission. The
     * basedir is not set up.
     * <p>
     * IMPORTANT: Use {@link #createDefaultSettings(FolderInfo, Controller)} to
     * create default settings.
     * </p>
     *
     * @param folder
     * @param defaultPermission
     * @throws IllegalArgumentException
     *             if folder is a meta folder
     */
    private FolderSettings(@NotNull FolderInfo folder,
        FolderPermission defaultPermission) {
        // Throws when the folder is a meta folder, before any field is assigned.
        Reject.ifTrue(folder.isMetaFolder(),
            folder + ": Creating folder settings on meta folder not allowed");
        this.id = folder.id;
        this.folder = folder;
        this.defaultPermission = defaultPermission;
    }

    /**
     * Creates the default folder settings.
     * <p>
     * The default permission is taken from the configuration. If the
     * configuration entry is blank, no access is used. If it is malformed or
     * owner, the default value of the entry is used.
     *
     * @param info
     * @param controller
     * @return the folder settings
     */
    public static FolderSettings createDefaultSettings(FolderInfo info,
        Controller controller)
    {
        // Mode starts as the configured entry's default value, so a value that fails to parse
        // still leaves a usable mode; this parse sits outside the try, so the default must name an
        // AccessMode constant.
        AccessMode mode = AccessMode.valueOf(ConfigurationServerEntry.SECURITY_FOLDER_DEFAULT_PERMISSION
            .getDefaultValue());
        String value = ConfigurationServerEntry.SECURITY_FOLDER_DEFAULT_PERMISSION
            .getValue(controller);
        try {
            // An empty or whitespace-only configuration value means no access.
            if (StringUtils.isBlank(value)) {
                mode = AccessMode.NO_ACCESS;
            } else {
                // Case and surrounding spaces are ignored, e.g. " no_access " becomes "NO_ACCESS"
                // and parses to NO_ACCESS.
                mode = AccessMode.valueOf(value.toUpperCase().trim());
            }
            Reject.ifTrue(mode == AccessMode.OWNER,
                "Owner as default permission not allowed");
        } catch (Exception e) {
            Logger.getLogger(FolderSettings.class.getName()).warning(
                "Malformed config entry for default permission: "
                    + ConfigurationServerEntry.SECURITY_FOLDER_DEFAULT_PERMISSION
                        .getConfigKey()
                    + "=" + value + ". Using fallback: " + mode + ". " + e);
        }

        // The chosen mode is bound to this folder as a FolderPermission and becomes the new
        // settings' default permission.
        FolderPermission permission = FolderPermission.get(info, mode);
        FolderSettings settings = new FolderSettings(info, permission);
        return settings;
    }

    public String getId() {
        return id;
    }

    public FolderInfo getFolder() {
        return folder;
    }

    /**
     * Only the reference changes; the id set at construction stays as it was.
     */
    public void setFolder(FolderInfo folder) {
        this.folder = folder;
    }

    /**
     * May be not set at all when {@link #getBasePath()} is set.
     *
     * @return the server or null
     */
    public ServerInfo getServer() {
        return server;
    }

    public void setServer(ServerInfo server) {
        this.server = server;
    }

    /**
     * True when either a non-blank base path or a server is set, e.g. basePath "  " with a null
     * server gives false.
     */
    public boolean isStoredInCloud() {
        return StringUtils.isNotBlank(basePath) || server != null;
    }

    /**
     * @return true if this folder is stored at a federated cloud server.
     */
    public boolean isStoredInFederation() {
        return server != null && server.isFederatedService();
    }

    public FolderPermission getDefaultPermission() {
        return defaultPermission;
    }

    /**
     * Sets the default permission
     *
     * @param defaultPermission
     *            can be null
     */
    public void setDefaultPermission(FolderPermission defaultPermission) {
        this.defaultPermission = defaultPermission;
    }

    /**
     * Returns the web permission. Can be null.
     *
     * @return the web permission
     */
    public FolderPermission getWebPermission() {
        return webPermission;
    }

    /**
     * Sets the web permission. Can be null.
     *
     * @param webPermission
     *            the web permission
     */
    public void setWebPermission(FolderPermission webPermission) {
        this.webPermission = webPermission;
    }

    /**
     * Returns the cached Path, except that a base path ending in the encryption suffix is mapped
     * to its crypto path, computed again on each call.
     */
    public Path getBasePath() {
        // Keep internal path up2date
        if (theRealPath == null && StringUtils.isNotBlank(basePath)) {
            theRealPath = Paths.get(basePath);
        }

        if (basePath != null
            && EncryptedFileSystemUtils.endsWithEncryptionSuffix(Paths.get(basePath)))
            return EncryptedFileSystemUtils
                .getCryptoPath(Paths.get(basePath));

        return theRealPath;
    }

    public boolean setBasePath(String basePath) {
        // Unchanged input returns false and leaves the cached Path alone.
        if (Util.equals(this.basePath, basePath)) {
            return false;
        }
        this.basePath = basePath;
        // The cached Path is replaced at once so the next getBasePath sees the new value; null
        // clears it.
        if (this.basePath != null) {
            theRealPath = Paths.get(this.basePath);
        } else {
            theRealPath = null;
        }
        return true;
    }

    /**
     * @return the stored base path as string, unchanged
     */
    public String getStoragePathAsString() {
        return basePath;
    }

    public int getArchiveVersions() {
        return archiveVersions;
    }

    public boolean setArchiveVersions(int archiveVersions) {
        // Returns false and changes nothing when the count is already set, so callers can use the
        // result to decide whether to save.
        if (this.archiveVersions == archiveVersions) {
            return false;
        }
        this.archiveVersions = archiveVersions;
        return true;
    }

    public String getSyncProfile() {
        return syncProfile;
    }

    public boolean setSyncProfile(String syncProfile) {
        // Same change-detection contract as setArchiveVersions.
        if (Util.equals(this.syncProfile, syncProfile)) {
            return false;
        }
        this.syncProfile = syncProfile;
        return true;
    }

    public String getOrganizationOID() {
        return organizationOID;
    }

    public void setOrganizationOID(String organizationOID) {
        this.organizationOID = organizationOID;
    }

    public FolderStatisticInfo loadStatistic() {
        // Without a base path there is nowhere to read statistics from, so null is returned.
        if (getBasePath() == null) {
            return null;
        }
        // Reads the "FolderStatistic" file inside the system subdirectory under getBasePath, which
        // may be the crypto path for an encrypted base path.
        return FolderStatisticInfo.load(getBasePath()
            .resolve(Constants.POWERFOLDER_SYSTEM_SUBDIR)
            .resolve("FolderStatistic"));
    }

    public Long getUsedStorage() {
        return usedStorage;
    }

    public void setUsedStorage(Long usedStorage) {
        this.usedStorage = usedStorage;
    }

    public Long getArchivedStorage() {
        return archivedStorage;
    }

    public void setArchivedStorage(Long archivedStorage) {
        this.archivedStorage = archivedStorage;
    }

    public Long getItemsCount() {
        return itemsCount;
    }

    public void setItemsCount(Long itemsCount) {
        this.itemsCount = itemsCount;
    }

    public int getBlocks() {
        return blocks;
    }

    public boolean isBlocked() {
        return blocks > 0;
    }

    public void block() {
        blocks++;
    }

    public void unblock() {
        // The guard keeps the counter at zero or above when unblock is called more often than
        // block.
        if (blocks > 0) {
            blocks--;
        }
    }

    @Override
    public String toString() {
        return "FolderSettings " + folder + " stored on: " + server;
    }

    /**
     * Hashes the same five fields that equals compares, so equal settings produce equal hash
     * codes; the storage counters, paths and audit fields are left out.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime
            * result
            + ((defaultPermission == null) ? 0 : defaultPermission.hashCode());
        result = prime * result + ((folder == null) ? 0 : folder.hashCode());
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        result = prime * result + ((server == null) ? 0 : server.hashCode());
        result = prime * result
            + ((webPermission == null) ? 0 : webPermission.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // instanceof also accepts subclasses; two null fields count as equal.
        if (!(obj instanceof FolderSettings)) {
            return false;
        }
        FolderSettings other = (FolderSettings) obj;
        if (defaultPermission == null) {
            if (other.defaultPermission != null) {
                return false;
            }
        } else if (!defaultPermission.equals(other.defaultPermission)) {
            return false;
        }
        if (folder == null) {
            if (other.folder != null) {
                return false;
            }
        } else if (!folder.equals(other.folder)) {
            return false;
        }
        if (id == null) {
            if (other.id != null) {
                return false;
            }
        } else if (!id.equals(other.id)) {
            return false;
        }
        if (server == null) {
            if (other.server != null) {
                return false;
            }
        } else if (!server.equals(other.server)) {
            return false;
        }
        if (webPermission == null) {
            if (other.webPermission != null) {
                return false;
            }
        } else if (!webPermission.equals(other.webPermission)) {
            return false;
        }
        return true;
    }

    // Auditable **************************************************************

    @Override
    public void setCreatedNowBy(Account account) {
        // Goes through auditFields() so a null embedded object is replaced before use.
        auditFields().setCreatedNowBy(account);
    }

    @Override
    public void setModifiedNowBy(Account account) {
        auditFields().setModifiedNowBy(account);
    }

    /**
     * Lazily creates the audit fields when they are null, and returns the same instance
     * afterwards.
     */
    private AuditFields auditFields() {
        if (auditFields == null) {
            auditFields = new AuditFields();
        }
        return auditFields;
    }
}
