/*
 * Builds an unavailability error whose text names the account's folder limit and username, passing
 * the message key exception.max_folders with the limit as its argument.
 */
package de.prinonor.powerfolder.server.cluster.exception;

import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.mount.exceptions.UnavailableException;

/**
 * The account already has the most folders it may have.
 */
public class MaxFoldersExceededException extends UnavailableException {

    private static final long serialVersionUID = 1L;

    public MaxFoldersExceededException(Account account) {
        super("Maximum number of folders (" + account.getMaxFolders()
            + ") reached for account " + account.getUsername(),
            "exception.max_folders", account.getMaxFolders());
    }
}
