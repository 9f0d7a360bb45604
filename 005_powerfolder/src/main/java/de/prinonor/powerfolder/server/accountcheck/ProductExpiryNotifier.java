/*
 * Notifies Pro accounts about products due to expire within ten days and about products already
 * expired, and pauses sync once storage has expired. Both paths skip free users and accounts whose
 * service migration is STARTED. They gather entries via collectExpiryEntries(account, true, true,
 * true) and drop entries for which isAllNotificationsSent holds under the SLS_EXPNEAR or
 * SLS_EXPIRED key. Then they post a renewal lead to the CRM in the background and, if the account
 * accepts email, send a templated mail. After sending they store the listed entries with
 * storeNotifications under the same key that was checked.
 */
package de.prinonor.powerfolder.server.accountcheck;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.crm.SugarLead;
import de.prinonor.powerfolder.server.crm.SugarCrmClient;
import de.prinonor.powerfolder.server.core.EmailTemplate;
import de.prinonor.powerfolder.server.core.MailSender;
import de.prinonor.powerfolder.server.cache.ServerServices;
import de.prinonor.powerfolder.server.cluster.ServiceMigrator;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Translator;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.mail.MessagingException;

import org.apache.velocity.VelocityContext;

/**
 * Check user expiring and expired products.
 */
public class ProductExpiryNotifier extends AccountChecker {

    /**
     * The number of days for the expiry near window
     */
    public static final int EXPIRY_NOTICE_DAYS = 10;

    /**
     * Separate keys keep the expiring-near and expired notification records apart, so the two
     * phases are filtered independently.
     */
    private static final String EXPIRING_NEAR_KEY = "SLS_EXPNEAR";
    private static final String EXPIRED_KEY = "SLS_EXPIRED";

    public ProductExpiryNotifier(Controller controller) {
        super(controller);
    }

    // Due to expiring date ranges ==================================================

    @Override
    protected boolean isConditionNear(Account account) {
        if (!account.isProUser()) {
            // Free user, no products to expire.
            return false;
        }

        if (ServiceMigrator.getAccountMigrationStatus(account) == ServiceMigrator.MigrationStatus.STARTED) {
            // Skip accounts in STARTED state.
            return false;
        }

        List<ExpiryEntry> expiringProducts = getExpiringEntries(account);
        return !expiringProducts.isEmpty();
    }

    @Override
    protected void warnNearCondition(Account account) {

        // Re-collects the entries instead of reusing the list from isConditionNear. Entries are
        // dropped through Iterator.remove, which avoids a ConcurrentModificationException while
        // looping.
        List<ExpiryEntry> expiringProducts = getExpiringEntries(account);
        Iterator<ExpiryEntry> it = expiringProducts.iterator();
        while (it.hasNext()) {
            if (isAllNotificationsSent(account, EXPIRING_NEAR_KEY, it.next())) {
                // Notification for this product was already sent.
                it.remove();
            }
        }

        // When every entry was already notified, neither the CRM nor mail is touched.
        if (expiringProducts.isEmpty()) {
            if (isFiner()) {
                logFiner("Not required to send notification again for due to expire" +
                        " products of " + account.getUsername() );
            }
            return;
        }

        // Runs before the isSendEmail test, so accounts that refuse email still produce a CRM
        // lead.
        updateSugarCrm(account,"Licenses/Services will expire in 10 days");

        // Returning here skips storeNotifications, so nothing is recorded under SLS_EXPNEAR for
        // accounts without email consent.
        if (!account.isSendEmail()){
            return;
        }

        // SLS_EXPNEAR mail.
        try {
            EmailTemplate en = EmailTemplate.PRODUCTS_EXPIRATION_NEAR;
            VelocityContext context = createMailContext(account);
            // The template receives only the entries not yet notified, under the name products.
            context.put("products",expiringProducts);
            Translator t = Translator.findOrCreate(null,
                    ServerServices.getInstance(getController()).getServerFolder().createWebInterfaceClassLoader(), account);
            context.put("t", t);
            context.put("language", account.getLanguage());
            sendMessage(createMessage(account, t.get("mail.subject.products_expiration_near"),
                    en.render(getController(), context, account)));
            logInfo("Products expiration near (" + expiringProducts.size()
                    + ") mail sent to " + account);
            // Reached only when sendMessage returns without a caught exception, so a failed send
            // records nothing.
            storeNotifications(account, EXPIRING_NEAR_KEY, expiringProducts);
        } catch (UnsupportedEncodingException e) {
            logSevere("Unable to send mail", e);
        } catch (MessagingException e) {
            logSevere("Unable to send mail", e);
        }
    }

    // Due to expired date is past =================================================

    @Override
    protected boolean isConditionMet(Account account) {
        if (!account.isProUser()) {
            // Free user, no products to expire.
            return false;
        }

        if (ServiceMigrator.getAccountMigrationStatus(account) == ServiceMigrator.MigrationStatus.STARTED) {
            // Skip accounts in STARTED state.
            return false;
        }

        List<ExpiryEntry> expiredProducts = getExpiredEntries(account);
        return !expiredProducts.isEmpty();
    }

    @Override
    protected void applyCondition(Account account) {

        // Storage expiry disables sync even when every product notification was already sent. The
        // disabled-expiration date is set, and the account saved, only when it was not set before.
        if (isStorageExpired(account)) {
            account.disableSync(getController());
            if (!account.getOSSubscription().isDisabledExpiration()) {
                account.getOSSubscription().setDisabledExpirationDate(new Date());
                storeAccount(account);
            }
        }

        List<ExpiryEntry> expiredProducts = getExpiredEntries(account);
        // Same filtering as in warnNearCondition, but against EXPIRED_KEY.
        Iterator<ExpiryEntry> it = expiredProducts.iterator();
        while (it.hasNext()) {
            if (isAllNotificationsSent(account, EXPIRED_KEY, it.next())) {
                // Notification for this product was already sent.
                it.remove();
            }
        }

        if (expiredProducts.isEmpty()) {
            if (isFiner()) {
                logFiner("Not required to send notification again for" +
                        " expired products of " + account.getUsername() );
            }
            return;
        }

        // As with the near warning, the CRM lead is posted before the email-consent test.
        updateSugarCrm(account,"Licenses/Services expired");

        if (!account.isSendEmail()){
            return;
        }

        // SLS_EXPIRED mail.
        try {
            EmailTemplate en = EmailTemplate.PRODUCTS_EXPIRED;
            VelocityContext context = createMailContext(account);
            context.put("products",expiredProducts);
            Translator t = Translator.findOrCreate(null,
                    ServerServices.getInstance(getController()).getServerFolder().createWebInterfaceClassLoader(), account);
            context.put("t", t);
            context.put("language", account.getLanguage());
            sendMessage(createMessage(account, t.get("mail.subject.products_expired"),
                    en.render(getController(), context, account)));
            logInfo("Products expired (" + expiredProducts.size()
                    + ") mail sent to " + account);
            // Stored only after a send without a caught exception; accounts without email consent
            // returned earlier and record nothing.
            storeNotifications(account, EXPIRED_KEY, expiredProducts);
        } catch (UnsupportedEncodingException e) {
            logSevere("Unable to send mail", e);
        } catch (MessagingException e) {
            logSevere("Unable to send mail", e);
        }
    }

    // Utils =======================================================================

    protected List<ExpiryEntry> getExpiringEntries(Account account) {
        List<ExpiryEntry> expiringProducts = new ArrayList<>();
        // Flags (true, true, true) differ from ExpiringProductsCheck's (false, true, false), so
        // the two checks may see different entries.
        List<ExpiryEntry> dueToExpire = collectExpiryEntries(account, true, true, true);
        for (ExpiryEntry entry : dueToExpire) {
            // Keeps entries for which isExpiringWithin(EXPIRY_NOTICE_DAYS) holds, a ten-day
            // window.
            if (entry.isExpiringWithin(EXPIRY_NOTICE_DAYS)) {
                expiringProducts.add(entry);
            }
        }
        return expiringProducts;
    }

    protected List<ExpiryEntry> getExpiredEntries(Account account) {
        List<ExpiryEntry> expiredProducts = new ArrayList<>();
        List<ExpiryEntry> expired = collectExpiryEntries(account, true, true, true);
        for (ExpiryEntry entry : expired) {
            if (entry.isExpired()) {
                expiredProducts.add(entry);
            }
        }
        return expiredProducts;
    }

    /**
     * Builds a Renew lead in a Runnable and hands it to the controller's IO provider. Any
     * exception inside it, including one from building the client, is caught and logged as a
     * warning, so it never reaches the account check.
     */
    private void updateSugarCrm(final Account account, final String note) {
        Runnable lookup = new Runnable() {

            @Override
            public void run() {
                try {
                    SugarCrmClient crmService = SugarCrmClient.fromConfig(getController());
                    String accountId = account.getCustom3();
                    // Nothing is posted unless the client has a URL and the account's custom3
                    // field is not blank; that field becomes the lead's account id.
                    if (crmService.hasUrl() && StringUtils.isNotBlank(accountId)) {
                        SugarLead lead = new SugarLead();
                        lead.setType("Renew");
                        // A null note leaves the lead description unset.
                        if (note != null) {
                            lead.setDescription(note);
                        }
                        // The email address comes from MailSender.getAccountEmail rather than
                        // directly from the account.
                        lead.setEmail(MailSender.getInstance(getController()).getAccountEmail(account));
                        lead.setAccountId(accountId);
                        lead.setLastLogin(account.getLastLoginDate());
                        crmService.storeLead(lead);
                    }
                } catch (Exception e) {
                    logWarning("Unable to update last login date SugarCRM (" + e + ") " + account);
                }
            }
        };
        getController().getIOProvider().startIO(lookup);
    }

}
