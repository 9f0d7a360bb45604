/*
 * Marks a request that is not allowed. DeleteHandler records it as 403 in its error list, and each
 * constructor passes its arguments straight to DavException.
 */
package de.prinonor.powerfolder.server.webdav.exceptions;

/**
 * The request is not allowed (403).
 */
public class ForbiddenException extends DavException {

    private static final long serialVersionUID = 1L;

    public ForbiddenException() {
        super();
    }

    public ForbiddenException(String message) {
        super(message);
    }

    public ForbiddenException(Throwable cause) {
        super(cause);
    }

    public ForbiddenException(String message, Throwable cause) {
        super(message, cause);
    }
}
