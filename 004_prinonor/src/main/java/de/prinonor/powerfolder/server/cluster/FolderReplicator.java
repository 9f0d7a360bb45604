/*
 * Keeps each folder stored on a target number of live server nodes and forwards folder setting
 * changes to the other servers that share the folder. start() schedules checkReplication to run
 * after five minutes and then every hour, and attaches a settings forwarder to every folder,
 * including those created later. checkReplication calls ensureReplication for each folder, which
 * counts live replicas, logs their sizes, pushes the sync profile, and then adds replicas, removes
 * this server's copy, or drops a local folder whose storage stayed disconnected too long. The
 * target comes from the constructor or from configuration: a negative value disables all of this,
 * and zero only reports.
 */
package de.prinonor.powerfolder.server.cluster;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.clientserver.FolderService;
import de.prinonor.powerfolder.disk.EncryptedFileSystemUtils;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.disk.problem.DeviceDisconnectedProblem;
import de.prinonor.powerfolder.disk.problem.Problem;
import de.prinonor.powerfolder.event.FolderAdapter;
import de.prinonor.powerfolder.event.FolderEvent;
import de.prinonor.powerfolder.event.FolderListener;
import de.prinonor.powerfolder.event.FolderRepositoryAdapter;
import de.prinonor.powerfolder.event.FolderRepositoryEvent;
import de.prinonor.powerfolder.event.FolderRepositoryListener;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.cache.ServerServices;
import de.prinonor.powerfolder.server.account.ServerSecurityManager;
import de.prinonor.powerfolder.server.folder.ServerFolderService;
import de.prinonor.powerfolder.server.web.security.SessionAuth;
import de.prinonor.powerfolder.util.Format;
import de.prinonor.powerfolder.util.Reject;

import java.nio.file.Path;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

public class FolderReplicator extends PFComponent {

    /**
     * Null means the target is read from configuration on every call; a negative value disables
     * replication and zero limits it to reporting.
     */
    private Integer replicaCount;
    private FolderRepositoryListener repositoryListener;
    private FolderListener folderListener;

    public FolderReplicator(Controller controller) {
        super(controller);
        replicaCount = null;
    }

    /**
     * @param controller
     * @param replicaCount
     */
    public FolderReplicator(Controller controller, int replicaCount) {
        super(controller);
        this.replicaCount = replicaCount;
    }

    /**
     * Any negative target turns off the scheduled check, ensureReplication and all three forwarded
     * events.
     */
    private boolean isReplicationEnabled() {
        return getReplicaCount() >= 0;
    }

    /**
     * The configuration is read each time rather than cached, so a changed maximum applies on the
     * next check without a restart.
     */
    private int getReplicaCount() {
        if (replicaCount != null) {
            return replicaCount;
        }
        return ConfigurationServerEntry.CLUSTER_FOLDER_MAX_REPLICAS.getValueInt(getController());
    }

    public void start() {
        // The initial delay is 300000 ms (5 minutes) and the period is 3600000 ms (1 hour); the
        // task itself checks whether replication is enabled.
        getController().scheduleAndRepeat(() -> checkReplication(), 5 * 60 * 1000L, 60 * 60 * 1000L);
        repositoryListener = new RepositoryListener();
        folderListener = new ReplicationSyncForwarder();
        // The repository listener is registered before the loop over existing folders, so folders
        // created from now on also receive the forwarder through folderCreated.
        getController().getFolderRepository().addFolderRepositoryListener(repositoryListener);
        for (Folder folder : getController().getFolderRepository().getFolders()) {
            folder.addFolderListener(folderListener);
        }
    }

    /**
     * Call from task, to check replication.
     */
    private void checkReplication() {
        if (!isReplicationEnabled()) {
            return;
        }
        logInfo("Checking for " + getController().getFolderRepository().getFoldersCount() + " folders. Max replicas: "
                + getReplicaCount() + (getReplicaCount() == 0 ? " (Reporting only)" : ""));
        for (Folder folder : getController().getFolderRepository().getFolders()) {
            // Each folder is handled in its own try block, so a runtime failure on one folder is
            // logged and the remaining folders are still checked.
            try {
                ensureReplication(folder);
            } catch (RuntimeException e) {
                logWarning(folder + ": Failed to adjust replication in cluster: " + e, e);
            }

        }
    }

    /**
     * Queries number of replications of given folder in the cluster and
     * maintains the desired replication level.
     *
     * @param folder
     */
    public void ensureReplication(Folder folder) {
        if (!isReplicationEnabled()) {
            return;
        }
        Reject.ifNull(folder, "Folder");
        // The maintenance folder is never counted or replicated.
        if (folder.equals(ServerServices.getInstance(getController()).getServerFolder().getMaintenanceFolder())) {
            return;
        }
        // Anything last seen before this cutoff is treated as dead; for example, a setting of 3600
        // seconds puts the cutoff 3600000 ms before now.
        Date deadCutoff = new Date(System.currentTimeMillis() - 1000L *
                ConfigurationServerEntry.CLUSTER_FOLDER_MAX_DISCONNECTED_SECONDS.getValueInt(getController()));
        Set<Member> liveReplicas = new HashSet<>();
        boolean disconnected = false;
        // This server counts as a live replica when its storage is attached, or when it is
        // disconnected but its disconnect problem is newer than the cutoff. If it is disconnected
        // and no such problem is recorded, it is neither counted nor marked disconnected.
        if (!folder.checkIfDeviceDisconnected()) {
            liveReplicas.add(getMySelf());
        } else {
            DeviceDisconnectedProblem problem = findDisconnectedProblem(folder);
            if (problem != null) {
                if (problem.getCreated().after(deadCutoff)) {
                    logWarning("Disconnected now, but still valid: " + getMySelf());
                    liveReplicas.add(getMySelf());
                } else {
                    // Desynced for too long period.
                    logInfo(folder + ": Storage disconnected too long (since " + problem.getCreated() + ") @ " + folder.getLocalBase());
                    disconnected = true;
                }
            }
        }
        // Only server members count. A server that is not completely connected still counts if its
        // last connect time is after the cutoff, and one with no last connect time is skipped
        // without a log entry.
        for (Member member : folder.getMembersAsCollection()) {
            if (!member.isServer()) {
                continue;
            }
            if (member.isCompletelyConnected()) {
                liveReplicas.add(member);
            } else {
                Date replicaDeadCutoff = member.getLastConnectTime();
                if (replicaDeadCutoff == null) {
                    continue;
                }
                if (replicaDeadCutoff.after(deadCutoff)) {
                    liveReplicas.add(member);
                } else {
                    logWarning(folder + ": Replica considered dead " + member.getNick() + ". Offline since " + deadCutoff);
                }
            }
        }
        // The hosting server is looked up by folder id and may be null, which later blocks any
        // change to the replica count.
        ServerInfo primaryServer = ServerServices.getInstance(getController()).getFolderSettingsDAO().findHostingServer(folder.getId());
        boolean primaryLargest = true;
        long primarySize = 0L;

        boolean needsSync = false;
        int incomingFiles = folder.getIncomingFiles().size();
        Level logLevel = Level.FINE;
        if (isInfo()) {
            String message = folder + ": ";
            message += "Found ";
            message += liveReplicas.size();
            if (getReplicaCount() > 0) {
                message += "/";
                message += getReplicaCount();
            }
            message += " replicas. ";
            message += "Primary: ";
            // Without a primary, primarySize stays 0, so every secondary holding any data is
            // reported as larger.
            if (primaryServer != null && primaryServer.getNode() != null) {
                message += primaryServer.getName();
                Member primaryNode = primaryServer.getNode().getNode(getController(), true);
                primarySize = folder.getStatistic().getSizeInSync(primaryNode);
                message += "(" + Format.formatBytesShort(primarySize) + ")";
            } else {
                message += "-NOT SET-";
                logLevel = Level.WARNING;
            }

            message += ". Secondary: ";
            // Each secondary is compared with the primary's in-sync size. For example, with a 10
            // GB primary, a 12 GB secondary is LARGER, which sets a warning, clears primaryLargest
            // and sets needsSync; an 8 GB secondary only sets needsSync; an equal size changes
            // nothing.
            for (Member member : liveReplicas) {
                // Skip the primary
                if (primaryServer != null && member.getInfo().equals(primaryServer.getNode())) {
                    continue;
                }
                message += member.getNick();
                long remoteSize = folder.getStatistic().getSizeInSync(member);

                String size = Format.formatBytesShort(remoteSize);
                message += "(";
                if (remoteSize > primarySize) {
                    message += "LARGER: ";
                    logLevel = Level.WARNING;
                    primaryLargest = false;
                    needsSync = true;
                } else if (remoteSize < primarySize) {
                    message += "smaller: ";
                    needsSync = true;
                }
                message += size + ")";
                message += " ";

            }
            // With pending incoming files and more than one replica, the level becomes INFO, even
            // if a larger secondary had raised it to WARNING.
            if (incomingFiles > 0 && liveReplicas.size() > 1) {
                logLevel = Level.INFO;
            }
            message += ". Incoming files: " + incomingFiles;
            message += ". Sync profile: " + folder.getSyncProfile();
            logIt(logLevel, message, null);
        }

        // A target of zero means reporting only, so nothing is changed on any node.
        if (getReplicaCount() == 0) {
            return;
        }

        // This folder's sync profile is pushed to every live replica; for this server,
        // getServiceOnMember returns the local service. Each call runs under the system account,
        // and the finally block clears the session so the thread does not keep that account.
        if (needsSync) {
            for (Member member : liveReplicas) {
                FolderService service = RemoteServiceRegistry.getServiceOnMember(getController(), member, FolderService.class);
                logInfo(folder + ": Synchronization not finished yet on " + incomingFiles + " items. Adjusting sync profile at " + member + " to " + folder.getSyncProfile());
                Account account = ServerSecurityManager.forController(getController()).getSystemAccount();
                try {
                    SessionAuth.bindAccount(account);
                    service.setSyncProfile(folder.getInfo(), folder.getSyncProfile());
                } finally {
                    SessionAuth.clearSession();
                }
            }
        }

        // No replica is added or removed while a secondary holds more data than the primary.
        if (!primaryLargest) {
            String message = folder + ": Primary host not largest, waiting to adjust replication. Sync profile: " + folder.getSyncProfile();
            logWarning(message);
            return;
        }

        // Replicas are only adjusted once nothing is incoming. The wait is logged as a warning
        // unless the profile both downloads automatically and syncs deletions.
        if (incomingFiles != 0) {
            // Wait for syncing
            if (folder.getSyncProfile().isAutodownload() && folder.getSyncProfile().isSyncDeletion()) {
                // Ok, just download stuff
                logInfo(folder + ": Synchronization not finished yet on " + incomingFiles + " items");
            } else {
                logWarning(folder + ": Synchronization not finished yet on " + incomingFiles + " items" + ". Sync profile: " + folder.getSyncProfile());
            }
            return;
        }

        // For example, with a target of 2, three live replicas lead to removing this server's
        // copy, while one live replica leads to adding replicas, but only if the increase setting
        // is on.
        if (liveReplicas.size() != getReplicaCount()) {
            if (primaryServer != null) {
                if (liveReplicas.size() > getReplicaCount()) {
                    removeUnneededReplica(folder, liveReplicas, primaryServer);
                } else {
                    if (ConfigurationServerEntry.CLUSTER_FOLDER_INCREAE_REPLICAS_ENABLED.getValueBoolean(getController())) {
                        addReplicas(folder, liveReplicas, primaryServer);
                    }
                }
            } else {
                logWarning(folder + ": No primary host found. Not changing replications in cluster");
            }
        }

        // Local removal runs after the replica adjustment, only when the setting is on and this
        // server's storage stayed disconnected beyond the cutoff.
        if (ConfigurationServerEntry.CLUSTER_FOLDER_REMOVE_LOCAL_ENABLED.getValueBoolean(getController()) && disconnected) {
            Path localBase = folder.getLocalBase();
            logWarning(folder + ": Replication FAILED on this server (" + getMySelf().getNick() + "). Stopping replication attempts, storage disconnected @ " + localBase);
            removeFailedFolder(folder);
        }
    }

    /**
     * Returns the first disconnect problem recorded on the folder, or null if there is none.
     */
    private DeviceDisconnectedProblem findDisconnectedProblem(Folder folder) {
        for (Problem problem : folder.getProblems()) {
            if (problem instanceof DeviceDisconnectedProblem) {
                return (DeviceDisconnectedProblem) problem;
            }
        }
        return null;
    }

    /**
     * Before removing, it checks again that the folder is still joined and its storage still
     * disconnected, so a folder that was already removed or has reconnected is left alone.
     */
    private void removeFailedFolder(Folder folder) {
        // folder probably already removed from local hosted folders.
        if (!getController().getFolderRepository().hasJoinedFolder(folder.getInfo())) {
            return;
        }
        if (folder.checkIfDeviceDisconnected()) {
            getController().getFolderRepository().removeFolder(folder, false);
        }
    }

    /**
     * If we are the replica, but primary not us. Remove us from replications.
     *
     *
     * @param folder
     * @param liveReplicas
     * @param primaryServer
     */
    private void removeUnneededReplica(Folder folder, Set<Member> liveReplicas, ServerInfo primaryServer) {
        // This server's copy is removed only when the primary is among the live replicas and the
        // primary is not this server.
        Member mePrimary = primaryServer.getNode().getNode(getController(), true);
        if (liveReplicas.contains(mePrimary) && !mePrimary.isMySelf()) {
            Path localBase = folder.getLocalBase();
            logInfo(folder + ": Replication on this server (" + getMySelf().getNick() + ") not necessary. Replicas: " + liveReplicas + ". Removing " + localBase);
            // Detach folder on this server.
            getController().getFolderRepository().removeFolder(folder, false);
            // After the folder is detached, its local base is moved into the deleted-folder
            // directory.
            ServerFolderService.moveToDeletedFolderDir(getController(), folder.getInfo(), localBase);
        }
    }

    /**
     * The number missing is the target minus the live count; for example, a target of 3 with 1
     * live replica needs 2 more. Servers from the user directory are tried in order, skipping this
     * server and existing replicas, and the loop stops once none are missing.
     */
    private void addReplicas(Folder folder, Set<Member> liveReplicas, ServerInfo primaryServer) {
        int missingReplicas = getReplicaCount() - liveReplicas.size();
        List<ServerInfo> availableServers = ServerPlugin.findInstance(getController()).getUserDirectory().getServers();
        logInfo(folder + ": " + missingReplicas + " extra replication necessary. Possible servers for storage: " + availableServers);
        for (ServerInfo server : availableServers) {
            Member node = server.getNode().getNode(getController(), true);
            if (node.isMySelf() || liveReplicas.contains(node)) {
                continue;
            }
            // We got a free server, populate the replica.
            boolean encryptedInstance = EncryptedFileSystemUtils.isCryptoInstance(
                    folder.getLocalBase());
            if (isFine()) {
                logFine(folder + ": Setting up replication at " + node.getNick());
            }
            try {
                // The remote node receives the local versions-per-file setting and whether the
                // local base is an encrypted instance. On failure, the node is not added and the
                // next server is tried; an IllegalStateException is logged without its stack
                // trace.
                FolderService fs = RemoteServiceRegistry.getServiceOnMember(getController(), node, FolderService.class);
                fs.replicateFolder(folder.getInfo(), folder.getFileArchiver()
                        .getVersionsPerFile(), encryptedInstance);
                logInfo(folder + ": Successfully setup replication at "
                        + node.getNick()
                        + " (encrypted=" + encryptedInstance + ")");
                liveReplicas.add(node);
                // One replica less needed.
                missingReplicas--;
            } catch (IllegalStateException e) {
                // Assume, replication failed
                logWarning(folder + ": Failed to setup replication at "
                        + node.getNick() + ". " + e);
            } catch (RuntimeException e) {
                logWarning(folder + ": Failed to setup replication at "
                        + node.getNick() + ". " + e, e);
            }
            if (missingReplicas == 0) {
                break;
            }
        }
        // This is reached when the available servers ran out before the target was met.
        if (missingReplicas > 0) {
            logWarning(folder + ": Currently unable to maintain sufficient replications (" + getReplicaCount() + "). Currently replicated at " + liveReplicas);
        }
    }

    /**
     * Keeps the settings forwarder attached to folders as they are created and removed. Events are
     * handled outside the event dispatch thread.
     */
    private class RepositoryListener extends FolderRepositoryAdapter {
        @Override
        public boolean fireInEventDispatchThread() {
            return false;
        }

        @Override
        public void folderRemoved(FolderRepositoryEvent folderRepositoryEvent) {
            folderRepositoryEvent.getFolder().removeFolderListener(folderListener);
        }

        @Override
        public void folderCreated(FolderRepositoryEvent folderRepositoryEvent) {
            folderRepositoryEvent.getFolder().addFolderListener(folderListener);
        }
    }

    /**
     * Forwards sync profile, archive setting and archive purge changes of a folder to its other
     * servers. Changes that arrived through a remote call from another server are not forwarded
     * again, so nodes do not echo a change back and forth.
     */
    private class ReplicationSyncForwarder extends FolderAdapter {
        @Override
        public boolean fireInEventDispatchThread() {
            return false;
        }

        @Override
        public void syncProfileChanged(FolderEvent folderEvent) {
            if (!isReplicationEnabled()) {
                return;
            }
            // The caller is the thread-local value set while a remote call is processed; it is
            // null for changes made locally on this node.
            Member caller = RemoteServiceRegistry.getCurrentCaller();
            if (caller != null && caller.isServer()) {
                // This server calls from another node, don't forward sync profile
                return;
            }
            for (Member member : folderEvent.getFolder().getMembersAsCollection()) {
                // Only other servers that are completely connected receive the change.
                if (member.isMySelf() || !member.isServer() || !member.isCompletelyConnected()) {
                    continue;
                }
                try {
                    FolderService service = RemoteServiceRegistry.getServiceOnMember(getController(), member, FolderService.class);
                    service.setSyncProfile(folderEvent.getFolder().getInfo(), folderEvent.getNewSyncProfile());
                } catch (Exception e) {
                    logWarning(folderEvent.getFolder() + ": Unable to set new sync profile at server " + member.getNick());
                }

            }
        }

        @Override
        public void archiveSettingsChanged(FolderEvent folderEvent) {
            if (!isReplicationEnabled()) {
                return;
            }
            Member caller = RemoteServiceRegistry.getCurrentCaller();
            if (caller != null && caller.isServer()) {
                // This server calls from another node, don't forward archive settings
                return;
            }
            for (Member member : folderEvent.getFolder().getMembersAsCollection()) {
                if (member.isMySelf() || !member.isServer() || !member.isCompletelyConnected()) {
                    continue;
                }
                try {
                    FolderService service = RemoteServiceRegistry.getServiceOnMember(getController(), member, FolderService.class);
                    // The archive mode is sent as the folder's current versions-per-file count,
                    // not as a value taken from the event.
                    service.setArchiveMode(folderEvent.getFolder().getInfo(), folderEvent.getFolder().getFileArchiver().getVersionsPerFile());
                } catch (Exception e) {
                    logWarning(folderEvent.getFolder() + ": Unable to set new sync profile at server " + member.getNick());
                }

            }
        }

        @Override
        public void archivePurged(FolderEvent folderEvent) {
            if (!isReplicationEnabled()) {
                return;
            }

            Member caller = RemoteServiceRegistry.getCurrentCaller();
            if (caller != null && caller.isServer()) {
                // This server calls from another node, don't forward the purge
                return;
            }
            for (Member member : folderEvent.getFolder().getMembersAsCollection()) {
                if (member.isMySelf() || !member.isServer() || !member.isCompletelyConnected()) {
                    continue;
                }
                try {
                    FolderService service = RemoteServiceRegistry.getServiceOnMember(getController(), member, FolderService.class);
                    // Each connected peer server purges its own archive of this folder.
                    service.purgeArchive(folderEvent.getFolder().getInfo());
                } catch (Exception e) {
                    logWarning(folderEvent.getFolder() + ": Unable to purge archive/versions at server " + member.getNick());
                }

            }
        }
    }
}
