/*
 * Emails accounts whose last login is older than a configured number of days, or that have never
 * logged in, at most once a day per account. isConditionMet reads ALERT_ACCOUNT_OFFLINE, checks
 * the static lastAlertTimes map keyed by account OID, and then compares the age of the last login.
 * applyCondition renders the ALERT_ACCOUNT_OFFLINE template, sends it, and records the send time
 * in that same map. That map is what the one-day gate reads.
 */
package de.prinonor.powerfolder.server.accountcheck;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.core.EmailTemplate;
import de.prinonor.powerfolder.server.cache.ServerServices;
import de.prinonor.powerfolder.util.Translator;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.apache.velocity.VelocityContext;

/**
 * Alerts accounts that have not logged in for a while.
 * Applies to all account types.
 */
public class OfflineAccountAlert extends AccountChecker {

    /**
     * 86,400,000 ms. A repeat alert within this span of the last recorded send is suppressed.
     */
    private static final long ONE_DAY_MILLIS = 24L * 60L * 60L * 1000L;

    // For tracking when alerts were last sent
    private static Map<String, Date> lastAlertTimes = new HashMap<>();

    public OfflineAccountAlert(Controller controller) {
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

        // Check configured trigger
        long triggerDays = ConfigurationServerEntry.ALERT_ACCOUNT_OFFLINE
                .getValueInt(getController());
        // Zero or a negative value switches the alert off for every account, before the map or the
        // login date is read.
        if (triggerDays <= 0) {
            // This check is disabled, nothing to do.
            return false;
        }

        // Check if alert has been sent within last day.
        Date lastAlert = lastAlertTimes.get(account.getOID());
        if (lastAlert != null) {
            // Example: an alert stored 20 hours ago gives 72,000,000 < 86,400,000, so the account
            // is skipped; after 24 hours it can be alerted again. The map is static, so every
            // instance of this class shares it.
            boolean sentToday = System.currentTimeMillis()
                    - lastAlert.getTime() < ONE_DAY_MILLIS;
            if (sentToday) {
                return false;
            }
        }

        // Check last login date against configured trigger.
        if (account.getLastLoginDate() == null) {
            // Account has never been online.
            return true;
        } else {
            // triggerDays is a long, so the product is computed in long arithmetic. Example: 30
            // gives 2,592,000,000 ms, and a login 31 days ago makes the condition true.
            return System.currentTimeMillis()
                    - account.getLastLoginDate().getTime() > triggerDays
                    * 24L * 60L * 60L * 1000L;
        }
    }

    @Override
    protected void applyCondition(Account account) {

        try {
            EmailTemplate en = EmailTemplate.ALERT_ACCOUNT_OFFLINE;
            VelocityContext context = createMailContext(account);

            // -1 marks a never-online account. It keeps daysOffline out of the template context
            // and selects the "never been online" log line.
            int days = -1;
            if (account.getLastLoginDate() != null) {
                // Whole days by integer division: 47 hours offline gives 1.
                days = (int) ((System.currentTimeMillis() - account
                        .getLastLoginDate().getTime()) / 1000 / 60 / 60 / 24);
                context.put("daysOffline", days);
            }
            // The Translator is resolved for the account through the web interface class loader.
            // It supplies the subject line and is handed to the template as t.
            Translator t = Translator.findOrCreate(null,
                            ServerServices.getInstance(getController()).getServerFolder()
                    .createWebInterfaceClassLoader(), account);
            context.put("t", t);
            context.put("language", account.getLanguage());

            MimeMessage message = createMessage(
                    account,
                    t.get("mail.subject.alert_account_offline"),
                    en.render(getController(), context, account));
            sendMessage(message);

            // The "Reminder email sent." suffix depends only on the message being non-null.
            if (isInfo()) {
                if (days < 0) {
                    logInfo("Account " + account.getUsername()
                            + " has never been online. "
                            + (message != null ? "Reminder email sent." : ""));
                } else {
                    logInfo("Account " + account.getUsername() + " offline for "
                            + days + " days. "
                            + (message != null ? "Reminder email sent." : ""));

                }
            }

            // Recorded only after sendMessage returns without a caught exception. After a failed
            // send the old time stays, so the next isConditionMet call does not skip the account.
            lastAlertTimes.put(account.getOID(), new Date());
        } catch (UnsupportedEncodingException e) {
            // Mail failures are logged and swallowed, so the caller sees no exception.
            logSevere("Unable to send mail", e);
        } catch (MessagingException e) {
            logSevere("Unable to send mail", e);
        }
    }
}
