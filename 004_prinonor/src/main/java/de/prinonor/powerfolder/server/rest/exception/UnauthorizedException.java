package de.prinonor.powerfolder.server.rest.exception;

/**
 * A call of the REST interface failed: the request needs a login (401).
 */
public class UnauthorizedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public UnauthorizedException(String message) {
        super(message);
    }
}
