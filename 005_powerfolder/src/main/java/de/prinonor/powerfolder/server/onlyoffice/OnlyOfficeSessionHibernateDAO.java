/*
 * Stores office editing sessions through Hibernate. Each of the five session methods opens a
 * session from sProvider, works through the inherited findById, store and delete helpers or
 * through HQL, and then commits. On any other RuntimeException it rolls back and rethrows.
 * Stale-state errors during delete are ignored. Collaborative-edit and user-view requests reuse an
 * existing collaborative session on the same file. Every other type gets a new session.
 */
package de.prinonor.powerfolder.server.onlyoffice;

import de.prinonor.powerfolder.domain.OnlyOfficeSession;
import de.prinonor.powerfolder.domain.OnlyOfficeSession.Type;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.cache.ServerServices;
import de.prinonor.powerfolder.server.db.hibernate.AbstractHibernateDAO;
import de.prinonor.powerfolder.util.Visitor;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Conjunction;
import org.hibernate.criterion.Restrictions;

public class OnlyOfficeSessionHibernateDAO extends
    AbstractHibernateDAO<OnlyOfficeSession> implements OnlyOfficeSessionDAO {
    public OnlyOfficeSessionHibernateDAO(ServerServices cServices) {
        super(cServices);

    }

    @Override
    protected String getIdOfClass(OnlyOfficeSession instatnce) {
        // The session's own id is its persistent key.
        return instatnce.getId();
    }

    @Override
    public OnlyOfficeSession createSession(Type type, Account user,
            FileInfo fileInfo) {
        Session s = sProvider.openSession();
        try {
            OnlyOfficeSession session = null;
            // Only these two types go through the shared lookup; any other type always creates a
            // separate session.
            if (type == Type.COLLABORATIVE_EDIT
                || type == Type.USER_VIEW) {
                session = findOrCreateSession(fileInfo, s, user.getOID(), type);
            } else {
                session = new OnlyOfficeSession(type, fileInfo, user.getOID());
            }

            // Every returned session, whether new or reused, is touched and stored in the same
            // transaction.
            session.touch();
            store(session);

            sProvider.commit(s);

            return session;
        } catch (RuntimeException e) {
            sProvider.rollback(s);
            throw e;
        }

    }

    @Override
    public void touchSession(String sessionId) {
        Session s = sProvider.openSession();
        try {
            OnlyOfficeSession session = findById(sessionId);
            // An unknown id touches nothing, but the transaction is still committed.
            if (session != null) {
                session.touch();
                store(session);
            }

            sProvider.commit(s);

        } catch (RuntimeException e) {
            sProvider.rollback(s);
            throw e;
        }
    }

    @Override
    public void deleteSession(String sessionId) {
        Session s = sProvider.openSession();
        try {
            OnlyOfficeSession session = findById(sessionId);
            if (session != null) {
                try {
                    // StaleStateException is raised when the row is already gone, so deleting an
                    // already deleted session is treated as done.
                    delete(session);
                } catch (org.hibernate.StaleStateException e) {
                    // Swallow this
                }
            }

            // A stale-state error raised by the commit is caught by the outer handler below and
            // ignored.
            sProvider.commit(s);

        } catch (org.hibernate.StaleStateException e) {
            // Swallow this
        } catch (RuntimeException e) {
            sProvider.rollback(s);
            throw e;
        }

    }

    @Override
    public void visitExpiredSessions(long maxIdle,
            Visitor<OnlyOfficeSession> visitor) {
        Session s = sProvider.openSession();
        try {

            // Example: with maxIdle at 1,800,000 ms (30 minutes), a session touched 45 minutes ago
            // is at or before the threshold and gets purged, while one touched 10 minutes ago is
            // kept. A session touched exactly at the threshold also counts as expired.
            Date threshold = new Date(System.currentTimeMillis() - maxIdle);
            List<OnlyOfficeSession> sessions = s
                .createQuery("FROM OnlyOfficeSession s WHERE touchDate <= :threshold")
                .setTimestamp("threshold", threshold).list();
            for (OnlyOfficeSession session : sessions) {
                // The visitor is optional; with null, expired sessions are simply deleted.
                if (visitor != null) {
                    visitor.visit(session);
                }
                // A session no longer found by id is skipped rather than deleted again.
                if (findById(session.getId()) != null) {
                    try {
                        delete(session);
                    } catch (org.hibernate.StaleStateException e) {
                        // Swallow this
                    }
                }
            }
            sProvider.commit(s);
        } catch (org.hibernate.StaleStateException e) {
            // Swallow this
        } catch (RuntimeException e) {
            sProvider.rollback(s);
            throw e;
        }
    }

    @Override
    public Collection findAllSessions() {
        Session s = sProvider.openSession();
        try {
            // Returns every stored session, read within one committed transaction.
            List<OnlyOfficeSession> res = s.createQuery(
                "FROM OnlyOfficeSession s")
                .list();
            sProvider.commit(s);
            return res;
        } catch (RuntimeException e) {
            sProvider.rollback(s);
            throw e;
        }

    }

    private OnlyOfficeSession findOrCreateSession(FileInfo fileInfo,
            Session session,
            String userOID, Type type) {
        // The query always matches COLLABORATIVE_EDIT sessions on the same folder ID and relative
        // name, whatever type was passed. So a user view joins an existing collaborative session,
        // and the type argument matters only when a new session is created.
        Criteria criteria = session.createCriteria(OnlyOfficeSession.class);
        Conjunction conjunction = new Conjunction();
        conjunction.add(Restrictions.eq("type", Type.COLLABORATIVE_EDIT));
        conjunction.add(Restrictions.eq("folderID", fileInfo.getFolderInfo().getId()));
        conjunction.add(Restrictions.eq("relativeName", fileInfo.getRelativeName()));
        criteria.add(conjunction);
        List<OnlyOfficeSession> sessions = criteria.list();

        if (sessions.isEmpty()) {
            // The new session is not stored here; createSession stores it after touching it.
            OnlyOfficeSession office = new OnlyOfficeSession(type, fileInfo, userOID);
            return office;
        } else {
            // If several sessions match, the first one in the list is returned.
            return sessions.get(0);
        }

    }

}
