package de.prinonor.powerfolder.server.webdav.exceptions;

/**
 * A WebDAV request failed; the servlet answers with the status of the subclass.
 */
public class DavException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public DavException() {
        super();
    }

    public DavException(String message) {
        super(message);
    }

    public DavException(Throwable cause) {
        super(cause);
    }

    public DavException(String message, Throwable cause) {
        super(message, cause);
    }
}
