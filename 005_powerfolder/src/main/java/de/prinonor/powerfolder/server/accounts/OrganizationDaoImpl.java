/*
 * Persists and queries Organization entities through Hibernate sessions obtained from sProvider.
 * Each query method opens its own session, closes it on success, and aborts it before rethrowing
 * any RuntimeException. store checks a licensed user total across organizations and the
 * subscription storage quota, notifies OrganizationListener instances on the optional executor,
 * and aligns member accounts' subscription expiry with the organization's before writing the
 * entity. Other methods count members, sum account storage, filter organizations by admin account,
 * name, OIDs and limit, and check whether email domains already belong to an organization.
 */
package de.prinonor.powerfolder.server.accounts;

import de.prinonor.powerfolder.clientserver.OrganizationFilterModel;
import de.prinonor.powerfolder.event.ListenerSupportFactory;
import de.prinonor.powerfolder.pro.loader.LicensePlugin;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.security.OrganizationAdminPermission;
import de.prinonor.powerfolder.server.exception.quota.StorageLimitException;
import de.prinonor.powerfolder.server.exception.quota.StorageQuotaException;
import de.prinonor.powerfolder.server.db.hibernate.AbstractHibernateDAO;
import de.prinonor.powerfolder.server.cache.ServerServices;
import de.prinonor.powerfolder.server.cache.OrganizationDAO;
import de.prinonor.powerfolder.server.web.security.SessionAuth;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledExecutorService;

import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.type.LongType;
import org.jetbrains.annotations.NotNull;

/**
 * Organization DAO
 *
 */
public class OrganizationDaoImpl extends AbstractHibernateDAO<Organization> implements OrganizationDAO {

    /**
     * addListener registers listeners on this proxy, and store calls it to announce creations and
     * updates.
     */
    final private OrganizationListener listeners = ListenerSupportFactory.createListenerSupport(OrganizationListener.class);


    /**
     * Null when the one-argument constructor is used, in which case store sends no listener
     * events.
     */
    private ScheduledExecutorService executor;

    public OrganizationDaoImpl(ServerServices services, ScheduledExecutorService executor) {
        super(services);
        this.executor=executor;
    }

    public OrganizationDaoImpl(ServerServices services) {
        super(services);
    }




    @Override
    public Organization findByName(String name) {
        // Blank names are rejected before any session is opened.
        Reject.ifBlank(name, "name is blank");

        Session session = sProvider.openSession();
        Organization result;
        try {
            Criteria criteria = session.createCriteria(Organization.class)
                    .add(Restrictions.eq("name", name));
            // Marked cacheable so Hibernate's query cache can serve repeated lookups of the same
            // name.
            criteria.setCacheable(true);
            result = uniqueResult(criteria);
            sProvider.closeSession(session);
        } catch (RuntimeException e) {
            sProvider.abortSession(session);
            throw e;
        }
        return result;

    }

    @Override
    public Organization findByLdapDN(String dn) {
        // Same lookup pattern as findByName, keyed on the ldapDN property.
        Reject.ifBlank(dn, "ldapDN is blank");

        Session session = sProvider.openSession();
        Organization result;
        try {
            Criteria criteria = session.createCriteria(Organization.class)
                    .add(Restrictions.eq("ldapDN", dn));
            criteria.setCacheable(true);
            result = uniqueResult(criteria);
            sProvider.closeSession(session);
        } catch (RuntimeException e) {
            sProvider.abortSession(session);
            throw e;
        }
        return result;
    }


    /**
     * Updates all accounts with new validaty dates to the new valid date.
     * @param entity
     */
    @Override
    public synchronized void store(Organization entity) {
        Session session = sProvider.openSession();
        // Read on the calling thread before the asynchronous task below, which passes it to the
        // listeners.
        Account sAccount = SessionAuth.getAccount();
        try {
            // A license limit of zero or less disables this check, and only organizations with a
            // max-user value take part. Example: limit 100, other organizations sum to 80, this
            // one asks for 30; 110 > 100 throws StorageLimitException.
            if (LicensePlugin.licenseUserLimit > 0 && entity.hasMaxUsers()) {
                if (sumMaxUsers(entity) + entity.getMaxUsers() > LicensePlugin.licenseUserLimit) {
                    throw new StorageLimitException(LicensePlugin.licenseUserLimit, entity);
                }
            }

            if (!entity.getOSSubscription().isUnlimited()) {
                // Check subscription quota
                long subLimit = entity.getOSSubscription().getStorageSize();
                Account account = null;
                // Compares the summed storage sizes of the organization's accounts with the
                // subscription size; accounts totalling 60 against a limit of 50 throw
                // StorageQuotaException.
                long consumedQuota = sumStorageSize(entity.getOID());
                if (consumedQuota > subLimit) {
                    throw new StorageQuotaException(entity, account);
                }


            }
           // The task chooses between created and updated by looking up the OID with findById when
           // it runs. A stored row means update, and the stored version is passed as the before
           // state.
           if(executor!=null){
               CompletableFuture.runAsync(() -> {
                   if(Objects.isNull(findById(entity.getOID()))) {
                       listeners.onOrganizationCreated(entity,sAccount);
                   } else {
                       listeners.onOrganizationUpdated(findById(entity.getOID()),entity,sAccount);
                   }
               },executor);
           }

            // Accounts are updated before the organization is stored, so updateAccountValidity
            // still finds the previous organization for oldValidTill.
            updateAccountValidity(entity, session);
             super.store(entity);
            sProvider.closeSession(session);
        } catch (RuntimeException e) {

            sProvider.abortSession(session);
            throw e;
        }
        super.store(entity);
    }

    private void updateAccountValidity(Organization entity, Session session) {
        // The previously stored organization, if one exists, supplies the old expiry date.
        Organization oldOrganization = findById(entity.getOID());

        // Update accounts.
        StringBuilder sql = new StringBuilder();
        // Sets the new date on the organization's accounts whose date is later than it, null, or
        // equal to the old organization date. Example with old date D1 and new date D2: accounts
        // at D1, after D2, or without a date get D2; accounts before D2 keep their own date.
        sql.append("UPDATE Account")
            .append(" ")
            .append("SET ")
            .append("osSubscription.validTill")
            .append(" = :validTill")
            .append(" ")
            .append("WHERE ")
            .append("organizationOID")
            .append(" = :orgId")
            .append(" AND ")
            .append("(")
            .append("osSubscription.validTill")
            .append(" > :validTill")
            .append(" OR ")
            .append("osSubscription.validTill")
            .append(" is NULL");

        // The clause and its parameter are added together, because the query declares
        // :oldValidTill only when the clause is present.
        if(oldOrganization!=null){
            sql.append(" OR ").append("osSubscription.validTill")
                    .append(" = :oldValidTill");
        }
        sql.append(")");
        Query q = session.createQuery(sql.toString());
        q.setParameter("orgId", entity.getOID());
        q.setTimestamp("validTill", entity.getOSSubscription().getValidTill());
        if(oldOrganization!=null){
            q.setTimestamp("oldValidTill",oldOrganization.getOSSubscription().getValidTill());
        }
        q.executeUpdate();
    }

    @Override
    public synchronized List<Organization> findAllOrganizations() {
        Session session = sProvider.openSession();
        List<Organization> result;
        try {
            // Loads every organization with no filter or ordering.
            result = session.createCriteria(Organization.class).list();
            sProvider.closeSession(session);
        } catch (RuntimeException e) {
            sProvider.abortSession(session);
            throw e;
        }
        return result;
    }

    @Override
    public List<Organization> findFiltered(OrganizationFilterModel filter) {
        Session session = sProvider.openSession();
        // Starts empty so the finally loop has a list to iterate even on early returns or
        // failures.
        List<Organization> list = new ArrayList<Organization>(0);
        try {
            Criteria criteria = session.createCriteria(Organization.class);

            // A username given without an OID is looked up first as a username, then as an email.
            // The found OID is written back into the caller's filter object.
            if (StringUtils.isNotBlank(filter.getAdminAccountUsername())
                    && StringUtils.isBlank(filter.getAdminAccountOID()))
            {
                Account foundAccount = dProvider.getAccountDAO().findByUsername(filter.getAdminAccountUsername());
                if (foundAccount == null) {
                    foundAccount = dProvider.getAccountDAO().findByEmail(filter
                            .getAdminAccountUsername());
                }
                // No matching account means no organization can match, so an empty list is
                // returned at once.
                if (foundAccount == null) {
                    //Account not found, there are no organizations for this account
                    sProvider.closeSession(session);
                    return Collections.emptyList();
                }
                filter.setAdminAccountOID(foundAccount.getOID());
            }
            if (StringUtils.isNotBlank(filter.getAdminAccountOID())) {
                // Raw SQL over the account's permission entries. Entries ending in the
                // OrganizationAdminPermission simple name count as admin grants, and the text
                // before the first underscore is taken as the organization OID;
                // "X_OrganizationAdminPermission" restricts the result to OID "X".
                SQLQuery q = session.createSQLQuery("SELECT DISTINCT p.element"
                    + " FROM Account_permissions AS p"
                    + " WHERE p.Account_oid = :accountoid");
                    q.setParameter("accountoid", filter.getAdminAccountOID());
                List<String> permissions = q.list();

                List<String> restriction = new ArrayList<String>();
                for (String obj : permissions) {
                    if (obj.endsWith(OrganizationAdminPermission.class
                            .getSimpleName()))
                    {
                        restriction.add(obj
                                .substring(0, obj.indexOf('_')));
                    }
                }
                // An admin account without any such permission yields an empty list.
                if (restriction.isEmpty()) {
                    sProvider.closeSession(session);
                    return Collections.EMPTY_LIST;
                }
                // The disjunction holds a single IN restriction, so results are limited to the
                // collected OIDs.
                Disjunction c = Restrictions.disjunction();
                c.add(Restrictions.in("oid", restriction));
                criteria.add(c);
            }
            if ( StringUtils.isNotBlank(filter.getName())) {
                // Lowercases the name, turns * into %, and makes sure there is a leading and a
                // trailing %. "acme*" becomes "%acme%", and "*corp" becomes "%corp%". The match is
                // case-insensitive.
                String name = filter.getName().toLowerCase();
                name = name.replace("*", "%");
                if (!name.endsWith("%")) {
                    name += "%";
                }
                if (!name.startsWith("%")) {
                    name = "%" + name;
                }
                criteria.add(Restrictions.ilike("name", name));
            }
            // Each OID becomes an id equality joined by OR.
            if (filter.getOrgOIDs() != null) {
                Disjunction c = Restrictions.disjunction();
                for (String oid : filter.getOrgOIDs()) {
                    c.add(Restrictions.idEq(oid));
                }
                criteria.add(c);
            }
            // Zero or a negative value means no limit.
            if (filter.getMaxResults() > 0) {
                criteria.setMaxResults(filter.getMaxResults());
            }
            criteria.addOrder(Order.asc("name"));

            list = criteria.list();

            sProvider.closeSession(session);
        } catch (RuntimeException e) {
            sProvider.abortSession(session);
            throw e;
        } finally {
            // Runs after the session is closed, once for each loaded organization; on early
            // returns the list is still empty.
            for (Organization entity : list) {
                entity.convertCollections();
            }
        }
        return list;
    }

    /**
     * Sums maxUsers over every other organization with a positive value, skipping rows equal to
     * 999999999 and the entity's own row. store then adds the entity's new value to this total. A
     * SUM over no rows returns null, which is read as 0.
     */
    private long sumMaxUsers(Organization entity) {
        Session session = sProvider.openSession();
        try {
            SQLQuery query = session.createSQLQuery(
                    "SELECT SUM(maxUsers) FROM Organization " +
                    "WHERE maxUsers > 0 AND maxUsers != ? AND oid != ?");
            query.setParameter(0, 999999999);
            query.setParameter(1, entity.getOID());
            Number number = (Number) query.uniqueResult();
            long result = number != null ? number.longValue() : 0;
            sProvider.closeSession(session);
            return result;
        } catch (RuntimeException e) {
            sProvider.abortSession(session);
            throw e;
        }
    }

    @Override
    protected String getIdOfClass(Organization o) {
        return o.getOID();
    }

    @Override
    public long countMembers(String organizationOID) {
        Session session = sProvider.openSession();
        try {
            SQLQuery query;
            // A blank or null OID counts accounts that have no organization rather than matching
            // an empty string.
            if (StringUtils.isNotBlank(organizationOID)) {
                query = session.createSQLQuery(
                            "SELECT COUNT(*) AS count FROM Account WHERE organizationOID = :orgoid")
                    .addScalar("count", LongType.INSTANCE);
                query.setParameter("orgoid", organizationOID);
            } else {
                query = session.createSQLQuery(
                                "SELECT COUNT(*) AS count FROM Account WHERE organizationOID is NULL")
                        .addScalar("count", LongType.INSTANCE);
            }
            Number number = (Number) query.uniqueResult();
            long result = number != null ? number.longValue() : 0;
            sProvider.closeSession(session);
            return result;
        } catch (RuntimeException e) {
            sProvider.abortSession(session);
            throw e;
        }
    }

    @Override
    public long sumStorageSize(String organizationOID) {
        return sumStorageSizeByOrg(organizationOID, null);
    }

    @Override
    public long sumStorageSizeExcluding(Organization org, Account acc) {
        return sumStorageSizeByOrg(org.getOID(), acc);
    }

    /**
     * Sums osSubscription.storageSize over the organization's accounts. With exclAcc, that
     * account's size is subtracted only if the account exists, both values are positive, and it
     * does not exceed the total. Example: total 500 and account 200 gives 300; an account of 600
     * leaves 500. The excluded account is found by OID alone, without checking membership.
     */
    private long sumStorageSizeByOrg(String organizationOID, Account exclAcc) {
        Session session = sProvider.openSession();
        try {
            Criteria criteria = session.createCriteria(Account.class);
            criteria.add(Restrictions.eq("organizationOID", organizationOID));
            criteria.setProjection(Projections.sum("osSubscription.storageSize"));
            criteria.setCacheable(true);
            long result = 0;
            Long resLong = (Long) criteria.uniqueResult();
            if (resLong != null) {
                result = resLong.longValue();
            }

            if (exclAcc != null) {
                // A row count comes first; when the account is not found, the total is left
                // unchanged.
                Long acCount = (Long) session.createCriteria(Account.class)
                        .add(Restrictions.eq("oid", exclAcc.getOID()))
                        .setProjection(Projections.rowCount())
                        .uniqueResult();
                boolean acExists = acCount != null && acCount.longValue() > 0;

                if (acExists) {
                    resLong = (Long) session.createCriteria(Account.class)
                            .add(Restrictions.eq("oid", exclAcc.getOID()))
                            .setProjection(Projections.sum("osSubscription.storageSize"))
                            .uniqueResult();

                    long acLim = 0;
                    if (resLong != null) {
                        acLim = resLong.longValue();
                    }
                    if (result > 0 && acLim > 0 && acLim <= result) {
                        result -= acLim;
                    }
                }
            }

            sProvider.closeSession(session);
            return result;
        } catch (RuntimeException e) {
            sProvider.abortSession(session);
            throw e;
        }
    }

    @Override
    public boolean isEmailDomainTaken(@NotNull String email) {
        // An invalid email returns false without a query. Otherwise the domain after the last @ is
        // lowercased and passed through Organization.prepareDomains.
        if (!Util.isValidEmail(email)) {
            return false;
        }
        String domain = email.substring(email.lastIndexOf("@") + 1).toLowerCase();
        List<String> domainlist = Organization.prepareDomains(domain);
        return isDomainTaken(domainlist);
    }

    @Override
    public boolean isDomainTaken(List<String> domainlist) {
        // A null organization means matches are counted across all organizations.
        return isDomainTakenByOther(null, domainlist);
    }

    @Override
    public void addListener(OrganizationListener listener) {
        // The listener is added to the shared proxy, so later store calls notify it.
        if (listeners != null)
            ListenerSupportFactory.addListener(listeners, listener);
    }

    @Override
    public boolean isDomainTaken(Organization org, String domain) {
        List<String> domainlist = Organization.prepareDomains(domain);
        return isDomainTakenByOther(org, domainlist);
    }

    public boolean isDomainTakenByOther(Organization org, List<String> domainlist) {
        // A null or empty list returns false before any session is opened.
        if (domainlist == null || domainlist.isEmpty()) {
            return false;
        }

        Session session = sProvider.openSession();
        try {
            SQLQuery query;
            // With an organization given, its own domains are excluded, so re-saving its domains
            // is not reported as a conflict.
            if (null == org) {
                query = session.createSQLQuery(
                                "SELECT COUNT(domain) AS count FROM Organization_domains " +
                                        "WHERE domain IN :domains")
                        .addScalar("count", LongType.INSTANCE);

            } else {
                query = session.createSQLQuery(
                                "SELECT COUNT(domain) AS count FROM Organization_domains " +
                                        "WHERE Organization_oid != :oid " +
                                        "AND domain IN :domains")
                        .addScalar("count", LongType.INSTANCE);
                query.setParameter("oid", org.getOID());
            }
            // The domain list is bound as the IN list, and any count above zero means taken.
            query.setParameterList("domains", domainlist);
            Number number = (Number) query.uniqueResult();
            long result = number.longValue();
            sProvider.closeSession(session);
            return result > 0;
        } catch (RuntimeException e) {
            sProvider.abortSession(session);
            throw e;
        }
    }
}
