/*
 * Mirrors local folder creation, removal and renaming to the cloud server behind the controller's
 * client, but only when the AUTO_REPLICATE_FOLDERS setting is on. On creation it schedules a
 * server-side creation task for folders that are not already joined through the cloud. Removal and
 * renaming require a connected, logged-in client and act only on folders joined through the cloud.
 * They run the server call on the controller's scheduler with no delay rather than inside the
 * event callback. Maintenance and cleanup events are ignored.
 */
package de.prinonor.powerfolder.server.cluster;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.clientserver.ServerClient;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.event.FolderRepositoryEvent;
import de.prinonor.powerfolder.event.FolderRepositoryListener;
import de.prinonor.powerfolder.task.CreateFolderOnServerTask;

public class FolderReplicationListener extends PFComponent
    implements FolderRepositoryListener
{
    FolderReplicationListener(Controller controller) {
        super(controller);
    }

    @Override public void folderCreated(FolderRepositoryEvent fe) {
        if (!ConfigurationServerEntry.AUTO_REPLICATE_FOLDERS.getValueBoolean( getController() )) {
            return;
        }
        ServerClient oc = getController().getOSClient();
        // A folder already joined by cloud exists on the server, so creation is skipped;
        // connection state is not checked here and the task is scheduled as it is.
        if (!oc.joinedByCloud(fe.getFolder())) {
            CreateFolderOnServerTask createFolderTask = new CreateFolderOnServerTask(oc.getAccountInfo(), fe.getFolderInfo(), null);
            createFolderTask.scheduleTask( getController() );
            logInfo("Setup replication of " + fe.getFolder() + " to " + oc.getServerString());
        }
    }

    @Override public void folderRemoved(FolderRepositoryEvent fe) {
        Folder folder = fe.getFolder();
        if (!ConfigurationServerEntry.AUTO_REPLICATE_FOLDERS.getValueBoolean( getController() )) {
            return;
        }
        ServerClient oc = getController().getOSClient();
        // Connection and login failures only log a warning; this listener does not retry the
        // removal later.
        if (!oc.isConnected()) {
            logWarning("Unable to replicate " + folder + " to " + oc.getServerString() + ": Not connected");
            return;
        }
        if (!oc.isLoggedIn()) {
            logWarning("Unable to replicate " + folder + " to " + oc.getServerString() + ": Not logged in");
            return;
        }
        if (oc.joinedByCloud(folder)) {
            getController().schedule( () -> {
                oc.getFolderService(folder.getInfo()).removeFolder( folder.getInfo(), true, true );
                logInfo("Stopped replication of " + folder + " to " + oc.getServerString());
            }, 0L);
        }
    }

    @Override public void folderMoved(FolderRepositoryEvent fe) {
        Folder folder = fe.getFolder();
        if (!ConfigurationServerEntry.AUTO_REPLICATE_FOLDERS.getValueBoolean( getController() )) {
            return;
        }
        ServerClient oc = getController().getOSClient();
        if (!oc.isConnected()) {
            logWarning("Unable to replicate " + folder + " to " + oc.getServerString() + ": Not connected");
            return;
        }
        if (!oc.isLoggedIn()) {
            logWarning("Unable to replicate " + folder + " to " + oc.getServerString() + ": Not logged in");
            return;
        }
        if (oc.joinedByCloud(folder)) {
            getController().schedule( () -> {
                // The server still knows the folder by its old info, so both the service lookup
                // and the rename use the old folder, with the new local name as the target.
                oc.getFolderService(fe.getOldFolder().getInfo())
                        .renameFolder(fe.getOldFolder().getInfo(), fe.getFolder().getName());
                logInfo("Renamed folder on cloud replication " + folder.getLocalizedName() + " to " + oc.getServerString());
            }, 0L);
        }
    }

    @Override public void maintenanceFinished(FolderRepositoryEvent fe) { }
    @Override public void maintenanceStarted(FolderRepositoryEvent fe) { }
    @Override public void cleanupStarted(FolderRepositoryEvent fe) { }
    @Override public void cleanupFinished(FolderRepositoryEvent fe) { }

    /**
     * Returns false so these callbacks are not tied to the event dispatch thread.
     */
    @Override public boolean fireInEventDispatchThread() {
        return false;
    }
}
