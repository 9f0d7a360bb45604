package de.prinonor.powerfolder.security;

/**
 * Thrown when a client address sends more requests than it is allowed to.
 */
public class TooManyRequestException extends SecurityException {
    private static final long serialVersionUID = 1L;

    public TooManyRequestException(String clientAddress) {
        super("Too many requests from " + clientAddress);
    }
}
