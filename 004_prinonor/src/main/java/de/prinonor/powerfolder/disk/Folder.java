/*
 * Keeps track of the files in one directory tree, holding the newest version of each entry in a
 * map keyed by relative name. Scans walk the disk and then look again at every entry already in
 * the map, so new, changed and vanished items are all found. scanFile decides each item and
 * collects the changes in a ScanResult; commit then saves the database, schedules the statistics
 * and tells the folder listeners. Downloads and deletions first archive the version they replace
 * and then change the disk. The database is loaded once in the constructor and rewritten after
 * each change that is committed.
 */
package de.prinonor.powerfolder.disk;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import de.prinonor.powerfolder.Constants;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.disk.dao.FileInfoCriteria;
import de.prinonor.powerfolder.disk.dao.FileInfoDAO;
import de.prinonor.powerfolder.disk.problem.DeviceDisconnectedProblem;
import de.prinonor.powerfolder.disk.problem.Problem;
import de.prinonor.powerfolder.disk.problem.ProblemListener;
import de.prinonor.powerfolder.event.FolderEvent;
import de.prinonor.powerfolder.event.FolderListener;
import de.prinonor.powerfolder.event.FolderMembershipEvent;
import de.prinonor.powerfolder.event.FolderMembershipListener;
import de.prinonor.powerfolder.event.ListenerSupportFactory;
import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.light.DirectoryInfo;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FileInfoFactory;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.message.Invitation;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.util.Visitor;

/**
 * A folder: a directory on disk whose files this node keeps track of. The folder knows the
 * newest version of each file (its database, saved in the folder's system directory), finds
 * changes on disk by scanning, archives the versions it replaces and tells its listeners.
 */
public class Folder extends PFComponent {

    /**
     * Identity of the folder; getId, getName, getLocalizedName and toString all read from it.
     */
    private final FolderInfo info;
    /**
     * Made absolute and normalized in the constructor, so the startsWith and equals checks in
     * isSubFolder and in the scan visitor compare paths in the same form.
     */
    private final Path localBase;
    /**
     * Volatile so that a profile set through setSyncProfile is seen by threads that later read it
     * in isScanRecommended or createInvitation.
     */
    private volatile SyncProfile syncProfile;
    private final String downloadScript;
    private final boolean syncPatterns;
    private final Path commitDir;
    private final int syncWarnSeconds;

    /** The known files by relative name. */
    private final Map<String, FileInfo> knownFiles = new ConcurrentHashMap<>();
    /**
     * Starts with this node, added in the constructor; remove refuses to take this node out, and
     * being a set keeps a node loaded from the database from being added twice.
     */
    private final Set<Member> members = ConcurrentHashMap.newKeySet();
    /**
     * A copy-on-write list, so checkIfDeviceDisconnected can loop over it while problems are added
     * or removed.
     */
    private final List<Problem> problems = new CopyOnWriteArrayList<>();
    /**
     * Keeps replaced versions under the archive directory inside the system subdirectory, with the
     * number of versions per file taken from the settings.
     */
    private final FileArchiver archiver;
    private final DiskItemFilter diskItemFilter = new DiskItemFilter();
    private final FolderWatcher folderWatcher = new FolderWatcher();
    private final FolderStatistic statistic;
    /**
     * Inner class that reads knownFiles directly, so its answers always match the current map.
     */
    private final FileInfoDAO dao = new KnownFilesDAO();
    /**
     * Set only by scanLocalFiles, so just one full scan runs at a time; the other scan methods do
     * not check it.
     */
    private final AtomicBoolean scanning = new AtomicBoolean();
    /**
     * Cleared only by a full scan in scanLocalFiles.
     */
    private volatile boolean scanRecommended;
    /**
     * Null until the first full scan or until a saved value is loaded; while it is null,
     * isScanRecommended returns true.
     */
    private volatile Date lastScan;

    /**
     * Listener support objects for each interface: listeners are added and removed through
     * ListenerSupportFactory, and an event is fired by calling the interface method on the field.
     */
    private final FolderListener folderListeners = ListenerSupportFactory
        .createListenerSupport(FolderListener.class);
    private final FolderMembershipListener membershipListeners = ListenerSupportFactory
        .createListenerSupport(FolderMembershipListener.class);
    private final ProblemListener problemListeners = ListenerSupportFactory
        .createListenerSupport(ProblemListener.class);

    /**
     * The order matters: localBase must be set before the archiver, because its path comes from
     * getSystemSubDir, and loadDatabase runs last, after knownFiles, members and the filter exist.
     */
    public Folder(Controller controller, FolderInfo info, FolderSettings settings) {
        super(controller);
        this.info = info;
        // For example a base "data/../docs" becomes "<working dir>/docs", so later comparisons do
        // not depend on how the path was written.
        this.localBase = settings.getLocalBaseDir().toAbsolutePath().normalize();
        this.syncProfile = settings.getSyncProfile();
        this.downloadScript = settings.getDownloadScript();
        this.syncPatterns = settings.isSyncPatterns();
        this.commitDir = settings.getCommitDir();
        this.syncWarnSeconds = settings.getSyncWarnSeconds();
        this.archiver = new FileArchiver(getSystemSubDir().resolve("archive"), settings.getVersions());
        this.members.add(controller.getMySelf());
        this.statistic = new FolderStatistic(this);
        loadDatabase();
    }

    // Identity ***************************************************************

    public FolderInfo getInfo() {
        return info;
    }

    public String getId() {
        return info.getId();
    }

    public String getName() {
        return info.getName();
    }

    public String getLocalizedName() {
        return info.getLocalizedName();
    }

    /**
     * @return true if the folder lies inside the directory of another folder of this node.
     */
    public boolean isSubFolder() {
        // Path.startsWith compares whole name elements, so "/a/bc" is not inside "/a/b"; the
        // equals check leaves out a folder with the same base.
        for (Folder other : getController().getFolderRepository().getFolders(true)) {
            if (other != this && localBase.startsWith(other.getLocalBase()) && !localBase.equals(other.getLocalBase())) {
                return true;
            }
        }
        return false;
    }

    // Settings ***************************************************************

    public Path getLocalBase() {
        return localBase;
    }

    /**
     * @return the directory on disk, the real path if it exists.
     */
    public Path getPhysicalDir() {
        try {
            // toRealPath resolves links; if the directory is missing or cannot be resolved, the
            // configured base is returned as it is.
            return Files.exists(localBase) ? localBase.toRealPath() : localBase;
        } catch (IOException e) {
            return localBase;
        }
    }

    /**
     * @return the directory in which the program keeps the data of the folder.
     */
    public Path getSystemSubDir() {
        // Lies inside the folder; scanTree skips this subtree, so the database and the archive are
        // never recorded as folder files.
        return localBase.resolve(Constants.POWERFOLDER_SYSTEM_SUBDIR);
    }

    public Path getCommitDir() {
        return commitDir;
    }

    public String getDownloadScript() {
        return downloadScript;
    }

    public boolean isSyncPatterns() {
        return syncPatterns;
    }

    public int getSyncWarnSeconds() {
        return syncWarnSeconds;
    }

    public SyncProfile getSyncProfile() {
        return syncProfile;
    }

    public void setSyncProfile(SyncProfile syncProfile) {
        // The new profile is only kept in memory here; the repository picks it up through
        // getSettings.
        this.syncProfile = syncProfile;
        folderListeners.syncProfileChanged(new FolderEvent(this, syncProfile));
    }

    public void setArchiveVersions(int versions) {
        archiver.setVersionsPerFile(versions);
        folderListeners.archiveSettingsChanged(new FolderEvent(this));
    }

    /**
     * @return the settings of this folder, as the repository saves them.
     */
    public FolderSettings getSettings() {
        // Builds a new object from the current fields on each call, with the version count read
        // back from the archiver so that a change made through setArchiveVersions is included.
        return new FolderSettings(localBase, syncProfile, downloadScript, archiver.getVersionsPerFile(),
            syncPatterns, commitDir, syncWarnSeconds);
    }

    // Parts ******************************************************************

    public FileArchiver getFileArchiver() {
        return archiver;
    }

    public DiskItemFilter getDiskItemFilter() {
        return diskItemFilter;
    }

    /**
     * Leaves the files that match the pattern out of sync.
     */
    public void addPattern(String pattern) {
        // The patterns are part of the saved database, so it is written again; nothing is
        // rescanned, and entries already known stay in the map.
        diskItemFilter.addPattern(pattern);
        storeDatabase();
    }

    /**
     * Leaves the usual temporary and system files of the operating systems out of sync.
     */
    public void addDefaultExcludes() {
        // All default patterns are added first, so the database is written only once.
        for (String pattern : DiskItemFilter.DEFAULT_EXCLUDES) {
            diskItemFilter.addPattern(pattern);
        }
        storeDatabase();
    }

    public FolderWatcher getFolderWatcher() {
        return folderWatcher;
    }

    public FolderStatistic getStatistic() {
        return statistic;
    }

    public FileInfoDAO getDAO() {
        return dao;
    }

    // Files ******************************************************************

    /**
     * @return the file on disk of the file info.
     */
    public Path getDiskFile(FileInfo fileInfo) {
        // An empty relative name stands for the root, which maps to the base directory; any other
        // name is resolved below it.
        return fileInfo.getRelativeName().isEmpty() ? localBase : localBase.resolve(fileInfo.getRelativeName());
    }

    /**
     * @return the version of the file that the folder knows, the base directory for the root, or
     *         null.
     */
    public FileInfo getFile(FileInfo fileInfo) {
        // The root has no entry in knownFiles, so it is answered with the base directory info; a
        // null argument gives null.
        if (fileInfo != null && fileInfo.getRelativeName().isEmpty()) {
            return getBaseDirectoryInfo();
        }
        return fileInfo == null ? null : knownFiles.get(fileInfo.getRelativeName());
    }

    public Collection<FileInfo> getKnownFiles() {
        // A read-only live view of the map values, so it shows later changes and still includes
        // entries recorded as deleted.
        return Collections.unmodifiableCollection(knownFiles.values());
    }

    public int getKnownItemCount() {
        // Counts every entry in the map, deleted ones included.
        return knownFiles.size();
    }

    /**
     * @return the files of the member: this node's known files; none of another node.
     */
    public Collection<FileInfo> getFilesAsCollection(Member member) {
        // A null member is treated as this node.
        return member == null || member.isMySelf() ? getKnownFiles() : Collections.emptyList();
    }

    /**
     * @return the files that other nodes have in a newer version: none, as the server runs as a
     *         single node.
     */
    public Collection<FileInfo> getIncomingFiles() {
        return Collections.emptyList();
    }

    public DirectoryInfo getBaseDirectoryInfo() {
        // The cast relies on the factory returning a directory info for the base path.
        return (DirectoryInfo) FileInfoFactory.lookupInstance(this, localBase);
    }

    /**
     * Reads the file from disk again and records a new version if it changed, or a deleted one if
     * it is gone.
     *
     * @return the version now known, or null if excluded or unchanged and unknown.
     */
    public FileInfo scanChangedFile(FileInfo fileInfo) {
        return scanChangedFile(null, fileInfo);
    }

    /**
     * Like {@link #scanChangedFile(FileInfo)}, the change made by the account.
     */
    public FileInfo scanChangedFile(AccountInfo account, FileInfo fileInfo) {
        // While the watcher ignores all changes, nothing is read and null is returned.
        if (fileInfo == null || folderWatcher.isIgnoreAll()) {
            return null;
        }
        ScanResult result = new ScanResult();
        // scanFile updates knownFiles at once; commit only saves and sends single-file events,
        // since fullScan is false.
        FileInfo now = scanFile(fileInfo.getRelativeName(), account, result);
        if (result.isChangeDetected()) {
            commit(result, false);
        }
        return now;
    }

    /**
     * Scans each directory above the file.
     */
    public void scanAllParentDirectories(FileInfo fileInfo) {
        ScanResult result = new ScanResult();
        String name = fileInfo.getRelativeName();
        // Walks upward from the deepest parent: for "a/b/c.txt", i=3 scans "a/b", then i=1 scans
        // "a", and lastIndexOf('/', 0) gives -1, which ends the loop; i>0 also stops before a
        // leading slash.
        for (int i = name.lastIndexOf('/'); i > 0; i = name.lastIndexOf('/', i - 1)) {
            scanFile(name.substring(0, i), null, result);
        }
        if (result.isChangeDetected()) {
            commit(result, false);
        }
    }

    /**
     * Scans the directory and everything below it.
     */
    public boolean scanDirectory(FileInfo dirInfo, Path dir) {
        ScanResult result = new ScanResult();
        // The walk finds what is on disk; the loop below then checks each known live entry under
        // the directory, so entries that have vanished, which the walk cannot visit, are found
        // too.
        boolean ok = scanTree(dir, result);
        // The trailing slash keeps "docs" from matching "docs2/x"; an empty prefix for the root
        // matches every entry.
        String prefix = dirInfo.getRelativeName().isEmpty() ? "" : dirInfo.getRelativeName() + '/';
        for (FileInfo known : new ArrayList<>(knownFiles.values())) {
            if (!known.isDeleted() && known.getRelativeName().startsWith(prefix)) {
                scanFile(known.getRelativeName(), null, result);
            }
        }
        // Catches the directory itself once it is gone, because scanTree then returns false
        // without walking; the root is left out, as scanFile ignores empty names.
        if (!dirInfo.getRelativeName().isEmpty()) {
            scanFile(dirInfo.getRelativeName(), null, result);
        }
        if (result.isChangeDetected()) {
            // A directory scan is reported as one scanResultCommitted event rather than as single
            // files.
            commit(result, true);
        }
        return ok;
    }

    /**
     * Scans the whole folder.
     *
     * @return true if the scan ran to its end.
     */
    public boolean scanLocalFiles() {
        // The device check comes first, so a missing base records its problem and no scan starts;
        // compareAndSet makes a second call return false at once instead of waiting.
        if (checkIfDeviceDisconnected() || !scanning.compareAndSet(false, true)) {
            return false;
        }
        try {
            ScanResult result = new ScanResult();
            boolean ok = scanTree(localBase, result);
            // Iterates over a copy because scanFile puts new versions into the map during the
            // loop. Entries the walk has just updated are found unchanged here, since size and
            // time now match, so nothing is recorded twice.
            for (FileInfo known : new ArrayList<>(knownFiles.values())) {
                if (!known.isDeleted()) {
                    scanFile(known.getRelativeName(), null, result);
                }
            }
            // These are set even when the walk failed; lastScan reaches the database only if
            // commit finds changes, because commit returns early when there are none.
            lastScan = new Date();
            scanRecommended = false;
            commit(result, true);
            return ok;
        } finally {
            // Runs even if the scan throws, so the folder never stays marked as scanning.
            scanning.set(false);
        }
    }

    public boolean isScanning() {
        return scanning.get();
    }

    public void recommendScanOnNextMaintenance() {
        recommendScanOnNextMaintenance(false);
    }

    /**
     * @param changedFiles
     *            true if files changed for sure
     */
    public void recommendScanOnNextMaintenance(boolean changedFiles) {
        // The flag stays set until the next full scan clears it.
        scanRecommended = true;
    }

    /**
     * @return true if a scan was recommended, the folder was never scanned, or its sync profile's
     *         scan period has passed since the last scan.
     */
    public boolean isScanRecommended() {
        Date last = lastScan;
        // && binds tighter than ||, so the time test applies only to periodic profiles. With 5
        // scan minutes and a last scan 6 minutes ago, 360000 >= 300000 gives true; the 60_000L
        // keeps the product in long range.
        return scanRecommended || last == null || syncProfile.isPeriodicSync()
            && System.currentTimeMillis() - last.getTime() >= syncProfile.getScanMinutes() * 60_000L;
    }

    /**
     * Puts the downloaded (uploaded) temporary file in place as the version of the file info,
     * archiving the version it replaces.
     *
     * @return true if done.
     */
    public boolean scanDownloadFile(FileInfo fileInfo, Path tempFile) {
        Path target = getDiskFile(fileInfo);
        FileInfo before = knownFiles.get(fileInfo.getRelativeName());
        try {
            // Creates missing parent directories, so a file from a new subdirectory can be placed.
            Files.createDirectories(target.getParent());
            // Only a live known version that is a regular file on disk is archived, and this
            // happens before the move overwrites it.
            if (before != null && !before.isDeleted() && Files.isRegularFile(target)) {
                archiver.archive(before, target);
            }
            Files.move(tempFile, target, StandardCopyOption.REPLACE_EXISTING);
            if (fileInfo.getModifiedDate() != null) {
                // Gives the file the incoming modification time so that a later scanFile, which
                // compares disk time with the recorded date, does not see a change.
                Files.setLastModifiedTime(target,
                    java.nio.file.attribute.FileTime.fromMillis(fileInfo.getModifiedDate().getTime()));
            }
        } catch (IOException e) {
            logWarning("Unable to store " + fileInfo.toDetailString() + " at " + target + ": " + e);
            return false;
        }
        // Size and modification date are read back from disk, while OID, version, hashes and tags
        // come from the incoming info, so the recorded entry matches what scanFile will read
        // later.
        FileInfo stored = FileInfoFactory.unmarshallExistingFile(info, fileInfo.getRelativeName(),
            fileInfo.getOID(), size(target), fileInfo.getModifiedBy(), fileInfo.getModifiedByAccount(),
            new Date(lastModified(target)), fileInfo.getVersion(), fileInfo.getHashes(), false, fileInfo.getTags());
        ScanResult result = new ScanResult();
        // before is null when the file was unknown; the new version goes into the map before
        // commit saves the database and fires fileChanged.
        result.add(before, stored);
        knownFiles.put(stored.getRelativeName(), stored);
        commit(result, false);
        return true;
    }

    /**
     * Deletes the files on disk (archiving them) and records them as deleted.
     */
    public boolean removeFilesLocal(FileInfo... fileInfos) {
        return removeFilesLocal(null, fileInfos);
    }

    /**
     * Like {@link #removeFilesLocal(FileInfo...)}, deleted by the account.
     */
    public boolean removeFilesLocal(AccountInfo account, FileInfo... fileInfos) {
        // One ScanResult gathers the changes for all arguments, so there is a single commit. A
        // failure on one item sets ok to false but the others are still handled, and each is
        // rescanned so the map reflects whatever is left on disk.
        ScanResult result = new ScanResult();
        boolean ok = true;
        for (FileInfo fileInfo : fileInfos) {
            Path file = getDiskFile(fileInfo);
            try {
                if (Files.isDirectory(file)) {
                    for (FileInfo known : new ArrayList<>(knownFiles.values())) {
                        // The added '/' keeps "a" from matching "ab/x"; only live known regular
                        // files below the directory are archived before the whole tree is deleted.
                        if (known.getRelativeName().startsWith(fileInfo.getRelativeName() + '/')
                            && !known.isDeleted() && Files.isRegularFile(getDiskFile(known)))
                        {
                            archiver.archive(known, getDiskFile(known));
                        }
                    }
                    de.prinonor.powerfolder.util.PathUtils.recursiveDelete(file);
                } else if (Files.exists(file)) {
                    // A file on disk that was never recorded is deleted without being archived.
                    FileInfo known = knownFiles.get(fileInfo.getRelativeName());
                    if (known != null) {
                        archiver.archive(known, file);
                    }
                    Files.delete(file);
                }
            } catch (IOException e) {
                logWarning("Unable to delete " + file + ": " + e);
                ok = false;
            }
            // The item is now gone from disk, so scanFile records a new version for it, and the
            // loop does the same for each live known entry below it.
            scanFile(fileInfo.getRelativeName(), account, result);
            for (FileInfo known : new ArrayList<>(knownFiles.values())) {
                if (known.getRelativeName().startsWith(fileInfo.getRelativeName() + '/') && !known.isDeleted()) {
                    scanFile(known.getRelativeName(), account, result);
                }
            }
        }
        commit(result, false);
        return ok;
    }

    /**
     * Copies the file (of this or another folder) to the target in this folder and scans it.
     *
     * @return true if copied.
     */
    public boolean copy(FileInfo source, Path target) {
        // The source may belong to another folder, so its disk file is looked up through the
        // repository; if it is null or missing, false is returned.
        Path sourceFile = source.getDiskFile(getController().getFolderRepository());
        if (sourceFile == null || !Files.exists(sourceFile)) {
            return false;
        }
        try {
            de.prinonor.powerfolder.util.PathUtils.recursiveCopy(sourceFile, target);
        } catch (IOException e) {
            logWarning("Unable to copy " + sourceFile + " to " + target + ": " + e);
            return false;
        }
        // Only the entry at the target path itself is scanned and recorded.
        scanChangedFile(FileInfoFactory.lookupInstance(this, target));
        return true;
    }

    /**
     * Records the file info (the same version with another modifying account).
     */
    public void changeModifiedAccountFor(FileInfo fileInfo) {
        // Replaces the recorded version as given, with no version change and no listener event,
        // and then saves.
        knownFiles.put(fileInfo.getRelativeName(), fileInfo);
        storeDatabase();
    }

    private FileInfo scanFile(String relativeName, AccountInfo account, ScanResult result) {
        // Excluded names and the root are never read from disk; whatever the map holds for them is
        // returned.
        if (diskItemFilter.isExcluded(relativeName) || relativeName.isEmpty()) {
            return knownFiles.get(relativeName);
        }
        Path file = localBase.resolve(relativeName);
        FileInfo known = knownFiles.get(relativeName);
        MemberInfo me = getController().getMySelf().getInfo();
        FileInfo now;
        if (Files.exists(file)) {
            boolean directory = Files.isDirectory(file);
            // A new or reappearing item. A deleted entry passes on its OID and tags, and its
            // version plus one is given to increaseVersion: a file deleted at version 3 passes 4.
            if (known == null || known.isDeleted()) {
                now = FileInfoFactory.newFile(this, file, known != null ? known.getOID() : null, me, account,
                    null, directory, known != null ? known.getTags() : null);
                if (known != null) {
                    now.increaseVersion(known.getVersion() + 1);
                }
            } else if (!directory && (size(file) != known.getSize()
                || known.getModifiedDate() == null || lastModified(file) != known.getModifiedDate().getTime()))
            {
                now = FileInfoFactory.modifiedFile(known, this, file, me,
                    account != null ? account : known.getModifiedByAccount(), null);
            } else {
                return known;
            }
        } else if (known != null && !known.isDeleted()) {
            // The item has vanished from disk while its record is live, so a new version is made
            // from the record, keeping the old hashes.
            now = FileInfoFactory.modifiedFile(known, this, file, me,
                account != null ? account : known.getModifiedByAccount(), known.getHashes());
        } else {
            // Missing from disk and unknown or already deleted: nothing to record.
            return known;
        }
        // The map is updated before the caller commits, so readers see the new version at once.
        knownFiles.put(relativeName, now);
        result.add(known, now);
        return now;
    }

    private boolean scanTree(Path dir, ScanResult result) {
        // A missing start directory gives false without a walk, which scanDirectory relies on to
        // notice a deleted directory.
        if (!Files.isDirectory(dir)) {
            return false;
        }
        try {
            Files.walkFileTree(dir, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult preVisitDirectory(Path d, BasicFileAttributes attrs) {
                    if (d.equals(getSystemSubDir())) {
                        return FileVisitResult.SKIP_SUBTREE;
                    }
                    // The base itself has no entry of its own, so only directories below it are
                    // scanned.
                    if (!d.equals(localBase)) {
                        scanFile(FileInfoFactory.toRelativeName(Folder.this, d), null, result);
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(Path f, BasicFileAttributes attrs) {
                    scanFile(FileInfoFactory.toRelativeName(Folder.this, f), null, result);
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed(Path f, IOException e) {
                    // A failed entry is logged and skipped, so one unreadable item does not stop
                    // the walk, and the scan still returns true.
                    logFine("Unable to scan " + f + ": " + e);
                    return FileVisitResult.CONTINUE;
                }
            });
            return true;
        } catch (IOException e) {
            logWarning("Unable to scan " + dir + ": " + e);
            return false;
        }
    }

    private void commit(ScanResult result, boolean fullScan) {
        // With no changes, nothing is saved and no event is fired.
        if (!result.isChangeDetected()) {
            return;
        }
        storeDatabase();
        statistic.scheduleCalculate();
        // A scan reports its result as a whole; single changes report their files.
        if (fullScan) {
            folderListeners.scanResultCommitted(new FolderEvent(this, result));
            return;
        }
        // New, changed and restored files are reported together in one fileChanged event; deleted
        // files go in a separate filesDeleted event.
        List<FileInfo> changed = new ArrayList<>(result.getNewFiles());
        changed.addAll(result.getChangedFiles());
        changed.addAll(result.getRestoredFiles());
        if (!changed.isEmpty()) {
            folderListeners.fileChanged(new FolderEvent(this, changed, false));
        }
        if (!result.getDeletedFiles().isEmpty()) {
            folderListeners.filesDeleted(new FolderEvent(this, result.getDeletedFiles(), true));
        }
    }

    /**
     * Directories and unreadable files count as size 0.
     */
    private static long size(Path file) {
        try {
            return Files.isRegularFile(file) ? Files.size(file) : 0;
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * An unreadable time gives 0, which differs from any real recorded date, so scanFile then
     * treats the file as changed.
     */
    private static long lastModified(Path file) {
        try {
            return Files.getLastModifiedTime(file).toMillis();
        } catch (IOException e) {
            return 0;
        }
    }

    // Database ***************************************************************

    private Path getDatabaseFile() {
        return getSystemSubDir().resolve(Constants.DB_FILENAME);
    }

    /**
     * A missing database leaves the folder empty. The four objects are read in the order
     * storeDatabase writes them: files, members, patterns and last scan time. On a failure,
     * whatever was read before it stays in place.
     */
    private void loadDatabase() {
        Path dbFile = getDatabaseFile();
        if (Files.notExists(dbFile)) {
            return;
        }
        try (InputStream in = new BufferedInputStream(Files.newInputStream(dbFile));
            ObjectInputStream oin = new ObjectInputStream(in))
        {
            for (FileInfo fileInfo : (FileInfo[]) oin.readObject()) {
                knownFiles.put(fileInfo.getRelativeName(), fileInfo);
            }
            for (MemberInfo member : (MemberInfo[]) oin.readObject()) {
                // Members that cannot be turned into a node are skipped.
                Member node = member.getNode(getController(), true);
                if (node != null) {
                    members.add(node);
                }
            }
            for (String pattern : (String[]) oin.readObject()) {
                diskItemFilter.addPattern(pattern);
            }
            lastScan = (Date) oin.readObject();
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            logWarning("Unable to read the database of " + this + " from " + dbFile + ": " + e);
        }
    }

    /**
     * Saves the known files, the members, the exclude patterns and the time of the last scan.
     */
    public synchronized void storeDatabase() {
        // Synchronized so that two stores never write the same temporary file at once; writing to
        // a ".writing" file and then moving it over the old one means a failed write leaves the
        // previous database in place.
        Path dbFile = getDatabaseFile();
        try {
            Files.createDirectories(dbFile.getParent());
            Path temp = dbFile.resolveSibling(Constants.DB_FILENAME + ".writing");
            try (OutputStream out = new BufferedOutputStream(Files.newOutputStream(temp));
                ObjectOutputStream oout = new ObjectOutputStream(out))
            {
                // Saves a snapshot of the map values taken at this moment, deleted entries
                // included.
                oout.writeObject(knownFiles.values().toArray(new FileInfo[0]));
                List<MemberInfo> memberInfos = new ArrayList<>();
                for (Member member : members) {
                    memberInfos.add(member.getInfo());
                }
                oout.writeObject(memberInfos.toArray(new MemberInfo[0]));
                oout.writeObject(diskItemFilter.getPatterns().toArray(new String[0]));
                // A null last scan time is written as null and comes back as null on load.
                oout.writeObject(lastScan);
            }
            Files.move(temp, dbFile, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logWarning("Unable to write the database of " + this + " to " + dbFile + ": " + e);
        }
    }

    /**
     * @return an invitation to this folder with the permission, sent by this node, suggesting the
     *         folder's sync profile.
     */
    public Invitation createInvitation(FolderPermission permission) {
        Invitation invitation = new Invitation(permission);
        invitation.setSenderDevice(getController().getMySelf().getInfo());
        invitation.setSuggestedSyncProfile(syncProfile);
        return invitation;
    }

    // Members ****************************************************************

    public Collection<Member> getMembersAsCollection() {
        return Collections.unmodifiableSet(members);
    }

    public List<Member> getConnectedMembers() {
        List<Member> connected = new ArrayList<>();
        for (Member member : members) {
            // This node is never counted, so the list holds only other connected members.
            if (member.isConnected() && !member.isMySelf()) {
                connected.add(member);
            }
        }
        return connected;
    }

    public int getConnectedMembersCount() {
        return getConnectedMembers().size();
    }

    /**
     * Visits the members until the visitor returns false.
     */
    public void visitMembers(Visitor<Member> visitor) {
        for (Member member : members) {
            // The first false from the visitor stops the walk.
            if (!visitor.visit(member)) {
                return;
            }
        }
    }

    public boolean join(Member member) {
        // A member already in the set gives false and fires no event.
        boolean joined = members.add(member);
        if (joined) {
            membershipListeners.memberJoined(new FolderMembershipEvent(this, member));
        }
        return joined;
    }

    public boolean remove(Member member) {
        // Short-circuits for this node, which stays a member and fires no event.
        boolean removed = !member.isMySelf() && members.remove(member);
        if (removed) {
            membershipListeners.memberLeft(new FolderMembershipEvent(this, member));
        }
        return removed;
    }

    /**
     * Forgets what the folder holds of the node (its file lists); the single node holds none.
     */
    public void clearNodeCache(Member node) {
        logFine("Cleared cache of " + node + " in " + this);
    }

    // Problems ***************************************************************

    public List<Problem> getProblems() {
        return Collections.unmodifiableList(problems);
    }

    public void addProblem(Problem problem) {
        problems.add(problem);
        problemListeners.problemAdded(problem);
    }

    public void removeProblem(Problem problem) {
        if (problems.remove(problem)) {
            problemListeners.problemRemoved(problem);
        }
    }

    /**
     * @return true if the directory of the folder is not reachable; records that as a problem
     *         (once) and clears it when reachable again.
     */
    public boolean checkIfDeviceDisconnected() {
        // A base path that exists but is not a directory also counts as disconnected.
        boolean disconnected = !Files.isDirectory(localBase);
        DeviceDisconnectedProblem recorded = null;
        // Only one such problem is ever added, because a new one is added only when none is found.
        for (Problem problem : problems) {
            if (problem instanceof DeviceDisconnectedProblem) {
                recorded = (DeviceDisconnectedProblem) problem;
            }
        }
        // Adding or removing the problem also notifies the problem listeners.
        if (disconnected && recorded == null) {
            addProblem(new DeviceDisconnectedProblem(info));
        } else if (!disconnected && recorded != null) {
            removeProblem(recorded);
        }
        return disconnected;
    }

    // Listeners **************************************************************

    public void addFolderListener(FolderListener listener) {
        ListenerSupportFactory.addListener(folderListeners, listener);
    }

    public void removeFolderListener(FolderListener listener) {
        ListenerSupportFactory.removeListener(folderListeners, listener);
    }

    public void addMembershipListener(FolderMembershipListener listener) {
        ListenerSupportFactory.addListener(membershipListeners, listener);
    }

    public void removeMembershipListener(FolderMembershipListener listener) {
        ListenerSupportFactory.removeListener(membershipListeners, listener);
    }

    public void addProblemListener(ProblemListener listener) {
        ListenerSupportFactory.addListener(problemListeners, listener);
    }

    public void removeProblemListener(ProblemListener listener) {
        ListenerSupportFactory.removeListener(problemListeners, listener);
    }

    void fireStatisticsCalculated() {
        // Package-private, so that other classes of this package can fire these events.
        folderListeners.statisticsCalculated(new FolderEvent(this));
    }

    void fireArchivePurged() {
        folderListeners.archivePurged(new FolderEvent(this));
    }

    @Override
    public String toString() {
        return info.toString();
    }

    /**
     * The known files of this node (the only domain of the single node).
     */
    private class KnownFilesDAO implements FileInfoDAO {

        @Override
        public List<FileInfo> findFiles(FileInfoCriteria criteria) {
            // Runs the same search as findFilesFast.
            return findFilesFast(criteria);
        }

        @Override
        public List<FileInfo> findFilesFast(FileInfoCriteria criteria) {
            // A criteria with no domains, or with null among them, means this node; any other
            // domain list finds nothing.
            if (!criteria.getDomains().isEmpty() && !criteria.getDomains().contains(null)) {
                return Collections.emptyList();
            }
            List<FileInfo> found = new ArrayList<>();
            // Copying into a TreeMap sorts by relative name, so results come in string order and a
            // result limit keeps the names that sort first.
            for (FileInfo fileInfo : new TreeMap<>(knownFiles).values()) {
                if (fileInfo.isDeleted() && !criteria.isIncludeDeleted()) {
                    continue;
                }
                if (criteria.getPath() != null && !inDirectory(fileInfo, criteria.getPath(), criteria.isRecursive())) {
                    continue;
                }
                if (!matches(fileInfo, criteria.getKeyWords())) {
                    continue;
                }
                found.add(fileInfo);
                // A limit of zero or less means no limit.
                if (criteria.getMaxResults() > 0 && found.size() >= criteria.getMaxResults()) {
                    break;
                }
            }
            return found;
        }

        private boolean matches(FileInfo fileInfo, List<String> keyWords) {
            // Every keyword must occur in the lowercased file name, without its directory; an
            // empty keyword list matches every file.
            String name = fileInfo.getFilenameOnly().toLowerCase();
            for (String keyWord : keyWords) {
                if (!name.contains(keyWord)) {
                    return false;
                }
            }
            return true;
        }

        private boolean inDirectory(FileInfo fileInfo, String path, boolean recursive) {
            // Backslashes become slashes and outer slashes are stripped: "\docs\a/" becomes
            // "docs/a". For "docs/a/b/c.txt" the rest is "b/c.txt", which contains '/', so it is
            // only found when recursive.
            String dir = path.replace('\\', '/');
            while (dir.startsWith("/")) {
                dir = dir.substring(1);
            }
            while (dir.endsWith("/")) {
                dir = dir.substring(0, dir.length() - 1);
            }
            String name = fileInfo.getRelativeName();
            if (!dir.isEmpty() && !name.startsWith(dir + '/')) {
                return false;
            }
            // An empty path means the root, where the rest is the whole name and only top-level
            // entries pass when not recursive.
            String rest = dir.isEmpty() ? name : name.substring(dir.length() + 1);
            return recursive || !rest.contains("/");
        }

        @Override
        public Collection<FileInfo> findAllFiles(String domain) {
            // Returns a copy for this node, so the caller may change it; any other domain has no
            // files.
            return domain == null ? new ArrayList<>(knownFiles.values()) : Collections.emptyList();
        }

        @Override
        public Collection<FileInfo> findInDirectory(String domain, String path, boolean recursive) {
            if (domain != null) {
                return Collections.emptyList();
            }
            FileInfoCriteria criteria = new FileInfoCriteria();
            criteria.setPath(path);
            criteria.setRecursive(recursive);
            // Directory listings include deleted entries, unlike the default criteria.
            criteria.setIncludeDeleted(true);
            return findFilesFast(criteria);
        }

        @Override
        public int count(String domain, boolean includeDirs, boolean excludeDeleted) {
            if (domain != null) {
                return 0;
            }
            int count = 0;
            for (FileInfo fileInfo : knownFiles.values()) {
                // For example includeDirs=false and excludeDeleted=true counts only live files;
                // directories count only when includeDirs is true.
                if ((includeDirs || fileInfo.isFile()) && !(excludeDeleted && fileInfo.isDeleted())) {
                    count++;
                }
            }
            return count;
        }
    }

}
