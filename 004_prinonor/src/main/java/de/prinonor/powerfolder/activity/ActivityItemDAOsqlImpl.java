/*
 * Hibernate data access for activity items. Storing an item first persists its type-specific
 * detail record through one of three sub-DAOs, then persists the item itself. The queries return
 * items whose initiator is the given account, optionally narrowed by creation date or by type.
 * Every method opens a transactional session, commits on success, and rolls back and rethrows on
 * any exception.
 */
package de.prinonor.powerfolder.activity;

import de.prinonor.powerfolder.activity.db.ActivityItemDAO;
import de.prinonor.powerfolder.activity.db.FileActivityDAO;
import de.prinonor.powerfolder.activity.db.InvitationActivityDAO;
import de.prinonor.powerfolder.activity.db.PermissionActivityDAO;
import de.prinonor.powerfolder.activity.domain.ActivityItem;
import de.prinonor.powerfolder.activity.domain.ActivityType;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.db.hibernate.AbstractHibernateDAO;
import de.prinonor.powerfolder.server.cache.ServerServices;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;

public class ActivityItemDAOsqlImpl extends AbstractHibernateDAO<ActivityItem> implements ActivityItemDAO {

    /**
     * The sub-DAOs receive the database config and open their own sessions, separate from the
     * session opened in store().
     */
    private final FileActivityDAO fileActivityDAO;
    private final InvitationActivityDAO invitationActivityDAO;
    private final PermissionActivityDAO permissionActivityDAO;

    public ActivityItemDAOsqlImpl(ServerServices servicesOfServer) {
        super(servicesOfServer);
        fileActivityDAO = new FileActivityDAOsqlImpl(servicesOfServer.getDatabaseConfig());
        invitationActivityDAO = new InvitationActivityDAOsqlImpl(servicesOfServer.getDatabaseConfig());
        permissionActivityDAO = new PermissionActivityDAOsqlImpl(servicesOfServer.getDatabaseConfig());
    }

    @Override
    protected String getIdOfClass(ActivityItem domainClass) {
        return null;
    }

    @Override
    public void store(ActivityItem activityItem) {
        Session session = sProvider.openTransactionalSession();
        try {
            // The item's type selects which detail record is stored. Example: FILE_MODIFIED goes
            // to fileActivityDAO with getFileActivity(). A type not listed here stores no detail
            // record, and only the item itself is persisted.
            switch (activityItem.getType()) {
                case FILE_CREATED:
                case FILE_MODIFIED:
                case FILE_DELETED:
                    fileActivityDAO.store(activityItem.getFileActivity());
                    break;
                case INVITATION_ACCEPTED:
                case INVITATION_DECLINED:
                case INVITATION_RECEIVED:
                    invitationActivityDAO.store(activityItem.getInvitationActivity());
                    break;
                case PERMISSION_CHANGED:
                case PERMISSION_GRANTED:
                case PERMISSION_REVOKED:
                case PERMISSION_PUBLIC:
                    permissionActivityDAO.store(activityItem.getPermissionActivity());
                    break;
            }
            // The item is persisted after its detail record, which a sub-DAO has already committed
            // in its own session, so rolling back here does not undo that record.
            session.persist(activityItem);
            sProvider.commitSession(session);
        } catch (Exception e) {
            sProvider.rollbackSession(session);
            throw e;
        }
    }

    @Override
    public List<ActivityItem> findSince(Account account, Date since) {
        Session session = sProvider.openTransactionalSession();
        try {
            // Both restrictions must hold. ge makes the date bound inclusive, so an item created
            // exactly at since is returned.
            Criteria crit = session.createCriteria(ActivityItem.class)
                    .add(Restrictions.and(
                            Restrictions.eq("initiator", account),
                            Restrictions.ge("creationDate", since)
                    ));

            // The raw Criteria list is returned as List<ActivityItem>, unchecked.
            List issues = crit.list();
            sProvider.commitSession(session);
            return issues;
        } catch (Exception e) {
            sProvider.rollbackSession(session);
            throw e;
        }
    }

    @Override
    public List<ActivityItem> findByType(Account account, ActivityType... types) {
        Session session = sProvider.openTransactionalSession();
        try {
            // The varargs array becomes the IN list for the type column, so items of any of the
            // given types match.
            Criteria crit = session.createCriteria(ActivityItem.class)
                    .add(Restrictions.and(
                            Restrictions.eq("initiator", account),
                            Restrictions.in("type", Arrays.asList(types))
                    ));

            List issues = crit.list();
            sProvider.commitSession(session);
            return issues;
        } catch (Exception e) {
            sProvider.rollbackSession(session);
            throw e;
        }
    }

    @Override
    public List<ActivityItem> findByInitiator(Account account) {
        Session session = sProvider.openTransactionalSession();
        try {
            Criteria crit = session.createCriteria(ActivityItem.class)
                    .add(Restrictions.eq("initiator", account));

            List issues = crit.list();
            sProvider.commitSession(session);
            return issues;
        } catch (Exception e) {
            sProvider.rollbackSession(session);
            throw e;
        }
    }

}
