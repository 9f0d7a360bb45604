package de.prinonor.powerfolder.server.rest.exception;

/**
 * A call of the REST interface failed: the request is not allowed for its account (403).
 */
public class ForbiddenException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ForbiddenException(String message) {
        super(message);
    }
}
