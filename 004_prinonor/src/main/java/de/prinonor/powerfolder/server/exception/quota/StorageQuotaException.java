package de.prinonor.powerfolder.server.exception.quota;

import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.server.exception.account.QuotaExceededException;

/**
 * The storage given to the accounts of the organization exceeds its subscription.
 */
public class StorageQuotaException extends QuotaExceededException {

    private static final long serialVersionUID = 1L;

    public StorageQuotaException(Organization organization, Account account) {
        super(organization, account != null ? account.createInfo() : null);
    }
}
