package de.prinonor.powerfolder.server.account;

import de.prinonor.powerfolder.security.OAuthCredentials;
import de.prinonor.powerfolder.util.db.GenericDAO;

/**
 * Data access for OAuth credentials with existence checks by name and by LDAP DN.
 */
public interface OAuthCredentialsDAO extends GenericDAO<OAuthCredentials> {
    boolean existsByName(String name);

    boolean existsByLdapDN(String dn);

    @Override
    void store(OAuthCredentials credentials);
}
