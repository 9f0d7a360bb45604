package de.prinonor.powerfolder.activity.db;

import java.util.Date;
import java.util.List;

import de.prinonor.powerfolder.activity.domain.ActivityItem;
import de.prinonor.powerfolder.activity.domain.ActivityType;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.util.db.GenericDAO;

/**
 * Stores activity items with their detail records and finds them by the account that did them.
 */
public interface ActivityItemDAO extends GenericDAO<ActivityItem> {
    List<ActivityItem> findSince(Account account, Date since);

    List<ActivityItem> findByType(Account account, ActivityType... types);

    List<ActivityItem> findByInitiator(Account account);
}
