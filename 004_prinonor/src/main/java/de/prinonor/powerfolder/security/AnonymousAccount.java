package de.prinonor.powerfolder.security;

/**
 * An account that is not stored: the visitor who is not logged in (e.g. following a file link),
 * or the system itself. It holds only the permissions granted to the instance.
 */
public class AnonymousAccount extends Account {
    private static final long serialVersionUID = 1L;

    public AnonymousAccount() {
        setUsername("Anonymous");
    }
}
