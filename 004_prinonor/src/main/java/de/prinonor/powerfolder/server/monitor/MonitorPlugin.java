/*
 * Starts the CSV and/or SQL transfer loggers on start, each depending on a boolean configuration
 * entry, and stops them again on stop. For CSV logging it looks up the monitor folder by the ID
 * stored in the configuration. If that lookup finds nothing, it creates the folder locally,
 * records its ID, saves the configuration and asks the server's folder service to create the
 * folder remotely.
 */
package de.prinonor.powerfolder.server.monitor;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationProEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.disk.FolderSettings;
import de.prinonor.powerfolder.disk.SyncProfile;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderInfoFactory;
import de.prinonor.powerfolder.plugin.AbstractPFPlugin;
import de.prinonor.powerfolder.util.PathUtils;
import de.prinonor.powerfolder.util.Translation;

import java.nio.file.Path;

/**
 * A plugin and service to represent the a "monitor" of activites of a running
 * PowerFolder-server-instance.
 */
public class MonitorPlugin extends AbstractPFPlugin {

    /**
     * Applied to the local monitor folder both when it is created and when an existing one is
     * reused at start.
     */
    private static final SyncProfile syncProfile = SyncProfile.AUTOMATIC_SYNCHRONIZATION;

    private Folder csvFolder;
    private CsvTransferLogger csvLogger = null;
    private SqlTransferLogger sqlLogger = null;

    public MonitorPlugin(Controller controller) {
        super(controller);
    }

    public static MonitorPlugin getMonitor(Controller controller) {
        // Returns the registered plugin instance of this class, cast to MonitorPlugin.
        return (MonitorPlugin) findPluginByClass(controller, MonitorPlugin.class);
    }

    @Override
    public String getName() {
        return Translation.get("monitor.name");
    }

    @Override
    public String getDescription() {
        return Translation.get("monitor.description");
    }

    @Override
    public void start() {
        if (ConfigurationProEntry.MONITOR_TRANSFER_USE_CSV.getValueBoolean(getController())) {
            // A null result is treated as "no monitor folder yet", which leads to creating one.
            csvFolder = getMonitorFolder();
            if (csvFolder == null) {
                csvFolder = createMonitorFolder();
            }
            // Reapplied on every start, so an existing folder always runs with automatic
            // synchronization.
            csvFolder.setSyncProfile(syncProfile);
            csvLogger = new CsvTransferLogger(getController(), csvFolder);
            csvLogger.startListening();
            logInfo("Started CSV logger");
        }
        if (ConfigurationProEntry.MONITOR_TRANSFER_USE_SQL.getValueBoolean(getController())) {
            sqlLogger = new SqlTransferLogger(getController());
            sqlLogger.start();
            logInfo("Started SQL logger");
        }
    }

    @Override
    public void stop() {
        if (csvLogger != null) {
            csvLogger.stopListening();
            logInfo("Stopped CSV logger");
        }

        if (csvFolder != null) {
            csvFolder = null;
        }

        if (null != sqlLogger) {
            sqlLogger.stop();
            sqlLogger = null;
            logInfo("Stopped SQL logger");
        }
    }

    public Folder getMonitorFolder() {
        String value = ConfigurationProEntry.MONITOR_FOLDER_ID.getValue(getController());
        return getController().getFolderRepository().getFolder(value);
    }

    private Folder createMonitorFolder() {
        // The folder name includes the local node's nick, so each server instance gets its own
        // monitor folder name.
        FolderInfo info = FolderInfoFactory.newTopFolder("Remote monitor (" + getController().getMySelf().getNick() + ")");
        // Creates an empty directory under the repository's folders base directory, named after
        // the folder.
        Path path = PathUtils.createEmptyDirectory(getController().getFolderRepository().getFoldersBasedir(), info.getName());
        PathUtils.setAttributesOnWindows(path, true, false);
        int intValue = ConfigurationEntry.DEFAULT_ARCHIVE_VERSIONS.getValueInt(getController());
        FolderSettings settings = new FolderSettings(path, syncProfile, intValue);
        Folder folder = getController().getFolderRepository().createFolder(info, settings);

        folder.addDefaultExcludes();
        // store folder info
        ConfigurationProEntry.MONITOR_FOLDER_ID.setValue(getController(), folder.getId());
        getController().saveConfig();
        // create folder remotely
        getController().getOSClient().getFolderService().createFolder(info, SyncProfile.AUTOMATIC_DOWNLOAD);

        logInfo("Created Remote monitor folder at " + path.toAbsolutePath());
        return folder;
    }
}
