package de.prinonor.powerfolder.server.core;

import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.message.clientserver.AccountDetails;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.cache.ServerServices;

/**
 * Builds the details of an account: the storage the folders it owns use (current files and
 * archives) and whether it still has to agree to the current terms of service. The sizes come from
 * the folder statistics in the database; if they cannot be read the details are "unknown".
 */
public class AccountDetailsFactory {

    private static final Logger LOG = Logger
        .getLogger(AccountDetailsFactory.class.getName());

    private AccountDetailsFactory() {
    }

    /**
     * @return the details of the account; unknown if the usage of its folders
     *         could not be read.
     */
    public static AccountDetails create(Controller controller, Account account) {
        boolean agreeToS = needsToAgreeToS(controller, account);
        try {
            Collection<FolderInfo> folders = account.getFoldersCharged();
            String[] ids = new String[folders.size()];
            int i = 0;
            for (FolderInfo folder : folders) {
                ids[i++] = folder.getId();
            }
            long[] sizes = ServerServices.getInstance(controller)
                .getFolderSettingsDAO().getSizes(ids);
            return new AccountDetails(account, sizes[0] + sizes[1], sizes[1],
                agreeToS);
        } catch (RuntimeException e) {
            LOG.log(Level.WARNING, "Unable to read the storage used by "
                + account.getUsername() + ": " + e, e);
            // A negative space used marks the details as unknown
            return new AccountDetails(account, -1, 0, agreeToS);
        }
    }

    /**
     * @return the details of the account, or null if the usage of its folders
     *         could not be read.
     */
    public static AccountDetails getAccountDetails(Controller controller,
        Account account)
    {
        AccountDetails details = create(controller, account);
        return details.isUnknown() ? null : details;
    }

    public static AccountDetails getDetails(Controller controller,
        Account account)
    {
        return create(controller, account);
    }

    private static boolean needsToAgreeToS(Controller controller,
        Account account)
    {
        Integer tosVersion = ConfigurationServerEntry.SERVER_TOS_VERSION
            .getValueInt(controller);
        return tosVersion != null && tosVersion > 0
            && account.getAgreedToSVersion() < tosVersion;
    }
}
