/*
 * Hibernate storage and queries for tokens, looked up by account, node, service, type or id.
 * Tokens are removed singly, by account, by service or once expired. deleteByAccount and
 * deleteByToken route through delete(Token), which also clears matching keys from SessionAuth's
 * token cache. The bulk deletes for expired and service tokens each run one HQL statement and
 * swallow failures after rolling back. Queries open a session, close it on success, and roll it
 * back and rethrow on failure.
 */
package de.prinonor.powerfolder.server.account;

import de.prinonor.powerfolder.server.accounts.TokenDAO;
import de.prinonor.powerfolder.security.Token;
import de.prinonor.powerfolder.server.cache.ServerServices;
import de.prinonor.powerfolder.server.db.hibernate.AbstractHibernateDAO;
import de.prinonor.powerfolder.server.web.security.SessionAuth;
import de.prinonor.powerfolder.util.Reject;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;

public class TokenDAOImpl extends AbstractHibernateDAO<Token> implements TokenDAO {
    public TokenDAOImpl(ServerServices services) {
        super(services);
    }

    @Override
    protected String getIdOfClass(Token token) {
        return token.getId();
    }

    /**
     * The cache step runs only after super.delete returns, so a delete that throws leaves the
     * cached keys in place.
     */
    @Override
    public synchronized void delete(Token token) {
        super.delete(token);
        // Drop cached session keys that belong to the deleted token
        SessionAuth.TOKEN_AUTH_CACHE.invalidateKey(key -> key.startsWith(token.getId()));
    }

    /**
     * Deletes every token whose validTo lies before the current time in one statement, without
     * calling delete(Token), so the token cache is not touched. The count is logged only at fine
     * level. On any exception the session is rolled back and the method returns without
     * rethrowing.
     */
    @Override
    public void purgeExpired() {
        Session s = sProvider.openSession();
        try {
            Date now = new Date();
            int deleted = s.createQuery("DELETE FROM Token WHERE validTo < :date")
                    .setTimestamp("date", now).executeUpdate();
            if (deleted > 0 && isFine()) {
                logFine("Cleaned up " + deleted + " expired tokens");
            }
            sProvider.closeSession(s);
        } catch (Exception e) {
            sProvider.rollbackSession(s);
        }
    }

    /**
     * Reads the tokens whose validTo is before now, the same condition purgeExpired deletes by.
     */
    @Override
    public Collection<Token> findExpired() {
        Session s = sProvider.openSession();
        try {
            Date now = new Date();
            Criteria criteria = s.createCriteria(Token.class).add(Restrictions.lt("validTo", now));
            criteria.setCacheable(true);
            List<Token> tokens = criteria.list();
            sProvider.closeSession(s);
            return tokens;
        } catch (Exception e) {
            sProvider.rollbackSession(s);
            throw e;
        }
    }

    /**
     * Returns the tokens of one account, matched on its oid through the accountInfo association; a
     * blank OID is rejected.
     */
    @Override
    public Collection<Token> findByAccount(String accountOID) {
        Reject.ifBlank(accountOID, "accountOID is blank");
        Session s = sProvider.openSession();
        try {
            Criteria criteria = s.createCriteria(Token.class).add(Restrictions.eq("accountInfo.oid", accountOID));
            criteria.setCacheable(true);
            List<Token> tokens = criteria.list();
            sProvider.closeSession(s);
            return tokens;
        } catch (RuntimeException e) {
            sProvider.rollbackSession(s);
            throw e;
        }
    }

    /**
     * Deletes one token at a time through delete(Token), so each token's cached session keys are
     * invalidated too. A blank OID is rejected inside findByAccount.
     */
    @Override
    public void deleteByAccount(String accountOID) {
        findByAccount(accountOID).forEach(this::delete);
    }

    /**
     * Both IDs must be non-blank; the node is matched on nodeInfo.id.
     */
    @Override
    public List<Token> findByAccountAndNode(String accountOID, String nodeOID) {
        Reject.ifBlank(accountOID, "accountOID is blank");
        Reject.ifBlank(nodeOID, "nodeID is blank");
        Session s = sProvider.openSession();
        try {
            Criteria criteria = s.createCriteria(Token.class)
                    .add(Restrictions.eq("accountInfo.oid", accountOID))
                    .add(Restrictions.eq("nodeInfo.id", nodeOID));
            criteria.setCacheable(true);
            List<Token> tokens = criteria.list();
            sProvider.closeSession(s);
            return tokens;
        } catch (RuntimeException e) {
            sProvider.rollbackSession(s);
            throw e;
        }
    }

    /**
     * Both IDs must be non-blank; the service is matched on serviceInfo.id.
     */
    @Override
    public Collection<Token> findByAccountAndService(String accountOID, String serviceOID) {
        Reject.ifBlank(accountOID, "accountOID is blank");
        Reject.ifBlank(serviceOID, "serviceID is blank");
        Session s = sProvider.openSession();
        try {
            Criteria criteria = s.createCriteria(Token.class)
                    .add(Restrictions.eq("accountInfo.oid", accountOID))
                    .add(Restrictions.eq("serviceInfo.id", serviceOID));
            criteria.setCacheable(true);
            List<Token> tokens = criteria.list();
            sProvider.closeSession(s);
            return tokens;
        } catch (RuntimeException e) {
            sProvider.rollbackSession(s);
            throw e;
        }
    }

    /**
     * Deletes all tokens of the service with one bulk HQL statement, so delete(Token) is not
     * called for each token. Failures are rolled back and not rethrown, so callers see no error.
     */
    @Override
    public void deleteByService(String serviceOID) {
        Reject.ifBlank(serviceOID, "serviceID is blank");
        Session s = sProvider.openSession();
        try {
            int deleted = s.createQuery("DELETE FROM Token WHERE serviceInfo.id = :id")
                    .setString("id", serviceOID).executeUpdate();
            if (deleted > 0) {
                logInfo("Deleted " + deleted + " tokens of service " + serviceOID);
            }
            sProvider.closeSession(s);
        } catch (Exception e) {
            sProvider.rollbackSession(s);
        }
    }
    /**
     * Every token with a non-null id passes the isNotNull filter; the query goes through
     * findTokens, which does not set a cache flag.
     */
    @Override
    public Collection<Token> findAll() {
        return findTokens(Restrictions.isNotNull("id"));
    }

    @Override
    public Collection<Token> findByAccountAndType(String accountOid, String securityNodeType) {
        Reject.ifBlank(accountOid, "accountOID is blank");
        return findTokens(Restrictions.eq("accountInfo.oid", accountOid),
                Restrictions.eq("type", securityNodeType));
    }

    @Override
    public Collection<Token> findByTokenAndType(String tokenId, String securityNodeType) {
        Reject.ifBlank(tokenId, "tokenId is blank");
        return findTokens(Restrictions.eq("id", tokenId),
                Restrictions.eq("type", securityNodeType));
    }

    /**
     * Token.extractId turns the key into an id; when it yields null, the key itself is tried as
     * the id. A token that cannot be loaded is ignored, so deleting twice is harmless.
     */
    @Override
    public void deleteByToken(String tokenKey) {
        Reject.ifBlank(tokenKey, "tokenKey is blank");
        String id = Token.extractId(tokenKey);
        Token token = load(id != null ? id : tokenKey);
        if (token != null) {
            delete(token);
        }
    }

    /**
     * ANDs each given criterion onto one Token query. Unlike the other finders here, it does not
     * mark the query cacheable.
     */
    private List<Token> findTokens(Criterion... restrictions) {
        Session s = sProvider.openSession();
        try {
            Criteria criteria = s.createCriteria(Token.class);
            for (Criterion restriction : restrictions) {
                criteria.add(restriction);
            }
            List<Token> tokens = criteria.list();
            sProvider.closeSession(s);
            return tokens;
        } catch (RuntimeException e) {
            sProvider.rollbackSession(s);
            throw e;
        }
    }
}
