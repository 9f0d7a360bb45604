package de.prinonor.powerfolder.server.web.auth;

import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.util.Reject;

import java.security.Principal;

/**
 * Security principal backed by an account.
 */
public final class OAuthPrincipal implements Principal {

    private Account account;

    public OAuthPrincipal(Account account) {
        Reject.ifNull(account, "Account");
        this.account = account;
    }

    @Override
    public String getName() {
        return account != null ? account.getUsername() : null;
    }

    /**
     * @return the account OID, if applicable
     */
    public String getAccountOid() {
        return account != null ? account.getOID() : null;
    }

    /**
     * @return the account object, if applicable
     */
    public Account getAccount() {
        return account;
    }
}
