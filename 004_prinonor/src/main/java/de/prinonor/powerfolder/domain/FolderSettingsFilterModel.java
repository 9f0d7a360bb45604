package de.prinonor.powerfolder.domain;

import de.prinonor.powerfolder.clientserver.OrganizationScopedFilterModel;
import de.prinonor.powerfolder.security.Organization;

/**
 * Selects folder settings by keyword (name or ID), by whether they are mounted in the cloud
 * and by organization. A new model selects the folders of every organization, until a member or
 * administered organization is set.
 */
public class FolderSettingsFilterModel extends OrganizationScopedFilterModel {
    private static final long serialVersionUID = 1L;

    private String keyword;
    private Boolean inCloud;
    private int maxResults;

    /**
     * @param maxResults
     *            the most folders to select, 0 or less for no limit
     */
    public static FolderSettingsFilterModel all(int maxResults) {
        FolderSettingsFilterModel model = new FolderSettingsFilterModel();
        model.maxResults = maxResults;
        return model;
    }

    public static FolderSettingsFilterModel byKeyword(String keyword, int maxResults) {
        FolderSettingsFilterModel model = all(maxResults);
        model.keyword = keyword;
        return model;
    }

    public static FolderSettingsFilterModel mountedInCloud(int maxResults) {
        FolderSettingsFilterModel model = all(maxResults);
        model.inCloud = Boolean.TRUE;
        return model;
    }

    public static FolderSettingsFilterModel notMountedInCloud(int maxResults) {
        FolderSettingsFilterModel model = all(maxResults);
        model.inCloud = Boolean.FALSE;
        return model;
    }

    /**
     * @return a model that selects the folders of the organization that are stored on a server
     */
    public static FolderSettingsFilterModel storedOfOrganization(Organization organization) {
        FolderSettingsFilterModel model = mountedInCloud(0);
        model.setMemberOfOrganizationOID(organization.getOID());
        return model;
    }

    public String getKeyword() {
        return keyword;
    }

    /**
     * @return true for folders on a server only, false for folders on no server, null for both
     */
    public Boolean getInCloud() {
        return inCloud;
    }

    public int getMaxResults() {
        return maxResults;
    }
}
