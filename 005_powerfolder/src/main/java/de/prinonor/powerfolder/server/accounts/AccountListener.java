/*
 * Callback interface for account changes: added or removed accounts arrive in varargs batches, an
 * updated account on its own.
 */
package de.prinonor.powerfolder.server.accounts;

import de.prinonor.powerfolder.event.CoreListener;
import de.prinonor.powerfolder.security.Account;

public interface AccountListener extends CoreListener {
    void accountsAdded(Account... accounts);
    void accountUpdated(final Account account);
    void accountsRemoved(Account... accounts);
}
