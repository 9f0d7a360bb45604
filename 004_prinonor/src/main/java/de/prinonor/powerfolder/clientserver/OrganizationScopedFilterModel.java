package de.prinonor.powerfolder.clientserver;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The organizations a filter model selects from. A new model selects from every organization,
 * until a member or administered organization is set.
 */
public abstract class OrganizationScopedFilterModel implements Serializable {
    private static final long serialVersionUID = 1L;

    private String memberOfOrganizationOID = "";
    private boolean memberOfAnyOrganization = true;
    private List<String> adminOfOrganizationOIDs;

    public String getMemberOfOrganizationOID() {
        return memberOfOrganizationOID;
    }

    /**
     * Restricts the selection to this organization (and the administered ones). The empty OID
     * selects what belongs to no organization.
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
}
