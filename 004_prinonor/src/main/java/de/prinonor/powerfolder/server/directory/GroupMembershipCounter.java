package de.prinonor.powerfolder.server.directory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.naming.NamingException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.LDAPConfiguration;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.Group;
import de.prinonor.powerfolder.security.GroupDAO;
import de.prinonor.powerfolder.server.cache.ServerServices;
import de.prinonor.powerfolder.util.LoginUtil;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Util;

/**
 * Makes the groups of an LDAP account the groups of its account here: each directory group the
 * account is a member of (memberOf) becomes a group with its DN, created when missing; groups
 * from the directory the account left are removed from it.
 */
public class GroupMembershipCounter extends PFComponent {

    private final LDAPConfiguration configuration;

    public GroupMembershipCounter(Controller controller,
        LDAPConfiguration configuration)
    {
        super(controller);
        this.configuration = configuration;
    }

    /**
     * @param searchBase
     *            only groups below it are taken; blank for all
     * @param memberOfAttribute
     *            the attribute of the account that names its groups
     * @param groupsExpression
     *            a filter for the groups to take; blank for all
     * @return the number of directory groups the account is in now, -1 if the
     *         directory could not be read.
     */
    public long syncGroups(Account account, String searchBase,
        String memberOfAttribute, String groupsExpression)
    {
        if (StringUtils.isBlank(account.getLdapDN())
            || StringUtils.isBlank(memberOfAttribute))
        {
            return 0;
        }
        String password = StringUtils.isBlank(configuration.getPasswordObf())
            ? null
            : Util.toString(LoginUtil.deobfuscate(configuration.getPasswordObf()));
        Set<String> groupDNs = new HashSet<>();
        try {
            Collection<String> memberOf = LdapClient.findMemberOfGroups(
                configuration.getServerURL(), configuration.getSearchUsername(),
                password, account.getLdapDN(), "(objectClass=*)",
                memberOfAttribute);
            for (String dn : memberOf) {
                if (StringUtils.isNotBlank(searchBase) && !dn.toLowerCase()
                    .endsWith(searchBase.trim().toLowerCase()))
                {
                    continue;
                }
                // Only groups that match the expression, if one is set
                if (StringUtils.isBlank(groupsExpression)
                    || !LdapClient.findMemberOfGroups(configuration
                        .getServerURL(), configuration.getSearchUsername(),
                        password, dn, groupsExpression, "objectClass")
                        .isEmpty())
                {
                    groupDNs.add(dn);
                }
            }
        } catch (NamingException e) {
            logWarning("Unable to read the groups of " + account + " from "
                + configuration.getServerURL() + ": " + e);
            return -1;
        }

        GroupDAO groupDAO = ServerServices.getInstance(getController())
            .getGroupDAO();
        List<Group> current = new ArrayList<>();
        for (String dn : groupDNs) {
            Group group = groupDAO.findByLdapDN(dn);
            if (group == null) {
                group = new Group(nameOf(dn));
                group.setLdapDN(dn);
                groupDAO.store(group);
            }
            current.add(group);
        }
        for (Group group : new ArrayList<>(account.getGroups())) {
            if (StringUtils.isNotBlank(group.getLdapDN())
                && !current.contains(group))
            {
                account.removeGroup(group);
            }
        }
        for (Group group : current) {
            if (!account.getGroups().contains(group)) {
                account.addGroup(group);
            }
        }
        return current.size();
    }

    /**
     * @return the common name of the DN, else the DN.
     */
    private static String nameOf(String dn) {
        try {
            List<Rdn> rdns = new LdapName(dn).getRdns();
            for (int i = rdns.size() - 1; i >= 0; i--) {
                if ("cn".equalsIgnoreCase(rdns.get(i).getType())) {
                    return String.valueOf(rdns.get(i).getValue());
                }
            }
        } catch (NamingException | IllegalArgumentException e) {
            // Not a DN
        }
        return dn;
    }
}
