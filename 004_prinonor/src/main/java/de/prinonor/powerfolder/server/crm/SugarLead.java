/*
 * Holds a CRM lead as plain fields with getters and setters and no checks. Many fields have more
 * than one accessor name that reads or writes the same field: setId, setSugarId, setCrmId and
 * setAccountId all set id, and getLeadSource, getType and getSource all return leadSource. Callers
 * that use different names therefore overwrite each other's values. The only logic is in
 * addIpAddress, which keeps a list of distinct addresses, and in toString.
 */
package de.prinonor.powerfolder.server.crm;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A lead of the CRM: a person or company that registered, ordered or was invited, with the
 * fields the CRM stores.
 */
public class SugarLead {

    /**
     * The lead's id, null until one of the four id setters is called.
     */
    private String id;
    private String email;
    private String firstName;
    private String lastName;
    private String title;
    private String department;
    /**
     * The company name, written by both setAccountName and setCompany.
     */
    private String accountName;
    private String phoneWork;
    private String phoneMobile;
    private String phoneFax;
    private String website;
    private String primaryStreet;
    private String primaryCity;
    private String primaryState;
    private String postalCode;
    private String country;
    private String description;
    private String notes;
    /**
     * Kept as text and never parsed, so any format given is stored as it is.
     */
    private String opportunityAmount;
    private String leadSource;
    private String leadSourceDetail;
    private String leadSourceDescription;
    private String referredBy;
    private String campaignId;
    private String status;
    private String statusDescription;
    private String assignedUserId;
    private String customField;
    private String interest;
    private String installSize;
    private String referralCode;
    private String referralUrl;
    /**
     * Dates are stored as the same object the setter receives, not as a copy.
     */
    private Date lastLogin;
    private Date dateModified;
    /**
     * These flags are false until set, and this class has no getters for them.
     */
    private boolean active;
    private boolean converted;
    private boolean emailOptIn;
    /**
     * Final and created with the lead, so it is never null; its order is the order in which
     * addresses were first added.
     */
    private final List<String> ipAddresses = new ArrayList<>();

    /** @return the id of the lead in the CRM */
    public String getId() {
        return id;
    }

    public String getSugarId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Writes the same id field as setId.
     */
    public void setSugarId(String id) {
        this.id = id;
    }

    /**
     * Writes the same id field as setId.
     */
    public void setCrmId(String id) {
        this.id = id;
    }

    /**
     * Writes the lead's own id, the same field as setId; this class keeps no separate account id.
     */
    public void setAccountId(String id) {
        this.id = id;
    }

    /** @return the email address */
    public String getEmail() {
        return email;
    }

    /**
     * Same value as getEmail.
     */
    public String getPrimaryEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * Writes the same email field as setEmail.
     */
    public void setPrimaryEmail(String email) {
        this.email = email;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    /** @return the name of the company */
    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    /**
     * Writes accountName, which is read back by getAccountName.
     */
    public void setCompany(String accountName) {
        this.accountName = accountName;
    }

    public String getPhoneWork() {
        return phoneWork;
    }

    /**
     * Same value as getPhoneWork.
     */
    public String getPhone() {
        return phoneWork;
    }

    public void setPhoneWork(String phoneWork) {
        this.phoneWork = phoneWork;
    }

    /**
     * Writes phoneWork, the same field as setPhoneWork.
     */
    public void setPhone(String phoneWork) {
        this.phoneWork = phoneWork;
    }

    public String getPhoneMobile() {
        return phoneMobile;
    }

    public void setPhoneMobile(String phoneMobile) {
        this.phoneMobile = phoneMobile;
    }

    public String getPhoneFax() {
        return phoneFax;
    }

    public void setPhoneFax(String phoneFax) {
        this.phoneFax = phoneFax;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public String getPrimaryStreet() {
        return primaryStreet;
    }

    public void setPrimaryStreet(String primaryStreet) {
        this.primaryStreet = primaryStreet;
    }

    /**
     * Writes primaryStreet, the same field as setPrimaryStreet.
     */
    public void setStreet(String primaryStreet) {
        this.primaryStreet = primaryStreet;
    }

    public String getPrimaryCity() {
        return primaryCity;
    }

    public void setPrimaryCity(String primaryCity) {
        this.primaryCity = primaryCity;
    }

    /**
     * Writes primaryCity, the same field as setPrimaryCity.
     */
    public void setCity(String primaryCity) {
        this.primaryCity = primaryCity;
    }

    public String getPrimaryState() {
        return primaryState;
    }

    public void setPrimaryState(String primaryState) {
        this.primaryState = primaryState;
    }

    /**
     * Writes primaryState, the same field as setPrimaryState.
     */
    public void setState(String primaryState) {
        this.primaryState = primaryState;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    /**
     * Writes postalCode, the same field as setPostalCode.
     */
    public void setZip(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    /**
     * Writes notes, the same field as setNotes, so the later of the two calls wins.
     */
    public void setComments(String notes) {
        this.notes = notes;
    }

    public String getOpportunityAmount() {
        return opportunityAmount;
    }

    public void setOpportunityAmount(String opportunityAmount) {
        this.opportunityAmount = opportunityAmount;
    }

    /** @return the where the lead comes from (Partner, Campaign, Web Site ...) */
    public String getLeadSource() {
        return leadSource;
    }

    /**
     * Returns leadSource; there is no separate type field.
     */
    public String getType() {
        return leadSource;
    }

    /**
     * Also returns leadSource.
     */
    public String getSource() {
        return leadSource;
    }

    public void setLeadSource(String leadSource) {
        this.leadSource = leadSource;
    }

    /**
     * Writes leadSource, so it replaces any value set by setLeadSource.
     */
    public void setType(String leadSource) {
        this.leadSource = leadSource;
    }

    public void setLeadSourceDetail(String leadSourceDetail) {
        this.leadSourceDetail = leadSourceDetail;
    }

    public String getLeadSourceDescription() {
        return leadSourceDescription;
    }

    public void setLeadSourceDescription(String leadSourceDescription) {
        this.leadSourceDescription = leadSourceDescription;
    }

    /**
     * Writes the same field as setLeadSourceDescription.
     */
    public void setSourceDescription(String leadSourceDescription) {
        this.leadSourceDescription = leadSourceDescription;
    }

    public String getReferredBy() {
        return referredBy;
    }

    public void setReferredBy(String referredBy) {
        this.referredBy = referredBy;
    }

    public String getCampaignId() {
        return campaignId;
    }

    public void setCampaignId(String campaignId) {
        this.campaignId = campaignId;
    }

    /**
     * Writes campaignId, the same field as setCampaignId.
     */
    public void setCampaign(String campaignId) {
        this.campaignId = campaignId;
    }

    /** @return the New, Assigned, Dead ... */
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatusDescription() {
        return statusDescription;
    }

    public void setStatusDescription(String statusDescription) {
        this.statusDescription = statusDescription;
    }

    public String getAssignedUserId() {
        return assignedUserId;
    }

    public void setAssignedUserId(String assignedUserId) {
        this.assignedUserId = assignedUserId;
    }

    public void setCustomField(String customField) {
        this.customField = customField;
    }

    public void setInterest(String interest) {
        this.interest = interest;
    }

    public void setInstallSize(String installSize) {
        this.installSize = installSize;
    }

    public void setReferralCode(String referralCode) {
        this.referralCode = referralCode;
    }

    public void setReferralUrl(String referralUrl) {
        this.referralUrl = referralUrl;
    }

    public Date getLastLogin() {
        return lastLogin;
    }

    public void setLastLogin(Date lastLogin) {
        this.lastLogin = lastLogin;
    }

    /**
     * Writes the same field as setLastLogin.
     */
    public void setLastLoginDate(Date lastLogin) {
        this.lastLogin = lastLogin;
    }

    public Date getDateModified() {
        return dateModified;
    }

    public void setDateModified(Date dateModified) {
        this.dateModified = dateModified;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setConverted(boolean converted) {
        this.converted = converted;
    }

    public void setEmailOptIn(boolean emailOptIn) {
        this.emailOptIn = emailOptIn;
    }

    /**
     * Adds an IP address the lead came from.
     *
     * @param replace
     *            true to forget the addresses known before.
     */
    public void addIpAddress(String address, boolean replace) {
        // Clears first, so with replace true the list ends with just this address, or empty if the
        // address is null.
        if (replace) {
            ipAddresses.clear();
        }
        if (address != null && !ipAddresses.contains(address)) {
            ipAddresses.add(address);
        }
    }

    /**
     * Same as addIpAddress, with the same replace rule.
     */
    public void setRemoteAddress(String address, boolean replace) {
        addIpAddress(address, replace);
    }

    @Override
    public String toString() {
        // Shows only the id, email and status, and prints "null" for any that are unset.
        return "SugarLead [" + id + ", " + email + ", " + status + "]";
    }
}
