package de.prinonor.powerfolder.server.account;

import de.prinonor.powerfolder.security.OAuthCredentials;
import de.prinonor.powerfolder.util.db.GenericDAO;

/**
 * Data access for OAuth credentials with existence checks by client secret and by client id.
 */
public interface OAuthCredentialsDAO extends GenericDAO<OAuthCredentials> {
    boolean existsByClientSecret(String secret);

    boolean existsByClientId(String clientId);

    @Override
    void store(OAuthCredentials credentials);
}
