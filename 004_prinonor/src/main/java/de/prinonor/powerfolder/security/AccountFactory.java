package de.prinonor.powerfolder.security;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;

/**
 * Creates new accounts with the defaults the server is configured with for registration.
 */
public final class AccountFactory {
    private AccountFactory() {
    }

    /**
     * @return a new account in the language new accounts get, if one is configured
     */
    public static Account createAccountWithLanguage(Controller controller) {
        return withLanguage(controller, new Account());
    }

    /**
     * @return as {@link #createAccountWithLanguage(Controller)}, with that OID
     */
    public static Account createAccountWithLanguage(Controller controller, String oid) {
        return withLanguage(controller, new Account(oid));
    }

    private static Account withLanguage(Controller controller, Account account) {
        if (ConfigurationServerEntry.REGISTER_ACCOUNT_LANGUAGE.hasNonBlankValue(controller)) {
            account.setLanguage(
                ConfigurationServerEntry.REGISTER_ACCOUNT_LANGUAGE.getValue(controller));
        }
        return account;
    }

    /**
     * @return a new account with the online storage, licence renewal and folder limit that
     *         registered accounts get
     */
    public static Account createAccountWithDefaults(Controller controller) {
        Account account = createAccountWithLanguage(controller);
        account.setRegisterDate(new Date());

        int osSizeMB = ConfigurationServerEntry.REGISTER_ACCOUNT_OS_MB.getValueInt(controller);
        int osDays = ConfigurationServerEntry.REGISTER_ACCOUNT_OS_DAYS.getValueInt(controller);
        account.getOSSubscription().setStorageSize(1024L * 1024L * osSizeMB);
        account.getOSSubscription().setValidTill(osDays > 0
            ? new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(osDays))
            : null);

        account.setAutoRenew(
            ConfigurationServerEntry.REGISTER_ACCOUNT_LICENSE_COMPUTERS.getValueInt(controller),
            null, isRegisterProAccount(controller));
        if (account.isProUser()) {
            account.setMaxFoldersUnlimited();
        } else if (ConfigurationServerEntry.REGISTER_ACCOUNT_MAX_FOLDERS.hasNonBlankValue(controller)) {
            account.setMaxFolders(
                ConfigurationServerEntry.REGISTER_ACCOUNT_MAX_FOLDERS.getValueInt(controller));
        }
        return account;
    }

    /**
     * @return true if registered accounts are pro users: registration licences computers
     */
    public static boolean isRegisterProAccount(Controller controller) {
        return ConfigurationServerEntry.REGISTER_ACCOUNT_LICENSE_COMPUTERS.getValueInt(controller) > 0;
    }
}
