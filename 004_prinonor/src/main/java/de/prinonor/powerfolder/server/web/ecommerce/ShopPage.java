/*
 * Fills the shop page's template context with the current account's license and storage figures
 * and with the product list. For a valid account, it sums the computer counts of active license
 * keys and formats used and archive space. It marks the storage description when the quota is
 * exceeded and chooses an expiry text from the subscription state. The optional articleNo
 * parameter narrows the list to one product; otherwise all products are shown.
 */
package de.prinonor.powerfolder.server.web.ecommerce;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.domain.Product;
import de.prinonor.powerfolder.message.clientserver.AccountDetails;
import de.prinonor.powerfolder.pro.loader.LicenseKey;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.cache.LicenseGrantor;
import de.prinonor.powerfolder.server.core.AccountDetailsFactory;
import de.prinonor.powerfolder.server.quota.FolderQuotaHandler;
import de.prinonor.powerfolder.server.web.base.BaseWebHandler;
import de.prinonor.powerfolder.util.Format;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.VelocityTools;

import java.util.Collection;
import java.util.Collections;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ShopPage extends BaseWebHandler {

    public ShopPage(Controller controller) {
        super(controller);
    }

    @Override
    public void doRequest(HttpServletRequest request,
        HttpServletResponse response)
    {
        Account account = getAccount();
        getContext().put("account", account);
        // Account figures are added only for a valid account, so for a missing or invalid account
        // the template gets none of these keys.
        if (account != null && account.isValid()) {
            int totalComputers = 0;
            for (LicenseKey lk : new LicenseGrantor(getController())
                .loadLicenseKeys(account))
            {
                // Inactive license keys add nothing to the computer total.
                if (!lk.isActive()) {
                    continue;
                }
                totalComputers += lk.getComputerCount();
            }
            getContext().put("licenseTotalComputers", totalComputers);

            FolderQuotaHandler folderQuotaHandler = new FolderQuotaHandler(
                getController());
            AccountDetails details = AccountDetailsFactory.create(getController(), account);
            long used = details.getSpaceUsed();
            long archive = details.getArchiveSize();
            String spaceString = account.getOSSubscription().getDescription();
            spaceString = VelocityTools.spaceToNbsp(spaceString);
            // An exceeded quota wraps the already non-breaking storage description in red markup
            // with an upgrade hint.
            if (folderQuotaHandler.isQuotaExceeded(account)) {
                spaceString = "<font color=\"red\">" + spaceString
                    + " (exceeded, please upgrade)" + "</font>";
            }
            getContext().put("space", spaceString);
            getContext().put("used", Format.formatBytesShort(used));
            getContext().put("archive", Format.formatBytesShort(archive));
            // Days left and the storage sizes are shown only when expiration is enabled and not
            // yet reached. A disabled expiration or an expired subscription both take the else
            // branch, which shows the expired text and zero sizes.
            if (!account.getOSSubscription().isDisabledExpiration()
                && !account.getOSSubscription().isExpired())
            {
                int daysLeft = account.getOSSubscription().getDaysLeft();
                // A negative days-left value gives an empty expiry text rather than a negative
                // count.
                if (daysLeft >= 0) {
                    getContext().put("expires", daysLeft + " day(s) left");
                } else {
                    getContext().put("expires", "");
                }
                getContext().put("activeOSsize",
                    account.getOSSubscription().getStorageSize());
                getContext().put("activeOSsizeGB",
                    account.getOSSubscription().getStorageSizeGB());
            } else {
                getContext().put("expires",
                    "<font color=\"red\">expired, please upgrade!</font>");
                getContext().put("activeOSsizeGB", 0);
                getContext().put("activeOSsize", 0);
            }
        }

        getContext().put(
            "server_paypal_email",
            ConfigurationServerEntry.ECOMMERCE_PAYPAL_RECEIVER
                .getValue(getController()));

        Collection<Product> products = null;
        String articleNo = request.getParameter("articleNo");
        // A known article number gives a one-element list plus the showAllLink flag. A blank or
        // unknown number falls through to the full product list.
        if (StringUtils.isNotBlank(articleNo)) {
            Product product = getDAOProvider().getProductStore()
                .findByArticleNo(articleNo);
            if (product != null) {
                products = Collections.singleton(product);
                getContext().put("showAllLink", true);
            }
        }
        if (products == null) {
            // Get all
            products = getDAOProvider().getProductStore().findAll();
        }

        getContext().put("products", products);
    }

    @Override
    public String getTemplateFilename() {
        return "ecommerce/shop.vm";
    }
}
