/*
 * Implements the server side of the folder service: creating, renaming, replicating, removing and
 * leaving folders, sending invitations, archive and restore handling, file links, folder
 * statistics and moving folder storage between directories. Most public entry points first check
 * the caller through requiresPermission, requiresLogin or requiredAdminPermission, then work on
 * the local FolderRepository and the DAO provider's stores (folder settings, accounts, groups,
 * file links). When a folder is mounted on another cluster server, they call that server's
 * FolderService instead. Directory locations come from buildFolderName, buildFolderPath and
 * createEncryptableFolderDir, driven by the path pattern and storage stickiness settings;
 * encrypted folders get a ".crypto" suffix. The constructor starts a task that rebuilds
 * hostingServers every minute for addRotatingServer, and slow disk work is handed to the IO
 * provider.
 */
package de.prinonor.powerfolder.server.folder;

import de.prinonor.powerfolder.server.account.ServerComponent;
import static de.prinonor.powerfolder.ConfigurationEntry.DEFAULT_ARCHIVE_VERSIONS;
import static de.prinonor.powerfolder.ConfigurationEntry.FOLDER_CREATE_AVOID_DUPES;
import static de.prinonor.powerfolder.ConfigurationEntry.FOLDER_CREATE_USE_EXISTING;
import static de.prinonor.powerfolder.ConfigurationEntry.SECURITY_PERMISSIONS_SHOW_FOLDER_ADMIN;
import static de.prinonor.powerfolder.ConfigurationEntry.SERVER_FEDERATED_SHARING;
import static de.prinonor.powerfolder.ConfigurationEntry.SERVER_FEDERATION_ENABLED;
import static de.prinonor.powerfolder.ConfigurationEntry.SERVER_INVITE_ENABLED;
import static de.prinonor.powerfolder.ConfigurationServerEntry.FILE_LINK_RANDOM_ID_ENABLED;
import static de.prinonor.powerfolder.ConfigurationServerEntry.FOLDERS_DELETE_CONTENTS;
import static de.prinonor.powerfolder.ConfigurationServerEntry.FOLDERS_MOUNT_DYNAMICALLY;
import static de.prinonor.powerfolder.ConfigurationServerEntry.FOLDER_CREATE_ALLOW_ALLCHARS;
import static de.prinonor.powerfolder.ConfigurationServerEntry.FOLDER_CREATE_PATH_PATTERN;
import static de.prinonor.powerfolder.ConfigurationServerEntry.FOLDER_CREATE_PATH_USERNAME;
import static de.prinonor.powerfolder.ConfigurationServerEntry.FOLDER_UPLOAD_FORM_ENABLED;
import static de.prinonor.powerfolder.ConfigurationServerEntry.STORAGE_STICKYNESS_ACCOUNTS;
import static de.prinonor.powerfolder.ConfigurationServerEntry.WEB_PUBLIC_ACCESS_ALLOWED;
import static de.prinonor.powerfolder.util.PathUtils.createEmptyDirectory;
import static de.prinonor.powerfolder.util.PathUtils.isEmptyDir;
import static de.prinonor.powerfolder.util.PathUtils.isSameName;
import static de.prinonor.powerfolder.util.PathUtils.recursiveCopy;
import static de.prinonor.powerfolder.util.PathUtils.recursiveDelete;
import static de.prinonor.powerfolder.util.PathUtils.recursiveDeleteVisitor;
import static de.prinonor.powerfolder.util.PathUtils.recursiveMoveVisitor;
import static de.prinonor.powerfolder.util.StringUtils.isBlank;
import static de.prinonor.powerfolder.util.StringUtils.isEmpty;
import static de.prinonor.powerfolder.util.StringUtils.isNotBlank;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.clientserver.ClusterService;
import de.prinonor.powerfolder.clientserver.FileLinkFilterModel;
import de.prinonor.powerfolder.clientserver.FolderService;
import de.prinonor.powerfolder.clientserver.RemoteCallException;
import de.prinonor.powerfolder.clientserver.SecurityService;
import de.prinonor.powerfolder.clientserver.SendInvitationEmail;
import de.prinonor.powerfolder.disk.EncryptedFileSystemUtils;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.disk.FolderRepository;
import de.prinonor.powerfolder.disk.SyncProfile;
import de.prinonor.powerfolder.domain.FileLink;
import de.prinonor.powerfolder.domain.FolderSettings;
import de.prinonor.powerfolder.domain.Referral;
import de.prinonor.powerfolder.domain.StoragePath;
import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.light.DirectoryInfo;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FileInfoFactory;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderStatisticInfo;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.message.FolderList;
import de.prinonor.powerfolder.message.Invitation;
import de.prinonor.powerfolder.security.AccessMode;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.security.FolderAdminPermission;
import de.prinonor.powerfolder.security.FolderCreatePermission;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.security.Group;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.security.OrganizationAdminPermission;
import de.prinonor.powerfolder.security.SecurityException;
import de.prinonor.powerfolder.server.check.LoginPostWorker;
import de.prinonor.powerfolder.server.quota.FolderQuotaHandler;
import de.prinonor.powerfolder.server.account.AccountBoundRunnable;
import de.prinonor.powerfolder.server.accounts.AccountDAO;
import de.prinonor.powerfolder.server.cache.FolderSettingsDAO;
import de.prinonor.powerfolder.server.cache.ServerServices;
import de.prinonor.powerfolder.server.cluster.exception.MaxFoldersExceededException;
import de.prinonor.powerfolder.server.cluster.InvitationProcessor;
import de.prinonor.powerfolder.server.cluster.RemoteServiceRegistry;
import de.prinonor.powerfolder.server.cluster.ServerPlugin;
import de.prinonor.powerfolder.server.core.FolderPermissionExport;
import de.prinonor.powerfolder.server.federation.FederatedAccountService;
import de.prinonor.powerfolder.server.federation.FederationInvitationSync;
import de.prinonor.powerfolder.server.web.base.WebUrls;
import de.prinonor.powerfolder.server.web.security.SessionAuth;
import de.prinonor.powerfolder.util.ArchiveMode;
import de.prinonor.powerfolder.util.Base58;
import de.prinonor.powerfolder.util.Base64;
import de.prinonor.powerfolder.util.Convert;
import de.prinonor.powerfolder.util.Format;
import de.prinonor.powerfolder.util.IdGenerator;
import de.prinonor.powerfolder.util.LoginUtil;
import de.prinonor.powerfolder.util.PathUtils;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Util;
import de.prinonor.powerfolder.util.VelocityTools;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

/**
 * {@link FolderService} for server.
 *
 * @see FolderService
 */
public class ServerFolderService extends ServerComponent implements
    FolderService
{
    /**
     * Node list of every known server, rebuilt by the constructor's repeating task and read by
     * addRotatingServer. Both sides synchronize on the list itself, so a reader never sees it
     * between clear and refill. Its order follows the DAO's findAll result and sets the rotation
     * order used by addRotatingServer.
     */
    private final List<MemberInfo> hostingServers = new ArrayList<>();

    private static final Logger LOG = Logger
        .getLogger(ServerFolderService.class.getName());

    /**
     * Besides calling the base constructor, schedules the hostingServers refresh: first run with
     * no delay, then every 1000 * 60 = 60,000 ms. Until that first run completes the list is
     * empty, and addRotatingServer then adds nothing.
     */
    public ServerFolderService(Controller controller) {
        super(controller);
        // The whole clear-and-refill runs inside one synchronized block so addRotatingServer
        // cannot index into a partly rebuilt list.
        getController().scheduleAndRepeat(() -> {
            synchronized (hostingServers) {
                hostingServers.clear();
                for (ServerInfo serverInfo : getDAOProvider()
                    .getServerInfoDAO().findAll()) {
                    hostingServers.add(serverInfo.getNode());
                }
            }
        }, 0L, 1000L * 60L);
    }

    // Other public methods ***************************************************

    @Override
    public void createFolder(FolderInfo folderInfo) {
        // Default overload: no sync profile and no custom base path, so the server default profile
        // and the owner-based directory are used; encryption follows the server's "activated and
        // default" setting.
        createFolder(folderInfo, null, null, EncryptedFileSystemUtils
            .isEncryptionActivatedAndDefault(getController()));
    }

    @Override
    public
      void createFolder(FolderInfo folderInfo, SyncProfile syncProfile)
    {
        // Overload with an explicit profile; the folder is placed in the owner-based directory and
        // is never encrypted through this path.
        createFolder(folderInfo, syncProfile, null, false);
    }

    /**
     * Main creation path. Order of checks: name, already-hosted short cut, create permission and
     * quota, folder count, base path or duplicate name, then directory choice, settings,
     * duplicate-path guard and finally repository creation plus permission grant. A duplicate-path
     * hit returns quietly, while quota, count and duplicate-name violations throw.
     */
    @Override
    public
      void createFolder(FolderInfo folderInfo, SyncProfile syncProfile, Path folderBase, boolean secret)
    {
        Reject.ifNull(folderInfo, "Folder is null");
        // Name checks run before the hosting check and before any permission check: a name holding
        // '/' is refused first, then a blank one.
        Reject.ifTrue(folderInfo.getName().contains("/")
            || folderInfo.getName().contains("../"), "Illegal name");
        Reject.ifBlank(folderInfo.getName(), "Folder name must not be blank");

        // A folder already mounted here, or marked hosted in its settings and not suspended for
        // federation, is not created again; the caller only gets the folder permission through the
        // security service. This return happens before the quota and folder count checks below.
        if (isHostedOnThisService(folderInfo)) {
            logFine("Not creating backup for folder. " + folderInfo
                + " already backed up on this service.");
            getService(SecurityService.class)
                    .obtainFolderPermission(folderInfo);
            return;
        }

        // Non-admins may not create folders with zero quota
        Account acc = requiresPermission(FolderCreatePermission.INSTANCE);
        // Admins skip the zero-quota rule. For example, a non-admin whose subscription storage
        // size is 0 gets a SecurityException even if the folder count would allow another folder.
        if (!acc.hasPermission(AdminPermission.INSTANCE)
            && acc.getOSSubscription().getStorageSize() == 0)
        {
            throw new SecurityException(acc.getUsername()
                + " not allowed to create folders with zero quota");
        }

        // Check Maximum folders of account
        if (acc.getMaxFolders() != null
            && acc.getMaxFolders() >= 0
            && acc.getFolders().size() >= acc
                .getMaxFolders())
        {
            // A null or negative maximum means no limit. With a maximum of 5 and 5 folders already
            // on the account, this sixth creation throws.
            throw new MaxFoldersExceededException(acc);
        }

        // A custom base path needs admin rights; the duplicate-name scan in the else branch runs
        // only for the default location.
        if (folderBase != null) {
            // Custom base path: Admin permission required.
            requiredAdminPermission();
        } else {
            // Compares names case-insensitively against every folder charged to the caller, so
            // "Docs" and "docs" clash. The clash only throws when the new folder has no owner yet
            // or the caller owns it; if another account owns it, creation goes on.
            for (FolderInfo other : acc
                .getFoldersCharged())
            {
                if (other.equals(folderInfo)) {
                    // The same folder (equal FolderInfo) is never counted as its own duplicate.
                    continue;
                }
                if (folderInfo.getName()
                    .equalsIgnoreCase(other.getName()))
                {
                    // Same name. Is client owner of same-named folder? Current
                    // imp does not allow duplicate names for folder of the same
                    // user.
                    Account owner = getDAOProvider().getAccountCache()
                        .findOwnerOfFolder(folderInfo);
                    if (owner == null || acc.equals(owner)) {
                        throw new IllegalArgumentException(acc.getUsername()
                            + ": Not creating duplicate " + folderInfo
                            + ": Already got " + other);
                    }
                }
            }
        }

        // With dynamic mounting the stored settings may already name a base path; fs is kept
        // because archive versions and sync profile are taken from it further down.
        FolderRepository repository = getController().getFolderRepository();
        FolderSettings fs = null;
        if (folderBase == null && FOLDERS_MOUNT_DYNAMICALLY
            .getValueBoolean(getController()))
        {
            fs = getDAOProvider().getFolderSettingsDAO()
                .findById(folderInfo.id);
            // Only a stored non-null base path replaces the missing one; otherwise the default
            // directory is computed below.
            if (fs != null && fs.getBasePath() != null) {
                folderBase = fs.getBasePath();
            }
        }

        // Default location: base directory plus the pattern-built name of the owner. If nobody
        // owns the folder yet, the caller's account is used, so the directory carries the caller's
        // username.
        if (folderBase == null) {
            // Where will the folder be created? base dir + user sub dir
            Account o = getDAOProvider().getAccountCache().findOwnerOfFolder(folderInfo);
            if (o == null) {
                // Not owned yet? Anyone could potentially create it. So create
                // it for him/her self.
                o = acc;
            }
            // Depending on configuration this may remove a folder already using the path, reuse an
            // existing directory or create an empty one; see buildFolderPath.
            folderBase = createEncryptableFolderDir(getController(), o, folderInfo, secret);
        } else {
            // Do cleanup: Remove other folder if existing
            Folder oldFolder = repository.findExistingFolder(folderBase);
            // With an explicit or stored base path, a different folder already mounted at that
            // path is removed from the repository first, so the new folder does not share its
            // directory. The same folder found there is left alone.
            if (oldFolder != null && !oldFolder.getInfo().equals(folderInfo)) {
                if (isWarning()) {
                    logWarning("Folder " + oldFolder.getName() + '/'
                        + oldFolder.getId() + " at " + folderBase
                        + ". Replacing it with " + folderInfo.getName() + '/'
                        + folderInfo.getId());
                }
                getController().getFolderRepository().removeFolder(oldFolder,
                    false);
            }
        }

        // Starts from the server defaults; with dynamic mounting and stored settings both values
        // are replaced by the stored ones, the profile only when its field list is not blank.
        int archiveVersions = DEFAULT_ARCHIVE_VERSIONS
            .getValueInt(getController());
        SyncProfile profile = syncProfile == null ? SyncProfile
            .getDefault(getController()) : syncProfile;

        if (FOLDERS_MOUNT_DYNAMICALLY.getValueBoolean(getController())
            && fs != null)
        {
            archiveVersions = fs.getArchiveVersions();
            if (isNotBlank(fs.getSyncProfile())) {
                profile = SyncProfile.getSyncProfileByFieldList(fs
                    .getSyncProfile());
            }
        }

        // Dynamic mounting guard: the settings DAO is searched by the path string. If it belongs
        // to another folder ID, creation stops with a warning and no exception, so callers cannot
        // tell this from success except by the log.
        if (FOLDERS_MOUNT_DYNAMICALLY.getValueBoolean(getController())) {
            // check for duplicates
            FolderSettings fsByName = getDAOProvider()
                .getFolderSettingsDAO().loadByName(folderBase.toString());
            if (fsByName != null && !fsByName.getId().equals(folderInfo.getId()))
            {
                logWarning(
                    "Not creating duplicate " + folderInfo + ". Wanted to create ID:" + folderInfo.getId() + ", is already existing ID:" + fsByName.getId() + " at " + folderBase);
                return; // Duplicate existing
            }
        }

        // Disk-level FolderSettings, a different class from the domain FolderSettings imported
        // above; it bundles path, profile and archive versions for the repository.
        de.prinonor.powerfolder.disk.FolderSettings folderSetting = new de.prinonor.powerfolder.disk.FolderSettings(
            folderBase, profile, archiveVersions);

        Folder folder = repository
            .createFolder(folderInfo, folderSetting);
        // Default excludes are applied right after the repository creates the folder, before
        // permissions are granted.
        folder.addDefaultExcludes();

        // Directly obtain the folder permission on creation
        getService(SecurityService.class).obtainFolderPermission(folderInfo);

        // The log names the creating account and the session source as reported by SessionAuth.
        logInfo("Created new " + folder.getInfo() + ": "
            + folder.getPhysicalDir().toAbsolutePath().toString() + " for "
            + getAccount() + " from " + SessionAuth.describeSource());
    }

    /**
     * Build a account folders directory name. Structure can be set with
     *
     * {@link ConfigurationServerEntry#FOLDER_CREATE_PATH_PATTERN} Values:
     *
     * $usernameprefix stands for the 1st 2 characters of the username
     *
     * $username stands for the username
     *
     * $usernamemd5 stands for the username md5 hashed and base58 encoded
     *
     * $folderidmd5 stands for the folder md5 hashed and base58 encoded
     *
     * $foldernamemd5 stands for the folder's name, md5 hashed and base58
     * encoded
     *
     * $foldername sands for the folder's name
     */
    public static String createFolderDirPath(Controller controller,
        Account account, FolderInfo folderInfo, boolean withFolderId, boolean secure)
    {
        // Builds the relative directory name from buildFolderName, then optionally appends "-"
        // plus the sanitized folder ID and the ".crypto" suffix. Example: name "Docs", ID "X1",
        // both flags true gives "Docs-X1.crypto". correctStoragePath uses both variants as
        // candidate targets.
        String fullPath;
        fullPath = buildFolderName(controller, account, folderInfo);
        if (withFolderId) {
            // Build path: userdir/folder-name-folder-id
            fullPath += '-';
            fullPath += PathUtils.removeInvalidFilenameChars(folderInfo.getId());
        }
        if (secure) {
            fullPath += ".crypto";
        }
        return fullPath;
    }
  
    public static String buildFolderName(Controller controller,
        Account account, FolderInfo folderInfo)
    {
        // Localized name first; the pattern comes from FOLDER_CREATE_PATH_PATTERN unless sticky
        // storage with an account base path applies.
        String nameDir = folderInfo.getLocalizedName();
        String nameDirStructure = FOLDER_CREATE_PATH_PATTERN
            .getValue(controller);
        
        // With sticky storage and an account base path the pattern is forced to "$foldername", so
        // the folder sits directly under the account's own base path without any username part.
        if (STORAGE_STICKYNESS_ACCOUNTS.getValueBoolean(controller)
            && isNotBlank(account.getBasePath()))
        {
            nameDirStructure = "$foldername";
        }
        
        // Fallback chain for a blank name: the localized name stored in the folder info DAO, then
        // the fixed "NO_NAME".
        if (isBlank(nameDir)) {
            FolderInfo folderInfoByDB = ServerServices.getInstance(controller)
                .getFolderInfoDAO().findById(folderInfo.id);
            if (folderInfoByDB != null) {
                nameDir = folderInfoByDB.getLocalizedName();
            }
        }

        if (isBlank(nameDir)) {
            nameDir = "NO_NAME";
        }

        String legalNameDir;
        // With all characters allowed, '-' turns into a path separator, so "Team-Docs" becomes the
        // nested path "Team/Docs"; otherwise invalid filename characters are stripped instead.
        if (FOLDER_CREATE_ALLOW_ALLCHARS.getValueBoolean(controller)) {
            // Allow all chars in folder name, '-' becomes a path separator
            legalNameDir = nameDir.replace('-', '/');
        } else {
            // Make the name a legal file name
            legalNameDir = PathUtils.removeInvalidFilenameChars(nameDir);
        }

        // Migration side effect: while the username flag is false, any call rewrites the stored
        // pattern to "$foldername", removes the flag and saves the config. The local pattern was
        // read above, so this call still uses the value read before the rewrite; later calls see
        // the new one.
        if (!FOLDER_CREATE_PATH_USERNAME.getValueBoolean(controller)) {
            // Auto-migrate old setting
            FOLDER_CREATE_PATH_PATTERN.setValue(controller, "$foldername");
            FOLDER_CREATE_PATH_USERNAME.removeValue(controller);
            LOG.warning("Migrated folder directory settings. new pattern: "
                + FOLDER_CREATE_PATH_PATTERN.getValue(controller));
            controller.saveConfig();
        }

        // A blank username yields an empty string, so username placeholders disappear from the
        // path.
        String username = "";
        if (StringUtils.isNotBlank(account.getUsername())) {
            username = PathUtils.removeInvalidFilenameChars(account
                .getUsername());
        }
        // Prefix takes the first two characters of longer names: "alice" gives "al", while "jo"
        // and "j" are used whole.
        if (username.length() > 2) {
            nameDirStructure = nameDirStructure.replace("$usernameprefix",
                username.substring(0, 2));
        } else {
            nameDirStructure = nameDirStructure.replace("$usernameprefix",
                username);
        }

        // Replacement order matters: $usernamemd5 and $usernameprefix are replaced before
        // $username, and $foldernamemd5 before $foldername. Replacing $username first would turn
        // "$usernamemd5" into "alicemd5".
        nameDirStructure = nameDirStructure.replace("$usernamemd5",
            hashForPath(username));
        nameDirStructure = nameDirStructure.replace("$username", username);

        nameDirStructure = nameDirStructure.replace("$foldernamemd5",
            hashForPath(legalNameDir));
        // The folder ID is hashed as is, without the filename sanitizing applied to the names.
        nameDirStructure = nameDirStructure.replace("$folderidmd5",
            hashForPath(folderInfo.id));

        nameDirStructure = nameDirStructure.replace("$foldername", legalNameDir);

        // After trimming and trailing-slash removal one leading slash is cut, so the result stays
        // relative and resolves under the base directory. Example: "/$username/$foldername" for
        // alice and Docs ends as "alice/Docs".
        nameDirStructure = Util.removeLastSlashFromURI(nameDirStructure.trim());
        if (nameDirStructure.startsWith("/")) {
            nameDirStructure = nameDirStructure.substring(1);
        }

        return nameDirStructure;
    }

    /**
     * @return the path to the folder
     */
    private static Path buildFolderPath(Controller controller, Account account, FolderInfo folderInfo) {
        // Base directory is the repository's folders base, or the account base path when sticky
        // storage applies; the same rule is repeated in encrypt, isStoragePathCorrect and
        // correctStoragePath.
        FolderRepository folderRepository = controller.getFolderRepository();
        Path baseFoldersdir = folderRepository.getFoldersBasedir();

        if (STORAGE_STICKYNESS_ACCOUNTS.getValueBoolean(controller)
            && isNotBlank(account.getBasePath()))
        {
            baseFoldersdir = Paths.get(account.getBasePath());
        }

        Path folderBase = baseFoldersdir
            .resolve(buildFolderName(controller, account, folderInfo));

        // Three modes. AVOID_DUPES: the folder found at the path is replaced by a lookup by the
        // new name, and any result is removed, with its data moved to the deleted area when
        // FOLDERS_DELETE_CONTENTS is set. USE_EXISTING: the path is kept unless the settings DAO
        // maps it to another folder. Otherwise an empty directory is always obtained through
        // createEmptyDirectory.
        if (FOLDER_CREATE_AVOID_DUPES.getValueBoolean(controller)) {
            // Do some cleanup: Remove other folder if existing
            Folder oldFolder = folderRepository
                .findExistingFolder(folderBase);
            if (oldFolder != null) {
                // Check also by name.
                oldFolder = folderRepository
                    .findExistingFolder(folderInfo.getName());
            }
            if (oldFolder != null) {
                LOG.warning("Deleting folder: " + oldFolder + " at "
                    + folderBase + ". Replacing it with " + folderInfo);
                // Removal from the repository happens before the data move, so the folder is no
                // longer active while its files leave the path.
                controller.getFolderRepository().removeFolder(oldFolder, true);
                if (FOLDERS_DELETE_CONTENTS
                    .getValueBoolean(controller))
                {
                    // Move into deleted storage
                    moveToDeletedFolderDir(controller,
                        oldFolder.getInfo(), folderBase);
                }
            }
        } else if (FOLDER_CREATE_USE_EXISTING.getValueBoolean(controller)) {
            // Reuse existing directory unless used by another folder
            FolderSettings fs = ServerServices.getInstance(controller)
                .getFolderSettingsDAO()
                .loadByName(folderBase.toString());
            // The path string is looked up as a settings name; only a mapping to a different
            // folder forces a new empty directory built from the same parent and file name.
            if (fs != null && !fs.getFolder().equals(folderInfo)) {
                // new dir
                folderBase = createEmptyDirectory(folderBase.getParent(),
                    folderBase.getFileName().toString());
                LOG.fine("Using new directory " + folderBase + " for "
                    + folderInfo + ". Found existing folder "
                    + fs.getFolder().getName() + "/" + fs.getFolder().getId()
                    + " @ " + fs.getStoragePathAsString());
            } else {
                // Reused path: nothing is created here, so the directory may not exist yet when
                // returned; the log only fires when it does.
                if (Files.exists(folderBase)) {
                    LOG.fine("Using existing directory " + folderBase
                        + " for " + folderInfo);
                }
            }
        } else {
            // No need to reuse folder. just create empty dir.
            folderBase = createEmptyDirectory(folderBase.getParent(),
                folderBase.getFileName().toString());
        }
        // Returned as absolute path so later comparisons and settings entries do not depend on the
        // working directory.
        return folderBase.toAbsolutePath();
    }

    /**
     * Calculates the location of a new folder by using the
     * {@link ConfigurationServerEntry#FOLDER_CREATE_PATH_PATTERN} in combination
     * with the baseFoldersDir.
     *
     * encrpyted == secure
     */
    public static Path createEncryptableFolderDir(Controller controller, Account account, FolderInfo folderInfo, boolean secure) {
        // build the folderBase
        Path folderBase = buildFolderPath(controller, account, folderInfo);

        // Encrypted case: if the computed directory exists and is empty, it is deleted and the
        // ".crypto" sibling is created in its place. Example: empty "/data/alice/Docs" is removed
        // and "/data/alice/Docs.crypto" created. If the plain directory was missing or not empty,
        // only the returned name gets the suffix and nothing is created here.
        if (secure) {
            // in case of an encrypted folder, we might be able to drop the original folderBase since
            // it is empty due to the generating process (make room for the crypto folder)
            boolean wasEmpty = Files.exists(folderBase) && isEmptyDir(folderBase);
            if (wasEmpty) {
                try {
                    // A failed delete is ignored; the suffixed path is still returned and its
                    // creation is still attempted.
                    Files.delete(folderBase); // delete 'empty' folderBase (must be empty anyway)
                } catch (IOException e) {
                    // ignore
                }
            }
            folderBase = Paths.get(folderBase.toString() + ".crypto");

            if (wasEmpty) {
                try {
                    // Creation errors are swallowed, so the caller may receive a path that does
                    // not exist yet.
                    Files.createDirectory(folderBase);
                } catch (IOException e) {
                    // retry later...
                }
            }
        }

        return folderBase.toAbsolutePath();
    }

    @Override
    public boolean renameFolder(FolderInfo foInfo, String newDirName) {
        Reject.ifNull(foInfo, "FolderInfo is null");
        Reject.ifNull(newDirName, "Name is null");
        // Folder admin is required; the owner lookup feeds the duplicate-name scan over the
        // owner's folders and the log lines.
        Account acc = requiresPermission(FolderPermission.admin(foInfo));
        Account owner = getDAOProvider().getAccountCache().findOwnerOfFolder(foInfo);

        Member source = getCallSource();
        logFine("Trying to rename folder '" + foInfo.getLocalizedName()
            + "'/" + foInfo.getId() + " to '" + newDirName + "'. Member: "
            + (source == null ? "n/a" : source) + ", Account: "
            + (owner == null ? "n/a" : owner));

        // Already same name
        if (newDirName.contains("(") && newDirName.contains(")")
            && (isSameName(foInfo.getName(), newDirName)
                || isSameName(foInfo.getLocalizedName(), newDirName)))
        {
            // Treated as unchanged only when the new name holds both '(' and ')' and isSameName
            // matches the current or localized name; the method then reports success without
            // renaming.
            logWarning("Folder names are same. New name " + newDirName
                + ". Old name " + foInfo.getLocalizedName());
            return true;
        }
        // Is folder name already existing?
        for (FolderInfo otherFolder : acc
            .getFoldersCharged())
        {
            if (otherFolder.equals(foInfo)) {
                continue;
            }
            // Exact, case-sensitive comparison, unlike the case-insensitive check in createFolder.
            // A clash with any other folder charged to the caller returns false rather than
            // throwing.
            if (otherFolder.getName()
                .equals(newDirName))
            {
                logWarning("Folder name already existing. New Name " + newDirName
                    + ". existing name " + otherFolder.getLocalizedName() + " of '"
                    + acc.getUsername() + "'");
                return false;
            }
        }
        // The same scan runs over the owner's charged folders, so a rename by a folder admin
        // cannot clash with the owner's other folders either.
        if (owner != null) {
            for (FolderInfo otherFolder : owner
                .getFoldersCharged())
            {
                if (otherFolder.equals(foInfo)) {
                    continue;
                }
                if (otherFolder.getName()
                    .equals(newDirName))
                {
                    logWarning("Folder name already existing. New Name "
                        + newDirName + ". existing  name "
                        + otherFolder.getLocalizedName() + " of '" + owner.getUsername()
                        + "'");
                    return false;
                }
            }
        }

        // All okay. Do rename now.
        FolderInfo newInfo = getController().getFolderRepository()
            .renameFolder(foInfo, newDirName);
        // Make sure folder info DB gets updates
        getDAOProvider().getFolderInfoDAO().store(newInfo);
        // Make sure account info gets updated
        for (Account aaa : getDAOProvider().getAccountCache()
            .findAllByFolder(foInfo))
        {
            // Every account holding the folder is re-stored after the repository rename, and every
            // group with a folder permission below, so their persisted entries pick up the renamed
            // folder.
            getDAOProvider().getAccountCache().store(aaa);
        }
        // Also in groups
        for (Group group : getDAOProvider()
            .getGroupDAO().findWithFolderPermission(foInfo))
        {
            getDAOProvider().getGroupDAO().store(group);
        }

        // Federation sync only runs when federation and federated sharing are both on and the
        // renamed folder is not suspended in the settings DAO.
        if (SERVER_FEDERATION_ENABLED.getValueBoolean(getController())
            && SERVER_FEDERATED_SHARING.getValueBoolean(getController())
            && !ServerServices.getInstance(getController())
                .getFolderSettingsDAO().isSuspended(newInfo))
        {
            new FederationInvitationSync(getController()).syncFolder(newInfo);
        }

        // The log shows old and new FolderInfo plus the calling device and the owner.
        logInfo(foInfo + ": Renamed to " + newInfo + ". Device: "
            + (source == null ? "n/a" : source) + ", Account: "
            + (owner == null ? "n/a" : owner));
        return true;
    }

    @Deprecated
    @Override
    public void sendInvitationEmail(SendInvitationEmail sendInvitationEmail) {
        // Deprecated wrapper: queues delivery instead of sending immediately.
        sendInvitationEmail(sendInvitationEmail, false);
    }

    @Deprecated
    @Override
    public void sendInvitationEmail(SendInvitationEmail sendInvitationEmail,
                                    boolean sendNow) {
        // Only the wrapped invitation is used; permission checks happen in sendInvitation.
        sendInvitation(sendInvitationEmail.getInvitation(), sendNow);
    }

    @Deprecated
    @Override
    public void inviteUser(Invitation invitation, String userId) {
        // The recipient must equal userId ignoring case; after a login check the invitation is
        // queued through sendInvitation, which does the folder admin check.
        Reject.ifNull(invitation, "Invitation is null!");
        Reject.ifTrue(isEmpty(userId), "User is empty");
        Reject.ifFalse(invitation.getRecipient().equalsIgnoreCase(userId),
                "Recipient mismatch");
        requiresLogin();
        sendInvitation(invitation, false);
    }

    @Override
    public Invitation createInvitation(FolderPermission permission) {
        // Returns null when the folder is not mounted on this server; otherwise the mounted folder
        // builds the invitation for the given permission.
        Folder folder = getController().getFolderRepository()
                .getFolder(permission.getFolder());
        if (folder == null) {
            return null;
        }
        return folder.createInvitation(permission);
    }

    /*
     * Methods for sending/receiving invitations ******************************
     */

    @Override
    public void sendInvitation(Invitation invitation, boolean sendNow) {
        // Order: argument checks, folder admin check, folder-admin-permission filter,
        // invite-enabled check, recipient resolution, delivery, referral record.
        Reject.ifNull(invitation, "Request is null");
        Reject.ifNull(invitation.folder, "Folder info is null");
        Reject.ifBlank(invitation.getRecipient(), "Recipient is blank");
        // Requires folder admin permission
        Account acc = requiresPermission(FolderPermission.admin(invitation.folder));

        FolderPermission permission = invitation.getPermission();
        // Invitations granting FolderAdminPermission are dropped with only a warning while the
        // server hides that permission; the caller receives no exception.
        if (permission instanceof FolderAdminPermission
            && !SECURITY_PERMISSIONS_SHOW_FOLDER_ADMIN
                .getValueBoolean(getController()))
        {
            logWarning("User '" + acc.getUsername()
                + "' tried to set FolderAdminPermission to  Folder '"
                + permission.getFolder().getName()
                + "' although it is disabled to set FolderAdminPermission");
            return;
        }

        // Check if invitation process is active
        if (!SERVER_INVITE_ENABLED.getValueBoolean(getController())
            && !acc.hasPermission(AdminPermission.INSTANCE))
        {
            // With invitations switched off, only server admins may still invite.
            throw new SecurityException("Unable to send invitation to "
                + invitation.getRecipient() + ". Not allowed on this server.");
        }

        InvitationProcessor handler = new InvitationProcessor(getController(),
            invitation, acc);
        // prepareInvitation resolves the invited account; null means the recipient could not be
        // resolved and the call fails with a SecurityException.
        Account invited = handler.prepareInvitation();
        if (invited == null) {
            throw new SecurityException("Unable to send invitation to "
                + invitation.getRecipient());
        }
        // Inviting one's own account is refused after resolution, so an address that maps back to
        // the caller is caught too.
        if (invited.equals(acc)) {
            throw new SecurityException("Unable to invite myself");
        }

        // With sendNow the caller's thread delivers; otherwise delivery runs on the IO provider
        // wrapped in AccountBoundRunnable for the inviting account.
        if (sendNow) {
            handler.deliver();
        } else {
            getController().getIOProvider().startIO(
                new AccountBoundRunnable(acc, handler::deliver));
        }

        // The referral links the invited account's OID to the inviter's OID and is stored right
        // after delivery was run or scheduled, whichever mode applied.
        Referral referral = new Referral(invited.getOID());
        referral.setByOID(acc.getOID());
        getDAOProvider().getServerTokenCache().store(referral);
    }

    /*
     * Helper methods
     */

    /**
     * Hashes a value for use in a directory name.
     */
    private static String hashForPath(String argsToHash) {
        String obfuscate = LoginUtil
            .obfuscate(argsToHash.toCharArray());

        return Base58
            .encode(Util.md5(obfuscate.getBytes(Convert.UTF8)));
    }

    @Override
    public void removeFolder(FolderInfo folderInfo, boolean deleteContent) {
        // Default overload: permissions are always cleaned up.
        removeFolder(folderInfo, deleteContent, true);
    }

    @Override
    public void removeFolder(FolderInfo folderInfo, boolean deleteContent,
        boolean updatePermissions)
    {
        // Only a first gate; the stricter owner, delete-permission or admin decision follows
        // below, and a caller who fails it still reaches the permission cleanup, which then
        // removes only the caller's own access.
        Reject.ifNull(folderInfo, "Folder info is null");
        // This is only a first check. Later more restrictive checks are done.
        Account acc = requiresPermission(FolderPermission.delete(
            folderInfo));
        Folder folder = getController().getFolderRepository()
            .getFolder(folderInfo);
        Runnable onDelete = null;
        // The folder could be mounted on another server than this one
        FolderService remoteService;
        // The settings DAO tells where the folder is mounted. No mapping means local or unmounted;
        // a federated server is never asked to remove; otherwise getHostingService gives the
        // remote service, which is null when it is this server or not connected.
        ServerInfo hostingServer = getHostingServer(folderInfo);

        // Check if on other service or this service
        if (hostingServer == null) {
            logFine("Folder not hosted: " + folderInfo);
            remoteService = null;
        } else if (hostingServer.isFederatedService()) {
            logFine("Folder hosted on another service: " + hostingServer + ' '
                + folderInfo);
            remoteService = null; // Don't remove from federation
        } else {
            remoteService = getHostingService(hostingServer);
        }

        // Do NOT remove the maintenance folder from the server via client
        // conversation
        if (getDAOProvider().getServerFolder().isMaintenanceFolder(folder)) {
            // The maintenance folder cannot be removed through this call, whatever the caller's
            // rights.
            throw new IllegalArgumentException("It's not allowed to remove"
                + " the maintenance folder from the server");
        }

        // Allow account to delete folder if it is the owner or has
        // delete permission.
        boolean isAuthorizedToDelete = acc.hasOwnerPermission(folderInfo)
            || acc.hasPermission(getDeletePermission(folderInfo))
            || acc.hasPermission(AdminPermission.INSTANCE);

        // Authorized when the caller owns the folder, holds the configured delete permission or is
        // a server admin. For calls coming from a client member the security manager re-checks the
        // delete permission once more.
        if (!isAuthorizedToDelete && getCallSource() != null) {
            // Double-check permission thru member if triggered by client.
            isAuthorizedToDelete = getSecurityManager()
                .hasPermission(acc, getDeletePermission(folderInfo));
        }

        logFine(folderInfo
            + ": " + acc + " is allowed to delete? " + isAuthorizedToDelete
            + " from " + SessionAuth.describeSource());

        // Authorized removal: a locally mounted folder is removed from the repository. Only when
        // it is not local and content should go does the hosting server get asked, with
        // updatePermissions false so that permission cleanup stays on this server.
        if (isAuthorizedToDelete) {
            if (folder != null) {
                logInfo(folderInfo + ": Removing. Delete files? "
                    + deleteContent + " @ " + folder.getPhysicalDir()
                    + " deletion triggered by " + acc + " from "
                    + SessionAuth.describeSource());
                getController().getFolderRepository().removeFolder(folder, false);
            } else if (remoteService != null && deleteContent) {
                logFine("Triggering remove of folder " + folderInfo.getName()
                    + ". Delete files? " + true + " @ "
                    + hostingServer.getNode().getNode(getController(), true)
                    + " deletion triggered by " + acc.getUsername() + " from "
                    + SessionAuth.describeSource());

                try {
                    // Pause before the remote call; an interruption ends the whole removal here,
                    // skipping the permission cleanup and the disk task.
                    Thread.sleep(89);
                } catch (InterruptedException e) {
                    return;
                }
                remoteService.removeFolder(folderInfo, true, false);

                if (acc.getOSSubscription().isDisabledUsage()
                    && acc.getFoldersCharged().contains(folderInfo)
                    && !new FolderQuotaHandler(getController())
                    .isWithinQuota(acc))
                {
                    acc.enable(getController());
                    getDAOProvider().getAccountCache().store(acc);
                }
            }

            // When account usage is disabled, the folder is charged to the account and the quota
            // handler reports it outside quota, the account is enabled and stored.
            if (acc.getOSSubscription().isDisabledUsage()
                && acc.getFoldersCharged().contains(folderInfo)
                && !new FolderQuotaHandler(getController()).isWithinQuota(acc))
            {
                acc.enable(getController()); // Make sure the account is enabled
                getDAOProvider().getAccountCache().store(acc);
            }

            // Deleting content clears the stored base path, so a later mount does not reuse the
            // old directory, and drops every file link of the folder.
            if (deleteContent) {
                // Clear base path of folder settings
                FolderSettings fs = getDAOProvider()
                    .getFolderSettingsDAO().findById(folderInfo.id);
                if (fs != null) {
                    fs.setBasePath(null);
                    getDAOProvider().getFolderSettingsDAO().store(fs);
                } else {
                    logFine(folderInfo
                        + ": FolderSettings not found while deleting folder");
                }

                getDAOProvider().getFileLinkDAO()
                    .deleteByFolder(folderInfo);

                // Move to "Deleted"-dir (if configured)
                if (FOLDERS_DELETE_CONTENTS
                    .getValueBoolean(getController()))
                {
                    // Permissions are exported into the folder's own directory before that
                    // directory is moved, so they travel with the data into the deleted area.
                    if (folder != null) {
                        // Export permission
                        new FolderPermissionExport(getDAOProvider())
                            .export(folderInfo, folder.getPhysicalDir());
                    }

                    // The owner is looked up now, before the permission cleanup further down runs,
                    // and captured by the task for the home-directory check.
                    Account owner = getDAOProvider().getAccountCache()
                        .findOwnerOfFolder(folderInfo);
                    // Deferred disk work: data is moved into the deleted area, anything left is
                    // deleted unless the path is a WebDAV folder, and the parent directory goes
                    // when it is named after the owner and is empty. A missing file is ignored;
                    // other IO errors are only logged.
                    onDelete = () -> {
                        if (folder != null) {
                            Path dir = folder.getPhysicalDir();
                            try {
                                // Move files
                                moveToDeletedFolderDir(getController(),
                                    folder.getInfo(), dir);

                                if (Files.exists(dir)
                                    && !PathUtils.isWebDAVFolder(dir))
                                {
                                    recursiveDeleteVisitor(dir);
                                }

                                // Remove empty account home directory
                                Path parent = dir.getParent();
                                // Example: "/data/alice/Docs" with owner "alice" removes
                                // "/data/alice" once it holds nothing else.
                                if (owner != null
                                    && parent != null
                                    && parent.getFileName().toString().equals(
                                    owner.getUsername()) && isEmptyDir(parent))
                                {
                                    Files.delete(parent);
                                }
                            } catch (NoSuchFileException e) {
                                // ignore this
                            } catch (IOException e) {
                                LOG.warning("Unable to delete data of " + folder
                                    + ": " + e);
                            }
                        }
                    };
                }
            }
        }

        // Delete all permissions if requested or user is allowed to
        final AccountDAO accountDAO = getDAOProvider().getAccountCache();
        // Accounts holding the folder are collected before any revocation, so the federation sync
        // at the end still covers every one of them.
        Collection<Account> interestedAccounts = accountDAO
            .findAllByFolder(folderInfo);
        // Without server admin, organization admin of the folder's organization, delete permission
        // or ownership, the caller only loses their own access (a leave). Otherwise every account
        // and group loses access and the settings are deleted.
        if (updatePermissions) {
            FolderSettings folderSettings = getDAOProvider()
                .getFolderSettingsDAO().findById(folderInfo.id);
            if (!acc.hasPermission(AdminPermission.INSTANCE)
                && (folderSettings == null || folderSettings
                    .getOrganizationOID() == null
                    || !acc.hasPermission(new OrganizationAdminPermission(
                        folderSettings.getOrganizationOID())))
                && !acc.hasPermission(getDeletePermission(folderInfo))
                && !acc.hasOwnerPermission(folderInfo))
            {
                // Role-based remove of my own permission and not full 'delete'
                // requested
                acc.revokeAllFolderPermission(
                    folderInfo);
                // Stored right after revocation so the caller's access ends even if the later
                // steps fail.
                accountDAO.store(acc);

                if (SERVER_FEDERATION_ENABLED.getValueBoolean(getController())) {
                    new FederatedAccountService(getController())
                        .sendPermissionChange(acc, folderInfo, AccessMode.NO_ACCESS
                            .toString());
                }
                // Is folder maybe already cross-server and this was the last
                // user? Clean remaining permission and mapping
                if (folderInfo.getFolder(getController()) == null) {
                    // If the folder is not mounted here and no member is left, the settings
                    // mapping is deleted as well, and federation is told with "DELETE".
                    if (getDAOProvider().getFolderInfoDAO()
                        .countMembers(folderInfo) == 0
                        && folderSettings != null)
                    {
                        getDAOProvider().getFolderSettingsDAO()
                            .delete(folderSettings);
                        logInfo("Deleted " + folderSettings);
                        if (SERVER_FEDERATION_ENABLED
                            .getValueBoolean(getController()))
                        {
                            new FederatedAccountService(getController())
                                .sendPermissionChange(acc, folderInfo,
                                    "DELETE");
                        }
                    }
                }
            } else {
                // Clean up folder permissions of the account(s)
                for (Account member : interestedAccounts) {

                    // The old permission is read only for the log line before revoking.
                    FolderPermission p = member.getPermissionFor(folderInfo);
                    member.revokeAllFolderPermission(
                        folderInfo);
                    logFine("Revoked " + p + " from " + member);
                }
                // All changed accounts are stored in one call after the loop.
                accountDAO.storeAll(interestedAccounts
                    .toArray(new Account[0]));

                // Also revoke folder if set by group. otherwise users may still
                // access the folder.
                for (Group group : getDAOProvider()
                    .getGroupDAO().findWithFolderPermission(folderInfo))
                {
                    // Group permissions are revoked as well, otherwise group members would keep
                    // access after the account cleanup.
                    group.revokeAllFolderPermissions(folderInfo);
                    getDAOProvider().getGroupDAO()
                        .store(group);
                    logFine("Revoked access to " + folderInfo + " from group "
                        + group.getName());
                }

                // Remove connection
                if (folderSettings != null) {
                    // Deleting the settings removes the folder-to-server mapping.
                    getDAOProvider().getFolderSettingsDAO()
                        .delete(folderSettings);
                    if (isFine()) {
                        logFine("Deleted " + folderSettings);
                    }
                }

                if (SERVER_FEDERATION_ENABLED.getValueBoolean(getController())) {
                    new FederatedAccountService(getController())
                        .sendPermissionChange(acc, folderInfo,
                            "DELETE");
                }
            }
            // Server settings tied to the folder are deleted in both branches whenever
            // updatePermissions is set.
            getDAOProvider().getServerSettingsDAO().deleteByFolder(
                folderInfo);
        }

        // Execute final task now: Delete folder content on disk
        if (onDelete != null) {
            // Disk work runs on the IO provider only after all database updates above, and only
            // when content deletion with FOLDERS_DELETE_CONTENTS prepared a task.
            getController().getIOProvider().startIO(onDelete);
        }

        // Associate new delete/perm change with accounts
        if (SERVER_FEDERATION_ENABLED.getValueBoolean(getController())) {
            // Syncs federated accounts for the accounts collected before revocation.
            new FederatedAccountService(getController())
                .syncFederatedAccounts(interestedAccounts);
        }
    }

    @Override
    public void leaveFolder(FolderInfo folderInfo) {
        // Same steps as the leave branch of removeFolder, but unconditional: the caller's own
        // permissions go, and the settings mapping goes when the folder is not mounted here and
        // has no members left.
        Reject.ifNull(folderInfo, "Folder info is null");
        // This is only a first check. Later more restrictive checks are done.
        Account acc = requiresPermission(FolderPermission.delete(
            folderInfo));

        final AccountDAO accountDAO = getDAOProvider().getAccountCache();
        FolderSettings folderSettings = getDAOProvider()
            .getFolderSettingsDAO().findById(folderInfo.id);

        // Role-based remove of my own permission and not full 'delete' requested
        acc.revokeAllFolderPermission(folderInfo);
        // Stored before the federation call and the member count, so the count no longer includes
        // the caller.
        accountDAO.store(acc);

        if (SERVER_FEDERATION_ENABLED.getValueBoolean(getController())) {
            new FederatedAccountService(getController())
                .sendPermissionChange(acc, folderInfo, AccessMode.NO_ACCESS.toString());
        }

        // Is folder maybe already cross-server and this was the last user:
        // Clean remaining permission and mapping
        if (folderInfo.getFolder(getController()) == null) {
            if (getDAOProvider().getFolderInfoDAO().countMembers(
                folderInfo) == 0 && folderSettings != null)
            {
                getDAOProvider().getFolderSettingsDAO().delete(folderSettings);
                logInfo("Deleted " + folderSettings);
                if (SERVER_FEDERATION_ENABLED.getValueBoolean(getController())) {
                    new FederatedAccountService(getController())
                        .sendPermissionChange(acc, folderInfo,
                            "DELETE");
                }
            }
        }
    }

    @Override
    public void replicateFolder(FolderInfo folderInfo, int archiveVersions,
        boolean secure)
    {
        // Replication is refused under dynamic mounting and needs server admin; the folder must
        // already have stored settings.
        Reject.ifNull(folderInfo, "Folder is null");
        Reject.ifTrue(FOLDERS_MOUNT_DYNAMICALLY.getValueBoolean(getController()),
            "Replication of folders disallowed with "
                + FOLDERS_MOUNT_DYNAMICALLY.getConfigKey() + "=true");
        requiredAdminPermission();

        FolderSettings fs = getDAOProvider().getFolderSettingsDAO()
            .findById(folderInfo.id);
        Reject.ifNull(fs, "Folder not found");

        // Profile from the stored field list, else the server default; archive versions come from
        // the argument, not from the settings.
        SyncProfile syncProfile = isNotBlank(fs.getSyncProfile())
            ? SyncProfile.getSyncProfileByFieldList(fs.getSyncProfile()) : SyncProfile
            .getDefault(getController());

        Account owner = getDAOProvider().getAccountCache().findOwnerOfFolder(folderInfo);
        // An owner is required because the directory name is built from the owner's account.
        if (owner == null) {
            logWarning(folderInfo
                + ": Unable to replicate to this server. No owner found.");
            throw new IllegalStateException(folderInfo
                + ": Unable to replicate to this server. No owner found.");
        }

        // Where will the folder be created? base dir + user sub dir
        Path folderBase = createEncryptableFolderDir(getController(), owner, folderInfo, secure);
        // The directory is computed for the owner exactly as for a new folder, including the
        // ".crypto" handling when secure is set.
        de.prinonor.powerfolder.disk.FolderSettings folderSetting = new de.prinonor.powerfolder.disk.FolderSettings(
            folderBase, syncProfile, archiveVersions);
        Folder folder = getController().getFolderRepository().createFolder(
            folderInfo, folderSetting);
        logInfo(folder + ": Successfully setup replication triggered by "
            + RemoteServiceRegistry.getCurrentCaller().getNick() + " (encrypted=" + secure + ")"
            + " @ " + folder.getLocalBase().toAbsolutePath());
    }

    private FolderPermission getDeletePermission(FolderInfo folderInfo) {
        // Access mode comes from the configured delete-permission entry, with the entry's default
        // value as the second argument to fromString; the result is tied to the given folder.
        return FolderPermission.get(folderInfo, AccessMode.fromString(
            ConfigurationServerEntry.SECURITY_FOLDER_DELETE_PERMISSION
                .getValue(getController()),
            ConfigurationServerEntry.SECURITY_FOLDER_DELETE_PERMISSION
                .getDefaultValue()));
    }

    @Override
    public SyncProfile getSyncProfile(FolderInfo folderInfo) {
        // Read permission is required. A mounted folder answers directly, stored settings are
        // next, and only a folder unknown to both throws.
        Reject.ifNull(folderInfo, "Folder info is null");
        requiresPermission(FolderPermission.read(
            folderInfo));
        // Test if it's a cached Folder
        Folder folder = getController().getFolderRepository()
            .getFolder(folderInfo);
        if (folder != null) {
            return folder.getSyncProfile();
        }
        FolderSettings settings = getDAOProvider().getFolderSettingsDAO()
            .findById(folderInfo.getId());
        if (settings != null) {
            if (settings.getSyncProfile() != null) {
                return SyncProfile.getSyncProfileByFieldList(settings
                    .getSyncProfile());
            }
            // Settings without a profile yield null, not the server default.
            return null;
        }
        throw new IllegalStateException(folderInfo
            + ": Unable to get sync profile. Folder not found on this server.");
    }

    @Override
    public void setSyncProfile(FolderInfo folderInfo, SyncProfile syncProfile) {
        // Folder admin is required and the folder must be mounted here; a RuntimeException signals
        // otherwise.
        Reject.ifNull(folderInfo, "Folder info is null");
        // AUTH: Requires admin permission.
        requiresPermission(FolderPermission.admin(folderInfo));
        Folder folder = getController().getFolderRepository()
            .getFolder(folderInfo);
        if (folder == null) {
            throw new RuntimeException("Folder not found: "
                + folderInfo.getLocalizedName());
        }
        // No change and no log when the folder already has an equal profile.
        if (folder.getSyncProfile().equals(syncProfile)) {
            return;
        }
        logInfo(folder + ": Setting sync profile to " + syncProfile);
        folder.setSyncProfile(syncProfile);
    }

    @Override
    public void setSyncProfileOfAllFolders(SyncProfile syncProfile) {
        // Server admin only. The maintenance folder is skipped; every other mounted folder gets
        // the profile and is counted even when it already had it.
        Reject.ifNull(syncProfile, "profile is null");
        requiredAdminPermission();

        int changCount = 0;
        for (Folder folder : getController().getFolderRepository()
            .getFolders())
        {
            if (getDAOProvider().getServerFolder().isMaintenanceFolder(folder)) {
                continue;
            }
            folder.setSyncProfile(syncProfile);
            changCount++;
        }
        logInfo("Changed sync profile for " + changCount
            + " folder to " + syncProfile);
        // The config is saved only if at least one folder was touched.
        if (changCount > 0) {
            getController().saveConfig();
        }
    }

    @Override
    public void setDefaultSynchronizedFolder(FolderInfo folderInfo) {
        // Needs only a login; the account stores the choice and then obtains the folder permission
        // through the security service.
        Account account = requiresLogin();
        account.setDefaultSynchronizedFolder(folderInfo);
        getDAOProvider().getAccountCache().store(account);
        getService(SecurityService.class).obtainFolderPermission(folderInfo);
    }

    @Override
    public Collection<MemberInfo> getHostingServers(FolderInfo... folderInfos) {
        // Collects servers into a set, so duplicates collapse: the caller's cluster server, then
        // per folder its mapped cluster server and any connected server members of locally mounted
        // folders.
        Collection<MemberInfo> servers = new HashSet<>();

        // Add server of current account
        Account account = getAccount();
        MemberInfo cloudServer = account != null && account.getServer() != null
            && account.getServer().isClusterServer()
            ? account.getServer().getNode() : null;
        if (cloudServer != null) {
            servers.add(cloudServer);
        }

        // With null varargs and a known caller, the caller's last folder list stands in; empty
        // varargs do not take this fallback.
        if (folderInfos == null
            && RemoteServiceRegistry.getCurrentCaller() != null)
        {
            // Use last folder list of call source.
            FolderList lastFolderList = RemoteServiceRegistry.getCurrentCaller()
                .getLastFolderList();
            folderInfos = lastFolderList != null ? lastFolderList.folders : null;
        }

        // No folders: only the account's server plus one rotated server is returned.
        if (folderInfos == null || folderInfos.length == 0) {
            return addRotatingServer(servers);
        }

        // Obtain all mappings
        String[] folderIds = new String[folderInfos.length];
        // IDs are collected so all settings are fetched in one DAO call.
        for (int i = 0; i < folderIds.length; i++) {
            folderIds[i] = folderInfos[i].id;
        }
        Collection<FolderSettings> settings = getDAOProvider()
            .getFolderSettingsDAO().findByIds(folderIds);
        for (FolderSettings folderSettings : settings) {
            // Only cluster servers are added from mappings; federated or other servers are left
            // out.
            if (folderSettings.getServer() != null
                && folderSettings.getServer().isClusterServer())
            {
                servers.add(folderSettings.getServer().getNode());
            }

            // Insert current online servers
            final Folder folder = getController().getFolderRepository()
                .getFolder(folderSettings.getFolder());
            if (folder != null) {
                for (Member server : folder.getConnectedMembers()) {
                    if (server.isServer()) {
                        servers.add(server.getInfo());
                    }
                }
            }
        }

        // Return all possible hosting servers
        return addRotatingServer(servers);
    }

    /**
     * Adds a second server only when exactly one was found, so the client has a fallback. The next
     * entry after that server in hostingServers is added, wrapping at the end. Any exception is
     * logged and the set returned as it was.
     */
    private Collection<MemberInfo> addRotatingServer(
        Collection<MemberInfo> servers)
    {
        try {
            if (servers.size() != 1) {
                return servers;
            }
            MemberInfo hostingServer = servers.iterator().next();
            synchronized (hostingServers) {
                if (hostingServers.isEmpty()) {
                    return servers;
                }
                // Example with list [A, B, C]: {B} adds C, {C} wraps to A, and a server missing
                // from the list gives index -1 + 1 = 0, adding A. With list [A] and {A} the same A
                // is added again, so the set keeps one entry.
                int idx = hostingServers.indexOf(hostingServer);
                idx++;
                if (idx >= hostingServers.size()) {
                    idx = 0;
                }
                servers.add(hostingServers.get(idx));
                return servers;
            }
        } catch (Exception e) {
            logSevere("Exception while returnHostingServers: " + e, e);
            return servers;
        }
    }

    @Override
    public boolean hasDeletedContents(FolderInfo folderInfo) {
        // Read permission or server admin is required. Folders not hosted on this service report
        // false without looking at files.
        Reject.ifNull(folderInfo, "FolderInfo");
        Account acc = requiresLogin();
        if (!acc.hasPermission(FolderPermission.read(folderInfo))
            && !acc.hasPermission(AdminPermission.INSTANCE))
        {
            throw new SecurityException("Permission denied to " + acc.getUsername() + " to " + folderInfo);
        }

        if (!isHostedOnThisService(folderInfo)) {
            return false;
        }

        Folder folder = folderInfo.getFolder(getController());
        if (folder == null) {
            logWarning(folderInfo
                + " not found on this server. Requested by " + getAccount().getUsername());
            return false;
        }

        // Scans the known files and stops at the first deleted one that still has an archived
        // version.
        for (FileInfo fileInfo : folder.getKnownFiles()) {
            if (fileInfo.isDeleted()
                && folder.getFileArchiver().hasArchivedFileInfo(fileInfo))
            {
                return true;
            }
        }

        return false;
    }

    @Override
    public List<FileInfo> getArchivedFilesInfos(FileInfo fInfo) {
        // Read permission on the file's folder is required; the folder must be mounted here or the
        // Reject fails.
        Reject.ifNull(fInfo, "FileInfo");
        requiresPermission(FolderPermission.read(fInfo.getFolderInfo()));
        Reject.ifNull(fInfo, "FileInfo");

        Folder folder = fInfo.getFolder(getController().getFolderRepository());
        Reject.ifNull(folder,
            "Unable to retrieve versions for file. Folder not found. " + fInfo.toDetailString());
        return folder.getFileArchiver().getArchivedFilesInfos(fInfo);
    }

    @Deprecated
    @Override
    public FileInfo restore(FileInfo aInfo, boolean asNewCopy)
        throws IOException
    {
        // When asNewCopy is false, a versioned name is built by inserting "_K_" plus the version
        // before the last dot: "a/report.pdf" at version 3 becomes "a/report_K_3.pdf". When it is
        // true, null is passed on and the file is restored under its own name.
        String asNewCopyRelativeName = null;
        if (!asNewCopy) {
            int pos = aInfo.getFilenameOnly().lastIndexOf('.');
            String newName = aInfo.getFilenameOnly()
                .substring(0, pos) + "_K_"
                + aInfo.getVersion() + aInfo.getFilenameOnly()
                .substring(pos);
            asNewCopyRelativeName = aInfo.getRelativeName().replace(aInfo.getFilenameOnly(), newName);
        }
        return restore(aInfo, asNewCopyRelativeName);
    }

    @Override
    public FileInfo restore(FileInfo aInfo, String asRelativeName)
        throws IOException
    {
        // A target name containing ".." is refused; restoring needs read-write access on the
        // folder.
        Reject.ifNull(aInfo, "FileInfo");
        if (asRelativeName != null) {
            Reject.ifTrue(asRelativeName.contains(".."), "Relative dirs not allowed");
        }
        requiresPermission(FolderPermission.get(aInfo.getFolderInfo(),
            AccessMode.READ_WRITE));

        Folder folder = aInfo.getFolder(getController().getFolderRepository());
        if (folder == null) {
            logWarning(
                "Unable to restore " + aInfo.toDetailString() + ". Folder not found.");
            return null;
        }

        // Default target is the file's own disk path; a non-blank, different relative name
        // switches to a new copy under the folder's local base.
        Path toFile = aInfo.getDiskFile(getController().getFolderRepository());
        boolean asNewCopy = false;
        if (isNotBlank(asRelativeName)
            && !aInfo.getRelativeName().equals(asRelativeName))
        {
            asNewCopy = true;
            toFile = folder.getLocalBase().resolve(asRelativeName);
        }
        // The folder's current file entry is passed to the archiver only for an in-place restore;
        // a new copy gets null.
        FileInfo remoteFile = asNewCopy ? null : folder.getFile(aInfo);
        boolean restored = folder.getFileArchiver().restore(aInfo, remoteFile, toFile);
        if (!restored) {
            // Not available
            throw new IOException("Unable to restore file " + aInfo.toDetailString() + ". Not found in archive");
        }
        FileInfo restoredInfo;
        if (!asNewCopy) {
            // In place: the original FileInfo is rescanned and the folder's updated entry
            // returned.
            folder.scanChangedFile(aInfo);
            restoredInfo = folder.getFile(aInfo);
        } else {
            // Scan restored/new copy
            MemberInfo member = getCallSource() != null ? getCallSource()
                .getInfo() : null;
            // The new copy records the calling member and a valid account as creator, each null
            // when unknown, and keeps the archived version's OID, hashes and tags.
            Account acc = getAccount();
            AccountInfo accInfo = acc != null && acc.isValid()
                ? acc.createInfo() : null;
            FileInfo ofi = FileInfoFactory.newFile(folder, toFile,
                aInfo.getOID(), member, accInfo, aInfo.getHashes(), false, aInfo.getTags());
            folder.scanChangedFile(ofi);
            restoredInfo = folder.getFile(ofi);
        }

        // Parent directories are scanned too so the restored entry appears in its directory
        // listing.
        folder.scanAllParentDirectories(restoredInfo);

        logFine("Restored file from server archive " + aInfo.toDetailString() + " to " + restoredInfo.toDetailString());
        return restoredInfo;
    }

    @Override
    public void setArchiveMode(FolderInfo folderInfo, int archiveVersions) {
        // Folder admin is required and the folder must be mounted here.
        requiresPermission(FolderPermission.admin(folderInfo));
        Folder folder = folderInfo.getFolder(getController());
        Reject.ifNull(folder, "Unable to set archive setting. Folder not found. " + folderInfo);

        // The old value is read before setting, so archive maintenance runs on the IO provider
        // only when the count actually changed.
        int oldValue = folder.getFileArchiver().getVersionsPerFile();
        folder.setArchiveVersions(archiveVersions);
        if (oldValue != archiveVersions) {
            getController().getIOProvider().startIO(new Runnable() {
                @Override
                public void run() {
                    folder.getFileArchiver().maintain();
                }
            });
        }
    }

    @Override
    public void setArchiveMode(FolderInfo folderInfo, ArchiveMode archiveMode, int archiveHistory) {
        // The archive mode argument is ignored; only the version count is applied.
        setArchiveMode(folderInfo, archiveHistory);
    }

    @Override
    public ArchiveMode getArchiveMode(FolderInfo folderInfo) {
        // Every folder reports FULL_BACKUP regardless of its settings.
        return ArchiveMode.FULL_BACKUP;
    }

    @Override
    public int getVersionsPerFile(FolderInfo folderInfo) {
        // Read permission is required; a mounted folder's archiver answers first, stored settings
        // next, and an unknown folder throws.
        requiresPermission(FolderPermission.read(
            folderInfo));
        // Test if it's a cached Folder
        Folder folder = folderInfo.getFolder(getController());
        if (folder != null) {
            return folder.getFileArchiver().getVersionsPerFile();
        }
        FolderSettings settings = getDAOProvider().getFolderSettingsDAO()
            .findById(folderInfo.getId());
        if (settings != null) {
            return settings.getArchiveVersions();
        }
        throw new IllegalStateException(folderInfo
            + ": Unable to get versions setting. Folder not found on this server.");
    }

    @Override
    public boolean purgeArchive(FolderInfo folderInfo) {
        // Folder admin is required. If the folder is not mounted here, the hosting server is asked
        // unless it is federated or not connected; all these cases return true even when nothing
        // was purged.
        Account acc = requiresPermission(FolderPermission.admin(
            folderInfo));
        // not found on this server
        Folder folder = folderInfo.getFolder(getController());
        if (folder == null) {
            // check remote server
            ServerInfo hostingServer = getHostingServer(folderInfo);
            if (hostingServer == null) {
                logWarning("Folder not found: " + folderInfo.getName() + '/'
                    + folderInfo.getId());
            } else if (hostingServer.isFederatedService()) {
                logInfo("Not purging version history of federation folder "
                    + folderInfo.getLocalizedName() + " @ hosted server "
                    + hostingServer);
            } else {
                FolderService remoteService = getHostingService(hostingServer);
                if (remoteService != null) {
                    remoteService.purgeArchive(folderInfo);
                } else {
                    logFine("Unable to get service on hosting server. Hosting server "
                        + hostingServer.getName() + " not connected.");
                }

            }
            return true;
        }
        try {
            // After a local purge both the caller and the folder's owner are refreshed through
            // LoginPostWorker; an IOException from the purge returns false.
            folder.getFileArchiver().purge();

            new LoginPostWorker(getController()).refreshAccount(acc);
            final Account owner = getDAOProvider().getAccountCache()
                .findOwnerOfFolder(folder.getInfo());
            if (owner != null) {
                new LoginPostWorker(getController()).refreshAccount(owner);
            }
            return true;
        } catch (IOException e) {
            logWarning("Unable to purge archive of " + folderInfo + ". " + e, e);
            return false;
        }
    }

    @Override
    public boolean purgeFromArchive(FileInfo fileInfo) {
        // Single-file variant of purgeArchive with the same remote delegation, refresh steps and
        // return values.
        Account acc = requiresPermission(FolderPermission.admin(
            fileInfo.getFolderInfo()));
        // not found on this server
        Folder folder = fileInfo.getFolderInfo().getFolder(getController());
        if (folder == null) {
            // check remote server
            ServerInfo hostingServer = getHostingServer(fileInfo
                .getFolderInfo());
            if (hostingServer == null) {
                logWarning("Folder not found: "
                    + fileInfo.getFolderInfo().getName() + '/'
                    + fileInfo.getFolderInfo().getId());
            } else if (hostingServer.isFederatedService()) {
                logInfo("Not purging version history of federation folder "
                    + fileInfo.getFolderInfo().getLocalizedName()
                    + " @ hosted server " + hostingServer);
            } else {
                FolderService remoteService = getHostingService(hostingServer);
                if (remoteService != null) {
                    remoteService.purgeFromArchive(fileInfo);
                } else {
                    logFine("Unable to get service on hosting server. Hosting server "
                        + hostingServer.getName() + " not connected.");
                }

            }
            return true;
        }
        try {
            folder.getFileArchiver().purge(fileInfo);

            new LoginPostWorker(getController()).refreshAccount(acc);
            final Account owner = getDAOProvider().getAccountCache()
                .findOwnerOfFolder(folder.getInfo());
            if (owner != null) {
                new LoginPostWorker(getController()).refreshAccount(owner);
            }
            return true;
        } catch (IOException e) {
            logWarning("Unable to purge archive of " + fileInfo + ". " + e, e);
            return false;
        }
    }

    @Override
    public String prepareFileLink(FolderInfo folderInfo, String name,
        String message, char[] password, Date expirationDate)
    {
        // Creates an upload target inside the folder: a fresh directory named after the trimmed,
        // sanitized name plus " (" and a generated ID and ")", e.g. "Inbox (…)", so repeated calls
        // with the same name get separate directories.
        Folder folder = folderInfo.getFolder(getController());
        if (folder == null) {
            logSevere("Can't get Folder for " + folderInfo.getName()
                + " to create FileLink for public upload.");
            return null;
        }

        String cleanedName = PathUtils.removeInvalidFilenameChars(name.trim())
            + " (" + IdGenerator.makeId() + ')';
        Path dir = createEmptyDirectory(folder.getLocalBase().resolve(cleanedName));
        // The directory entry names this server's own node as modifier and has no account.
        FileInfo dummyDirInfo = FileInfoFactory.newFile(folder,
            dir, null, getController().getMySelf().getInfo(), null, null, true, null);
        // Created with no creator and the upload-form flag, so it gets read-write public access
        // when upload forms are enabled.
        FileLink fileLink = createFileLink(dummyDirInfo, null, true);
        if (password != null && password.length > 0) {
            fileLink.setPassword(new String(password));
        }
        if (expirationDate != null) {
            fileLink.setExpirationDate(expirationDate);
        }
        // Stored a second time because createFileLink already stored it before the password and
        // expiration were set.
        getDAOProvider().getFileLinkDAO().store(fileLink);

        // Immediately scan directory for file sync
        folder.scanChangedFile((DirectoryInfo) dummyDirInfo);
        // The new directory is scanned at once so it syncs; the link ID is returned, or null if
        // the folder is not mounted.
        return fileLink.getId();
    }

    @Override
    public boolean isEncrypted(FolderInfo folderInfo) {
        // Server admin only; a folder not mounted here reports true.
        Reject.ifNull(folderInfo, "FolderInfo");
        requiredAdminPermission();
        Folder folder = getController().getFolderRepository().getFolder(folderInfo);
        if (folder == null) {
            return true;
        }
        return EncryptedFileSystemUtils.isCryptoInstance(folder.getLocalBase());
    }

    @Override
    public boolean encrypt(FolderInfo folderInfo, Account account) {
        // Encryption must be active on the server. The target is the account's base directory plus
        // the pattern-built name with ".crypto"; an existing non-empty target aborts with false.
        Reject.ifNull(folderInfo, "FolderInfo");
        Reject.ifNull(account, "Account");
        Reject.ifFalse(EncryptedFileSystemUtils.isEncryptionActivated(getController()),
            "Encrypted storage must be activated on the server");

        FolderRepository repositoy = getController().getFolderRepository();
        Path baseFoldersdir = repositoy.getFoldersBasedir();
        if (STORAGE_STICKYNESS_ACCOUNTS.getValueBoolean(getController())
                && isNotBlank(account.getBasePath())) {
            baseFoldersdir = Paths.get(account.getBasePath());
        }
        Folder folder = repositoy.getFolder(folderInfo);
        if (folder == null) {
            logWarning("Failed to get folder " + folderInfo.getName() + " from user " + account.getUsername() + " for migration to encrypted vault.");
            return false;
        }
        FolderInfo foInfo = folder.getInfo();
        if (!EncryptedFileSystemUtils.isCryptoInstance(folder.getLocalBase())) {
            Path nonEncryptedBase = null;
            try {
                // build the folderBase
                Path folderBase = Paths.get(baseFoldersdir.resolve(buildFolderName(getController(), account, foInfo)).toString() + ".crypto");

                nonEncryptedBase = folderBase;
                // An existing empty target is accepted, a missing one is created before the
                // encrypted file system is requested for it.
                if (Files.exists(folderBase) && !isEmptyDir(folderBase)) {
                    logWarning("Not encrypting folder " + folder.getLocalizedName() + ". The directory " + folderBase + " already exists.");
                    return false;
                }
                if (Files.notExists(folderBase)) {
                    Files.createDirectories(folderBase);
                }
                Path encryptedFS = EncryptedFileSystemUtils.getEncryptedFileSystem(getController(), folderBase);
                // The file system returned for the target must itself be a crypto instance before
                // any data is moved.
                if (!EncryptedFileSystemUtils.isCryptoInstance(encryptedFS)) {
                    throw new IllegalStateException(); // paranoia ;-)
                }
                // moveLocalFolder2 performs the move and needs server admin itself; IO errors
                // before it return false.
                moveLocalFolder2(folder, encryptedFS);
            } catch (IOException e) {
                logSevere("Failed to encrypt folder " + foInfo.getName() + "! NOT moving from " + folder.getLocalBase() + " to " + nonEncryptedBase + " for migration to encrypted vault.");
                return false;
            }

            return true;
        } else {
            logInfo("Folder " + foInfo.getName() + " is already encrypted. No action needed here.");
            // Already encrypted folders return false as well, so false does not by itself mean
            // failure.
            return false;
        }
    }

    @Override
    public boolean isHostedOnThisServer(FolderInfo folderInfo) {
        Reject.ifNull(folderInfo, "FolderInfo");
        // True only when the folder is mounted in this server's repository.
        return folderInfo.getFolder(getController()) != null;
    }

    @Override
    public boolean isHostedOnThisService(FolderInfo folderInfo) {
        Reject.ifNull(folderInfo, "FolderInfo");
        // Hosted on this service means mounted here or marked hosted in the settings DAO, and not
        // suspended there for federation.
        return isHostedInCloud(folderInfo) && !isHostedInFederation(folderInfo);
    }

    @Override
    public boolean isHostedInFederation(FolderInfo folderInfo) {
        Reject.ifNull(folderInfo, "FolderInfo");
        // The suspended flag in the folder settings is what marks federation hosting.
        return getDAOProvider().getFolderSettingsDAO().isSuspended(folderInfo);
    }

    @Override
    public boolean isHostedInCloud(FolderInfo folderInfo) {
        Reject.ifNull(folderInfo, "FolderInfo");
        // Mounted here, or the settings DAO reports it hosted by the cloud.
        return isHostedOnThisServer(folderInfo)
            || getDAOProvider().getFolderSettingsDAO().isHosted(folderInfo);
    }

    @Override
    public boolean isStoredInCloud(FolderInfo info) {
        Reject.ifNull(info, "FolderInfo");
        // Same answer as isHostedInCloud.
        return isHostedInCloud(info);
    }

    @Override
    public String getWebDAVURL(FolderInfo folderInfo) {
        Reject.ifNull(folderInfo, "FolderInfo");

        // Null unless the folder has settings with a server that has a non-blank web URL.
        FolderSettings folderSettings = getDAOProvider().getFolderSettingsDAO()
            .findById(folderInfo.id);
        if (folderSettings == null || folderSettings.getServer() == null
            || StringUtils.isBlank(folderSettings.getServer().getWebUrl()))
        {
            return null;
        }

        String basedUrl = WebUrls.resolveUrl(getController(), "/webdav") + '/';

        // Owner: WebDAV path uses the folder name
        Account account = getAccount();
        // Owners get a name-based path with spaces and backslashes turned into '_', so "My Docs"
        // becomes "My_Docs" before escaping; everyone else gets the Base64-encoded folder ID.
        if (account != null && account.hasOwnerPermission(folderInfo))
        {
            return basedUrl + VelocityTools.escapeXSite(folderInfo.getName()
                    .replace(" ", "_").replace("\\", "_").trim()).replace(" ",
                "_");
        } else {
            return basedUrl + Base64.encodeString(folderInfo.getId());
        }
    }

    @Override
    public String getOwnerDisplayname(FolderInfo folderInfo) {
        // Read permission on the folder is required before the owner name is returned.
        requiresPermission(FolderPermission.read(folderInfo));
        return getDAOProvider().getAccountCache().getFolderOwnerName(folderInfo);
    }

    @Override
    public String getDownloadLink(FileInfo fileInfo) {
        // Both methods share one link per file; one returns its download URI, the other its link
        // URI, each resolved to an absolute URL.
        return toAbsoluteUrl(getOrCreateDownloadLink(fileInfo).getDownloadURI());
    }

    @Override
    public String getFileLink(FileInfo fileInfo) {
        return toAbsoluteUrl(getOrCreateDownloadLink(fileInfo).getLinkURI());
    }

    @Override
    public void removeFileLink(FileInfo fileInfo) {
        // Deleting a missing link is a no-op.
        FileLink fileLink = getDAOProvider().getFileLinkDAO().findByFileInfo(fileInfo);
        if (fileLink != null) {
            getDAOProvider().getFileLinkDAO().delete(fileLink);
        }
    }

    public String getDownloadUrl(FileInfo fileInfo) {
        // Uses the public link variant, which reuses or creates a read-only link without the
        // expiry and download limits of createFileLink.
        FileLink fileLink = getOrCreatePublicLink(fileInfo);
        return toAbsoluteUrl(fileLink.getDownloadURI());
    }

    /**
     * Finds or creates a public read-only FileLink for the given file.
     *
     * @param fileInfo
     *            the file to link
     * @return the link or null if fileInfo is null
     */
    private FileLink getOrCreatePublicLink(FileInfo fileInfo) {
        // An existing link is returned unchanged. A new one gets a random ID when configured,
        // read-only public permission and the current account as creator.
        if (fileInfo == null) {
            return null;
        }
        FileLink fileLink = getDAOProvider().getFileLinkDAO().findByFileInfo(fileInfo);
        if (fileLink == null) {
            if (FILE_LINK_RANDOM_ID_ENABLED.getValueBoolean(getController())) {
                fileLink = new FileLink(fileInfo, true);
            } else {
                fileLink = new FileLink(fileInfo, false);
            }
            fileLink.setPublicPermission(FolderPermission.read(fileInfo.getFolderInfo()), WEB_PUBLIC_ACCESS_ALLOWED.getValueBoolean(getController()));
            fileLink.setCreator(getAccount().createInfo());
            getDAOProvider().getFileLinkDAO().store(fileLink);
            logInfo("Created file link " + fileLink.getId()
                + " for email template to " + fileInfo);
        }
        return fileLink;
    }

    private FileLink getOrCreateDownloadLink(FileInfo fileInfo) {
        // An existing link is returned without further checks; folder admin is required only when
        // a new link has to be created.
        Reject.ifNull(fileInfo, "FileInfo");

        FileLink fileLink = getDAOProvider().getFileLinkDAO().findByFileInfo(fileInfo);
        if (fileLink == null) {
            requiresPermission(FolderPermission.admin(fileInfo.getFolderInfo()));
            return createFileLink(fileInfo, getAccount().createInfo(), false);
        }
        return fileLink;
    }

    /**
     * An existing link for the file is returned unchanged, so none of the defaults below are
     * applied to it.
     */
    private FileLink createFileLink(FileInfo fileInfo, AccountInfo creator, boolean createUploadForm) {
        Reject.ifNull(fileInfo, "FileInfo");
        FileLink fileLink = getDAOProvider().getFileLinkDAO().findByFileInfo(fileInfo);
        if (fileLink == null) {
            if (FILE_LINK_RANDOM_ID_ENABLED.getValueBoolean(getController())) {
                fileLink = new FileLink(fileInfo, true);
            } else {
                fileLink = new FileLink(fileInfo, false);
            }
            fileLink.setCreator(creator);
            // Read-write access is granted only when upload forms are enabled and the caller asked
            // for one; otherwise the link is read-only.
            if (FOLDER_UPLOAD_FORM_ENABLED.getValueBoolean(getController()) && createUploadForm)
            {
                // Upload form for folder, not file
                fileLink.setPublicPermission(FolderPermission.readWrite(fileInfo.getFolderInfo()),
                    WEB_PUBLIC_ACCESS_ALLOWED.getValueBoolean(getController()));
            } else {
                // Download
                fileLink.setPublicPermission(FolderPermission.read(fileInfo.getFolderInfo()),
                    WEB_PUBLIC_ACCESS_ALLOWED.getValueBoolean(getController()));
            }

            // Default expiration date by config
            int leaseDuration = -1;
            // Expiry in days: the default validity if set, else the maximum validity; a value of 0
            // or less sets no expiry.
            if (ConfigurationServerEntry.FILE_LINK_VALIDITY_DEFAULT
                    .hasNonBlankValue(getController()))
            {
                leaseDuration = ConfigurationServerEntry.FILE_LINK_VALIDITY_DEFAULT
                    .getValueInt(getController());
            } else if (ConfigurationServerEntry.FILE_LINK_VALIDITY_MAXIMUM
                    .hasNonBlankValue(getController()))
            {
                leaseDuration = ConfigurationServerEntry.FILE_LINK_VALIDITY_MAXIMUM
                    .getValueInt(getController());
            }
            if (leaseDuration > 0) {
                // 86,400,000 ms per day, minus one millisecond: 7 days gives now + 604,800,000 − 1
                // ms.
                fileLink.setExpirationDate(new Date(new Date().getTime()
                    + 86400000L * leaseDuration - 1));
            }

            // Default max downloads by config
            int maxDownloads = -1;
            // Same precedence for the download limit; -1 is stored when neither entry has a value.
            if (ConfigurationServerEntry.FILE_LINK_MAX_DOWNLOADS_DEFAULT
                    .hasNonBlankValue(getController()))
            {
                maxDownloads = ConfigurationServerEntry.FILE_LINK_MAX_DOWNLOADS_DEFAULT
                    .getValueInt(getController());
            } else if (ConfigurationServerEntry.FILE_LINK_MAX_DOWNLOADS_MAXIMUM
                    .hasNonBlankValue(getController()))
            {
                maxDownloads = ConfigurationServerEntry.FILE_LINK_MAX_DOWNLOADS_MAXIMUM
                    .getValueInt(getController());
            }
            fileLink.setMaxDownloads(maxDownloads);
            getDAOProvider().getFileLinkDAO().store(fileLink);
            if (creator != null) {
                logInfo("Created file link " + fileLink.getId() + " to "
                    + fileInfo + " by " + creator.getUsername());
            } else {
                // Without a creator the log shows the file's directory name instead.
                logInfo("Created file link " + fileLink.getId() + " to "
                    + fileInfo + " by " + fileInfo.getDirectory().getFilenameOnly());
            }
        }
        return fileLink;
    }

    private String toAbsoluteUrl(String urlPart) {
        return WebUrls.resolveUrl(getController(), urlPart);
    }

    @Override
    public long[] calculateSizes(Collection<FolderInfo> foInfos) {
        // Sizes come from the settings DAO for the IDs of the given folders.
        String[] foIds = toFolderIds(foInfos);
        return getDAOProvider().getFolderSettingsDAO().getSizes(foIds);
    }

    @NotNull
    private String[] toFolderIds(@NotNull Collection<FolderInfo> foInfos) {
        // Empty input yields an empty array; otherwise IDs follow the collection's iteration
        // order.
        if (foInfos.isEmpty()) {
            return new String[0];
        }
        String[] foIds = new String[foInfos.size()];
        Iterator<FolderInfo> it = foInfos.iterator();
        for (int i = 0; i < foIds.length && it.hasNext(); i++) {
            FolderInfo foInfo = it.next();
            foIds[i] = foInfo.id;
        }
        return foIds;
    }

    @Override
    public Map<FolderInfo, FolderStatisticInfo> getCloudStatisticInfo(Collection<FolderInfo> folderInfos) {
        // Null or empty input returns an empty map before the login check.
        if (folderInfos == null || folderInfos.isEmpty()) {
            return Collections.emptyMap();
        }
        Account account = requiresLogin();
        String[] folderIds = toFolderIds(folderInfos);
        Map<FolderInfo, FolderStatisticInfo> result = new HashMap<>();
        Collection<FolderSettings> settingsOfHostedFolders = getDAOProvider()
            .getFolderSettingsDAO().findByIds(folderIds);

        // Group folders by connected server
        Map<Member, Collection<FolderInfo>> folders = new HashMap<>();
        for (FolderSettings folderSettings : settingsOfHostedFolders) {
            // One folder without read access fails the whole call with a SecurityException, even
            // if earlier folders passed.
            if (!account.hasReadPermissions(folderSettings.getFolder())
                && !account.hasPermission(AdminPermission.INSTANCE))
            {
                throw new SecurityException("Permission denied to " + account.getUsername());
            }
            Member server = null;
            if (folderSettings.getServer() != null) {
                // Folders hosted by a federated service get no result entry at all.
                if (folderSettings.getServer().isFederatedService()) {
                    // Don't track for foreign servers.
                    continue;
                }
                // The mapped server node, or this server when no server is mapped but the folder
                // is mounted here; other folders keep only their stored statistic.
                server = folderSettings.getServer().getNode()
                    .getNode(getController(), true);
            } else if (folderSettings.getFolder().getFolder(getController()) != null) {
                server = getController().getMySelf();
            }
            // Stored statistic or an empty one, filled with sizes from the settings, goes into the
            // result first; live numbers may replace it below.
            FolderStatisticInfo statInfo = folderSettings.loadStatistic();
            if (statInfo == null) {
                statInfo = new FolderStatisticInfo(folderSettings.getFolder());
            }
            applyStatisticInfo(statInfo, folderSettings);
            result.put(folderSettings.getFolder(), statInfo);

            if (server == null) {
                continue;
            }
            // Groups folders per serving member so each server is asked once.
            Collection<FolderInfo> followerFolders = folders.get(server);
            if (followerFolders == null) {
                followerFolders = new LinkedList<>();
            }
            followerFolders.add(folderSettings.getFolder());
            folders.put(server, followerFolders);
        }

        // Collect results from other followers
        for (Map.Entry<Member, Collection<FolderInfo>> entry : folders.entrySet()) {
            Member server = entry.getKey();
            Collection<FolderInfo> followerFolders = entry.getValue();
            Map<FolderInfo, FolderStatisticInfo> remoteStatistics;
            // Local folders are answered directly; results from a server overwrite the stored
            // entries for its folders.
            if (server.isMySelf()) {
                remoteStatistics = getLocalStatisticInfo(followerFolders);
                result.putAll(remoteStatistics);
                continue;
            }
            try {
                FolderService remoteFolderService = RemoteServiceRegistry
                    .getServiceOnMember(getController(), server, FolderService.class);
                remoteStatistics = remoteFolderService.getLocalStatisticInfo(followerFolders);
                result.putAll(remoteStatistics);
            } catch (RemoteCallException e) {
                logFine("Unable to retrieve folder stats from " + server.getNick()
                    + " for " + followerFolders.size() + " folders. " + e.getCause().getMessage());
                logFiner(e);
            } catch (Exception e) {
                logWarning("Unable to retrieve folder stats from " + server.getNick()
                        + " for " + followerFolders.size() + " folders. " + e);
                logFiner(e);
            }
        }

        return result;
    }

    /**
     * Missing stored values become -1 for archive size, total size and file count.
     */
    private void applyStatisticInfo(@NotNull FolderStatisticInfo statInfo,  @NotNull FolderSettings folderSettings) {
        statInfo.setArchiveSize(folderSettings.getArchivedStorage() != null ? folderSettings
                    .getArchivedStorage() : -1L);

        statInfo.setTotalSize(folderSettings.getUsedStorage() != null ? folderSettings
                        .getUsedStorage() : -1L);

        statInfo.setTotalFilesCount(folderSettings.getItemsCount() != null ? folderSettings
                        .getItemsCount() : -1);
    }

    @Override
    public Map<FolderInfo, FolderStatisticInfo> getLocalStatisticInfo(
        Collection<FolderInfo> foInfos)
    {
        // Read access or admin is required for each folder, else the whole call fails. Folders not
        // mounted here, or without statistics, are left out of the map.
        Map<FolderInfo, FolderStatisticInfo> result = new HashMap<>(foInfos
            .size());
        Account account = requiresLogin();
        for (FolderInfo folderInfo : foInfos) {
            if (!account.hasReadPermissions(folderInfo)
                && !account.hasPermission(AdminPermission.INSTANCE))
            {
                throw new SecurityException("Permission denied to " + account.getUsername());
            }
            Folder folder = folderInfo.getFolder(getController());
            if (folder == null) {
                continue;
            }
            FolderStatisticInfo statInfo = folder.getStatistic().getInfo();
            if (statInfo == null) {
                continue;
            }
            FolderSettings settings = getDAOProvider()
                .getFolderSettingsDAO().findById(folderInfo.id);

            applyStatisticInfo(statInfo, settings);
            result.put(folderInfo, statInfo);
        }
        return result;
    }

    /**
     * @param controller
     * @param folderInfo
     * @param localBase
     *            the base to move away
     * @return the new basedir
     */
    public static Path moveToDeletedFolderDir(Controller controller, FolderInfo folderInfo, Path localBase) {
        // Finds the storage path containing localBase, else falls back to the repository base with
        // a warning. Example: base "/data", localBase "/data/alice/Docs" and a deleted-dir setting
        // of "trash" target "/data/trash/alice/Docs".
        Reject.ifTrue(EncryptedFileSystemUtils.isCryptoInstance(localBase), "CryptoPaths not allowed.");
        Reject.ifNull(localBase, "Local base is null");

        Path baseFoldersDir = null;
        for (StoragePath storagePath : ServerServices.getInstance(controller)
            .getServerMaintenance().findAll()) {
            Path thisPath = storagePath.getPathObject();
            if (localBase.startsWith(thisPath)) {
                baseFoldersDir = thisPath;
                break;
            }
        }
        if (baseFoldersDir == null) {
            baseFoldersDir = controller.getFolderRepository().getFoldersBasedir();
            LOG.warning("Storage path not found of " + localBase + ". Using: " + baseFoldersDir);
        }

        String deletedDir = ConfigurationEntry.FOLDER_BASEDIR_DELETED_DIR.getValue(controller);
        Path relative = baseFoldersDir.relativize(localBase);
        // createEmptyDirectory provides the target before anything is moved; when localBase does
        // not exist this directory stays and is still returned.
        Path deletedBase = createEmptyDirectory(baseFoldersDir.resolve(deletedDir).resolve(relative));
        if (Files.exists(localBase)) {
            try {
                // The empty target must go first because Files.move without REPLACE_EXISTING fails
                // when the target already exists.
                Files.delete(deletedBase); // delete empty deletedBase
                Files.move(localBase, deletedBase);
                LOG.fine(folderInfo + ": Moved(atomic) data from " + localBase + " to " + deletedBase);
            } catch (IOException eE) {
                try {
                    Files.delete(deletedBase); // delete empty deletedBase
                    // Fallback when the atomic move fails: a recursive move into the same target.
                    recursiveMoveVisitor(localBase, deletedBase);
                    LOG.info(folderInfo + ": Moved(single) data from " + localBase
                        + " to " + deletedBase + " Atomic moved failed because: "
                        + eE);
                } catch (IOException eM) {
                    // a) Move failed: Copy and delete
                    // (could have incomplete state)
                    try {
                        // Last resort: copy then delete the source; a failure here only logs, and
                        // the returned path is the target either way.
                        recursiveCopy(localBase, deletedBase);
                        recursiveDelete(localBase);
                        LOG.info(folderInfo + ": Copied and removed data from "
                            + localBase + " to " + deletedBase
                            + " Recursive move failed because: " + eM);
                    } catch (Exception eCD) {
                        // b) Copy & Delete failed.
                        LOG.warning(folderInfo + ": Unable to move or copy " + localBase + " to backup " + deletedBase + ". " + eCD);
                    }
                }
            }
        }
        return deletedBase;
    }

    private ServerInfo getHostingServer(FolderInfo foInfo) {
        Reject.ifNull(foInfo, "Folder info is null.");
        // No settings means no hosting server; otherwise the mapped server, which may be null.
        FolderSettings mapping = getDAOProvider()
            .getFolderSettingsDAO().findById(foInfo.getId());
        if (mapping == null) {
            return null;
        }
        return mapping.getServer();
    }

    private FolderService getHostingService(ServerInfo server) {
        Reject.ifNull(server, "Server info is null.");
        FolderService remoteService = null;
        // Null for this cluster server itself and for a server node that is not connected; callers
        // treat null as "cannot delegate".
        if (!server.equals(getService(ClusterService.class).getServerInfo())) {
            // Check if on this service
            Member remoteServer = server.getNode()
                .getNode(getController(), true);
            if (remoteServer.isConnected()) {
                remoteService = RemoteServiceRegistry.getServiceOnMember(
                    getController(), remoteServer, FolderService.class);
            }
        }
        return remoteService;
    }

    @Override
    public boolean isStoragePathCorrect(FolderInfo folderInfo, Account owner) {
        // Folders whose settings say they are not stored in the cloud count as correct, as do
        // folders whose location cannot be found.
        Reject.ifNull(folderInfo, "FolderInfo");
        Reject.ifNull(owner, "Account");

        FolderSettings settings = getDAOProvider()
            .getFolderSettingsDAO().findById(folderInfo.id);
        // Skip check for folders that are not stored on this server
        if (settings != null && !settings.isStoredInCloud()) {
            return true;
        }
        boolean correctlyLocated;
        Path currentStoragePath;
        FolderRepository repo = getController().getFolderRepository();
        // The stored storage path wins; otherwise the mounted folder's physical directory is used
        // and its FolderInfo replaces the argument.
        if (settings != null && isNotBlank(settings.getStoragePathAsString())) {
            currentStoragePath = Paths.get(settings.getStoragePathAsString());
        } else {
            Folder folder = repo.getFolder(folderInfo);
            if (folder != null) {
                folderInfo = folder.getInfo();
                currentStoragePath = folder.getPhysicalDir();
            } else {
                logFine(folderInfo
                    + ": Unable to determine storage path. Folder not mounted. Owner: "
                    + owner);
                return true;
            }
        }
        Path baseFoldersdir = repo.getFoldersBasedir();

        // The expected path follows buildFolderPath's base rule: the account base path when sticky
        // storage applies.
        if (STORAGE_STICKYNESS_ACCOUNTS.getValueBoolean(getController())
            && isNotBlank(owner.getBasePath())) {
            baseFoldersdir = Paths.get(owner.getBasePath());
        }

        Path correctStoragePath = baseFoldersdir.resolve(buildFolderName(
            getController(), owner, folderInfo));

        // A current path with the encryption suffix expects the suffixed name too.
        if (EncryptedFileSystemUtils.endsWithEncryptionSuffix(currentStoragePath)) {
            correctStoragePath = Paths.get(correctStoragePath.toString() + ".crypto");
        }

        // Exact Path equality: "/data/alice/Docs" matches only "/data/alice/Docs", not a "-ID"
        // variant.
        correctlyLocated = currentStoragePath.equals(correctStoragePath);

        if (correctlyLocated) {
            if (isFine()) {
                logFine("isStoragePathCorrect for " + owner.getUsername() + ' ' + folderInfo + " currentStoragePath=" + currentStoragePath + " (" + currentStoragePath.getClass().getSimpleName() + ") correctStoragePath=" + correctStoragePath + " CORRECT");
            }
        } else if (isFine()) {
            logFine("isStoragePathCorrect for " + owner.getUsername()
                + " folder " + folderInfo.getName() + '/' + folderInfo.getId()
                + " currentStoragePath=" + currentStoragePath
                + " correctStoragePath=" + correctStoragePath + " ("
                + currentStoragePath.getClass().getSimpleName() + ") is INCORRECT");
        }

        return correctlyLocated;
    }

    @Override
    public void correctStoragePath(FolderInfo folderInfo, Account owner, boolean doIO) {
        // Server admin only; unmounted folders and folders with a blank name are left alone.
        requiredAdminPermission();
        FolderRepository repo = getController().getFolderRepository();
        Folder folder = repo.getFolder(folderInfo);
        if (folder == null) {
            return;
        }
        folderInfo = folder.getInfo();
        if (isBlank(folder.getName())) {
            logWarning(owner + ". " + folderInfo + ": Name of folder is empty - Doing nothing.");
            return;
        }
        Path baseFoldersdir = repo.getFoldersBasedir();

        if (STORAGE_STICKYNESS_ACCOUNTS.getValueBoolean(getController())
            && isNotBlank(owner.getBasePath()))
        {
            baseFoldersdir = Paths.get(owner.getBasePath());
        }

        Path currentStoragePath = folder.getPhysicalDir();
        boolean encrypted = EncryptedFileSystemUtils.endsWithEncryptionSuffix(currentStoragePath);

        // Two candidates: plain name and name with "-ID", both suffixed when the current path is
        // encrypted. Example: base "/data", pattern "$username/$foldername", alice, folder "Docs"
        // with ID "X1" gives "/data/alice/Docs" and "/data/alice/Docs-X1".
        Path targetDir = baseFoldersdir.resolve(createFolderDirPath(
            getController(), owner, folderInfo, false, encrypted));
        Path targetDirById = baseFoldersdir.resolve(createFolderDirPath(
            getController(), owner, folderInfo, true, encrypted));
        // Nothing happens when the folder already sits at either candidate.
        if (!currentStoragePath.equals(targetDir)
            && !currentStoragePath.equals(targetDirById))
        {
            Folder existingFolder = getController().getFolderRepository()
                .findExistingFolder(targetDir);
            // The plain target is used unless another folder is mounted there or it exists with
            // content; the ID variant is used then.
            if (existingFolder != null && !folder.equals(existingFolder)) {
                // Actually use this path
                targetDir = targetDirById;
            } else if (Files.exists(targetDir) && !isEmptyDir(targetDir))
            {
                targetDir = targetDirById;
            }

            // Under dynamic mounting, another server of the same cluster connected to the folder
            // suppresses the data move, whatever doIO was.
            if (FOLDERS_MOUNT_DYNAMICALLY.getValueBoolean(getController()))
            {
                // Check if folder is concurrently served by a different server
                for (Member host : folder.getConnectedMembers()) {
                    if (host.isServerOfOwnCluster(getController()) && !host.isMySelf()) {
                        doIO = false;
                        logWarning(folder + ": Concurrent access detected. Not migrating data. Currently served by " + Arrays.asList(folder.getConnectedMembers()));
                        break;
                    }
                }
            }

            // Size and file count are logged together with current and target path, even when no
            // move follows.
            long size = folder.getStatistic().getLocalSize();
            long nFiles = folder.getStatistic().getLocalFilesCount();
            logInfo(folderInfo + " (" + Format.formatBytesShort(size) + ", " + nFiles + " files) path is:" + currentStoragePath + " expected path:" + targetDir + " move data now? " + doIO);

            if (!doIO) {
                return;
            }

            try {
                // After the move, the old parent directory is removed if it is named after the
                // owner and empty; move failures that are RuntimeExceptions are logged, not
                // thrown.
                moveLocalFolder2(folder, targetDir);

                // Remove empty account home directory
                Path accountDir = currentStoragePath.getParent();
                if (accountDir != null && accountDir.getFileName().toString().equals(owner.getUsername()) && isEmptyDir(accountDir)) {
                    try {
                        Files.delete(accountDir);
                    } catch (IOException eD) {
                        logWarning(accountDir + ": Unable to delete empty account home directory of " + owner);
                    }
                }
            } catch (RuntimeException e) {
                logWarning(folder + ": Failed to move: "
                    + e, e);
            }
        }
    }

    public void moveLocalFolder2(Folder folder, Path targetDir) {
        // Server admin only. A non-empty existing target in the same parent as the current base
        // stops the move; in another parent createEmptyDirectory supplies a fresh target.
        requiredAdminPermission();
        Reject.ifNull(folder, "Folder is null");
        Reject.ifNull(targetDir, "Path is null");

        if (Files.exists(targetDir)) {
            // Ensure empty dir
            if (!isEmptyDir(targetDir)) {
                if (folder.getLocalBase().getParent().equals(targetDir.getParent()))
                {
                    Folder otherFolder = getController().getFolderRepository().findExistingFolder(targetDir);
                    if (otherFolder != null) {
                        logWarning(folder + ": Not moving folder to " + targetDir + ". Already used by " + otherFolder);
                    } else {
                        logWarning(folder + ": Not moving folder to " + targetDir + ". Directory already exists.");
                    }
                    return;
                }

                // Obtain not existing dir.
                targetDir = createEmptyDirectory(targetDir);
            } else {
                try {
                    // An existing empty target is deleted so the repository move can create it.
                    recursiveDelete(targetDir);
                } catch (IOException eD) {
                    logWarning(folder + ": Failed to remove empty directory: " + targetDir + ". " + eD);
                }
            }
        }

        // if the oldstorage was encrypted - the new storage must be also encrypted
        if (EncryptedFileSystemUtils.isCryptoInstance(folder.getLocalBase())) {
            // The suffix is added after the checks above, so those checks looked at the unsuffixed
            // path.
            targetDir = Paths.get(targetDir.toString() + ".crypto");
        }

        FolderSettingsDAO dao = getDAOProvider().getFolderSettingsDAO();

        // Block folder while the move is active.
        if (FOLDERS_MOUNT_DYNAMICALLY.getValueBoolean(getController())) {
            // Under dynamic mounting the folder's settings are blocked for the move; an already
            // blocked folder is not moved.
            FolderSettings settings = dao.findById(folder.getId());
            if (settings.isBlocked()) {
                logInfo(folder + ": Not moving folder, currently blocked (" + settings.getBlocks() + ").");
                return;
            }
            settings.block();
            dao.store(settings);
        }
        
        try {
            // The block is lifted in finally, after re-reading the settings, so a failed move does
            // not leave the folder blocked.
            getController().getFolderRepository().moveLocalFolder(folder, targetDir);
        } finally {
            if (FOLDERS_MOUNT_DYNAMICALLY.getValueBoolean(getController())) {
                FolderSettings settings = dao.findById(folder.getId());
                if (settings != null) {
                    settings.unblock();
                    dao.store(settings);
                }
            }
        }
    }

    @Override
    public List<FileLink> getAll(FileLinkFilterModel filterModel) {
        // Server admin only; filtering is done by the file link DAO.
        requiredAdminPermission();
        return getDAOProvider().getFileLinkDAO().findFiltered(filterModel);
    }

    @Override
    public String getUploadForm(FolderInfo folderInfo) {
        // (re-)mount folder
        ServerPlugin.findInstance(getController()).getFolderMounter().mount(folderInfo);

        // obtain config
        Folder folder = folderInfo.getFolder(getController());
        // The folder is mounted first, so a missing folder after that means mounting failed.
        if (folder == null) {
            throw new IllegalStateException(folderInfo + " not mounted on " + getMySelf());
        }

        // The form lives in the folder's system subdirectory as "lp" plus the folder ID plus
        // ".json"; a missing file returns null.
        Path formPath = folder.getSystemSubDir().resolve("lp" + folder.getId() + ".json");
        if (Files.notExists(formPath)) {
            // NONE
            return null;
        }

        try {
            // Read as UTF-8; IO errors surface as IllegalStateException.
            return new String(Files.readAllBytes(formPath), StandardCharsets.UTF_8);
        } catch(IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void storeUploadForm(FolderInfo folderInfo, String json) {
        // obtain config
        Folder folder = folderInfo.getFolder(getController());
        // Unlike getUploadForm, no mount is attempted; the folder must already be mounted.
        if (folder == null) {
            throw new IllegalStateException(folderInfo + " not mounted on " + getMySelf());
        }

        Path formPath = folder.getSystemSubDir().resolve("lp" + folder.getId() + ".json");

        try {
            // Null JSON removes the stored form; any other value overwrites it as UTF-8 bytes.
            if (json == null) {
                Files.deleteIfExists(formPath);
            } else {
                Files.write(formPath, json.getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void logDiffFiles(FolderInfo folderInfo, MemberInfo member1,
        MemberInfo member2)
    {
        // Server admin only. Logs the folder's cloud statistics, then compares the file lists
        // known for two members and logs each difference as a warning.
        requiredAdminPermission();
        Folder folder = folderInfo.getFolder(getController());
        if (folder == null) {
            logWarning(describeFolder(null, null, folderInfo) + ": Folder not found");
            return;
        }

        logWarning(describeFolder(null, null, folderInfo) + ": " +
            getCloudStatisticInfo(Collections.singletonList(folderInfo)));

        Member nm1 = member1.getNode(getController(), true);
        Member nm2 = member2.getNode(getController(), true);
        // A modifiable copy of member1's files; entries matched below are removed, and what
        // remains is reported as missing remotely.
        Collection<FileInfo> m1c = new CopyOnWriteArrayList<>(folder
            .getFilesAsCollection(nm1));
        for (FileInfo m2rfi : folder
            .getFilesAsCollection(nm2))
        {
            FileInfo m2lfi = m2rfi.getLocalFileInfo(getController().getFolderRepository());
            // Member2 files with no local entry and not deleted are reported, as are mismatching
            // version, date or size where neither side is deleted; both cases skip the removal
            // from m1c.
            if (m2lfi == null && !m2rfi.isDeleted()) {
                logWarning(describeFolder(null, null, folderInfo) + ": Remote file missing locally: "
                    + m2rfi.toDetailString());
                continue;
            } else if (m2lfi != null && !m2rfi
                .isVersionDateAndSizeIdentical(m2lfi)
                && !m2lfi.isDeleted() && !m2rfi.isDeleted())
            {
                logWarning(describeFolder(null, null, folderInfo) + ": Mismatch remote: "
                    + m2rfi.toDetailString() + ". local: "
                    + m2lfi.toDetailString());
                continue;
            }
            m1c.remove(m2rfi);
        }

        // Deleted entries left in m1c are not reported.
        for (FileInfo removedFileInfo : m1c) {
            if (!removedFileInfo.isDeleted()) {
                logWarning(describeFolder(null, null, folderInfo) + ": Local file missing remotely: "
                    + removedFileInfo.toDetailString());
            }
        }
    }


    /**
     * Builds "organization/username/folder", leaving out missing parts. The owner is looked up
     * when no account is given; the organization comes from the account's membership, else from
     * the folder settings. Example: organization "Sales", user alice gives "Sales/alice/" plus the
     * folder.
     */
    private String describeFolder(Organization org, Account acc, FolderInfo foInfo) {
        String username = null;
        if (acc == null) {
            if (foInfo != null) {
                acc = getDAOProvider().getAccountCache().findOwnerOfFolder(foInfo);
                if (acc != null) {
                    username = acc.getUsername();
                }
            }
        } else {
            username = acc.getUsername();
        }

        if (org == null && acc != null && acc.isMemberOfOrganization()) {
            // User bound organization?
            org = getDAOProvider().getOrganizationDAO().findById(acc.getOrganizationOID());
        }

        if (org == null && foInfo != null) {
            // folder oder user bound organization
            FolderSettings fs = getDAOProvider().getFolderSettingsDAO().findById(foInfo.getId());
            if (fs != null && fs.getOrganizationOID() != null) {
                org = getDAOProvider().getOrganizationDAO().findById(fs.getOrganizationOID());
            }
        }

        String ret = "";
        if (org != null) {
            ret += org.getName();
            ret += '/';
        }
        if (username != null) {
            ret += username;
            ret += '/';
        }
        if (foInfo != null) {
            ret += foInfo;
        }
        // Only one trailing slash is cut, which covers the case where no folder was given, e.g.
        // "Sales/alice/" becomes "Sales/alice".
        if (ret.endsWith("/")) {
            ret = ret.substring(0, ret.length() - 1);
        }

        return ret;
    }
}
