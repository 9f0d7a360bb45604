package de.prinonor.powerfolder.security;

/**
 * Thrown when the given credentials do not authenticate an account.
 */
public class AuthenticationFailedException extends SecurityException {
    private static final long serialVersionUID = 1L;

    public AuthenticationFailedException(String message) {
        super(message);
    }
}
