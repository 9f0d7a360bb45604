package de.prinonor.powerfolder.disk;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.util.Reject;

/**
 * The local settings of a folder: its directory on disk, sync profile, number of archived versions
 * per file and the rest. Kept in the configuration under "f.&lt;entry id&gt;.&lt;field&gt;".
 */
public class FolderSettings {

    public static final String PREFIX = "f.";
    private static final String NAME = "name";
    private static final String ID = "id";
    private static final String DIR = "dir";
    private static final String SYNC_PROFILE = "syncprofile";
    private static final String VERSIONS = "versions";
    private static final String DOWNLOAD_SCRIPT = "dlscript";
    private static final String SYNC_PATTERNS = "syncpatterns";
    private static final String COMMIT_DIR = "commit";
    private static final String SYNC_WARN_SECONDS = "syncwarnseconds";

    private final Path localBaseDir;
    private final SyncProfile syncProfile;
    private final String downloadScript;
    private final int versions;
    private final boolean syncPatterns;
    private final Path commitDir;
    private final int syncWarnSeconds;

    public FolderSettings(Path localBaseDir, SyncProfile syncProfile, int versions) {
        this(localBaseDir, syncProfile, null, versions, true, null, 0);
    }

    public FolderSettings(Path localBaseDir, SyncProfile syncProfile, String downloadScript, int versions,
        boolean syncPatterns, Path commitDir, int syncWarnSeconds)
    {
        Reject.ifNull(localBaseDir, "Local base dir is null");
        this.localBaseDir = localBaseDir;
        this.syncProfile = syncProfile != null ? syncProfile : SyncProfile.AUTOMATIC_SYNCHRONIZATION;
        this.downloadScript = downloadScript;
        this.versions = versions;
        this.syncPatterns = syncPatterns;
        this.commitDir = commitDir;
        this.syncWarnSeconds = syncWarnSeconds;
    }

    public Path getLocalBaseDir() {
        return localBaseDir;
    }

    public String getLocalBaseDirString() {
        return localBaseDir.toString();
    }

    public SyncProfile getSyncProfile() {
        return syncProfile;
    }

    public String getDownloadScript() {
        return downloadScript;
    }

    public int getVersions() {
        return versions;
    }

    public boolean isSyncPatterns() {
        return syncPatterns;
    }

    public Path getCommitDir() {
        return commitDir;
    }

    public int getSyncWarnSeconds() {
        return syncWarnSeconds;
    }

    /**
     * @return these settings with another directory on disk.
     */
    public FolderSettings changeBaseDir(Path newBaseDir) {
        return new FolderSettings(newBaseDir, syncProfile, downloadScript, versions, syncPatterns, commitDir,
            syncWarnSeconds);
    }

    /**
     * Writes the settings of the folder into the configuration, under the folder id as entry id.
     */
    public void set(FolderInfo folderInfo, Properties config) {
        String p = PREFIX + folderInfo.getId() + '.';
        config.setProperty(p + NAME, folderInfo.getName());
        config.setProperty(p + ID, folderInfo.getId());
        config.setProperty(p + DIR, localBaseDir.toString());
        config.setProperty(p + SYNC_PROFILE, syncProfile.getFieldList());
        config.setProperty(p + VERSIONS, String.valueOf(versions));
        config.setProperty(p + SYNC_PATTERNS, String.valueOf(syncPatterns));
        config.setProperty(p + SYNC_WARN_SECONDS, String.valueOf(syncWarnSeconds));
        setOrRemove(config, p + DOWNLOAD_SCRIPT, downloadScript);
        setOrRemove(config, p + COMMIT_DIR, commitDir != null ? commitDir.toString() : null);
    }

    private static void setOrRemove(Properties config, String key, String value) {
        if (value != null) {
            config.setProperty(key, value);
        } else {
            config.remove(key);
        }
    }

    /**
     * @return the entry ids of the folders in the configuration.
     */
    public static Set<String> loadEntryIds(Properties config) {
        Set<String> ids = new TreeSet<>();
        for (String key : config.stringPropertyNames()) {
            if (key.startsWith(PREFIX) && key.endsWith('.' + ID)) {
                ids.add(key.substring(PREFIX.length(), key.length() - ID.length() - 1));
            }
        }
        return ids;
    }

    public static String loadFolderID(Properties config, String entryId) {
        return config.getProperty(PREFIX + entryId + '.' + ID);
    }

    public static String loadFolderName(Properties config, String entryId) {
        return config.getProperty(PREFIX + entryId + '.' + NAME);
    }

    /**
     * @param defaultVersions
     *            the versions if the entry has none
     * @param defaultSyncProfile
     *            the field list of the sync profile if the entry has none
     * @param useOSLocations
     *            a relative directory lies in the user's home directory (else in the working one)
     * @param verify
     *            only settings whose directory exists
     * @return the settings of the entry, or null if it has no directory (or it does not exist,
     *         if verified).
     */
    public static FolderSettings load(Properties config, String entryId, int defaultVersions,
        String defaultSyncProfile, boolean useOSLocations, boolean verify)
    {
        String p = PREFIX + entryId + '.';
        String dir = config.getProperty(p + DIR);
        if (dir == null || dir.isBlank()) {
            return null;
        }
        Path base = Paths.get(dir);
        if (!base.isAbsolute() && useOSLocations) {
            base = Paths.get(System.getProperty("user.home")).resolve(dir);
        }
        if (verify && !base.toFile().isDirectory()) {
            return null;
        }
        SyncProfile profile = SyncProfile.getSyncProfileByFieldList(
            config.getProperty(p + SYNC_PROFILE, defaultSyncProfile));
        int versions = parseInt(config.getProperty(p + VERSIONS), defaultVersions);
        String commit = config.getProperty(p + COMMIT_DIR);
        return new FolderSettings(base, profile, config.getProperty(p + DOWNLOAD_SCRIPT), versions,
            Boolean.parseBoolean(config.getProperty(p + SYNC_PATTERNS, "true")),
            commit != null ? Paths.get(commit) : null, parseInt(config.getProperty(p + SYNC_WARN_SECONDS), 0));
    }

    private static int parseInt(String value, int defaultValue) {
        try {
            return value != null ? Integer.parseInt(value.trim()) : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Removes all settings of the entry from the configuration.
     */
    public static void removeEntries(Properties config, String entryId) {
        String p = PREFIX + entryId + '.';
        for (String key : config.stringPropertyNames()) {
            if (key.startsWith(p)) {
                config.remove(key);
            }
        }
    }

    @Override
    public String toString() {
        return "FolderSettings " + localBaseDir + ", " + syncProfile + ", " + versions + " versions";
    }
}
