/*
 * Persists, loads and deletes permission activity detail records with Hibernate. Each method runs
 * in its own transactional session taken from the DatabaseManager. The session is committed on
 * success, or rolled back and the HibernateException rethrown on failure. ActivityItemDAOsqlImpl
 * stores a record here for the changed, granted, revoked and public permission types.
 */
package de.prinonor.powerfolder.activity;

import de.prinonor.powerfolder.activity.db.PermissionActivityDAO;
import de.prinonor.powerfolder.activity.domain.PermissionActivity;
import de.prinonor.powerfolder.server.cache.DatabaseManager;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.jetbrains.annotations.NotNull;

class PermissionActivityDAOsqlImpl implements PermissionActivityDAO {
    private final DatabaseManager sessionProvider;

    PermissionActivityDAOsqlImpl(@NotNull DatabaseManager sessionProvider) {
        this.sessionProvider = sessionProvider;
    }

    @Override
    public void store(@NotNull PermissionActivity permissionActivity) {
        Session session = sessionProvider.openTransactionalSession();
        try {
            // Committed in its own transaction, before the owning activity item is persisted by
            // the caller.
            session.persist(permissionActivity);
            sessionProvider.commitSession(session);
        } catch (HibernateException e) {
            sessionProvider.rollbackSession(session);
            throw e;
        }
    }

    public PermissionActivity findByID(@NotNull String oid) {
        Session session = sessionProvider.openTransactionalSession();

        try {
            // load can return a lazy proxy; an OID with no row fails with an exception on first
            // access, not with null.
            PermissionActivity fileActivity = (PermissionActivity) session.load(PermissionActivity.class, oid);
            sessionProvider.commitSession(session);
            return fileActivity;
        } catch (HibernateException e) {
            sessionProvider.rollbackSession(session);
            throw e;
        }
    }

    @Override
    public void delete(@NotNull PermissionActivity activity) {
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
        // Untyped interface entry; it returns whatever findByID returns.
        return findByID(oid);
    }
}
