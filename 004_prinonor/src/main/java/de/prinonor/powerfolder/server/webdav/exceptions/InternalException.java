/*
 * Marks a failure of the store. The DavStore methods declare it, DeleteHandler records it as 500,
 * and the constructors only pass their arguments on.
 */
package de.prinonor.powerfolder.server.webdav.exceptions;

/**
 * The store failed (500).
 */
public class InternalException extends DavException {

    private static final long serialVersionUID = 1L;

    public InternalException() {
        super();
    }

    public InternalException(String message) {
        super(message);
    }

    public InternalException(Throwable cause) {
        super(cause);
    }

    public InternalException(String message, Throwable cause) {
        super(message, cause);
    }
}
