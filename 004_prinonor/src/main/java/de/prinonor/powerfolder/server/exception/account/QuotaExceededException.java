package de.prinonor.powerfolder.server.exception.account;

import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.server.mount.exceptions.UnavailableException;

/**
 * The storage of the organization's subscription does not hold the storage given to its
 * accounts.
 */
public class QuotaExceededException extends UnavailableException {

    private static final long serialVersionUID = 1L;

    public QuotaExceededException(Organization organization, AccountInfo account) {
        super("Storage quota of organization " + organization + " exceeded"
            + (account != null ? " by account " + account : ""),
            "exception.quota_exceeded", organization,
            account != null ? account : "");
    }
}
