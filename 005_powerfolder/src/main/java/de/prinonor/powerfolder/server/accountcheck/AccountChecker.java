/*
 * Runs one account-check rule on an account and gives rule classes shared helpers for mail,
 * storage and expiry notices. checkAccount is the fixed entry point: it skips admin accounts, then
 * asks the subclass whether the condition is met and applies it, or else whether it is near and
 * sends a warning, timing the work with the profiler. The helpers build a mail context and
 * message, send the mail and store the account, and collect ExpiryEntry items for the OS
 * subscription, licenses and update support. Notification records are keyed by type plus entry
 * key, so isAllNotificationsSent and storeNotifications must be given the same type to match each
 * other.
 */
package de.prinonor.powerfolder.server.accountcheck;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.clientserver.Notification;
import de.prinonor.powerfolder.message.clientserver.AccountDetails;
import de.prinonor.powerfolder.pro.loader.LicenseKey;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.security.OnlineStorageSubscription;
import de.prinonor.powerfolder.server.cache.ServerServices;
import de.prinonor.powerfolder.server.cache.LicenseGrantor;
import de.prinonor.powerfolder.server.cache.NotificationDAO;
import de.prinonor.powerfolder.server.core.AccountDetailsFactory;
import de.prinonor.powerfolder.server.core.MailSender;
import de.prinonor.powerfolder.server.web.template.CommonTemplateVariables;
import de.prinonor.powerfolder.util.Format;
import de.prinonor.powerfolder.util.Profiling;
import de.prinonor.powerfolder.util.ProfilingEntry;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.Translator;
import de.prinonor.powerfolder.util.VelocityTools;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.apache.velocity.VelocityContext;

/**
 * Checks a single account and asks the subclass to validate it against the
 * enforced rule-set/condition.
 */
public abstract class AccountChecker extends PFComponent {

    /**
     * Day, abbreviated month name and four-digit year, used only in ExpiryEntry.toString for
     * expired entries.
     */
    private static final String DISPLAY_DATE_FORMAT = "dd-MMM-yyyy";

    /**
     * Sortable date form used inside expiry keys, so a changed expiry date yields a different key
     * and thus a different notification id.
     */
    private static final String ISO_DATE_FORMAT = "yyyy-MM-dd";

    /**
     * Looked up on every call rather than kept in a field, so it uses whatever DAO the
     * controller's services return at that moment.
     */
    private NotificationDAO notificationStore() {
        return ServerServices.getInstance(getController()).getNotificationDAO();
    }

    public AccountChecker(Controller controller) {
        super(controller);
    }

    /**
     * Checks the given account and applies the condition or warns if it is
     * near. Admin accounts are skipped.
     *
     * @param account
     *            the account to check
     */
    public final void checkAccount(Account account) {
        if (isFiner()) {
            logFiner("Checking user: " + account);
        }
        // Admin accounts return before profiling starts, so no profiling entry is recorded for
        // them and no subclass method is called.
        if (account.hasPermission(AdminPermission.INSTANCE)) {
            logFiner("Skipping account check on admin user: " + account);
            return;
        }

        ProfilingEntry entry = Profiling.start();

        // A met condition wins over a near one: applyCondition and warnNearCondition are never
        // both called in one check, and isConditionNear is only asked when isConditionMet returned
        // false.
        if (isConditionMet(account)) {
            if (isFiner()) {
                logFiner("Condition reached: " + account);
            }
            applyCondition(account);
        } else if (isConditionNear(account)) {
            if (isFiner()) {
                logFiner("Condition near: " + account);
            }
            warnNearCondition(account);
        } else if (isFiner()) {
            logFiner("User is ok: " + account);
        }

        Profiling.end(entry);
    }

    protected abstract boolean isConditionNear(Account account);

    /**
     * Called only when isConditionNear returned true for the same account.
     */
    protected abstract void warnNearCondition(Account account);

    protected abstract boolean isConditionMet(Account account);

    /**
     * This method is called if the condition is reached for this account.
     *
     * @param account
     *            the account that reached the condition
     */
    protected abstract void applyCondition(Account account);

    /**
     * Creates a common velocity mail context.
     *
     * @param account
     *            the account to notify
     * @return the mail context
     */
    protected VelocityContext createMailContext(Account account) {
        Reject.ifNull(account, "Account is null");
        VelocityContext context = new VelocityContext();

        // Common variables go in first; the account-specific keys put afterwards replace any value
        // stored under the same key.
        new CommonTemplateVariables(getController()).addVariables(context, account);
        // Account variables
        context.put("username", VelocityTools.escapeXSite(account.getUsername()));
        // Subscription description and quota size come from the account's OS subscription, while
        // used space and archive size come from separately computed AccountDetails.
        context.put("accountType", account.getOSSubscription()
            .getDescription());
        context.put("spaceAllowed", Format
            .formatBytesShort(account.getOSSubscription().getStorageSize()));

        AccountDetails details = AccountDetailsFactory.getAccountDetails(
            getController(), account);
        context.put("spaceUsed",
            Format.formatBytesShort(details.getSpaceUsed()));
        context.put("archiveSize",
            Format.formatBytesShort(details.getArchiveSize()));
        context.put("daysLeft",
            account.getOSSubscription().getDaysLeft());
        context.put("daysSinceRegistration",
            account.getDaysSinceRegistration());
        // Translation
        context.put("t", Translator.findOrCreate(null, ServerServices.getInstance(getController())
            .getServerFolder().createWebInterfaceClassLoader(), account));
        return context;
    }

    /**
     * Creates a mail to be sent to the given user/account.
     *
     * @param account
     *            the account to send mail to.
     * @param subject
     *            the subject of the mail.
     * @param bodyText
     *            the mail bodytext.
     * @return the created message or null if no email address is known for
     *         the account or the message could not be created.
     */
    protected final MimeMessage createMessage(Account account, String subject,
        String bodyText) throws MessagingException,
        UnsupportedEncodingException
    {
        // All three arguments are checked before any mail lookup, so a null account or a blank
        // subject or body is rejected up front.
        Reject.ifNull(account, "Receiver is blank");
        Reject.ifBlank(subject, "Subject is blank");
        Reject.ifBlank(bodyText, "BodyText is blank");

        MailSender sender = MailSender.getInstance(getController());

        // A missing address is not an error: null is returned so callers can pass the result
        // straight to sendMessage, which ignores null.
        String emailAddress = sender.getAccountEmail(account);
        if (emailAddress == null) {
            return null;
        }

        // The sender may also return null, which is handled the same way as a missing address.
        MimeMessage message = sender.createMessage(emailAddress, subject,
            bodyText);
        if (message == null) {
            return null;
        }
        // saveChanges updates the MIME headers to match the content before the message is handed
        // back.
        message.saveChanges();
        return message;
    }

    /**
     * Accepts the null result of createMessage and then does nothing, so accounts without an
     * address are skipped without a log line.
     */
    protected final void sendMessage(MimeMessage message) {
        if (message == null) {
            return;
        }
        MailSender.getInstance(getController()).sendMessage(message);
    }

    /**
     * Persists the account through the account DAO; checkers call this after changing account
     * fields.
     */
    protected final void storeAccount(Account account) {
        Reject.ifNull(account, "Account is null");
        ServerServices.getInstance(getController()).getAccountDAO().store(account);
    }

    /**
     * Returns a list of all entries that are to be verified for expiration.
     *
     * @param account
     *            the account to collect the entries for
     * @param includeSubscription
     *            whether to include the cloud space subscription
     * @param includeLicenses
     *            whether to include the licenses
     * @param includeUpdateSupport
     *            whether to include software updates and support
     * @return the collected entries
     */
    protected List<ExpiryEntry> collectExpiryEntries(Account account,
        boolean includeSubscription, boolean includeLicenses,
        boolean includeUpdateSupport)
    {
        // Entries are appended in order: subscription first, then for each license its expiry
        // entry and, if requested, its update-support entry.
        List<ExpiryEntry> list = new ArrayList<AccountChecker.ExpiryEntry>();

        // 1. Collect OS subscription
        if (includeSubscription && account.isProUser()
            && account.getOSSubscription().getValidTill() != null)
        {
            // Key combines size in GB and expiry date, e.g. 100 GB gives "OS-100-" plus the day in
            // yyyy-MM-dd, so an upgrade or renewal starts a fresh notification series.
            String expiryKey = "OS-" + account.getOSSubscription().getStorageSizeGB()
                + "-" + formatIsoDate(account.getOSSubscription().getValidTill());
            String desc = account.getOSSubscription().getDescription() + ' '
                + "cloud space";
            ExpiryEntry expiryEntry = new ExpiryEntry(expiryKey, desc,
                account.getOSSubscription().getValidTill());
            list.add(expiryEntry);
        }

        // Licenses are loaded from the license grantor only when requested.
        if (includeLicenses) {
            // 2. Collect license
            Collection<LicenseKey> licenseKeys = getLicenseKeys(account);
            if (!licenseKeys.isEmpty()) {
                // This first pass only notes whether any server-edition license exists; when one
                // does, non-server licenses produce no expiry entry.
                boolean containsServerLicense = false;
                for (LicenseKey licenseKey : licenseKeys) {
                    if (licenseKey.getEdition().isServer()) {
                        containsServerLicense = true;
                    }
                }
                for (LicenseKey licenseKey : licenseKeys) {
                    // Test keys, and subscription keys on an account that auto-renews, are skipped
                    // entirely, including their update-support entry.
                    if (licenseKey.isTest()
                        || licenseKey.isSubscription() && account.willAutoRenew())
                    {
                        // Skipped
                    } else {
                        if (licenseKey.getValidTill() != null) {
                            // Key uses only the license id, so it stays the same even if that
                            // license's expiry date changes.
                            String expiryKey = "LIC_" + licenseKey.getKeyId();
                            if (licenseKey.getEdition().isServer()) {
                                // Server licenses show the user count for user-based keys,
                                // otherwise the device count labelled as servers.
                                String computersText = licenseKey.isUserBased()
                                    ? " (" + licenseKey.getMaxUsers() + " User)"
                                    : " (" + licenseKey.getMaxDevices() + " Server)";
                                String desc = "PowerFolder" + computersText;
                                // Licenses registered to another username are marked with that
                                // name.
                                if (!licenseKey.getUsername().equals(account.getUsername())) {
                                    desc += " for " + licenseKey.getUsername();
                                }
                                ExpiryEntry expiryEntry = new ExpiryEntry(
                                    expiryKey, desc, licenseKey.getValidTill());
                                list.add(expiryEntry);
                            } else if (!containsServerLicense) {
                                String computersText = "";
                                // Device counts of 0 or of 999 and above are left out of the text,
                                // e.g. 5 shows " (5 devices)" while 999 shows nothing.
                                if (licenseKey.getMaxDevices() > 0
                                    && licenseKey.getMaxDevices() < 999)
                                {
                                    computersText = " ("
                                        + licenseKey.getMaxDevices()
                                        + " devices)";
                                }
                                String desc = "PowerFolder" + computersText;
                                if (!licenseKey.getUsername().equals(account.getUsername())) {
                                    desc += " for " + licenseKey.getUsername();
                                }
                                ExpiryEntry expiryEntry = new ExpiryEntry(
                                    expiryKey, desc, licenseKey.getValidTill());
                                list.add(expiryEntry);
                            }
                        } else if (!licenseKey.isPermanent()) {
                            // A key without expiry date that is also not permanent gets only a log
                            // line and no expiry entry.
                            logSevere("Found invalid, non expirable license for "
                                + account + ". " + licenseKey.getKeyId());
                        }

                        // 3. Update-Services
                        if (includeUpdateSupport) {
                            Date updateExpiry = getUpdateSupportExpiry(licenseKey);
                            if (updateExpiry != null) {
                                // Key holds only the date, so two licenses with the same
                                // update-support expiry give two entries with equal keys.
                                String expiryKey = "UPSUP_"
                                    + formatIsoDate(updateExpiry);
                                ExpiryEntry expiryEntry = new ExpiryEntry(
                                    expiryKey,
                                    "Software Updates and Support",
                                    updateExpiry);
                                list.add(expiryEntry);
                            }
                        }
                    }
                }
            }
        }
        return list;
    }

    /**
     * Derives the support end from the update-service username prefix; a null name or any other
     * prefix yields null.
     */
    private Date getUpdateSupportExpiry(LicenseKey licenseKey) {
        if (licenseKey.getUpdateServiceUsername() == null) {
            return null;
        }
        // This prefix maps to one fixed date, whatever the rest of the name holds.
        if (licenseKey.getUpdateServiceUsername().startsWith("powerfolderpro")) {
            Calendar cal = Calendar.getInstance();
            // Standard date. Hardcoded.
            cal.set(Calendar.YEAR, 2008);
            // Zero based month !
            cal.set(Calendar.MONTH, 4);
            cal.set(Calendar.DAY_OF_MONTH, 1);
            return cal.getTime();
        } else if (licenseKey.getUpdateServiceUsername().startsWith("ppc200")) {
            try {
                // The quoted literal matches the leading letters and the rest is read as year and
                // month, giving the first day of that month; trailing characters after the month
                // are not checked.
                Date buyDate = new SimpleDateFormat("'ppc'yyyyMM")
                    .parse(licenseKey.getUpdateServiceUsername());
                Calendar cal = Calendar.getInstance();
                cal.setTime(buyDate);
                // 1 year and 1 month for software updates and support
                cal.add(Calendar.YEAR, 1);
                // Together with the year added above, support ends one year and one month after
                // the start of the parsed month.
                cal.add(Calendar.MONTH, 1);
                return cal.getTime();
            } catch (ParseException e) {
                // A name that does not parse is logged and falls through to the null return.
                logSevere(
                    "Unable to parse update service expiration date from update service username: "
                        + licenseKey.getUpdateServiceUsername(), e);
            }
        }
        return null;
    }

    /**
     * A new grantor is created for each load.
     */
    private Collection<LicenseKey> getLicenseKeys(Account account) {
        return new LicenseGrantor(getController()).loadLicenseKeys(account);
    }

    /**
     * An account with zero storage is never reported as expired, whatever its subscription dates.
     */
    protected boolean isStorageExpired(Account account) {
        OnlineStorageSubscription sub = account.getOSSubscription();
        if (sub.getStorageSize() == 0) {
            return false;
        }
        return sub.isExpired();
    }

    /**
     * A new formatter per call, since SimpleDateFormat instances are not thread-safe to share.
     */
    private String formatIsoDate(Date date) {
        return new SimpleDateFormat(ISO_DATE_FORMAT).format(date);
    }

    private String formatDisplayDate(Date date) {
        return new SimpleDateFormat(DISPLAY_DATE_FORMAT).format(date);
    }

    /**
     * @param account
     *            the account the notifications belong to
     * @param type
     *            the notification type
     * @param entry
     *            the expiry entry
     * @return true if notifications exist for the entry and the email of each
     *         of them was sent
     */
    protected boolean isAllNotificationsSent(Account account, String type,
        ExpiryEntry entry)
    {
        // Id is type, underscore and entry key, matching what storeNotifications writes.
        String notificationId = buildNotificationId(type, entry);
        Collection<Notification> notifications = notificationStore().findNotifications(
            account.getOID(), notificationId);
        // No stored notification counts as not sent, so the first run for an entry returns false.
        if (notifications.isEmpty()) {
            return false;
        }
        // All entries notified?
        for (Notification notification : notifications) {
            if (!notification.isEmailSent()) {
                return false;
            }
        }
        return true;
    }

    private String buildNotificationId(String type, ExpiryEntry entry) {
        return type + '_' + entry.getKey();
    }

    protected void storeNotifications(Account account, String type,
        List<ExpiryEntry> entries)
    {
        // Each entry gets a new notification stamped with the current time as sent date; entries
        // with equal keys give notifications with equal ids.
        for (ExpiryEntry entry : entries) {
            String notificationId = buildNotificationId(type, entry);
            Notification notification = new Notification(notificationId);
            notification.setAccountOID(account.getOID());
            notification.setEmailSentDate(new Date());
            notificationStore().store(notification);
        }
    }

    /**
     * One item that can expire: a key for notification ids, text for mails and the expiry date,
     * which is non-null for every entry built here since isExpired and getDaysLeft2 read it.
     */
    protected class ExpiryEntry {
        private Date expiry;
        private String description;
        private String key;

        protected ExpiryEntry(String key, String description, Date expiry) {
            super();
            this.expiry = expiry;
            this.description = description;
            this.key = key;
        }

        public String getKey() {
            return key;
        }

        /**
         * An entry is expired only once the current time is strictly after the expiry instant.
         */
        public boolean isExpired() {
            return new Date().after(expiry);
        }

        public Date getExpiry() {
            return expiry;
        }

        /**
         * Expired entries never count as expiring soon; e.g. with 3.9 days left getDaysLeft2 gives
         * 3, so isExpiringWithin(3) is true.
         */
        public boolean isExpiringWithin(int days) {
            if (isExpired()) {
                return false;
            }
            return getDaysLeft2() <= days;
        }

        /**
         * Whole days left, rounded down: 36 hours remaining gives 1.5 and then 1, and a past
         * expiry gives 0.
         */
        public int getDaysLeft2() {
            long mLeft = expiry.getTime() - System.currentTimeMillis();
            if (mLeft > 0) {
                return (int) (mLeft / (24d * 60 * 60 * 1000));
            }
            return 0;
        }

        @Override
        public String toString() {
            // Expired entries show their date; others show the remaining whole days, which reads
            // "0 days" during the last day.
            if (isExpired()) {
                return description + " expired at "
                    + formatDisplayDate(expiry);
            }
            return description + " in " + getDaysLeft2() + " days";
        }
    }
}
