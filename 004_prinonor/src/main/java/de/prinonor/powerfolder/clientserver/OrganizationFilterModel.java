/*
 * A serializable set of criteria for selecting organizations: a name, the OID or username of an
 * administering account, a list of organization OIDs, and a result limit. The OID list is created
 * on the first add, and adding an OID that is already present does nothing.
 */
package de.prinonor.powerfolder.clientserver;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Selects organizations by name, by the account that administers them or by their OIDs.
 */
public class OrganizationFilterModel implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private String adminAccountOID;
    private String adminAccountUsername;
    /**
     * Stays null until addOrgOID is first called; callers check isEmptyOrgOIDs() rather than
     * testing for null.
     */
    private List<String> orgOIDs;
    private int maxResults;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAdminAccountOID() {
        return adminAccountOID;
    }

    public void setAdminAccountOID(String adminAccountOID) {
        this.adminAccountOID = adminAccountOID;
    }

    public String getAdminAccountUsername() {
        return adminAccountUsername;
    }

    public void setAdminAccountUsername(String adminAccountUsername) {
        this.adminAccountUsername = adminAccountUsername;
    }

    /**
     * @return the OIDs added, null if none was added
     */
    public List<String> getOrgOIDs() {
        // Returns the model's own list, so a caller that changes it also changes the filter.
        return orgOIDs;
    }

    public void addOrgOID(String orgOID) {
        // Creates the list lazily, so a model without OIDs serializes with a null list.
        if (orgOIDs == null) {
            orgOIDs = new ArrayList<>();
        }
        // The contains check scans the list, so it is linear; adding "a", "b", "a" leaves ["a",
        // "b"].
        if (!orgOIDs.contains(orgOID)) {
            orgOIDs.add(orgOID);
        }
    }

    /**
     * Null and an empty list count the same here.
     */
    public boolean isEmptyOrgOIDs() {
        return orgOIDs == null || orgOIDs.isEmpty();
    }

    public int getMaxResults() {
        return maxResults;
    }

    public void setMaxResults(int maxResults) {
        this.maxResults = maxResults;
    }
}
