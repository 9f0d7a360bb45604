/*
 * Stores activity items with Hibernate and queries them by initiator. store() first hands the
 * type-specific detail (file, invitation or permission) to one of three sub-DAOs, then persists
 * the item itself in its own session. The finders all filter on the initiator, optionally narrowed
 * by creation date or by a set of types. Each method opens a session, commits and closes on
 * success, and rolls back and rethrows on any exception.
 */
package de.prinonor.powerfolder.activity;

import de.prinonor.powerfolder.activity.db.ActivityItemDAO;
import de.prinonor.powerfolder.activity.db.FileActivityDAO;
import de.prinonor.powerfolder.activity.db.InvitationActivityDAO;
import de.prinonor.powerfolder.activity.db.PermissionActivityDAO;
import de.prinonor.powerfolder.activity.domain.ActivityItem;
import de.prinonor.powerfolder.activity.domain.ActivityType;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.dao.BaseHibernateDAO;
import de.prinonor.powerfolder.server.folderstats.ControllerServices;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;

public class ActivityItemDAOsqlImpl extends BaseHibernateDAO<ActivityItem> implements ActivityItemDAO {
    private final FileActivityDAO fileActivityDAO;
    private final InvitationActivityDAO invitationActivityDAO;
    private final PermissionActivityDAO permissionActivityDAO;
    /**
     * All three sub-DAOs share the session provider but each opens its own sessions, separate from
     * the one used in store().
     */
    public ActivityItemDAOsqlImpl(ControllerServices controllerServices) {
        super(controllerServices);
        fileActivityDAO = new FileActivityDAOsqlImpl(controllerServices.getSessionProvider());
        invitationActivityDAO = new InvitationActivityDAOsqlImpl(controllerServices.getSessionProvider());
        permissionActivityDAO = new PermissionActivityDAOsqlImpl(controllerServices.getSessionProvider());
    }

    @Override
    protected String getIdOfClass(ActivityItem object) {
        // Returns null for every item.
        return null;
    }

    /**
     * At first every detail is stored in the appropriate table and then the references are stored in the main table
     * together with the initiator and type.
     *
     * @param item the item to persist
     */
    @Override
    public void store(ActivityItem item) {
        // The detail record is committed by its sub-DAO in a separate session before the item is
        // persisted here, so a later failure rolls back only this session's work.
        Session session = sProvider.openSession();
        try {
            switch (item.getType()) {
                case FILE_CREATED:
                case FILE_DELETED:
                case FILE_MODIFIED:
                    fileActivityDAO.store(item.getFileActivity());
                    break;
                case INVITATION_RECEIVED:
                case INVITATION_ACCEPTED:
                case INVITATION_DECLINED:
                    invitationActivityDAO.store(item.getInvitationActivity());
                    break;
                case PERMISSION_PUBLIC:
                case PERMISSION_GRANTED:
                case PERMISSION_CHANGED:
                case PERMISSION_REVOKED:
                    permissionActivityDAO.store(item.getPermissionActivity());
                    break;
                // Any type not listed stores no detail record, only the main item.
                default:
                    break;
            }
            // Persisted after the detail so the item's reference points at a row that already
            // exists.
            session.persist(item);
            sProvider.commitAndClose(session);
        } catch (Exception e) {
            sProvider.rollback(session);
            // The exception is rethrown after rollback, so callers such as the activity controller
            // see the failure.
            throw e;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<ActivityItem> findSince(Account account, Date date) {
        Session session = sProvider.openSession();
        try {
            // Both conditions must hold; ge makes the date inclusive, so an item created exactly
            // at date is returned.
            List<ActivityItem> result = session.createCriteria(ActivityItem.class)
                    .add(Restrictions.and(Restrictions.eq("initiator", account), Restrictions.ge("creationDate", date)))
                    .list();
            sProvider.commitAndClose(session);
            return result;
        } catch (Exception e) {
            sProvider.rollback(session);
            throw e;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<ActivityItem> findByType(Account account, ActivityType... types) {
        Session session = sProvider.openSession();
        try {
            // Matches items whose type is any of the given types; the varargs array is wrapped as
            // a list for the IN clause.
            List<ActivityItem> result = session.createCriteria(ActivityItem.class)
                    .add(Restrictions.and(Restrictions.eq("initiator", account), Restrictions.in("type", Arrays.asList(types))))
                    .list();
            sProvider.commitAndClose(session);
            return result;
        } catch (Exception e) {
            sProvider.rollback(session);
            throw e;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<ActivityItem> findByInitiator(Account account) {
        Session session = sProvider.openSession();
        try {
            // Returns every item whose initiator is the given account, with no date or type
            // filter.
            List<ActivityItem> result = session.createCriteria(ActivityItem.class)
                    .add(Restrictions.eq("initiator", account))
                    .list();
            sProvider.commitAndClose(session);
            return result;
        } catch (Exception e) {
            sProvider.rollback(session);
            throw e;
        }
    }

}
