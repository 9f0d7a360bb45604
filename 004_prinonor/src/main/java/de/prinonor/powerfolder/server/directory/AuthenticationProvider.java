package de.prinonor.powerfolder.server.directory;

import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.SecurityException;

/**
 * Checks the credentials of a user against one source (database, LDAP, RADIUS, Shibboleth ...).
 * Several providers form the authentication order of {@link AuthenticationMethods}.
 */
public interface AuthenticationProvider {

    /**
     * @param credentials
     *            the password as char[], or another token the provider knows.
     * @return the account of the user.
     * @throws SecurityException
     *             if the user could not be authenticated.
     */
    Account authenticate(String username, Object credentials)
        throws SecurityException;

    /**
     * @return true if this provider is responsible for the username (e.g. by
     *         its domain suffix) and should be asked first.
     */
    default boolean acceptsUsername(String username) {
        return false;
    }

    /**
     * @return true if the provider's source locks the account.
     */
    default boolean isAccountLocked(String accountId) {
        return false;
    }

    /**
     * @return true if the user may change the password at this provider's source.
     */
    default boolean isPasswordChangeAllowed(String userName) {
        return true;
    }
}
