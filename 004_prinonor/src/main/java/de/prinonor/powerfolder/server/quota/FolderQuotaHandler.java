package de.prinonor.powerfolder.server.quota;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.message.clientserver.AccountDetails;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.accountcheck.StorageQuotaNotifier;
import de.prinonor.powerfolder.server.core.AccountDetailsFactory;

/**
 * Whether the folders of an account fit into its storage, and what happens when they do not: the
 * storage quota check of the account checks ({@link StorageQuotaNotifier}) stops the sync of the
 * account and tells the account (and, if so set, the members of its folders); near the limit it
 * warns.
 */
public class FolderQuotaHandler {

    private final Controller controller;
    private final StorageQuotaNotifier notifier;

    public FolderQuotaHandler(Controller controller) {
        this.controller = controller;
        this.notifier = new StorageQuotaNotifier(controller);
    }

    /**
     * @return true if the usage of the account is disabled or its folders
     *         use all its storage.
     */
    public boolean isOverQuota(Account account) {
        return notifier.isConditionMet(account);
    }

    public boolean isQuotaExceeded(Account account) {
        return isOverQuota(account);
    }

    /**
     * @return true if the folders use {@value StorageQuotaNotifier#QUOTA_WARNING_PERCENT}
     *         percent or more of the storage, but not all of it.
     */
    public boolean isNearQuota(Account account) {
        AccountDetails details = AccountDetailsFactory.getAccountDetails(
            controller, account);
        long size = account.getOSSubscription().getStorageSize();
        if (details == null || size <= 0) {
            return false;
        }
        return details.getSpaceUsed() < size && details.getSpaceUsed() * 100.0
            / size >= StorageQuotaNotifier.QUOTA_WARNING_PERCENT;
    }

    /**
     * @return true if the folders of the account use less than its storage.
     */
    public boolean isWithinQuota(Account account) {
        AccountDetails details = AccountDetailsFactory.getAccountDetails(
            controller, account);
        return details != null
            && details.getSpaceUsed() < account.getOSSubscription().getStorageSize();
    }

    /**
     * Checks the account: stops it if it exceeds its storage, warns if it is
     * near.
     */
    public void checkQuota(Account account) {
        if (account != null) {
            notifier.checkAccount(account);
        }
    }

    public void enforceQuota(Account account) {
        checkQuota(account);
    }

    public void handleQuota(Account account) {
        checkQuota(account);
    }

    public void handleQuotaExceeded(Account account) {
        checkQuota(account);
    }
}
