/*
 * Persists, loads and deletes file activity detail records with Hibernate. Each operation runs in
 * its own transactional session from the DatabaseManager. The session is committed on success; on
 * a HibernateException it is rolled back and the exception is rethrown. ActivityItemDAOsqlImpl
 * calls store() before persisting the owning activity item.
 */
package de.prinonor.powerfolder.activity;

import de.prinonor.powerfolder.activity.db.FileActivityDAO;
import de.prinonor.powerfolder.activity.domain.FileActivity;
import de.prinonor.powerfolder.server.cache.DatabaseManager;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.jetbrains.annotations.NotNull;

class FileActivityDAOsqlImpl implements FileActivityDAO {
    private final DatabaseManager sessionProvider;

    FileActivityDAOsqlImpl(@NotNull DatabaseManager sessionProvider) {
        this.sessionProvider = sessionProvider;
    }

    @Override
    public void store(@NotNull FileActivity fileActivity) {
        Session session = sessionProvider.openTransactionalSession();
        try {
            // persist runs before the commit, so the record is written as its own transaction,
            // independent of any caller's session.
            session.persist(fileActivity);
            sessionProvider.commitSession(session);
        } catch (HibernateException e) {
            sessionProvider.rollbackSession(session);
            throw e;
        }
    }

    public FileActivity findByID(@NotNull String oid) {
        Session session = sessionProvider.openTransactionalSession();

        try {
            // Hibernate's load may return an uninitialized proxy instead of hitting the database.
            // A missing row then shows up as an exception when the proxy is first used, not as
            // null.
            FileActivity fileActivity = (FileActivity) session.load(FileActivity.class, oid);
            sessionProvider.commitSession(session);
            return fileActivity;
        } catch (HibernateException e) {
            sessionProvider.rollbackSession(session);
            throw e;
        }
    }

    @Override
    public void delete(@NotNull FileActivity activity) {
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
        // Untyped entry point for the interface; it delegates to findByID.
        return findByID(oid);
    }
}
