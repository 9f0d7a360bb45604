package de.prinonor.powerfolder.server.cache.impl;

import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

import de.prinonor.powerfolder.domain.Referral;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.cache.ServerAudit;
import de.prinonor.powerfolder.server.cache.ServerServices;
import de.prinonor.powerfolder.server.db.hibernate.AbstractHibernateDAO;

/**
 * Stores the referrals in the database: who (byOID) referred which account (targetOID), and by
 * which contact address (e.g. the node of a computer) it was confirmed.
 */
public class ServerTokenCacheDAOImpl extends AbstractHibernateDAO<Referral>
    implements ServerAudit
{

    public ServerTokenCacheDAOImpl(ServerServices serverServices) {
        super(serverServices);
    }

    @Override
    protected String getIdOfClass(Referral object) {
        return object.getTargetOID();
    }

    /**
     * @return true if a referral was confirmed by the contact address.
     */
    @Override
    public boolean exists(String contactAddress) {
        return count(crit -> crit.add(Restrictions.eq("confirmedBy",
            contactAddress))) > 0;
    }

    /**
     * @return the number of referrals the account of the email made, by
     *         status.
     */
    @Override
    public Map<Referral.Status, Long> countByStatus(String email) {
        Map<Referral.Status, Long> counts = new EnumMap<>(Referral.Status.class);
        String oid = oidOf(email);
        for (Referral.Status status : Referral.Status.values()) {
            counts.put(status, oid == null ? 0L : count(crit -> {
                crit.add(Restrictions.eq("byOID", oid));
                crit.add(Restrictions.eq("status", status));
            }));
        }
        return counts;
    }

    /**
     * @return the number of referrals the account of the email made in the
     *         last days.
     */
    @Override
    public int countRecent(String email, int daysAgo) {
        String oid = oidOf(email);
        if (oid == null) {
            return 0;
        }
        Date since = new Date(System.currentTimeMillis() - daysAgo * 24L * 3600L * 1000L);
        return (int) count(crit -> {
            crit.add(Restrictions.eq("byOID", oid));
            crit.add(Restrictions.ge("creationDate", since));
        });
    }

    private String oidOf(String email) {
        if (email == null) {
            return null;
        }
        Account account = dProvider.getAccountCache().findByEmail(email.trim()
            .toLowerCase());
        return account != null ? account.getOID() : null;
    }

    private interface Query {
        void apply(Criteria criteria);
    }

    private long count(Query query) {
        Session session = sProvider.openTransactionalSession();
        try {
            Criteria crit = session.createCriteria(Referral.class);
            query.apply(crit);
            crit.setProjection(Projections.rowCount());
            List<?> result = crit.list();
            sProvider.commitSession(session);
            return result.isEmpty() || result.get(0) == null
                ? 0
                : ((Number) result.get(0)).longValue();
        } catch (RuntimeException e) {
            sProvider.rollbackSession(session);
            throw e;
        }
    }
}
