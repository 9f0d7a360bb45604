/*
 * Thrown when an organization has reached its user limit; it passes the limit and the organization
 * both into the message and as arguments for the key exception.max_users.
 */
package de.prinonor.powerfolder.server.exception.account;

import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.server.mount.exceptions.UnavailableException;

/**
 * The organization already has the most users it may have.
 */
public class MaxUsersException extends UnavailableException {

    private static final long serialVersionUID = 1L;

    public MaxUsersException(int maxUsers, Organization organization) {
        super("Maximum number of users (" + maxUsers + ") reached in organization "
            + organization, "exception.max_users", maxUsers, organization);
    }
}
