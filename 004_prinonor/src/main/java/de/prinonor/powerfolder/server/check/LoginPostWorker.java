package de.prinonor.powerfolder.server.check;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.message.clientserver.AccountDetails;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.OnlineStorageSubscription;
import de.prinonor.powerfolder.server.accountcheck.AccountChecker;
import de.prinonor.powerfolder.server.core.AccountDetailsFactory;

/**
 * Enables an account again whose usage was disabled (quota exceeded or subscription expired)
 * once its subscription is valid and its folders fit into its storage again. Runs with the other
 * account checks, after a login, after its storage was changed and after an archive was purged.
 */
public class LoginPostWorker extends AccountChecker {

    public LoginPostWorker(Controller controller) {
        super(controller);
    }

    public void process(Account account) {
        checkAccount(account);
    }

    public void refreshAccount(Account account) {
        checkAccount(account);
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
        OnlineStorageSubscription os = account.getOSSubscription();
        if (!os.isDisabledUsage() && !os.isDisabledExpiration()) {
            return false;
        }
        if (isStorageExpired(account)) {
            return false;
        }
        AccountDetails details = AccountDetailsFactory.getDetails(
            getController(), account);
        return details != null && !details.isUnknown()
            && details.getSpaceUsed() < os.getStorageSize();
    }

    @Override
    protected void applyCondition(Account account) {
        account.enable(getController());
        storeAccount(account);
        logInfo("Enabled account again, within storage and valid: " + account);
    }
}
