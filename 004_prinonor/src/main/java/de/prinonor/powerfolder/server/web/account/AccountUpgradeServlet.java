/*
 * Resets the current account to the configured default online storage and license when these have
 * run out, and stores the account only if something changed. GET is passed to POST, so both
 * methods run the same upgrade, and neither reads request parameters nor writes a response body.
 * The expiry check and the license check are independent: either one, both or neither may change
 * the account. The work runs in one synchronized method, so upgrades through this servlet instance
 * run one at a time.
 */
package de.prinonor.powerfolder.server.web.account;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AccountFactory;
import de.prinonor.powerfolder.server.cache.LicenseGrantor;
import de.prinonor.powerfolder.server.web.base.BaseServlet;

import java.io.IOException;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AccountUpgradeServlet extends BaseServlet {

    public AccountUpgradeServlet(Controller controller) {
        super(controller);
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException
    {
       // GET gets the same handling as POST, so a plain link can also start an upgrade.
       doPost(req, resp);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException
    {
        // The request and response are not used here; the account comes from getAccount() inside
        // upgradeAccount.
        upgradeAccount();
    }

    /**
     * Single synchronized method to control simultaneous upgrade requests.
     */
    private synchronized void upgradeAccount() {
        Account account = getAccount();
        // Set by either branch below; it decides whether the account is stored or only logged as
        // unchanged.
        boolean updated = false;
        
        // Check for expiry
        if (account.getOSSubscription().isExpired()) {
            // Defaults come from server configuration: the storage size in MB and the validity
            // period in days.
            Integer mb = ConfigurationServerEntry.REGISTER_ACCOUNT_OS_MB
                .getValueInt(getController());
            Integer days = ConfigurationServerEntry.REGISTER_ACCOUNT_OS_DAYS
                .getValueInt(getController());
            Date validTill = null;
            // If days is zero or negative, validTill stays null. For example, days = 30 gives now
            // + 2,592,000,000 ms.
            if (days > 0) {
                // Milliseconds per day
                validTill = new Date(System.currentTimeMillis()
                    + (86400000L * days));
            }
            // Bytes per MB
            account.getOSSubscription().setStorageSize(
                1048576L * mb);
            // The storage size set just above is mb × 1,048,576, so 5 MB gives 5,242,880 bytes. A
            // null validTill is passed on unchanged.
            account.getOSSubscription().setValidTill(validTill);
            // The account is enabled again after its subscription is reset.
            account.enable(getController());
            logFine("Upgraded to default online storage subscription of "
                + account);
            updated = true;
        }
        
        LicenseGrantor g = new LicenseGrantor(getController());
        if (!g.hasValidLicense(account)) {
            // Old license key files are dropped before auto-renew is set up with the configured
            // computer count and the pro flag from AccountFactory.
            account.getLicenseKeyFiles().clear();
            Integer numComputer = ConfigurationServerEntry.REGISTER_ACCOUNT_LICENSE_COMPUTERS
                .getValueInt(getController());
            account.setAutoRenew(numComputer, null,
                AccountFactory.isRegisterProAccount(getController()));

            // A folder limit is applied only when one is configured and the account is non-pro and
            // currently unlimited. Pro accounts are always made unlimited. A non-pro account that
            // already has a limit keeps it.
            if (ConfigurationServerEntry.REGISTER_ACCOUNT_MAX_FOLDERS
                    .hasNonBlankValue(getController()) &&
                !account.isProUser() && account.isMaxFoldersUnlimited())
            {
                account.setMaxFolders(ConfigurationServerEntry.REGISTER_ACCOUNT_MAX_FOLDERS
                    .getValueInt(getController()));
            } else if (account.isProUser()) {
                account.setMaxFoldersUnlimited();
            }
            // The license branch always counts as a change, even if max folders was left as it
            // was.
            updated = true;
        }
        
        if (updated) {
            // The account is persisted only when one of the branches above changed it.
            getDAOProvider().getAccountDAO().store(account);
            logInfo("Reset and upgraded account: " + account);
        } else {
            logInfo("Did not reset/upgraded account: " + account);
        }
    }

}
