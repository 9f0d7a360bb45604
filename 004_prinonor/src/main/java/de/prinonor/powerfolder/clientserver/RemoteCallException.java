package de.prinonor.powerfolder.clientserver;

/**
 * Thrown when a call of a remote service fails, on the remote side or on the way.
 */
public class RemoteCallException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public RemoteCallException(String message) {
        super(message);
    }

    public RemoteCallException(Throwable cause) {
        super(cause);
    }

    public RemoteCallException(String message, Throwable cause) {
        super(message, cause);
    }
}
