package de.prinonor.powerfolder.server.resource.exception;

/**
 * A resource operation that failed.
 */
public class ResourceException extends Exception {

    private static final long serialVersionUID = 1L;
}
