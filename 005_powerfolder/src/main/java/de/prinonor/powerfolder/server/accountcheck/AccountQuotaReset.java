/*
 * Brings non-PRO accounts outside an organization back up to the configured registration defaults
 * for folder limit, devices, storage and expiry. isConditionMet is true when any of the four
 * needs-checks reports a gap; applyCondition then re-runs each check and applies only the matching
 * resets, adds a note with the values set, stores the account and logs. There is no near state.
 */
package de.prinonor.powerfolder.server.accountcheck;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.util.Format;
import de.prinonor.powerfolder.util.StringUtils;

import java.util.Date;

/**
 * Reset the quota of the user to default when he is not a PRO account.
 */
public class AccountQuotaReset extends AccountChecker {

    public AccountQuotaReset(Controller controller) {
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
        // PRO and organization accounts are left alone, so when reached from checkAccount the PRO
        // flag passed to setAutoRenew below is false.
        if (account.isProUser()) {
            return false;
        }
        if (account.isMemberOfOrganization()) {
            // Accounts on organization level are not reset automatically
            return false;
        }
        return needsDeviceReset(account) || needsStorageReset(account)
                || needsExpiryReset(account) || needsFolderLimitReset(account);
    }

    @Override
    protected void applyCondition(Account account) {
        String fields = "";

        if (needsFolderLimitReset(account)) {
            account.setMaxFolders(
                ConfigurationServerEntry.REGISTER_ACCOUNT_MAX_FOLDERS
                    .getValueInt(getController()));
            fields += "maxFolders=" + account.getMaxFolders();
            fields += " ";
        }

        if (needsDeviceReset(account)) {
            int devices = ConfigurationServerEntry.REGISTER_ACCOUNT_LICENSE_COMPUTERS
                .getValueInt(getController());
            account.setAutoRenew(devices, null, account.isProUser());
            fields += "devices=" + devices;
            fields += " ";
        }

        // Runs before the expiry step, so an account just raised to the default size is no longer
        // larger than it and is still checked for expiry.
        if (needsStorageReset(account)) {
            // The long literal makes the product long; e.g. 5 MB configured gives 5 * 1024 * 1024
            // = 5242880 bytes.
            long storageSize = 1024l * 1024
                * ConfigurationServerEntry.REGISTER_ACCOUNT_OS_MB.getValueInt(
                    getController()).intValue();
            account.getOSSubscription().setStorageSize(storageSize);
            fields += "space=" + Format.formatBytesShort(storageSize);
            fields += " ";
        }

        if (needsExpiryReset(account)) {
            Integer days = ConfigurationServerEntry.REGISTER_ACCOUNT_OS_DAYS
                .getValueInt(getController());
            fields += "expires=";
            // A positive day count sets expiry that many days ahead, e.g. 30 gives now plus
            // 2592000000 ms, which needs the long factors; zero or less clears the date.
            if (days > 0) {
                Date expiryDate = new Date(System.currentTimeMillis()
                    + (24l * 60l * 60l * 1000l * days));
                account.getOSSubscription().setValidTill(expiryDate);

                fields += Format.formatDateShort(expiryDate);
            } else {
                // No expiry
                Date expiryDate = null;
                account.getOSSubscription().setValidTill(expiryDate);

                fields += "Never";
            }
        }

        // Every applied reset appends text, so a blank string means nothing changed and the
        // account is neither noted nor stored.
        if (StringUtils.isNotBlank(fields)) {
            account.addNotesWithDate("Set " + fields.trim());
            storeAccount(account);
            logInfo("Reset space of " + account.getUsername() + ": " + fields);
        }

    }

    private boolean needsFolderLimitReset(Account account) {
        return ConfigurationServerEntry.REGISTER_ACCOUNT_MAX_FOLDERS
            .hasNonBlankValue(getController())
            && account.isMaxFoldersUnlimited();
    }

    private boolean needsDeviceReset(Account account) {
        int devices = ConfigurationServerEntry.REGISTER_ACCOUNT_LICENSE_COMPUTERS
            .getValueInt(getController());
        // Only raises: an account already at or above the configured device count is untouched.
        return account.getAutoRenewDevices() < devices;
    }

    private boolean needsStorageReset(Account account) {
        long storageSize = 1024l * 1024
            * ConfigurationServerEntry.REGISTER_ACCOUNT_OS_MB.getValueInt(
                getController()).intValue();
        // Accounts below the default size are raised; equal or larger ones are kept.
        return account.getOSSubscription().getStorageSize() < storageSize;
    }

    /**
     * Applies only to non-PRO accounts with an expiry date and no more storage than the default.
     * With a positive default, only dates earlier than now plus that many days are reset; with no
     * default expiry any set date is cleared.
     */
    private boolean needsExpiryReset(Account account) {
        if (account.getOSSubscription().getValidTill() == null) {
            return false;
        }
        if (account.isProUser()) {
            return false;
        }
        long storageSize = 1024l * 1024
            * ConfigurationServerEntry.REGISTER_ACCOUNT_OS_MB.getValueInt(
                getController()).intValue();
        if (account.getOSSubscription().getStorageSize() > storageSize) {
            return false;
        }

        Integer days = ConfigurationServerEntry.REGISTER_ACCOUNT_OS_DAYS
            .getValueInt(getController());
        if (days > 0) {
            Date defaultExpiryDate = new Date(System.currentTimeMillis()
                + (24l * 60l * 60l * 1000l * days));
            return account.getOSSubscription().getValidTill()
                .before(defaultExpiryDate);
        }
        // No expire on server-config, but user has dates
        return true;
    }
}
