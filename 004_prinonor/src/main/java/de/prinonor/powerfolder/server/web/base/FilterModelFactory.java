/*
 * Builds filter models for account, group and folder-settings queries, narrowing them by the
 * caller's organization membership and organization-admin permissions. Each method creates and
 * returns a new model. The factory holds no state.
 */
package de.prinonor.powerfolder.server.web.base;

import de.prinonor.powerfolder.clientserver.AccountFilterModel;
import de.prinonor.powerfolder.clientserver.GroupFilterModel;
import de.prinonor.powerfolder.domain.FolderSettingsFilterModel;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.security.OrganizationAdminPermission;
import de.prinonor.powerfolder.security.Permission;
import de.prinonor.powerfolder.util.StringUtils;

public class FilterModelFactory {

    /**
     * The organization scope is set only when scoped is true. A non-null OID, including "",
     * filters by that organization directly. The permission loop runs only when the OID is null.
     * In that case a create permission marks the filter as reseller with member OID "", and every
     * admin permission adds its organization. An unscoped call adds no organization restriction.
     * maxResults is always applied.
     */
    public AccountFilterModel buildAccountFilter(
            Account account,
            boolean scoped,
            String queryname,
            String organizationOID,
            int maxResults) {

        AccountFilterModel model = new AccountFilterModel();

        if (StringUtils.isNotBlank(queryname)) {
            model.setQueryname(queryname);
        }

        // Filter accounts by the given organization
        if (scoped && organizationOID != null) {
            model.setMemberOfOrganizationOID(organizationOID);
        } else if (scoped && StringUtils.isBlank(organizationOID)) {
            // Build permissions filter depending on user permissions
            for (de.prinonor.powerfolder.security.Permission permission : account
                    .getPermissions()) {
                if (permission instanceof de.prinonor.powerfolder.security.OrganizationCreatePermission) {
                    // Resellers: accounts without an organization
                    model.setReseller(true);
                    model.setMemberOfOrganizationOID("");
                } else if (permission instanceof de.prinonor.powerfolder.security.OrganizationAdminPermission) {
                    model.addAdminOfOrganizationOIDs(
                            ((de.prinonor.powerfolder.security.OrganizationAdminPermission) permission)
                                    .getOrganizationOID());
                }
            }
        }

        model.setMaxResults(maxResults);
        return model;
    }

    /**
     * Super admins get the unrestricted all(-1) model. Other accounts are narrowed to their own
     * organization, if they have one, and to every organization they administer. The null check
     * runs after each permission: with permissions [X, OrgAdmin(o1)], "" is added on X and o1 on
     * the next pass. With no permissions at all, the admin list is never touched.
     */
    public GroupFilterModel buildGroupFilter(Account account, String queryname) {
        GroupFilterModel model = GroupFilterModel.all(-1);

        if (!account.hasPermission(AdminPermission.INSTANCE)) {
            // Don't reduce the query for super admins.
            if (account.isMemberOfOrganization()) {
                model.setMemberOfOrganizationOID(account.getOrganizationOID());
            }
            for (Permission permission : account.getPermissions()) {
                if (permission instanceof OrganizationAdminPermission) {
                    model.addAdminOfOrganizationOIDs(
                            ((OrganizationAdminPermission) permission).getOrganizationOID());
                }
                if (model.getAdminOfOrganizationOIDs() == null) {
                    // No administered organization yet
                    model.addAdminOfOrganizationOIDs("");
                }
            }
        }
        if (StringUtils.isNotBlank(queryname)) {
            model.setQueryname(queryname);
        }
        return model;
    }

    /**
     * A blank query gives all(0), which does not use maxResults; a keyword query passes maxResults
     * through. Narrowing applies only to accounts that are not super admins but administer some
     * organization, so ordinary members get the unnarrowed model. Admin OIDs are collected with
     * the same per-permission loop as in buildGroupFilter.
     */
    public FolderSettingsFilterModel buildFolderSettingsFilter(
            Account account, String queryname, int maxResults) {
        FolderSettingsFilterModel model = StringUtils.isNotBlank(queryname)
                ? FolderSettingsFilterModel.byKeyword(queryname, maxResults)
                : FolderSettingsFilterModel.all(0);
        if (!account.hasPermission(AdminPermission.INSTANCE) &&
                account.isAdminOfAnyOrganization()) {
            // Don't reduce the query for super admins.
            if (account.isMemberOfOrganization()) {
                model.setMemberOfOrganizationOID(account.getOrganizationOID());
            }
            for (Permission permission : account.getPermissions()) {
                if (permission instanceof OrganizationAdminPermission) {
                    model.addAdminOfOrganizationOIDs(
                            ((OrganizationAdminPermission) permission).getOrganizationOID());
                }
                if (model.getAdminOfOrganizationOIDs() == null) {
                    // No administered organization yet
                    model.addAdminOfOrganizationOIDs("");
                }
            }
        }
        return model;
    }

}
