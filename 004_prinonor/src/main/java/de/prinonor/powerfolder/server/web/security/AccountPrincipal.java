/*
 * Wraps an Account as a java.security.Principal whose name is the account's username, and also
 * exposes the account's OID and the account itself. Construction rejects a null account.
 */
package de.prinonor.powerfolder.server.web.security;

import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.util.Reject;

import java.security.Principal;

public final class AccountPrincipal implements Principal {
    private Account account;

    public AccountPrincipal(Account account) {
        Reject.ifNull(account, "Account");
        this.account = account;
    }

    @Override
    public String getName() {
        return account != null ? account.getUsername() : null;
    }

    public String getAccountOid() {
        return account != null ? account.getOID() : null;
    }

    public Account getAccount() {
        return account;
    }
}
