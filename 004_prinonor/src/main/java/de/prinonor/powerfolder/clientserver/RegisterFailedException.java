package de.prinonor.powerfolder.clientserver;

/**
 * Thrown when an account cannot be registered, with the reason as message.
 */
public class RegisterFailedException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public RegisterFailedException(String message) {
        super(message);
    }
}
