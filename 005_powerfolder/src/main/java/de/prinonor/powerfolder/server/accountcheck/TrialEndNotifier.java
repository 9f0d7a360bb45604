/*
 * Ends expired subscriptions of non-Pro accounts. On every met check it disables sync. The first
 * time, it also mails the trial-end notice if the account accepts email, and records the
 * disabled-expiration date. That date on the OS subscription is the state that keeps the mail from
 * repeating, and no near-phase warning exists.
 */
package de.prinonor.powerfolder.server.accountcheck;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.core.EmailTemplate;
import de.prinonor.powerfolder.util.Translator;

import java.io.UnsupportedEncodingException;
import java.util.Date;

import javax.mail.MessagingException;

import org.apache.velocity.VelocityContext;

/**
 * Notifies of trial ends, and applies trial ends.
 * Pausing services for an ended trial.
 */
public class TrialEndNotifier extends AccountChecker {
    private static final int GRACE_PERIOD_DAYS = 3;

    public TrialEndNotifier(Controller controller) {
        super(controller);
    }

    @Override
    public boolean isConditionNear(Account account) {
        // For trial ends, no near time warning.
        return false;
    }

    @Override
    public boolean isConditionMet(Account account) {
        // Pro users are never ended here, whatever their subscription reports.
        if (account.isProUser()) {
            return false;
        }
        return account.getOSSubscription().isExpired();
    }

    @Override
    protected void warnNearCondition(Account account) {
        // For trial ends, no near time warning.
    }

    @Override
    protected void applyCondition(Account account) {

        // Runs before the already-notified test, so sync is disabled on every met check.
        account.disableSync(getController());

        if (account.getOSSubscription().isDisabledExpiration()) {
            // Already sent warning.
            return;
        }

        try {
            if (account.isSendEmail()) {
                EmailTemplate en = EmailTemplate.TRIAL_END;
                VelocityContext context = createMailContext(account);
                context.put("language", account.getLanguage());
                // Unlike the other checkers, the Translator is read back from the context under
                // key t instead of being created here.
                Translator t = (Translator) context.get("t");
                sendMessage(createMessage(account, t.get("mail.subject.trial_end"),
                        en.render(getController(), context, account)));
                logInfo("Account expired mail sent to " + account);
            }

            // Set after the mail, so a caught send failure skips it and the next met check tries
            // the mail again; without email consent the date is still set.
            account.getOSSubscription().setDisabledExpirationDate(new Date());
            storeAccount(account);

        } catch (UnsupportedEncodingException e) {
            logSevere("Unable to send mail", e);
        } catch (MessagingException e) {
            // A MessagingException is logged only as a warning here, while an encoding failure is
            // logged as severe.
            logWarning("Unable to send mail", e);
        }
    }
}
