/*
 * Stores OAuth client credentials through the Hibernate base DAO and answers whether a client
 * secret or client id is already in use. Each method opens a session from sProvider, commits it on
 * success, and on a RuntimeException rolls it back and rethrows. The two exists checks run a
 * native COUNT query on the OAuth table with a bound parameter.
 */
package de.prinonor.powerfolder.server.accounts;

import de.prinonor.powerfolder.server.account.OAuthCredentialsDAO;
import de.prinonor.powerfolder.security.OAuthCredentials;
import de.prinonor.powerfolder.server.cache.ServerServices;
import de.prinonor.powerfolder.server.db.hibernate.AbstractHibernateDAO;
import de.prinonor.powerfolder.util.Reject;

import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.type.LongType;

public class OAuthCredentialsDAOImpl extends
    AbstractHibernateDAO<OAuthCredentials> implements
    OAuthCredentialsDAO
{

    public OAuthCredentialsDAOImpl(ServerServices controllerServices)
    {
        super(controllerServices);
    }

    /**
     * Gives the base DAO the credentials' own id as their key.
     */
    @Override
    protected String getIdOfClass(OAuthCredentials c) {
        return c.getId();
    }

    /**
     * True when COUNT finds at least one row with an equal clientSecret. A null argument matches
     * no row under SQL equality, so the result is false.
     */
    @Override
    public boolean existsByClientSecret(String secret) {
        Session session = sProvider.openSession();
        try {
            SQLQuery query = session.createSQLQuery("SELECT COUNT(clientSecret) AS count FROM OAuth WHERE clientSecret = :clientSecret")
                    .addScalar("count", LongType.INSTANCE);
            query.setParameter("clientSecret", secret);
            // The count scalar is declared as LongType, and the cast through Number keeps the
            // conversion independent of the exact numeric class returned.
            long count = ((Number) query.uniqueResult()).longValue();
            sProvider.commit(session);
            return count > 0;
        } catch (RuntimeException e) {
            sProvider.rollback(session);
            throw e;
        }
    }

    @Override
    public boolean existsByClientId(String clientId) {
        Session session = sProvider.openSession();
        try {
            final SQLQuery query = session.createSQLQuery(
                "SELECT COUNT(clientid) AS count FROM OAuth WHERE clientId = :clientID")
                    .addScalar("count", LongType.INSTANCE);
            query.setParameter("clientID", clientId);
            long count = ((Number) query.uniqueResult()).longValue();
            sProvider.commit(session);
            return count > 0;
        } catch (RuntimeException e) {
            sProvider.rollback(session);
            throw e;
        }
    }

    @Override
    public void store(OAuthCredentials credentials) {
        // Null is rejected before a session is opened, so that case needs no rollback.
        Reject.ifNull(credentials, "Credentials is null");
        Session session = sProvider.openSession();
        try {
            // The actual save is left to AbstractHibernateDAO.store; this override wraps it in a
            // commit or a rollback.
            super.store(credentials);
            sProvider.commit(session);
        } catch (RuntimeException e) {
            sProvider.rollback(session);
            throw e;
        }
    }

}
