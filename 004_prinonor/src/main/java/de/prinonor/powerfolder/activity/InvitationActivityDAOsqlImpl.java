/*
 * Persists, loads and deletes invitation activity detail records with Hibernate. Each operation
 * opens its own transactional session from the DatabaseManager and commits it. On a
 * HibernateException the session is rolled back and the exception is passed on.
 * ActivityItemDAOsqlImpl uses store() for items of the three invitation types.
 */
package de.prinonor.powerfolder.activity;

import de.prinonor.powerfolder.activity.db.InvitationActivityDAO;
import de.prinonor.powerfolder.activity.domain.InvitationActivity;
import de.prinonor.powerfolder.server.cache.DatabaseManager;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.jetbrains.annotations.NotNull;

class InvitationActivityDAOsqlImpl implements InvitationActivityDAO {
    private final DatabaseManager sessionProvider;

    InvitationActivityDAOsqlImpl(@NotNull DatabaseManager sessionProvider) {
        this.sessionProvider = sessionProvider;
    }

    @Override
    public void store(@NotNull InvitationActivity invitationActivity) {
        Session session = sessionProvider.openTransactionalSession();
        try {
            // The record is committed in this method's own session, before the owning activity
            // item is persisted by the caller.
            session.persist(invitationActivity);
            sessionProvider.commitSession(session);
        } catch (HibernateException e) {
            sessionProvider.rollbackSession(session);
            throw e;
        }
    }

    public InvitationActivity findByID(@NotNull String oid) {
        Session session = sessionProvider.openTransactionalSession();

        try {
            // load may hand back a proxy that is read lazily. A missing record is reported as an
            // exception on first access rather than as a null return.
            InvitationActivity invitationActivity = (InvitationActivity) session.load(InvitationActivity.class, oid);
            sessionProvider.commitSession(session);
            return invitationActivity;
        } catch (HibernateException e) {
            sessionProvider.rollbackSession(session);
            throw e;
        }
    }

    @Override
    public void delete(@NotNull InvitationActivity activity) {
        Session session = sessionProvider.openTransactionalSession();
        try {
            session.delete(activity);
            sessionProvider.commitSession(session);
        } catch (HibernateException e) {
            sessionProvider.rollbackSession(session);
            throw e;
        }
    }

    @Override
    public Object loadById(@NotNull String oid) {
        // Satisfies the untyped interface method by delegating to findByID.
        return findByID(oid);
    }
}
