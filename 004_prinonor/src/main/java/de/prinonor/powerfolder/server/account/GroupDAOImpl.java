/*
 * Hibernate-backed storage and lookup for groups. Most methods open a session through sProvider
 * and close it on success; on failure they roll it back and rethrow. Storing a group first saves
 * the FolderInfo of each of its folder permissions. Deleting a group first removes it from the
 * accounts that administer it or belong to it, through the account cache. Lookups filter by
 * organization, name, LDAP DN or permission strings, mostly with cacheable Criteria queries, and
 * use native SQL where permission elements are matched by prefix.
 */
package de.prinonor.powerfolder.server.account;

import de.prinonor.powerfolder.clientserver.GroupFilterModel;
import de.prinonor.powerfolder.disk.dao.FolderInfoDAO;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.security.Group;
import de.prinonor.powerfolder.security.GroupAdminPermission;
import de.prinonor.powerfolder.security.GroupDAO;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.security.Permission;
import de.prinonor.powerfolder.server.cache.ServerServices;
import de.prinonor.powerfolder.server.db.hibernate.AbstractHibernateDAO;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.SQLQuery;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Junction;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.type.LongType;

public class GroupDAOImpl extends AbstractHibernateDAO<Group> implements GroupDAO {
    /**
     * Reloads the group by OID and returns quietly if it no longer exists. Accounts that
     * administer the group lose both the membership and the GroupAdminPermission; plain members
     * then lose the membership. Each set is saved through the account cache before the group row
     * itself is deleted, so stored accounts are updated before the group goes. The method is
     * synchronized on this DAO, so it never overlaps getGroups() or another delete.
     */
    @Override
    public synchronized void delete(Group group) {
        org.hibernate.Session s = sProvider.openSession();
        try {
            Group g = findById(group.getOID());
            if (g == null) {
                return;
            }

            Collection<Account> accountsWithGroupAdmin = dProvider.getAccountCache().findGroupAdmins(g);
            for (Account account : accountsWithGroupAdmin) {
                account.removeGroup(g);
                account.revoke(new GroupAdminPermission(g));
            }
            // Store updated
            dProvider.getAccountCache().storeAll(accountsWithGroupAdmin.toArray(new Account[0]));
            Collection<Account> accountsWithMembership = dProvider.getAccountCache().findMembersOfGroup(g);
            for (Account account : accountsWithMembership) {
                account.removeGroup(g);
            }
            // Store updated
            dProvider.getAccountCache().storeAll(accountsWithMembership.toArray(new Account[0]));
            super.delete(g);

            sProvider.closeSession(s);
        } catch (RuntimeException e) {
            sProvider.rollbackSession(s);
            throw e;
        }
    }

    public GroupDAOImpl(ServerServices servers) {
        super(servers);
    }

    /**
     * Validates and saves one group, including the folders behind its folder permissions, inside
     * one opened session.
     */
    @Override
    public void store(Group group) {
        org.hibernate.Session s = sProvider.openSession();
        try {
            persistGroup(group);

            sProvider.closeSession(s);
        } catch (RuntimeException e) {
            sProvider.rollbackSession(s);
            throw e;
        }
    }

    /**
     * Rejects a null array, then sends each element through persistGroup within the same opened
     * session. Any RuntimeException from an element rolls back that session and is rethrown.
     */
    @Override
    public void store(Group... groups) {
        Reject.ifNull(groups, "No groups passed");
        org.hibernate.Session s = sProvider.openSession();
        try {
            for (Group group : groups) {
                persistGroup(group);
            }

            sProvider.closeSession(s);
        } catch (RuntimeException e) {
            sProvider.rollbackSession(s);
            throw e;
        }
    }

    /**
     * Requires a non-null group with a non-blank name. The FolderInfo of every FolderPermission is
     * stored through the folder DAO before the group itself, so the folders its permissions refer
     * to are saved first. Other permission types are left as they are.
     */
    private void persistGroup(Group group) {
        Reject.ifNull(group, "Group is null");
        Reject.ifBlank(group.getName(), "Group name is empty");

        FolderInfoDAO folderInfoDAO = dProvider.getFolderInfoDAO();
        for (Permission permission : group.getPermissions()) {
            if (permission instanceof FolderPermission) {
                FolderInfo folderInfo = ((FolderPermission) permission).getFolder();
                folderInfoDAO.store(folderInfo);
            }
        }
        super.store(group);
    }

    /**
     * Returns groups whose organizationOID equals the given ID exactly; the query is marked
     * cacheable.
     */
    @Override
    public Collection<Group> findByOrgID(String orgID) {
        Reject.ifBlank(orgID, "orgID is null");
        org.hibernate.Session s = sProvider.openSession();
        try {
            Criteria criteria = s.createCriteria(Group.class)
                    .add(Restrictions.eq("organizationOID", orgID));
            criteria.setCacheable(true);
            List<Group> results = criteria.list();

            sProvider.closeSession(s);
            return results;
        } catch (RuntimeException e) {
            sProvider.rollbackSession(s);
            throw e;
        }
    }

    /**
     * Exact match on ldapDN, unlike the suffix lookups below; the single hit is resolved through
     * uniqueResult of the base DAO.
     */
    @Override
    public Group findByLdapDN(String dn) {
        Reject.ifBlank(dn, "LDAP DN is blank");
        org.hibernate.Session s = sProvider.openSession();
        try {
            Criteria criteria = s.createCriteria(Group.class)
                    .add(Restrictions.eq("ldapDN", dn));
            criteria.setCacheable(true);
            Group group = uniqueResult(criteria);

            sProvider.closeSession(s);
            return group;
        } catch (RuntimeException e) {
            sProvider.rollbackSession(s);
            throw e;
        }
    }

    /**
     * Case-insensitive suffix match: ilike gets a leading %, so "ou=a,dc=b" matches a group whose
     * ldapDN is "cn=g,ou=a,dc=b". A % or _ inside the argument also acts as a wildcard.
     */
    @Override
    public List<Group> findByLdapDNSuffix(String dn) {
        Reject.ifBlank(dn, "LDAP DN suffix is blank");
        org.hibernate.Session s = sProvider.openSession();
        try {
            Criteria criteria = s.createCriteria(Group.class)
                    .add(Restrictions.ilike("ldapDN", "%" + dn));
            criteria.setCacheable(true);
            List<Group> group = criteria.list();

            sProvider.closeSession(s);
            return group;
        } catch (RuntimeException e) {
            sProvider.rollbackSession(s);
            throw e;
        }
    }

    /**
     * A null argument becomes the pattern "%", which matches every non-null ldapDN, because SQL
     * LIKE never matches NULL. Otherwise a leading % is added unless one is already there, so
     * "dc=b" becomes "%dc=b" and acts as a case-insensitive suffix match.
     */
    @Override
    public List<Group> getLdapGroups(String ldapServerDN) {
        org.hibernate.Session s = sProvider.openSession();
        try {
            if (ldapServerDN == null) {
                ldapServerDN =  "%";
            }
            if (!ldapServerDN.startsWith("%")) {
                ldapServerDN = "%" + ldapServerDN;
            }
            Criteria criteria = s.createCriteria(Group.class)
                    .add(Restrictions.ilike("ldapDN", ldapServerDN));
            criteria.setCacheable(true);
            List<Group> group = criteria.list();

            sProvider.closeSession(s);
            return group;
        } catch (RuntimeException e) {
            sProvider.rollbackSession(s);
            throw e;
        }
    }

    /**
     * Returns every group with exactly this name, gathered through findResults of the base DAO.
     */
    @Override
    public Collection<Group> findByName(String name) {
        Reject.ifBlank(name, "Groupname is blank");
        org.hibernate.Session s = sProvider.openSession();
        try {
            Criteria criteria = s.createCriteria(Group.class)
                    .add(Restrictions.eq("name", name));
            criteria.setCacheable(true);
            List<Group> results = findResults(criteria);

            sProvider.closeSession(s);
            return results;
        } catch (RuntimeException e) {
            sProvider.rollbackSession(s);
            throw e;
        }
    }

    /**
     * Loads every group with no filter and no cache flag. It is synchronized on the same monitor
     * as delete.
     */
    @Override
    public synchronized List<Group> getGroups() {
        org.hibernate.Session s = sProvider.openSession();
        try {
            Criteria query = s.createCriteria(Group.class);
            List<Group> groups = query.list();

            sProvider.closeSession(s);
            return groups;
        } catch (RuntimeException e) {
            sProvider.rollbackSession(s);
            throw e;
        }
    }

    /**
     * A group qualifies when any of its AGroup_permissions elements starts with the encoded folder
     * id, because the parameter is that value followed by %. DISTINCT keeps a group with several
     * such permissions to one row, and addEntity maps the columns back to Group.
     */
    @Override
    public Collection<Group> findWithFolderPermission(FolderInfo foInfo) {
        Reject.ifNull(foInfo, "folder is null");
        org.hibernate.Session s = sProvider.openSession();
        try {
            SQLQuery query = s
                    .createSQLQuery(
                            "SELECT DISTINCT g.* FROM AGroup AS g JOIN AGroup_permissions AS p ON g.oid = p.AGroup_oid WHERE p.element LIKE ?")
                    .addEntity("g", Group.class);
            query.setCacheable(true);
            query.setParameter(0, encodeParameter(foInfo.id) + "%");
            List<Group> results = query.list();

            sProvider.closeSession(s);
            return results;
        } catch (RuntimeException e) {
            sProvider.rollbackSession(s);
            throw e;
        }
    }

    /**
     * Uses the same prefix match as findWithFolderPermission but returns the count scalar of the
     * first row as an int.
     */
    @Override
    public int countWithFolderPermission(FolderInfo foInfo) {
        Reject.ifNull(foInfo, "folder is null");
        org.hibernate.Session s = sProvider.openSession();
        try {
            SQLQuery query = s
                    .createSQLQuery(
                            "SELECT DISTINCT count(*) AS count FROM AGroup AS g JOIN AGroup_permissions AS p ON g.oid = p.AGroup_oid WHERE p.element LIKE ?")
                    .addScalar("count", LongType.INSTANCE);
            query.setCacheable(true);
            query.setParameter(0, encodeParameter(foInfo.id) + "%");
            int cnt = ((Number) query.list().get(0)).intValue();

            sProvider.closeSession(s);
            return cnt;
        } catch (RuntimeException e) {
            sProvider.rollbackSession(s);
            throw e;
        }
    }

    /**
     * Joins the account's permission elements to groups. An element matches when it begins with
     * the group's oid and ends with the simple class name of GroupAdminPermission, as in
     * "<groupOid>...GroupAdminPermission". Parameter 0 is the account OID and parameter 1 the
     * %-prefixed class name.
     */
    @Override
    public Collection<Group> findWithGroupAdmin(String accountOID) {
        Reject.ifNull(accountOID, "accountOID is null");
        org.hibernate.Session s = sProvider.openSession();
        try {

            SQLQuery query = s
                    .createSQLQuery(
                            "SELECT DISTINCT g.* FROM AGroup AS g JOIN Account_permissions AS p ON p.element LIKE CONCAT(g.oid, '%') WHERE p.Account_oid = ? AND p.element LIKE ?")
                    .addEntity(Group.class);
            query.setCacheable(true);
            query.setParameter(0, accountOID);
            query.setParameter(1, "%" + GroupAdminPermission.class.getSimpleName());
            List<Group> results = query.list();

            sProvider.closeSession(s);
            return results;
        } catch (RuntimeException e) {
            sProvider.rollbackSession(s);
            throw e;
        }
    }

    /**
     * Applies a row-count projection to groups whose organizationOID equals the organization's
     * OID; the first list element holds the count.
     */
    @Override
    public int countGroupsWithOrganization(Organization organization) {
        Reject.ifNull(organization, "Organization is null");
        org.hibernate.Session s = sProvider.openSession();
        try {
            Criteria c = s.createCriteria(Group.class).setProjection(Projections.rowCount())
                    .add(Restrictions.eq("organizationOID", organization.getOID()));
            c.setCacheable(true);
            int cnt = ((Number) c.list().get(0)).intValue();

            sProvider.closeSession(s);
            return cnt;
        } catch (Exception e) {
            sProvider.rollbackSession(s);
            throw e;
        }
    }

    /**
     * Counts groups that have an LDAP DN, treating both null and the empty string as having none.
     */
    @Override
    public int countWithLdapDN() {
        org.hibernate.Session s = sProvider.openSession();
        try {
            Criteria c = s.createCriteria(Group.class)
                    .setProjection(Projections.rowCount())
                    .add(Restrictions.and(
                            Restrictions.isNotNull("ldapDN"),
                            Restrictions.ne("ldapDN", "")));
            c.setCacheable(true);
            int cnt = ((Number) c.list().get(0)).intValue();

            sProvider.closeSession(s);
            return cnt;
        } catch (Exception e) {
            sProvider.rollbackSession(s);
            throw e;
        }
    }

    @Override
    protected String getIdOfClass(Group group) {
        return group.getOID();
    }

    /**
     * Builds one Criteria from the filter, orders it by name and caps the result at
     * getMaxResults() when that is positive. A null filter is rejected.
     */
    @Override
    public List<Group> getGroups(GroupFilterModel filterModel) {
        Reject.ifNull(filterModel, "Filter model is null");
        org.hibernate.Session s = sProvider.openSession();
        List<Group> results = new ArrayList<>(0);
        try {
            Criteria criteria = s.createCriteria(Group.class);
            // A query name such as "Sales*" becomes "sales%", and "sal" becomes "sal%", matched
            // case-insensitively against name. The unmodified query is also compared with oid, so
            // an exact id finds its group as well.
            if (StringUtils.isNotBlank(filterModel.getQueryname())) {
                String query = filterModel.getQueryname().toLowerCase().replace("*", "%");
                if (!query.endsWith("%")) {
                    query += "%";
                }
                Junction disconjunction = Restrictions.disjunction();
                disconjunction.add(Restrictions.ilike("name", query)).add(Restrictions.eq("oid", filterModel.getQueryname()));
                criteria.add(disconjunction);
            }
            if (filterModel.getMemberOfOrganizationOID() == null) {
                // Include only groups without organization in search
                criteria.add(Restrictions.isNull("organizationOID"));
            }
            // Organization clauses are ORed together, and the whole disjunction is ANDed with the
            // other restrictions. The member organization is added only when the filter does not
            // ask for any organization; each organization the caller administers is added too.
            Disjunction disjunction = Restrictions.disjunction();
            if (!filterModel.isMemberOfAnyOrganization() && filterModel.getMemberOfOrganizationOID() != null) {
                disjunction.add(Restrictions.eq("organizationOID", filterModel.getMemberOfOrganizationOID()));
            }
            if (filterModel.getAdminOfOrganizationOIDs() != null) {
                for (String organizationOID : filterModel.getAdminOfOrganizationOIDs()) {
                    disjunction.add(Restrictions.eq("organizationOID", organizationOID));
                }
            }
            criteria.add(disjunction);
            criteria.addOrder(org.hibernate.criterion.Order.asc("name"));
            criteria.setCacheable(true);

            if (filterModel.getMaxResults() > 0) {
                criteria.setMaxResults(filterModel.getMaxResults());
            }
            results = criteria.list();
            // Trims the list to getMaxResults() if the query still returned more rows, logging
            // this at fine level.
            if (filterModel.getMaxResults() > 0 && results.size() > filterModel.getMaxResults()) {
                if (isFine()) {
                    logFine("Cutting down search result for " + filterModel);
                }
                results = results.subList(0, filterModel.getMaxResults());
            }

            sProvider.closeSession(s);
            return results;
        } catch (RuntimeException e) {
            sProvider.rollbackSession(s);
            throw e;
        } finally {
            // Runs whether or not the method throws: convertCollections is called on each result
            // group. If the query itself failed, results is still the empty list from the start,
            // so nothing is converted.
            for (Group group : results) {
                group.convertCollections();
            }
        }
    }
}
