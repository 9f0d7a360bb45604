/*
 * Thrown for an inactive account; the message is fixed and names no user.
 */
package de.prinonor.powerfolder.security;

/**
 * The account is not active.
 */
public class AccountNotActiveException extends SecurityException {
    private static final long serialVersionUID = 1L;

    public AccountNotActiveException() {
        super("The account is not active");
    }
}
