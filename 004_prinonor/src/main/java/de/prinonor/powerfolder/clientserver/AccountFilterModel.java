package de.prinonor.powerfolder.clientserver;

/**
 * Selects accounts by username, free query, permissions and organizations, with paging and
 * sorting. A new model selects the accounts of every organization, until a member or
 * administered organization is set. After a search, maxResults holds the number of matches.
 */
public class AccountFilterModel extends OrganizationScopedFilterModel {
    private static final long serialVersionUID = 1L;

    private String username;
    private String queryname;
    private String[] filterByPermission;
    private boolean reseller;
    private boolean proUsersOnly;
    private boolean disabledOnly;
    private int maxResults;
    private int pageNumber;
    private String sortingProperty;
    private boolean sortingAscending = true;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getQueryname() {
        return queryname;
    }

    public void setQueryname(String queryname) {
        this.queryname = queryname;
    }

    /**
     * @return the permission IDs an account must hold, all of them
     */
    public String[] getFilterByPermission() {
        return filterByPermission;
    }

    public void setFilterByPermission(String[] filterByPermission) {
        this.filterByPermission = filterByPermission;
    }

    public boolean isReseller() {
        return reseller;
    }

    public void setReseller(boolean reseller) {
        this.reseller = reseller;
    }

    public boolean isProUsersOnly() {
        return proUsersOnly;
    }

    public boolean isDisabledOnly() {
        return disabledOnly;
    }

    public int getMaxResults() {
        return maxResults;
    }

    public void setMaxResults(int maxResults) {
        this.maxResults = maxResults;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public String getSortingProperty() {
        return sortingProperty;
    }

    public void setSortingProperty(String sortingProperty) {
        this.sortingProperty = sortingProperty;
    }

    public boolean isSortingAscending() {
        return sortingAscending;
    }

    public void setSortingAscending(boolean sortingAscending) {
        this.sortingAscending = sortingAscending;
    }
}
