package de.prinonor.powerfolder.server.accountcheck;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.mount.AccountStatusService;
import de.prinonor.powerfolder.server.mount.LdapConfigManager;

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
        AccountStatusService.AccountStatus status =
                AccountStatusService.getStatus(account);
        // Accounts are mounted again on every run while they are in one of these three states.
        return status == AccountStatusService.AccountStatus.PLACEHOLDER
                || status == AccountStatusService.AccountStatus.STARTED
                || status == AccountStatusService.AccountStatus.ACTIVE;
    }

    @Override
    protected void applyCondition(Account account) {

        // No folders, nothing to mount.
        if (account.getFolders().isEmpty()) {
            return;
        }

        // Migration forced mount.
        logInfo(account + ": Mounting folders because of service migration");
        LdapConfigManager.getInstance(getController()).getFolderMounter()
                .mountFolders(account);
    }
}
