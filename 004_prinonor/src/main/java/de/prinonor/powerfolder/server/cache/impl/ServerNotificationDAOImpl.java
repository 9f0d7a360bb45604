/*
 * Reads storage-path records through Hibernate criteria queries, each run in its own transactional
 * session. Every finder hands a lambda with its restrictions to the private query helper. That
 * helper appends an ascending order on path, copies the result, commits, and on a runtime
 * exception rolls back and rethrows. findAllOrphaned builds on findAll and asks the folder
 * settings DAO how many folders use each path.
 */
package de.prinonor.powerfolder.server.cache.impl;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

import de.prinonor.powerfolder.domain.StoragePath;
import de.prinonor.powerfolder.server.cache.AccountDAO;
import de.prinonor.powerfolder.server.cache.ServerServices;
import de.prinonor.powerfolder.server.db.hibernate.AbstractHibernateDAO;

/**
 * Stores the storage paths (the directories the folders of the server are kept in) in the
 * database.
 */
public class ServerNotificationDAOImpl extends AbstractHibernateDAO<StoragePath>
    implements AccountDAO
{

    public ServerNotificationDAOImpl(ServerServices serverServices) {
        super(serverServices);
    }

    @Override
    protected String getIdOfClass(StoragePath object) {
        return object.getID();
    }

    @Override
    public StoragePath findByPath(String path) {
        List<StoragePath> found = query(crit -> crit.add(Restrictions.eq(
            "path", path)));
        // Null when no row has that path; if several rows match, the first of the result list is
        // returned.
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * @return all storage paths, by path.
     */
    public List<StoragePath> findAll() {
        // The empty lambda adds no restriction, so every row comes back sorted by path.
        return query(crit -> {
        });
    }

    @Override
    public List<StoragePath> findAllEnabled() {
        return query(crit -> crit.add(Restrictions.eq("enabled", true)));
    }

    @Override
    public List<StoragePath> findAllDisabled() {
        return query(crit -> crit.add(Restrictions.eq("enabled", false)));
    }

    /**
     * @return the storage paths that no folder is kept in.
     */
    @Override
    public List<StoragePath> findAllOrphaned() {
        List<StoragePath> orphaned = new ArrayList<>();
        // Makes one countByStoragePath call per path, and a path counts as orphaned only when that
        // count is exactly zero.
        for (StoragePath path : findAll()) {
            if (dProvider.getFolderSettingsDAO().countByStoragePath(path) == 0) {
                orphaned.add(path);
            }
        }
        return orphaned;
    }

    private interface Query {
        void apply(Criteria criteria);
    }

    private List<StoragePath> query(Query query) {
        Session session = sProvider.openTransactionalSession();
        try {
            Criteria crit = session.createCriteria(StoragePath.class);
            query.apply(crit);
            // Added after the caller's restrictions, so results are sorted by path whatever the
            // filter.
            crit.addOrder(Order.asc("path"));
            @SuppressWarnings("unchecked")
            List<StoragePath> found = new ArrayList<>(crit.list());
            sProvider.commitSession(session);
            return found;
        } catch (RuntimeException e) {
            // Rolls back so the failed transaction is not committed, then rethrows the original
            // exception unchanged.
            sProvider.rollbackSession(session);
            throw e;
        }
    }
}
