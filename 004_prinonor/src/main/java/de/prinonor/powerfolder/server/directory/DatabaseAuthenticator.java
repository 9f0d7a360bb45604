/*
 * Authenticates a username and char-array password against the account store. The name is
 * lowercased and trimmed, then looked up first as a username and then as an email. The matched
 * account is returned only if it does not accept a fixed blank-password marker and does accept the
 * given password. Every failed step throws AuthenticationFailedException with the same message, so
 * the caller cannot tell which check rejected the login.
 */
package de.prinonor.powerfolder.server.directory;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AuthenticationFailedException;
import de.prinonor.powerfolder.server.accounts.AccountDAO;
import de.prinonor.powerfolder.server.cache.ServerServices;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.Util;

/**
 * Class which authenticates against the account database.
 */

public class DatabaseAuthenticator implements AuthenticationProvider {

    private AccountDAO accountDAO;

    public DatabaseAuthenticator(AccountDAO dao) {
        // A null DAO is rejected here, so authenticate can use the field without checking it.
        Reject.ifNull(dao, "dao");
        this.accountDAO = dao;
    }

    public DatabaseAuthenticator(Controller controller) {
        // The server's account cache serves as the AccountDAO.
        this(ServerServices.getInstance(controller).getAccountCache());
    }

    @Override
    public Account authenticate(String username, Object credentials)
        throws AuthenticationFailedException {

        // Only char[] credentials are accepted. Anything else, including null, is treated as a
        // programming error rather than a failed login, which is why it throws
        // IllegalArgumentException.
        if (!(credentials instanceof char[])) {
            throw new IllegalArgumentException("Password in wrong format!");
        }

        // User @ name?
        Account account = accountDAO.findByUsername(username.toLowerCase().trim());
        // Try as email request?
        if (account == null) {
            // The same normalised string is retried as an email address, so one input field
            // accepts either form.
            account = accountDAO.findByEmail(username.toLowerCase().trim());
        }
        if (account == null) {
            throw new AuthenticationFailedException("Login failed for "
                + username);
        }

        // Accounts with the blank password may not log in.
        if (account.passwordMatches(Util
            .toCharArray("$BL4NK.P4SSW0RD$")))
        {
            // An account that matches the marker password is refused no matter what credentials
            // were supplied.
            throw new AuthenticationFailedException("Login failed for "
                + username);
        }

        if (!account.passwordMatches((char[]) credentials)) {
            throw new AuthenticationFailedException("Login failed for "
                + username);
        }
        return account;
    }

    @Override
    public boolean isAccountLocked(String accountId) {
        // Locking is not tracked by this provider, so every account id is reported as unlocked.
        return false;
    }

    @Override
    public String toString() {
        return "Database";
    }
}
