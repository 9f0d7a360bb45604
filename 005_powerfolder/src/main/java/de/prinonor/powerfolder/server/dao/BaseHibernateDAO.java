/*
 * Provides the shared Hibernate plumbing for entity DAOs. A subclass fixes the entity type as its
 * generic argument and supplies each entity's ID, and the base class resolves that type once at
 * construction for every lookup by ID. Each operation takes a session from the SessionProvider,
 * commits it on success and rolls it back on a RuntimeException, while Profiling brackets delete,
 * findById and saveOrUpdate. store retries saveOrUpdate on MySQL deadlocks, and saveOrUpdate picks
 * persist or merge by first looking the ID up in the same session.
 */
package de.prinonor.powerfolder.server.dao;

import de.prinonor.powerfolder.security.Auditable;
import de.prinonor.powerfolder.server.folderstats.ControllerServices;
import de.prinonor.powerfolder.server.folderstats.SessionProvider;
import de.prinonor.powerfolder.server.web.session.SessionContext;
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

/**
 * Parent class for DAOs.
 * 
 * @param <T>
 *            the persistent entity type
 */
public abstract class BaseHibernateDAO<T> extends Loggable implements
    GenericDAO<T>
{

    protected SessionProvider sProvider;
    protected ControllerServices dProvider;
    /**
     * The entity class, read from the subclass's generic type argument in the constructor and
     * passed to every session get or load.
     */
    private Class<T> persistentClass;

    /**
     * Supplies the primary key that saveOrUpdate looks up to decide between inserting and merging.
     */
    protected abstract String getIdOfClass(T t);

    @SuppressWarnings("unchecked")
    public BaseHibernateDAO(ControllerServices dProvider)
    {
        this.sProvider = dProvider.getSessionProvider();
        this.dProvider = dProvider;
        // Reads the type argument of the direct superclass, so FolderSettingsDAOImpl extending
        // BaseHibernateDAO<FolderSettings> yields FolderSettings.class; a subclass that does not
        // itself name a concrete type argument fails here with a ClassCastException.
        this.persistentClass = (Class<T>)
            ((ParameterizedType) getClass().getGenericSuperclass())
                .getActualTypeArguments()[0];
    }

    protected Class<T> getPersistentClass()
    {
        return persistentClass;
    }

    @Override
    public synchronized void delete(T t)
    {
        ProfilingEntry pe = Profiling.start();
        Session s = sProvider.getSession();
        try {
            s.delete(t);
            sProvider.commit(s);
        } catch (RuntimeException e) {
            sProvider.rollback(s);
            // A stale-state failure is rolled back and swallowed, so deleting a row already
            // changed or removed elsewhere returns normally; every other RuntimeException is
            // rethrown after the rollback.
            if (Util.isStaleStateException(e)) {
                // ignore stale state
            } else {
                throw e;
            }
        } finally {
            Profiling.end(pe);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public T findById(String id)
    {
        ProfilingEntry pe = Profiling.start();
        Session s = sProvider.getSession();
        try {
            // Session.get returns null when no row has this ID, so a missing entity yields null
            // rather than an exception.
            T result = (T) getWithSession(id, s);
            sProvider.commit(s);
            return result;
        } catch (RuntimeException e) {
            sProvider.rollback(s);
            throw e;
        } finally {
            Profiling.end(pe);
        }
    }

    @Override
    public void store(T t)
    {
        RuntimeException e = null;
        Waiter waiter = new Waiter(5000);
        // Repeats saveOrUpdate until it succeeds or the Waiter created with 5000 reports a
        // timeout; only exceptions that Util.isMySQLDeadlock recognises are retried after a
        // waitABit pause, and any other exception propagates at once.
        while (!waiter.isTimeout()) {
            try {
                saveOrUpdate(t);
                return;
            } catch (RuntimeException ex) {
                e = ex;
                if (Util.isMySQLDeadlock(ex)) {
                    // Deadlock: wait and retry
                    waiter.waitABit();
                } else {
                    throw ex;
                }
            }
        }
        // When the retries run out, the last deadlock exception reaches the caller.
        if (e != null) {
            throw e;
        }
    }

    private synchronized void saveOrUpdate(T t)
    {
        ProfilingEntry pe = Profiling.start();
        Session s = sProvider.getSession();
        try {
            String id = getIdOfClass(t);
            // The lookup in the same session decides the path: no row means a new entity, an
            // existing row means an update.
            T obj = getWithSession(id, s);

            // Auditable entities get creation or modification stamps for the current session
            // account before they are written.
            if (obj == null) {
                // OK, not found. Save!
                if (t instanceof Auditable) {
                    ((Auditable) t).setCreatedNowBy(SessionContext.getSessionAccount());
                }
                // New entities are persisted; for an existing row, merge below copies the state of
                // t onto the instance the lookup just loaded instead of attaching t itself.
                s.persist(t);
            } else {
                if (t instanceof Auditable) {
                    ((Auditable) t).setModifiedNowBy(SessionContext.getSessionAccount());
                }
                // Already in DB, update
                s.merge(t);
            }
            sProvider.commit(s);
        } catch (RuntimeException e) {
            sProvider.rollback(s);
            throw e;
        } finally {
            Profiling.end(pe);
        }
    }

    /**
     * Replaces [ by [[] if the database requires bracket escaping.
     *
     * @param param
     *            a string used in a like or ilike statement
     * @return the encoded parameter
     */
    protected String encodeParameter(String param)
    {
        if (sProvider.isBracketEscapeNeeded()) {
            // Example: "a[b" becomes "a[[]b", wrapping the bracket in a character class so the
            // LIKE pattern matches it literally.
            return param.replace("[", "[[]");
        } else {
            return param;
        }
    }

    @SuppressWarnings("unchecked")
    private T getWithSession(final String id, final Session s)
    {
        return (T) s.get(persistentClass, id);
    }

    @SuppressWarnings({"unused", "unchecked"})
    private T loadWithSession(final String id, final Session s)
    {
        T object;
        try {
            object = (T) s.load(persistentClass, id);
            return initializeAndUnproxy(object);
        } catch (ObjectNotFoundException e) {
            // No object, ignore
            return null;
        }
    }

    protected T uniqueResult(Criteria criteria)
    {
        // Returns null on no rows; with several rows it logs at severe level and still returns the
        // first in list order.
        Collection<T> collection = criteria.list();
        if (collection.isEmpty()) {
            return null;
        }
        if (collection.size() > 1) {
            logSevere("Found multiple entries of " + getPersistentClass()
                + " where only one should have been found: " + collection);
        }
        return collection.iterator().next();
    }

    protected List<T> findResults(Criteria criteria)
    {
        Collection<T> collection = criteria.list();
        if (collection.isEmpty()) {
            // Returns null, not an empty list, when nothing matches, so callers must check for
            // null.
            return null;
        }
        if (collection.size() > 1) {
            logSevere("Found multiple entries of " + getPersistentClass()
                + " where only one should have been found: " + collection);
        }
        return (List<T>) collection;
    }
    /**
     * Initializes the entity and unwraps it if it is a Hibernate proxy.
     * 
     * @param entity
     *            the entity to initialize
     * @return the unproxied entity.
     */
    @SuppressWarnings("unchecked")
    private static <T> T initializeAndUnproxy(T entity)
    {
        // Hibernate.initialize forces a lazy proxy to load, then the real implementation is taken
        // from the proxy's initializer, so callers get the entity object itself rather than the
        // proxy.
        if (entity == null) {
            throw new NullPointerException(
                "Entity passed for initialization is null");
        }

        Hibernate.initialize(entity);
        if (entity instanceof HibernateProxy) {
            entity = (T) ((HibernateProxy) entity).getHibernateLazyInitializer()
                .getImplementation();
        }
        return entity;
    }
}
