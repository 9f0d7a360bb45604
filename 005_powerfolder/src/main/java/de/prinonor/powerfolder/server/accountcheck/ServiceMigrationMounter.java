/*
 * Mounts an account's folders whenever its service migration status is PLACEHOLDER, STARTED or
 * ACTIVE. Other statuses, and accounts with no folders, are left alone. There is no near phase:
 * applyCondition hands the account to the server plugin's folder mounter.
 */
package de.prinonor.powerfolder.server.accountcheck;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.cluster.ServiceMigrator;
import de.prinonor.powerfolder.server.cluster.ServerPlugin;

/**
 * Mounts the folders of accounts affected by a service migration.
 */
public class ServiceMigrationMounter extends AccountChecker {

    public ServiceMigrationMounter(Controller controller) {
        super(controller);
    }

    @Override
    protected boolean isConditionNear(Account account) {
        return false;
    }

    @Override
    protected void warnNearCondition(Account account) {
    }

    @Override
    protected boolean isConditionMet(Account account) {
        // Compared by identity against the three enum values; any other status, null included,
        // yields false.
        ServiceMigrator.MigrationStatus status =
                ServiceMigrator.getAccountMigrationStatus(account);
        return status == ServiceMigrator.MigrationStatus.PLACEHOLDER
                || status == ServiceMigrator.MigrationStatus.STARTED
                || status == ServiceMigrator.MigrationStatus.ACTIVE;
    }

    @Override
    protected void applyCondition(Account account) {

        // No folders, nothing to mount.
        if (account.getFolders().isEmpty()) {
            // Returning early avoids both the log line and the mount call when there is nothing to
            // mount.
            return;
        }

        // Migration forced mount.
        logInfo(account + ": Mounting folders because of service migration");
        // Called on every check whose condition is met, so mountAccountFolders runs again each
        // time while the status stays in one of the three values.
        ServerPlugin.findInstance(getController()).getFolderMounter()
                .mountAccountFolders(account);
    }
}
