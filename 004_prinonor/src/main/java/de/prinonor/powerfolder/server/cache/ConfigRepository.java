/*
 * Lookup of Config records: the default, secondary and tertiary entries and search by address,
 * name, key, LDAP group, organization, or authentication type.
 */
package de.prinonor.powerfolder.server.cache;

import de.prinonor.powerfolder.domain.Config;
import de.prinonor.powerfolder.util.db.GenericDAO;

import java.net.Inet4Address;
import java.util.Collection;

/**
 * Repository of available config records.
 *
 */

public interface ConfigRepository extends GenericDAO<Config> {
    /**
     * Interface fields are implicitly public static final, so this is a shared constant.
     */
    String WILDCARD = "*";

    Config findFirst();
    Config findDefault();
    Config findSecondary();
    Config findTertiary();
    Collection<Config> findAll();

    Config findByAddress(Inet4Address address);

    Config findByName(String name);

    Config findByKey(String key);

    Config findByLdapGroup(String ldapGroup);

    Config findByOrganization(String organization);

    Config findLdapDefault();

    Config findRadius();

    Config findShibboleth();
}
