/*
 * Holds the fields of a CRM account as plain strings with no checks; every setter stores its
 * argument as given, null included. Several setters use a different name from the field they write
 * and from its getter, so code filling or reading this record must pair them by field, not by
 * name.
 */
package de.prinonor.powerfolder.server.crm;

/**
 * An account (company) of the CRM, e.g. a partner that leads are linked to.
 */
public class AccountRecord {

    /**
     * Null until setId or setPartnerId is called; both write this one field.
     */
    private String id;
    private String name;
    private String description;
    private String email;
    private String accountType;
    private String phoneOffice;
    private String phoneMobile;
    private String phoneFax;
    private String website;
    private String campaignId;
    private String billingStreet;
    private String postalCode;
    private String city;
    private String state;
    private String country;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Writes the same id field as setId; no separate partner id is kept.
     */
    public void setPartnerId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAccountType() {
        return accountType;
    }

    /**
     * Stores into accountType, which is read back with getAccountType.
     */
    public void setType(String accountType) {
        this.accountType = accountType;
    }

    public String getPhoneOffice() {
        return phoneOffice;
    }

    public void setPhoneOffice(String phoneOffice) {
        this.phoneOffice = phoneOffice;
    }

    public void setPhoneMobile(String phoneMobile) {
        this.phoneMobile = phoneMobile;
    }

    public String getPhoneFax() {
        return phoneFax;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public String getCampaignId() {
        return campaignId;
    }

    public void setCampaignId(String campaignId) {
        this.campaignId = campaignId;
    }

    public String getBillingStreet() {
        return billingStreet;
    }

    /**
     * Stores into billingStreet, which is read back with getBillingStreet.
     */
    public void setStreet(String billingStreet) {
        this.billingStreet = billingStreet;
    }

    public String getPostalCode() {
        return postalCode;
    }

    /**
     * Stores into postalCode, which is read back with getPostalCode.
     */
    public void setZip(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }
}
