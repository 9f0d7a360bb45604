package de.prinonor.powerfolder.clientserver;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Selects groups by name or OID and by the organizations they belong to. A new model selects
 * the groups of every organization, until a member or administered organization is set.
 */
public class GroupFilterModel implements Serializable {
    private static final long serialVersionUID = 1L;

    private String queryname;
    private String memberOfOrganizationOID = "";
    private boolean memberOfAnyOrganization = true;
    private List<String> adminOfOrganizationOIDs;
    private int maxResults;

    /**
     * @param maxResults
     *            the most groups to select, 0 or less for no limit
     * @return a model that selects the groups of all organizations
     */
    public static GroupFilterModel all(int maxResults) {
        GroupFilterModel model = new GroupFilterModel();
        model.maxResults = maxResults;
        return model;
    }

    public String getQueryname() {
        return queryname;
    }

    public void setQueryname(String queryname) {
        this.queryname = queryname;
    }

    public String getMemberOfOrganizationOID() {
        return memberOfOrganizationOID;
    }

    /**
     * Restricts the selection to the groups of this organization (and the administered ones).
     */
    public void setMemberOfOrganizationOID(String memberOfOrganizationOID) {
        this.memberOfOrganizationOID = memberOfOrganizationOID;
        this.memberOfAnyOrganization = false;
    }

    public boolean isMemberOfAnyOrganization() {
        return memberOfAnyOrganization;
    }

    /**
     * @return the OIDs of the administered organizations, null if none was added
     */
    public List<String> getAdminOfOrganizationOIDs() {
        return adminOfOrganizationOIDs;
    }

    public void addAdminOfOrganizationOIDs(String organizationOID) {
        if (adminOfOrganizationOIDs == null) {
            adminOfOrganizationOIDs = new ArrayList<>();
        }
        adminOfOrganizationOIDs.add(organizationOID);
        this.memberOfAnyOrganization = false;
    }

    public int getMaxResults() {
        return maxResults;
    }

    public void setMaxResults(int maxResults) {
        this.maxResults = maxResults;
    }
}
