package de.prinonor.powerfolder.disk;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.disk.problem.ProblemListener;
import de.prinonor.powerfolder.event.FolderRepositoryEvent;
import de.prinonor.powerfolder.event.FolderRepositoryListener;
import de.prinonor.powerfolder.event.ListenerSupportFactory;
import de.prinonor.powerfolder.light.DirectoryInfo;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderInfoFactory;
import de.prinonor.powerfolder.util.PathUtils;
import de.prinonor.powerfolder.util.Reject;

/**
 * The folders of this node: created from and saved to the configuration (see
 * {@link FolderSettings}), below the base directory of the setting
 * {@link ConfigurationEntry#FOLDER_BASEDIR} unless placed elsewhere. Each folder has a meta folder
 * (in its system directory) for the program's data about it. The maintenance scans the folders
 * that need it.
 */
public class FolderRepository extends PFComponent {

    /** How often the maintenance runs. */
    private static final long MAINTENANCE_PERIOD_MS = 60 * 1000L;

    private final Map<FolderInfo, Folder> folders = new ConcurrentHashMap<>();
    private final Map<FolderInfo, Folder> metaFolders = new ConcurrentHashMap<>();
    private final List<ProblemListener> problemListeners = new CopyOnWriteArrayList<>();
    private final FolderRepositoryListener listeners = ListenerSupportFactory
        .createListenerSupport(FolderRepositoryListener.class);
    private final Locking locking = new Locking();
    private final FolderScanner folderScanner = new FolderScanner();
    private final FileRequestor fileRequestor = new FileRequestor();
    private volatile Path foldersBasedir;

    public FolderRepository(Controller controller) {
        super(controller);
        this.foldersBasedir = Paths.get(ConfigurationEntry.FOLDER_BASEDIR.getValue(controller));
    }

    /**
     * Creates the folders of the configuration and starts the maintenance.
     */
    public void init() {
        try {
            Files.createDirectories(foldersBasedir);
        } catch (IOException e) {
            logSevere("Unable to create the folders base directory " + foldersBasedir + ": " + e);
        }
        Properties config = getController().getConfig();
        int versions = ConfigurationEntry.DEFAULT_ARCHIVE_VERSIONS.getValueInt(getController());
        String profile = ConfigurationEntry.DEFAULT_TRANSFER_MODE.getValue(getController());
        for (String entryId : FolderSettings.loadEntryIds(config)) {
            FolderSettings settings = FolderSettings.load(config, entryId, versions, profile, false, false);
            String id = FolderSettings.loadFolderID(config, entryId);
            if (settings == null || id == null) {
                logWarning("Skipping folder entry " + entryId + ": incomplete");
                continue;
            }
            FolderInfo info = FolderInfoFactory.unmarshallExistingTopFolder(id,
                FolderSettings.loadFolderName(config, entryId), 0);
            createFolder0(info, settings);
        }
        logInfo(folders.size() + " folder(s) loaded");
        getController().scheduleAndRepeat(this::maintain, MAINTENANCE_PERIOD_MS, MAINTENANCE_PERIOD_MS);
    }

    public void shutdown() {
        folderScanner.abortScan();
        for (Folder folder : getFolders(true)) {
            folder.storeDatabase();
        }
    }

    // Base directory *********************************************************

    public Path getFoldersBasedir() {
        return foldersBasedir;
    }

    public String getFoldersBasedirString() {
        return foldersBasedir.toString();
    }

    public void setFoldersBasedir(String basedir) {
        Reject.ifBlank(basedir, "Base dir is blank");
        foldersBasedir = Paths.get(basedir);
        ConfigurationEntry.FOLDER_BASEDIR.setValue(getController(), basedir);
        getController().saveConfig();
    }

    // Folders ****************************************************************

    public Collection<Folder> getFolders() {
        return new ArrayList<>(folders.values());
    }

    /**
     * @param includeMetaFolders
     *            also the meta folders
     */
    public Collection<Folder> getFolders(boolean includeMetaFolders) {
        List<Folder> all = new ArrayList<>(folders.values());
        if (includeMetaFolders) {
            all.addAll(metaFolders.values());
        }
        return all;
    }

    public int getFoldersCount() {
        return folders.size();
    }

    /**
     * @return the joined folder (or meta folder) of the info, or null.
     */
    public Folder getFolder(FolderInfo info) {
        if (info == null) {
            return null;
        }
        Folder folder = folders.get(info);
        return folder != null ? folder : metaFolders.get(info);
    }

    public Folder getFolder(String id) {
        return id == null ? null : getFolder(FolderInfoFactory.lookupInstance(id));
    }

    public boolean hasJoinedFolder(FolderInfo info) {
        return getFolder(info) != null;
    }

    /**
     * @return the folder whose directory is the path, or null.
     */
    public Folder findExistingFolder(Path dir) {
        return findExistingFolder(dir, true);
    }

    /**
     * @param includeMetaFolders
     *            also the meta folders
     */
    public Folder findExistingFolder(Path dir, boolean includeMetaFolders) {
        Path normalized = dir.toAbsolutePath().normalize();
        for (Folder folder : getFolders(includeMetaFolders)) {
            if (folder.getLocalBase().equals(normalized)) {
                return folder;
            }
        }
        return null;
    }

    /**
     * @return the folder of the name (ignoring case), or null.
     */
    public Folder findExistingFolder(String name) {
        for (Folder folder : folders.values()) {
            if (folder.getName() != null && folder.getName().equalsIgnoreCase(name)) {
                return folder;
            }
        }
        return null;
    }

    /**
     * @return the folder whose directory is the directory, or null.
     */
    public Folder getSubFolder(DirectoryInfo dirInfo) {
        Folder parent = getFolder(dirInfo.getFolderInfo());
        return parent == null ? null : findExistingFolder(parent.getDiskFile(dirInfo), false);
    }

    public Folder createFolder(FolderInfo info, FolderSettings settings) {
        return createFolder(info, settings, true, true);
    }

    /**
     * Joins the folder: creates its directory and reads it.
     *
     * @param saveConfig
     *            saves the folder in the configuration
     * @param scan
     *            scans the folder's files at once
     * @return the folder (the one already joined, if so).
     */
    public Folder createFolder(FolderInfo info, FolderSettings settings, boolean saveConfig, boolean scan) {
        Reject.ifNull(info, "Folder info is null");
        Reject.ifNull(settings, "Folder settings are null");
        Folder existing = folders.get(info);
        if (existing != null) {
            return existing;
        }
        Folder folder = createFolder0(info, settings);
        if (saveConfig) {
            settings.set(info, getController().getConfig());
            getController().saveConfig();
        }
        if (scan) {
            folder.scanLocalFiles();
        }
        return folder;
    }

    private Folder createFolder0(FolderInfo info, FolderSettings settings) {
        try {
            Files.createDirectories(settings.getLocalBaseDir());
        } catch (IOException e) {
            logWarning("Unable to create directory of " + info + " at " + settings.getLocalBaseDir() + ": " + e);
        }
        Folder folder = new Folder(getController(), info.intern(), settings);
        for (ProblemListener listener : problemListeners) {
            folder.addProblemListener(listener);
        }
        folders.put(info, folder);
        listeners.folderCreated(new FolderRepositoryEvent(this, folder));
        logFine("Joined " + folder + " at " + folder.getLocalBase());
        return folder;
    }

    public void removeFolder(Folder folder, boolean deleteSystemSubDir) {
        removeFolder(folder, deleteSystemSubDir, true, true);
    }

    /**
     * Leaves the folder; its files stay on disk.
     *
     * @param deleteSystemSubDir
     *            deletes the folder's system directory too
     * @param saveConfig
     *            removes the folder from the configuration
     * @param fireEvent
     *            tells the listeners
     */
    public void removeFolder(Folder folder, boolean deleteSystemSubDir, boolean saveConfig, boolean fireEvent) {
        if (folders.remove(folder.getInfo()) == null) {
            return;
        }
        Folder meta = metaFolders.remove(metaInfo(folder.getInfo()));
        if (meta != null) {
            meta.storeDatabase();
        }
        folder.storeDatabase();
        if (deleteSystemSubDir) {
            try {
                PathUtils.recursiveDelete(folder.getSystemSubDir());
            } catch (IOException e) {
                logWarning("Unable to delete " + folder.getSystemSubDir() + ": " + e);
            }
        }
        if (saveConfig) {
            FolderSettings.removeEntries(getController().getConfig(), folder.getId());
            getController().saveConfig();
        }
        if (fireEvent) {
            listeners.folderRemoved(new FolderRepositoryEvent(this, folder));
        }
    }

    /**
     * Gives the folder a new name and moves its directory to a directory of that name beside it.
     *
     * @return the renamed folder info.
     */
    public FolderInfo renameFolder(FolderInfo info, String newName) {
        Folder folder = getFolder(info);
        Reject.ifNull(folder, "Folder not joined: " + info);
        FolderInfo newInfo = FolderInfoFactory.rename(info, newName);
        Path newDir = folder.getLocalBase().resolveSibling(PathUtils.removeInvalidFilenameChars(newName));
        Folder moved = move(folder, newInfo, newDir);
        return moved.getInfo();
    }

    /**
     * Moves the folder's directory to the target.
     *
     * @return the moved folder.
     */
    public Folder moveLocalFolder(Folder folder, Path targetDir) {
        return move(folder, folder.getInfo(), targetDir);
    }

    private Folder move(Folder folder, FolderInfo newInfo, Path targetDir) {
        FolderSettings old = folder.getSettings();
        // Left first, so that the folder stores its database before its directory moves
        removeFolder(folder, false, false, false);
        if (!folder.getLocalBase().equals(targetDir.toAbsolutePath().normalize())) {
            try {
                PathUtils.recursiveMoveVisitor(folder.getLocalBase(), targetDir);
            } catch (IOException e) {
                createFolder0(folder.getInfo(), old);
                throw new IllegalStateException("Unable to move " + folder + " to " + targetDir + ": " + e, e);
            }
        }
        FolderSettings settings = new FolderSettings(targetDir, old.getSyncProfile(), old.getDownloadScript(),
            old.getVersions(), old.isSyncPatterns(), old.getCommitDir(), old.getSyncWarnSeconds());
        Folder moved = createFolder0(newInfo, settings);
        settings.set(newInfo, getController().getConfig());
        getController().saveConfig();
        moved.scanLocalFiles();
        listeners.folderMoved(new FolderRepositoryEvent(this, moved, folder));
        return moved;
    }

    // Meta folders ***********************************************************

    private static FolderInfo metaInfo(FolderInfo parent) {
        return new FolderInfo(parent.getName(), FolderInfo.METAFOLDER_ID_PREFIX + parent.getId());
    }

    /**
     * @return the meta folder of the folder, created if needed; null if the folder is not joined.
     */
    public Folder getMetaFolderForParent(FolderInfo parentInfo) {
        Folder parent = folders.get(parentInfo);
        if (parent == null) {
            return null;
        }
        FolderInfo metaInfo = metaInfo(parentInfo);
        return metaFolders.computeIfAbsent(metaInfo, mi -> new Folder(getController(), mi,
            new FolderSettings(parent.getSystemSubDir().resolve("meta"), SyncProfile.AUTOMATIC_SYNCHRONIZATION, 0)));
    }

    public Folder getMetaFolder(FolderInfo parentInfo) {
        return getMetaFolderForParent(parentInfo);
    }

    // Maintenance ************************************************************

    /**
     * Runs the maintenance soon, in a thread of its own.
     */
    public void triggerMaintenance() {
        getController().getIOProvider().startIO(this::maintain);
    }

    private synchronized void maintain() {
        FolderRepositoryEvent event = new FolderRepositoryEvent(this);
        listeners.maintenanceStarted(event);
        try {
            // Without a file system watcher, folders that sync on every change are polled here
            boolean watch = ConfigurationEntry.FOLDER_WATCHER_ENABLED.getValueBoolean(getController());
            List<Folder> toScan = new ArrayList<>();
            for (Folder folder : getFolders()) {
                folder.checkIfDeviceDisconnected();
                if (folder.isScanRecommended() || watch && folder.getSyncProfile().isInstantSync()) {
                    toScan.add(folder);
                }
            }
            folderScanner.scan(toScan);
            for (Folder folder : getFolders()) {
                folder.getFileArchiver().maintain();
            }
        } finally {
            listeners.maintenanceFinished(event);
        }
    }

    public FolderScanner getFolderScanner() {
        return folderScanner;
    }

    public FileRequestor getFileRequestor() {
        return fileRequestor;
    }

    public Locking getLocking() {
        return locking;
    }

    // Listeners **************************************************************

    public void addFolderRepositoryListener(FolderRepositoryListener listener) {
        ListenerSupportFactory.addListener(listeners, listener);
    }

    public void removeFolderRepositoryListener(FolderRepositoryListener listener) {
        ListenerSupportFactory.removeListener(listeners, listener);
    }

    public void addProblemListenerToAllFolders(ProblemListener listener) {
        problemListeners.add(listener);
        for (Folder folder : getFolders(true)) {
            folder.addProblemListener(listener);
        }
    }

    public void removeProblemListenerFromAllFolders(ProblemListener listener) {
        problemListeners.remove(listener);
        for (Folder folder : getFolders(true)) {
            folder.removeProblemListener(listener);
        }
    }
}
