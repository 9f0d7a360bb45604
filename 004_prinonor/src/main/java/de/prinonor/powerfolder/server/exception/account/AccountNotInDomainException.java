package de.prinonor.powerfolder.server.exception.account;

import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.server.mount.exceptions.UnavailableException;

/**
 * The account's username is not in a domain of the organization it should join.
 */
public class AccountNotInDomainException extends UnavailableException {

    private static final long serialVersionUID = 1L;

    public AccountNotInDomainException(Organization organization,
        AccountInfo account)
    {
        super("Account " + account + " is not in a domain of organization "
            + organization, "exception.account_not_in_domain", account,
            organization);
    }
}
