/*
 * Thrown when storing one more account would pass the license's account limit; it carries the
 * limit and the account for the message and the key exception.max_accounts.
 */
package de.prinonor.powerfolder.server.exception.account;

import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.server.cluster.license.LicenseLimitException;

/**
 * The license allows no more accounts.
 */
public class MaxAccountsExceededException extends LicenseLimitException {

    private static final long serialVersionUID = 1L;

    public MaxAccountsExceededException(int maxAccounts, AccountInfo account) {
        super("Maximum number of accounts (" + maxAccounts
            + ") of the license reached. Account " + account + " not stored",
            "exception.max_accounts", maxAccounts, account);
    }
}
