package de.prinonor.powerfolder.clientserver;

/**
 * Selects groups by name or OID and by the organizations they belong to. A new model selects
 * the groups of every organization, until a member or administered organization is set.
 */
public class GroupFilterModel extends OrganizationScopedFilterModel {
    private static final long serialVersionUID = 1L;

    private String queryname;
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

    public int getMaxResults() {
        return maxResults;
    }

    public void setMaxResults(int maxResults) {
        this.maxResults = maxResults;
    }
}
