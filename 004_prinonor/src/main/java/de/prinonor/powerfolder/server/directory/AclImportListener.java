/*
 * Imports LDAP access-control data for a folder when the folder repository reports it was created,
 * moved or finished maintenance. Those events all reach importAcl, which checks the enablement
 * conditions, claims a shared flag and then runs one LdapAclImporter per configured LDAP
 * connection on a background IO task. Events arriving while an import runs are dropped, not
 * queued.
 */
package de.prinonor.powerfolder.server.directory;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.LDAPConfiguration;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.event.FolderRepositoryEvent;
import de.prinonor.powerfolder.event.FolderRepositoryListener;
import de.prinonor.powerfolder.server.cluster.ServerPlugin;
import de.prinonor.powerfolder.util.os.OSUtil;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Imports ACL for OUs from LDAP.
 * 
 * Used for FolderRepositoryEvents.
 * 
 */
public class AclImportListener extends PFComponent implements
    FolderRepositoryListener
{

    /**
     * Static, so only one import task runs at a time across all listener instances.
     */
    private static AtomicBoolean importRunning = new AtomicBoolean(false);

    public AclImportListener(Controller controller) {
        super(controller);
    }

    public boolean fireInEventDispatchThread() {
        return false;
    }

    public void folderRemoved(FolderRepositoryEvent folderEvent) {
        // IGNORE
    }

    public void folderCreated(FolderRepositoryEvent folderEvent) {
        importAcl(folderEvent.getFolder());
    }

    public void folderMoved(FolderRepositoryEvent folderEvent) {
        folderCreated(folderEvent);
    }

    public void maintenanceStarted(FolderRepositoryEvent folderEvent) {
        // IGNORE
    }

    public void maintenanceFinished(FolderRepositoryEvent folderEvent) {
        importAcl(folderEvent.getFolder());
    }

    public void cleanupStarted(FolderRepositoryEvent folderEvent) {
        // IGNORE
    }

    public void cleanupFinished(FolderRepositoryEvent folderEvent) {
        // IGNORE
    }

    private void importAcl(final Folder folder) {
        if (!isImportEnabled()) {
            return;
        }
        // Atomically tests and claims the flag; if another import is active, this event's folder
        // is skipped and this code never retries it.
        if (!importRunning.compareAndSet(false, true)) {
            // Still running
            return;
        }

        getController().getIOProvider().startIO(new Runnable() {
            public void run() {
                // Import the ACL of the folder from every LDAP configuration
                for (LDAPConfiguration ldapConfig : ServerPlugin
                    .findInstance(getController()).getLdapConfigurations())
                {
                    new LdapAclImporter(getController(), ldapConfig)
                        .importAclForFolder(folder);
                }
                // Cleared once every configuration has been handled, which lets the next event
                // start an import.
                importRunning.set(false);
            }
        });
    }

    private boolean isImportEnabled() {
        // All four must hold: the config flag is set, LDAP is enabled, this node is a server, and
        // the host runs Windows.
        return ConfigurationServerEntry.ACL_IMPORT_ENABLED
            .getValueBoolean(getController())
            && LdapClient.isEnabled(getController())
            && getMySelf().isServer()
            && OSUtil.isWindowsSystem();
    }
}
