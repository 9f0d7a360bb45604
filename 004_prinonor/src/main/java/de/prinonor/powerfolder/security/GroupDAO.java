package de.prinonor.powerfolder.security;

import java.util.Collection;
import java.util.List;

import de.prinonor.powerfolder.clientserver.GroupFilterModel;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.util.db.GenericDAO;

/**
 * Stores groups and finds them by OID, organization, LDAP DN, name, folder permission and group
 * administrator.
 */
public interface GroupDAO extends GenericDAO<Group> {
    void store(Group... groups);

    Collection<Group> findByOrgID(String orgID);

    Group findByLdapDN(String dn);

    List<Group> findByLdapDNSuffix(String dn);

    List<Group> getLdapGroups(String ldapServerDN);

    Collection<Group> findByName(String name);

    List<Group> getGroups();

    Collection<Group> findWithFolderPermission(FolderInfo foInfo);

    int countWithFolderPermission(FolderInfo foInfo);

    Collection<Group> findWithGroupAdmin(String accountOID);

    int countGroupsWithOrganization(Organization organization);

    int countWithLdapDN();

    List<Group> getGroups(GroupFilterModel filterModel);

    /**
     * @return the group of that OID, null if none
     */
    default Group findByOID(String oid) {
        return (Group) findById(oid);
    }

    /**
     * @return the group of that OID, null if none
     */
    default Group find(String oid) {
        return (Group) findById(oid);
    }
}
