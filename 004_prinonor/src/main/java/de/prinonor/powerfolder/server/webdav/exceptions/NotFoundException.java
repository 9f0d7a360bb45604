/*
 * Marks a missing resource. ResourceNotFoundException extends it, so DeleteHandler's single catch
 * records both as 404, and as a RuntimeException it needs no throws clause.
 */
package de.prinonor.powerfolder.server.webdav.exceptions;

/**
 * There is no resource at the path (404).
 */
public class NotFoundException extends DavException {

    private static final long serialVersionUID = 1L;

    public NotFoundException() {
        super();
    }

    public NotFoundException(String message) {
        super(message);
    }

    public NotFoundException(Throwable cause) {
        super(cause);
    }

    public NotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
