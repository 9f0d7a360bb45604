/*
 * Stores, loads and deletes file activity detail records with Hibernate, each call in its own
 * short session that is committed and closed on success. On a HibernateException the session is
 * rolled back and the exception is rethrown. The item DAO calls store() before persisting the item
 * that refers to the record.
 */
package de.prinonor.powerfolder.activity;

import de.prinonor.powerfolder.activity.db.FileActivityDAO;
import de.prinonor.powerfolder.activity.domain.FileActivity;
import de.prinonor.powerfolder.server.folderstats.SessionProvider;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.jetbrains.annotations.NotNull;

/**
 * @see FileActivityDAO
 */
class FileActivityDAOsqlImpl implements FileActivityDAO  {
    /**
     * Supplies a new session for every call.
     */
    private final SessionProvider sessionProvider;

    /**
     * The only constructor.
     *
     * @param sessionProvider the {@link SessionProvider} to persist activities
     */
    FileActivityDAOsqlImpl(@NotNull SessionProvider sessionProvider) {
        this.sessionProvider = sessionProvider;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void store(@NotNull FileActivity activity) {
        Session session = sessionProvider.openSession();
        try {
            session.persist(activity);
            sessionProvider.commitAndClose(session);
        } catch (HibernateException e) {
            sessionProvider.rollback(session);
            throw e;
        }
    }

    public FileActivity findByID(@NotNull String id) {
        Session session = sessionProvider.openSession();
        try {
            // Hibernate's load may return an uninitialized proxy, and the session is closed before
            // the caller reads it.
            FileActivity fileActivity = (FileActivity) session.load(FileActivity.class, id);
            sessionProvider.commitAndClose(session);
            return fileActivity;
        } catch (HibernateException e) {
            sessionProvider.rollback(session);
            throw e;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void delete(@NotNull FileActivity activity) {
        Session session = sessionProvider.openSession();
        try {
            session.delete(activity);
            sessionProvider.commitAndClose(session);
        } catch (HibernateException e) {
            sessionProvider.rollback(session);
            throw e;
        }
    }

    /**
     * The interface's Object-typed lookup delegates to the typed findByID.
     */
    @Override
    public Object findById(@NotNull String id) {
        return findByID(id);
    }
}
