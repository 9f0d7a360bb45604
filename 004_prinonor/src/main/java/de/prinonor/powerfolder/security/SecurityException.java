package de.prinonor.powerfolder.security;

/**
 * Thrown when an action is denied: not logged in, bad credentials or missing permission.
 */
public class SecurityException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public SecurityException() {
        super();
    }

    public SecurityException(String message) {
        super(message);
    }

    public SecurityException(String message, Throwable cause) {
        super(message, cause);
    }
}
