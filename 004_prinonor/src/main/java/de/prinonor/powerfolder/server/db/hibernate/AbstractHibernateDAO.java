/*
 * Reads, writes and deletes one Hibernate entity type, with each operation running in its own
 * transactional session. Every session comes from sProvider, and every path ends in either a
 * commit or a rollback. Subclasses supply the entity's key through getIdOfClass. store wraps the
 * synchronized saveEntity in a retry loop that runs while failures are deadlocks. saveEntity
 * decides between insert and update by looking the key up first, and stamps audit data on
 * Auditable entities. The entity class is fixed at construction and used for every lookup.
 */
package de.prinonor.powerfolder.server.db.hibernate;

import de.prinonor.powerfolder.security.Auditable;
import de.prinonor.powerfolder.server.cache.DatabaseManager;
import de.prinonor.powerfolder.server.cache.ServerServices;
import de.prinonor.powerfolder.server.web.security.SessionAuth;
import de.prinonor.powerfolder.util.Profiling;
import de.prinonor.powerfolder.util.ProfilingEntry;
import de.prinonor.powerfolder.util.Util;
import de.prinonor.powerfolder.util.Waiter;
import de.prinonor.powerfolder.util.db.GenericDAO;
import de.prinonor.powerfolder.util.logging.Loggable;

import java.lang.reflect.ParameterizedType;
import java.util.Collection;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Hibernate;
import org.hibernate.ObjectNotFoundException;
import org.hibernate.Session;
import org.hibernate.proxy.HibernateProxy;

public abstract class AbstractHibernateDAO<T> extends Loggable implements GenericDAO<T> {

    // instance variables ****************************************************

    private Class<T> persistentClass;

    /**
     * Opens, commits and rolls back every session used here and in subclasses, and tells
     * encodeParameter whether the database is MS SQL.
     */
    protected DatabaseManager sProvider;
    /**
     * The services object itself, kept so subclasses can reach other DAOs.
     */
    protected ServerServices dProvider;

    // Constructors **********************************************************

    @SuppressWarnings("unchecked")
    public AbstractHibernateDAO(ServerServices serverServices) {
        sProvider = serverServices.getDatabaseConfig();
        this.dProvider = serverServices;
        // Reads T from the declared generic superclass; for a class declared as extends
        // AbstractHibernateDAO<FolderSettings> this yields FolderSettings.class. A raw subclass
        // gets a plain Class here, and the cast throws ClassCastException.
        persistentClass = (Class<T>) ((ParameterizedType) getClass()
            .getGenericSuperclass()).getActualTypeArguments()[0];
    }

    /**
     * For a subclass that extends this class raw and so names its entity class itself.
     */
    protected AbstractHibernateDAO(ServerServices serverServices, Class<T> persistentClass) {
        sProvider = serverServices.getDatabaseConfig();
        this.dProvider = serverServices;
        this.persistentClass = persistentClass;
    }

    // Abstract methods ******************************************************

    protected abstract String getIdOfClass(T object);

    // Class Logic ***********************************************************

    protected Class<T> getPersistentClass() {
        return persistentClass;
    }

    /**
     * Synchronized on this DAO instance, as saveEntity is, so deletes and saves through one DAO do
     * not overlap.
     */
    @Override
    public synchronized void delete(T object) {
        ProfilingEntry pe = Profiling.start();
        Session session = sProvider.openTransactionalSession();
        try {
            session.delete(object);
            sProvider.commitSession(session);
        } catch (RuntimeException e) {
            sProvider.rollbackSession(session);
            // A stale-state failure (for example, the row was already removed) is rolled back and
            // then ignored, so delete returns normally; any other runtime failure is rethrown
            // after the rollback.
            if (Util.isStaleStateException(e)) {
                return;
            }
            throw e;
        } finally {
            Profiling.end(pe);
        }
    }

    /**
     * Returns null when no row has this id, as Session.get does; the read runs in its own
     * transaction, which is committed before the object is returned.
     */
    @Override
    public T load(String id) {
        ProfilingEntry pe = Profiling.start();
        Session session = sProvider.openTransactionalSession();
        try {
            @SuppressWarnings("unchecked")
            T object = (T) getWithSession(id, session);

            sProvider.commitSession(session);
            return object;
        } catch (RuntimeException e) {
            sProvider.rollbackSession(session);
            throw e;
        } finally {
            Profiling.end(pe);
        }
    }

    /**
     * Retries saveEntity for up to 5 seconds as long as each failure is a deadlock according to
     * Util.isMySQLDeadlock. For example, two deadlocks followed by a success return after two
     * short waits. Deadlocks that persist past 5 seconds rethrow the last one, and any other
     * exception is thrown on its first occurrence.
     */
    @Override
    public void store(T object) {
        RuntimeException lastException = null;

        Waiter w = new Waiter(5 * 1000L);
        while (!w.isTimeout()) {
            try {
                saveEntity(object);
                return;
            } catch (RuntimeException e) {
                lastException = e;
                if (Util.isMySQLDeadlock(e)) {
                    // Try again after a little break
                    w.waitABit();
                } else {
                    // Unable to cope, break here.
                    throw e;
                }
            }
        }
        // Reached only after the timeout; if the Waiter had already timed out before the first
        // attempt, lastException is null and store returns without saving.
        if (lastException != null) {
            throw lastException;
        }
    }

    private synchronized void saveEntity(T object) {
        ProfilingEntry pe = Profiling.start();
        Session session = sProvider.openTransactionalSession();
        try {
            // load on DB
            T dbObject = getWithSession(getIdOfClass(object), session);
            if (dbObject == null) {
                if (object instanceof Auditable) {
                    ((Auditable) object).setCreatedNowBy(SessionAuth
                        .getAccount());
                }
                session.persist(object);
            } else {
                if (object instanceof Auditable) {
                    ((Auditable) object).setModifiedNowBy(SessionAuth
                        .getAccount());
                }
                session.merge(object);
            }
            sProvider.commitSession(session);
        } catch (RuntimeException e) {
            sProvider.rollbackSession(session);
            throw e;
        } finally {
            Profiling.end(pe);
        }
    }

    /**
     * In MS SQL LIKE patterns '[' opens a character set, so it is written as '[[]' to match
     * literally; for example, "a[1]" becomes "a[[]1]". Other databases get s unchanged.
     */
    protected String encodeParameter(String s) {
        if (sProvider.isMsSql()) {
            return s.replace("[", "[[]");
        }
        return s;
    }

    /**
     * Get the object from DB.
     */
    private T getWithSession(String id, Session session) {
        return (T) session.get(persistentClass, id);
    }

    /**
     * Load the lazy object using hibernates lazy load feature
     *
     * @return null if object is lost in the deep of DB
     */
    private T loadOrNull(String id, Session session) {
        // session.load may hand back an uninitialized proxy; initializeEntity forces the fetch, so
        // a missing row surfaces here as ObjectNotFoundException and is turned into null.
        try {
            return initializeEntity((T) session.load(persistentClass, id));
        } catch (ObjectNotFoundException e) {
            return null;
        }
    }

    /**
     * Returns null for no rows, otherwise the first element of the list. More than one row only
     * logs a warning, and the first row in the criteria's result order is still returned.
     */
    protected T uniqueResult(Criteria criteria) {
        Collection<?> result = criteria.list();
        if (result.isEmpty()) {
            return null;
        }
        if (result.size() > 1) {
            logWarning("Found multiple entries of "
                + getPersistentClass()
                + " where only one should have been found: "
                + result);
        }
        @SuppressWarnings("unchecked")
        T item = (T) result.iterator().next();

        return item;
    }

    /**
     * Returns null rather than an empty list when nothing matches; otherwise the whole list cast
     * to List<T>.
     */
    protected List<T> findResults(Criteria criteria) {
        Collection<?> result = criteria.list();
        if (result.isEmpty()) {
            return null;
        }
        if (result.size() > 1) {
            logWarning("Found multiple entries of "
                + getPersistentClass()
                + " where only one should have been found: "
                + result);
        }
        @SuppressWarnings("unchecked")
        List<T> item = (List<T>) result;

        return item;
    }

    /**
     * Initializes and unproxies an entity.
     *
     * @param entity the entity to initialize.
     * @return Returns the unproxied entity.
     * @throws NullPointerException Thrown if entity parameter passes null.
     */
    private static <T> T initializeEntity(T entity) {
        if (entity == null) {
            throw new NullPointerException(
                "Entity passed for initialization is null");
        }

        // Loads the entity's state; for a proxy, the underlying implementation object is returned
        // so callers get the real entity instead of the proxy subclass.
        Hibernate.initialize(entity);
        if (entity instanceof HibernateProxy) {
            entity = (T) ((HibernateProxy) entity).getHibernateLazyInitializer()
                .getImplementation();
        }
        return entity;
    }

}
