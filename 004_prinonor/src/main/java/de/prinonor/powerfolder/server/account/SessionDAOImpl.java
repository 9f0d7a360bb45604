/*
 * Tracks a Session record for each node, looked up by node ID and fronted by an in-memory cache so
 * repeated lookups skip the database. Adding a node reuses or creates its session and marks it
 * active. Removing a node only marks its session inactive and stores it, so the record stays
 * available to the count and find queries. Every store touches the session, saves its node info
 * through the member DAO and refreshes the cache entry; delete and invalidateCache drop the entry.
 * Most counts share one helper that reports failure as -1.
 */
package de.prinonor.powerfolder.server.account;

import de.prinonor.powerfolder.server.accounts.SessionDAO;
import de.prinonor.powerfolder.domain.Session;
import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.server.cache.ServerServices;
import de.prinonor.powerfolder.server.db.hibernate.AbstractHibernateDAO;
import de.prinonor.powerfolder.util.SimpleCache;
import de.prinonor.powerfolder.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.hibernate.Criteria;
import org.hibernate.SQLQuery;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.type.LongType;

public class SessionDAOImpl extends AbstractHibernateDAO<Session> implements SessionDAO {
    /**
     * Caches sessions by node ID, with the 12-second lifetime given to SimpleCache.
     */
    private final SimpleCache<String, Session> cache = new SimpleCache<>(12L, TimeUnit.SECONDS);

    public SessionDAOImpl(ServerServices servers) {
        super(servers);
    }

    @Override
    protected String getIdOfClass(Session session) {
        return session.getID();
    }

    /**
     * Checks the cache first; on a miss it asks the base DAO. A found session is cached, and a
     * missing one has its key invalidated, so a null result is never cached.
     */
    @Override
    public Session findById(String nodeId) {
        Session session = cache.getValidEntry(nodeId);
        if (session != null) {
            return session;
        }
        session = super.findById(nodeId);
        if (session != null) {
            cache.put(nodeId, session);
        } else {
            cache.invalidate(nodeId);
        }
        return session;
    }

    /**
     * Drops the cache entry before the database delete, so a later findById does not return the
     * removed session from memory.
     */
    @Override
    public synchronized void delete(Session session) {
        cache.invalidate(session.getID());
        super.delete(session);
    }

    /**
     * Reuses the node's existing session or creates one, then marks it active and sets account and
     * node before storing. A node that logs in with another account therefore has its session
     * moved to that account.
     */
    @Override
    public void addSession(MemberInfo node, AccountInfo account) {
        Session s = findById(node.getId());
        if (s == null) {
            s = new Session(node, account);
        }
        s.setActive(true);
        s.setAccountInfo(account);
        s.setNodeInfo(node);
        store(s);
    }

    /**
     * Calls touch() before saving. The node's MemberInfo is stored through the member DAO ahead of
     * the session that refers to it. The cache is updated last, so it holds the instance just
     * stored.
     */
    @Override
    public void store(Session session) {
        session.touch();
        dProvider.getMemberInfoDAO().store(session.getNodeInfo());
        super.store(session);
        cache.put(session.getID(), session);
    }

    /**
     * A node without a session is ignored. Otherwise the session is kept, given the latest node
     * info and stored as inactive.
     */
    @Override
    public void removeSession(MemberInfo node) {
        Session s = findById(node.id);
        if (s == null) {
            return;
        }
        s.setNodeInfo(node);
        s.setActive(false);
        store(s);
    }

    /**
     * Returns the account OID of the node's session whether or not it is active, and null when the
     * node has no session.
     */
    @Override
    public String getAccountOID(MemberInfo member) {
        Session s = findById(member.id);
        return s != null ? s.getAccountInfo().getOID() : null;
    }

    /**
     * Only an active session yields an OID. The cache is checked here and again inside findById on
     * a miss.
     */
    @Override
    public String findActiveAccountOID(MemberInfo member) {
        Session s = cache.getValidEntry(member.getId());
        if (s == null) {
            s = findById(member.id);
        }
        if (s != null && s.isActive()) {
            return s.getAccountInfo().getOID();
        }
        return null;
    }

    @Override
    public int countAll() {
        return countSessions(null, null);
    }

    /**
     * The devices that an account holds (e.g. for its licences) and that have no session, so that
     * together with {@link #countAll()} each device counts once.
     */
    @Override
    public int countDevices() {
        org.hibernate.Session s = sProvider.openSession();
        try {
            Number count = (Number) s.createQuery("SELECT count(DISTINCT d.id) FROM Account a "
                + "JOIN a.devices d WHERE d.id NOT IN (SELECT se.id FROM Session se)")
                .uniqueResult();
            sProvider.closeSession(s);
            return count.intValue();
        } catch (RuntimeException e) {
            // On failure the session is aborted rather than rolled back, and the exception is
            // rethrown.
            sProvider.abortSession(s);
            throw e;
        }
    }

    @Override
    public int countByServer(String serverOID) {
        return countSessions(null, serverOID);
    }

    @Override
    public int countActive() {
        return countSessions(true, null);
    }

    @Override
    public int countStale() {
        return countSessions(false, null);
    }

    @Override
    public int countActiveByServer(final String serverOID) {
        return countSessions(true, serverOID);
    }

    @Override
    public int countInactiveByServer(final String serverOID) {
        return countSessions(false, serverOID);
    }

    /**
     * A null active counts both states, true counts active sessions only and false inactive ones;
     * a blank serverOID counts across all sessions. For example, countActiveByServer("s1") takes
     * the SQL branch with " AND s.active = ?" appended, parameter 0 the encoded "s1" and parameter
     * 1 true. Any RuntimeException is logged and reported as -1, and the session is closed in
     * finally on both paths.
     */
    private int countSessions(final Boolean active, String serverOID) {
        org.hibernate.Session s = sProvider.openSession();
        try {
            boolean alsoAll = StringUtils.isBlank(serverOID);
            if (alsoAll) {
                Criteria c = s.createCriteria(Session.class);
                if (active != null) {
                    c.add(Restrictions.eq("active", active));
                }
                c.setProjection(Projections.rowCount());
                return ((Long) c.list().get(0)).intValue();
            } else {
                // Joins each session to the account with the same oid and keeps those whose
                // serverInfo_id matches.
                String sql = "SELECT DISTINCT count(*) AS count FROM Session s, Account a WHERE s.oid = a.oid AND a.serverInfo_id = ?";
                if (active != null) {
                    sql += " AND s.active = ?";
                }
                SQLQuery query = s.createSQLQuery(sql).addScalar("count", LongType.INSTANCE);
                query.setParameter(0, encodeParameter(serverOID));
                if (active != null) {
                    query.setParameter(1, active);
                }
                return ((Number) query.list().get(0)).intValue();
            }
        } catch (RuntimeException e) {
            logWarning("Unable to count sessions for: " + e, e);
            return -1;
        } finally {
            sProvider.closeSession(s);
        }
    }

    /**
     * Returns the node info of each active session bound to this account. The session is closed in
     * finally whether or not the query succeeds.
     */
    @Override
    public Collection<MemberInfo> findByAccount(AccountInfo info) {
        org.hibernate.Session s = sProvider.openSession();
        try {
            Criteria criteria = s.createCriteria(Session.class);
            criteria.add(Restrictions.eq("active", true));
            criteria.add(Restrictions.eq("accountInfo", info));
            List<?> results = criteria.list();
            if (results.isEmpty()) {
                return Collections.emptyList();
            }
            List<MemberInfo> memberInfos = new ArrayList<>(results.size());
            for (Object res : results) {
                Session session = (Session) res;
                MemberInfo node = session.getNodeInfo();
                memberInfos.add(node);
            }
            return memberInfos;
        } finally {
            sProvider.closeSession(s);
        }
    }

    /**
     * Case-insensitive substring match on the session's account username, limited to maximum when
     * positive; for example, "ann" matches "Joanna".
     */
    @Override
    public Collection<MemberInfo> findActiveByUsername(final String username, int maximum) {
        org.hibernate.Session s = sProvider.openSession();
        try {
            Criteria criteria = s.createCriteria(Session.class);
            criteria.add(Restrictions.eq("active", true));
            criteria.add(Restrictions.ilike("accountInfo.username", "%" + username + "%"));
            if (maximum > 0) {
                criteria.setMaxResults(maximum);
            }
            List<?> results = criteria.list();
            if (results.isEmpty()) {
                return Collections.emptyList();
            }
            List<MemberInfo> memberInfos = new ArrayList<>(results.size());
            for (Object res : results) {
                Session session = (Session) res;
                MemberInfo node = session.getNodeInfo();
                memberInfos.add(node);
            }
            return memberInfos;
        } finally {
            sProvider.closeSession(s);
        }
    }

    /**
     * A null argument returns the nodes of all sessions, true only active ones and false only
     * inactive ones.
     */
    @Override
    public Collection<MemberInfo> findByOnlineState(Boolean active) {
        org.hibernate.Session s = sProvider.openSession();
        try {
            Criteria criteria = s.createCriteria(Session.class);
            if (active != null) {
                criteria.add(Restrictions.eq("active", active));
            }
            List<?> results = criteria.list();
            if (results.isEmpty()) {
                return Collections.emptyList();
            }
            List<MemberInfo> memberInfos = new ArrayList<>(results.size());
            for (Object res : results) {
                Session session = (Session) res;
                MemberInfo node = session.getNodeInfo();
                memberInfos.add(node);
            }
            return memberInfos;
        } finally {
            sProvider.closeSession(s);
        }
    }

    /**
     * Drops a node's cached session, so the next findById reads the database.
     */
    public void invalidateCache(String nodeId) {
        cache.invalidate(nodeId);
    }
}
