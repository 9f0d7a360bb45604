/*
 * Persists FolderInfo records through the Hibernate base DAO and answers counting queries over the
 * account and group permission tables. store refuses to replace a named record with a nameless
 * one, and it tolerates a failed insert when the row already exists. Each query method opens its
 * own session. It closes the session on success, or aborts it on a RuntimeException and rethrows.
 * The Object-typed overrides at the end cast and forward to the FolderInfo-typed methods, so calls
 * from the base class pass through the same checks.
 */
package de.prinonor.powerfolder.server.dao;

import de.prinonor.powerfolder.server.db.hibernate.AbstractHibernateDAO;
import de.prinonor.powerfolder.disk.dao.FolderInfoDAO;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.security.FolderOwnerPermission;
import de.prinonor.powerfolder.server.cache.ServerServices;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StackDump;
import de.prinonor.powerfolder.util.StringUtils;

import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;
import org.hibernate.type.LongType;

public class FolderInfoDAOImpl extends AbstractHibernateDAO implements
    FolderInfoDAO
{
    public FolderInfoDAOImpl(ServerServices s) {
        super(s, FolderInfo.class);
    }

    /**
     * Rejects a blank id before querying, so callers get an immediate error instead of a lookup
     * that cannot match.
     */
    public FolderInfo findByID(String folderId) {
        Reject.ifBlank(folderId, "ID is blank");
        return (FolderInfo) super.findById(folderId);
    }

    public void store(FolderInfo oi) {
        Reject.ifNull(oi, "FolderInfo is null");
        // A nameless FolderInfo is stored only when the database has no named record for the same
        // id; otherwise the stored name is kept and the call returns without writing.
        if (StringUtils.isBlank(oi.getName())) {
            FolderInfo oi2 = findByID(oi.getId());
            if (oi2 != null && StringUtils.isNotBlank(oi2.getName())) {
                // Lookup instances are expected to lack a name, so the warning is suppressed for
                // them.
                if (!oi.isLookupInstance()) {
                    logWarning("Not updating FolderInfo without name: " + oi
                        + ". Got and preserving in DB: " + oi2, new StackDump());
                }
                return;
            }
            logWarning("Storing FolderInfo without name: " + oi, new StackDump());
        }
        try {
            super.store(oi);
        } catch (RuntimeException e) {
            // If the insert failed but a row with this id now exists, the failure is treated as a
            // duplicate insert and only logged; any other failure is rethrown to the caller.
            if (super.findById(getIdOfClass(oi)) != null) {
                logWarning("FolderInfo for " + oi.getName() + '/' + oi.getId()
                    + " already in database. Skipping insert: " + e.getMessage());
                return;
            }
            throw e;
        }
    }

    @Override
    public FolderInfo findByName(String name) {
        Session s = sProvider.openSession();
        try {
            // setMaxResults(1) keeps uniqueResult from failing when several folders share a name;
            // the first match is returned, or null when none matches.
            FolderInfo found = (FolderInfo) s.createCriteria(FolderInfo.class)
                .add(Restrictions.eq("name", name)).setMaxResults(1).uniqueResult();
            sProvider.closeSession(s);
            return found;
        } catch (RuntimeException e) {
            sProvider.abortSession(s);
            throw e;
        }
    }

    public void delete(FolderInfo oi) {
        Reject.ifNull(oi, "FolderInfo is null");
        super.delete(oi);
    }

    @Override
    public int countMembers(FolderInfo fi) {
        Session s = sProvider.openSession();
        try {
            // Permission elements are matched by prefix: for folder id "abc" the pattern is
            // "abc%", which matches every permission element starting with that id.
            String search = fi.getId() + '%';
            
            SQLQuery qaxx = s
                .createSQLQuery("SELECT count(*) AS count FROM Account_permissions WHERE element LIKE ?")
                .addScalar("count", LongType.INSTANCE);
            qaxx.setParameter(0, encodeParameter(search));
            SQLQuery qgxx = s
                .createSQLQuery("SELECT count(*) AS count FROM AGroup_permissions WHERE element LIKE ?")
                .addScalar("count", LongType.INSTANCE);
            qgxx.setParameter(0, encodeParameter(search));
            Object cax = qaxx.uniqueResult();
            Object cgx = qgxx.uniqueResult();
            // The result is the number of matching account permission rows plus the number of
            // matching group permission rows; for example, 3 and 2 give 5.
            int a = ((Number) cax).intValue();
            int g = ((Number) cgx).intValue();
            // Fixme: Might have multiple users in a groups.
            sProvider.closeSession(s);
            return a + g;
        } catch (RuntimeException e) {
            sProvider.abortSession(s);
            throw e;
        }
    }

    @Override
    public boolean hasMultipleOwner(FolderInfo fi) {
        Session s = sProvider.openSession();
        try {
            // The pattern joins the folder id and the owner permission's simple class name, as in
            // "abc%FolderOwnerPermission", so only owner rows for that folder are counted.
            String search = fi.getId() + '%'
                + FolderOwnerPermission.class.getSimpleName();
            SQLQuery qu = s
                .createSQLQuery("SELECT count(*) AS count FROM Account_permissions WHERE element LIKE ?")
                .addScalar("count", LongType.INSTANCE);
            qu.setParameter(0, encodeParameter(search));
            Object cu = qu.uniqueResult();
            int users = ((Number) cu).intValue();
            
            sProvider.closeSession(s);
            // Only account permissions are counted; two or more matching rows give true, and one
            // or none give false.
            return users > 1;
        } catch (RuntimeException e) {
            sProvider.abortSession(s);
            throw e;
        }
    }

    // Internal ***************************************************************

    protected String getIdOfClass(FolderInfo oi) {
        return oi.id;
    }

    @Override
    public void store(Object oi) {
        // The cast means any object that is not a FolderInfo fails with ClassCastException before
        // the FolderInfo checks run.
        store((FolderInfo) oi);
    }

    @Override
    public FolderInfo findById(String id) {
        return findByID(id);
    }

    @Override
    public void delete(Object o) {
        delete((FolderInfo) o);
    }

    @Override
    protected String getIdOfClass(Object o) {
        return getIdOfClass((FolderInfo) o);
    }
}
