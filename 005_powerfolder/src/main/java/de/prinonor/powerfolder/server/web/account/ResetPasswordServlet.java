/*
 * Handles GET and POST the same way, running one routine on the current account without writing
 * any response body. If the online storage subscription has expired, the routine restores the
 * default size and validity period and re-enables the account. If the account has no valid
 * license, it clears old license keys and applies the default license and folder limit settings.
 * The account is stored once, and only when something changed. The routine is synchronized on the
 * servlet instance, so concurrent requests do not interleave their updates.
 */
package de.prinonor.powerfolder.server.web.account;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.folderstats.LicenseFileManager;
import de.prinonor.powerfolder.server.web.setup.AbstractAdminServlet;

import java.io.IOException;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ResetPasswordServlet extends AbstractAdminServlet {

    public ResetPasswordServlet(Controller controller) {
        super(controller);
    }

    @Override
    protected void doGet(HttpServletRequest request,
        HttpServletResponse response) throws ServletException, IOException
    {
        // GET runs exactly the POST logic.
        doPost(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request,
        HttpServletResponse response) throws ServletException, IOException
    {
        upgradeAccount();
    }

    /**
     * Upgrades the account with the default registration settings.
     */
    private synchronized void upgradeAccount() {
        Account theAccount = getAccount();
        boolean changed = false;

        // Check storage size
        if (theAccount.getOSSubscription().isExpired()) {
            // Enable storage with default size.
            Integer storageMBDefault = ConfigurationServerEntry.REGISTER_ACCOUNT_OS_MB
                .getValueInt(getController());
            Integer storageDaysDefault = ConfigurationServerEntry.REGISTER_ACCOUNT_OS_DAYS
                .getValueInt(getController());
            // Days become milliseconds: 30 days gives now plus 30 × 86,400,000 = 2,592,000,000 ms.
            // Zero or a negative value gives a null date.
            Date validTill = storageDaysDefault > 0 ? new Date(System
                .currentTimeMillis() + 86400000L
                * storageDaysDefault)
                : null;

            // Megabytes become bytes: 100 MB gives 104,857,600.
            theAccount.getOSSubscription().setStorageSize(
                1048576L * storageMBDefault);
            theAccount.getOSSubscription().setValidTill(validTill);
            theAccount.enable(getController());
            logFine("Upgraded to default online storage subscription of "
                + theAccount);
            changed = true;
        }

        // Check license
        LicenseFileManager licenseFileManager = new LicenseFileManager(
            getController());
        if (!licenseFileManager.hasValidLicense(theAccount)) {

            // Remove all old license key
            theAccount.getLicenseKeyFiles().clear();

            // Upgrade to default PowerFolder Pro user config
            Integer computersDefault = ConfigurationServerEntry.REGISTER_ACCOUNT_LICENSE_COMPUTERS
                .getValueInt(getController());
            // True whenever the configured license MB value is above zero; the negated value is
            // what setAutoRenew receives.
            boolean defaultSupernode = ConfigurationServerEntry.REGISTER_ACCOUNT_LICENSE_MB
                .getValueInt(getController()) > 0;
            theAccount.setAutoRenew(computersDefault, null, !defaultSupernode);

            // The configured folder cap applies only to non-pro accounts that are currently
            // unlimited; pro accounts are instead set to unlimited.
            if (ConfigurationServerEntry.REGISTER_ACCOUNT_MAX_FOLDERS
                .hasNonBlankValue(getController())
                && !theAccount.isProUser()
                && theAccount.isMaxFoldersUnlimited())
            {
                Integer maxFolders = ConfigurationServerEntry.REGISTER_ACCOUNT_MAX_FOLDERS
                    .getValueInt(getController());
                theAccount.setMaxFolders(maxFolders);
            } else if (theAccount.isProUser()) {
                theAccount.setMaxFoldersUnlimited();
            }
            changed = true;
        }

        // A single store covers both the storage and license changes.
        if (changed) {
            getDAOProvider().getAccountDAO().store(theAccount);
            logInfo("Reset and upgraded account: " + theAccount);
        } else {
            logInfo("Did not reset/upgraded account: " + theAccount);
        }
    }
}
