package de.prinonor.powerfolder.server.webdav.exceptions;

/**
 * The resource (or its folder) of the path is not known (404).
 */
public class ResourceNotFoundException extends NotFoundException {

    private static final long serialVersionUID = 1L;

    public ResourceNotFoundException(String message) {
        super(message);
    }
}
