/*
 * Persists, loads and deletes invitation activity detail records through Hibernate. Every method
 * opens a session from the shared provider, commits and closes it on success, and on a
 * HibernateException rolls back and rethrows. The activity item DAO calls store() for
 * invitation-type items before saving the item itself.
 */
package de.prinonor.powerfolder.activity;

import de.prinonor.powerfolder.activity.db.InvitationActivityDAO;
import de.prinonor.powerfolder.activity.domain.InvitationActivity;
import de.prinonor.powerfolder.server.folderstats.SessionProvider;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.jetbrains.annotations.NotNull;

/**
 * @see InvitationActivityDAO
 */
class InvitationActivityDAOsqlImpl implements InvitationActivityDAO {
    /**
     * The source of a fresh Hibernate session for each operation.
     */
    private final SessionProvider sessionProvider;

    /**
     * The only constructor.
     *
     * @param sessionProvider the {@link SessionProvider} to persist activities
     */
    InvitationActivityDAOsqlImpl(@NotNull SessionProvider sessionProvider) {
        this.sessionProvider = sessionProvider;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void store(@NotNull InvitationActivity activity) {
        Session session = sessionProvider.openSession();
        try {
            // Persisting in its own committed session makes the record durable before the
            // referencing item is saved.
            session.persist(activity);
            sessionProvider.commitAndClose(session);
        } catch (HibernateException e) {
            // Rollback covers only HibernateException; other exceptions leave this method without
            // it.
            sessionProvider.rollback(session);
            throw e;
        }
    }

    public InvitationActivity findByID(@NotNull String id) {
        Session session = sessionProvider.openSession();
        try {
            // load can hand back a lazy proxy that is read after its session has been closed.
            InvitationActivity invitationActivity = (InvitationActivity) session.load(InvitationActivity.class, id);
            sessionProvider.commitAndClose(session);
            return invitationActivity;
        } catch (HibernateException e) {
            sessionProvider.rollback(session);
            throw e;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void delete(@NotNull InvitationActivity activity) {
        Session session = sessionProvider.openSession();
        try {
            // Deleting here does not touch any activity item that still refers to this record.
            session.delete(activity);
            sessionProvider.commitAndClose(session);
        } catch (HibernateException e) {
            sessionProvider.rollback(session);
            throw e;
        }
    }

    /**
     * Satisfies the untyped finder of the interface by calling the typed one.
     */
    @Override
    public Object findById(@NotNull String id) {
        return findByID(id);
    }
}
