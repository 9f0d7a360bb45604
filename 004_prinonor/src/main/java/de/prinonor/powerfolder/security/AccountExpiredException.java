package de.prinonor.powerfolder.security;

/**
 * Thrown when an account logs in whose subscription has expired.
 */
public class AccountExpiredException extends SecurityException {
    private static final long serialVersionUID = 1L;

    public AccountExpiredException(Account account) {
        super("Account expired: " + account.getUsername());
    }
}
