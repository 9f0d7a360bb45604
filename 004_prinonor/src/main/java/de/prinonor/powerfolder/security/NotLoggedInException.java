/*
 * Signals, with a fixed message, that an action needed a logged-in account.
 */
package de.prinonor.powerfolder.security;

/**
 * No account is logged in.
 */
public class NotLoggedInException extends SecurityException {
    private static final long serialVersionUID = 1L;

    public NotLoggedInException() {
        super("No account is logged in");
    }
}
