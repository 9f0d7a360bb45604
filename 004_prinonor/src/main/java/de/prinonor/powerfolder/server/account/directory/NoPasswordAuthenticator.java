/*
 * Resolves a login name to an account without requiring a password. The name is lowercased and
 * trimmed, then looked up first as a username and then as an email. Any miss throws
 * AuthenticationFailedException. Only a non-empty char[] credential is checked against the
 * account; null, an empty array or any other credential type passes.
 */
package de.prinonor.powerfolder.server.account.directory;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AuthenticationFailedException;
import de.prinonor.powerfolder.security.SecurityException;
import de.prinonor.powerfolder.server.accounts.AccountDAO;
import de.prinonor.powerfolder.server.directory.AuthenticationProvider;

/**
 * Authenticates against the account database where the server allows to connect without a
 * password (SERVER_CONNECT_NO_PASSWORD_ALLOWED): an existing account logs in without a password;
 * a password that is given must still match.
 */
public class NoPasswordAuthenticator implements AuthenticationProvider {

    private final AccountDAO accountDAO;

    public NoPasswordAuthenticator(Controller controller, AccountDAO accountDAO) {
        this.accountDAO = accountDAO;
    }

    @Override
    public Account authenticate(String username, Object credentials)
        throws SecurityException
    {
        if (username == null) {
            throw new AuthenticationFailedException("Login failed, no username");
        }
        // Normalizing makes " Alice " and "alice" find the same account, and the same string
        // serves for the email lookup.
        String name = username.toLowerCase().trim();
        Account account = accountDAO.findByUsername(name);
        if (account == null) {
            account = accountDAO.findByEmail(name);
        }
        if (account == null) {
            throw new AuthenticationFailedException("Login failed for "
                + username);
        }
        // A password that is given must match. Credentials of new char[0], or a String, skip this
        // check and log in.
        if (credentials instanceof char[] && ((char[]) credentials).length > 0
            && !account.passwordMatches((char[]) credentials))
        {
            throw new AuthenticationFailedException("Login failed for "
                + username);
        }
        return account;
    }

    @Override
    public String toString() {
        return "No password";
    }
}
