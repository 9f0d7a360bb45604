/*
 * Callbacks for organization creation and update, which OrganizationDaoImpl.store fires on its
 * executor along with the account read from the web session.
 */
package de.prinonor.powerfolder.server.accounts;

import de.prinonor.powerfolder.event.CoreListener;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.Organization;

/**
 * OrganizationListener
 *
 */
public interface OrganizationListener extends CoreListener {
    void onOrganizationCreated(Organization item,Account account);
    void onOrganizationUpdated(Organization beforeItem, Organization afterItem, Account account);

}
