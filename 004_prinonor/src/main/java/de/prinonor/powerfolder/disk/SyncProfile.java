package de.prinonor.powerfolder.disk;

import java.io.Serializable;
import java.util.Objects;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;

/**
 * How a folder is kept in sync: whether changes are fetched automatically, whether deletions are
 * synced, and how often the folder is scanned (0 minutes: on every change). Written as the field
 * list "autoDownload,syncDeletions,scanMinutes", e.g. "true,true,0". Equal if the field lists are
 * equal.
 */
public final class SyncProfile implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final SyncProfile AUTOMATIC_SYNCHRONIZATION = new SyncProfile(true, true, 0);
    public static final SyncProfile AUTOMATIC_DOWNLOAD = new SyncProfile(true, false, 0);
    public static final SyncProfile SCAN_EVERY_24_HOURS = new SyncProfile(true, true, 24 * 60);

    private final boolean autoDownload;
    private final boolean syncDeletions;
    private final int scanMinutes;

    private SyncProfile(boolean autoDownload, boolean syncDeletions, int scanMinutes) {
        this.autoDownload = autoDownload;
        this.syncDeletions = syncDeletions;
        this.scanMinutes = scanMinutes;
    }

    /**
     * @return the profile of the setting {@link ConfigurationEntry#DEFAULT_TRANSFER_MODE}.
     */
    public static SyncProfile getDefault(Controller controller) {
        return getSyncProfileByFieldList(ConfigurationEntry.DEFAULT_TRANSFER_MODE.getValue(controller));
    }

    /**
     * @return the profile of the field list; automatic synchronization if it is not one.
     */
    public static SyncProfile getSyncProfileByFieldList(String fieldList) {
        if (fieldList == null) {
            return AUTOMATIC_SYNCHRONIZATION;
        }
        String[] fields = fieldList.trim().split("\\s*,\\s*");
        try {
            SyncProfile profile = new SyncProfile(Boolean.parseBoolean(fields[0]), Boolean.parseBoolean(fields[1]),
                Integer.parseInt(fields[2]));
            for (SyncProfile known : new SyncProfile[]{AUTOMATIC_SYNCHRONIZATION, AUTOMATIC_DOWNLOAD,
                SCAN_EVERY_24_HOURS})
            {
                if (known.equals(profile)) {
                    return known;
                }
            }
            return profile;
        } catch (RuntimeException e) {
            return AUTOMATIC_SYNCHRONIZATION;
        }
    }

    public String getFieldList() {
        return autoDownload + "," + syncDeletions + "," + scanMinutes;
    }

    public boolean isAutodownload() {
        return autoDownload;
    }

    public boolean isSyncDeletion() {
        return syncDeletions;
    }

    /**
     * @return true if the folder is scanned on every change.
     */
    public boolean isInstantSync() {
        return scanMinutes == 0;
    }

    /**
     * @return true if the folder is scanned in fixed periods.
     */
    public boolean isPeriodicSync() {
        return scanMinutes > 0;
    }

    public int getScanMinutes() {
        return scanMinutes;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SyncProfile && getFieldList().equals(((SyncProfile) o).getFieldList());
    }

    @Override
    public int hashCode() {
        return Objects.hash(autoDownload, syncDeletions, scanMinutes);
    }

    @Override
    public String toString() {
        return "SyncProfile " + getFieldList();
    }
}
