package de.prinonor.powerfolder.security;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An organization (company, team) with its accounts: how many users it may have, its online
 * storage, its email domains and its branding.
 */
@Entity
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Organization implements Serializable, Auditable {
    private static final long serialVersionUID = 1L;

    /**
     * Max users that stands for no limit.
     */
    private static final int UNLIMITED_USERS = Integer.MAX_VALUE;

    @Id
    private String oid;
    private String name;
    private int maxUsers;
    @Lob
    private String notes;
    private String ldapDN;
    private String basePath;
    private String color1;
    private String color2;
    private String color3;
    private boolean restrictedToDomain;
    @ElementCollection(fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    @CollectionTable(name = "Organization_domains", joinColumns = @JoinColumn(name = "Organization_oid"))
    @Column(name = "domain")
    private Collection<String> domains = new ArrayList<>();
    @Lob
    private String jsonData;
    @Embedded
    private OnlineStorageSubscription osSubscription = new OnlineStorageSubscription();
    @Embedded
    private CustomFields customFields = new CustomFields();
    @Embedded
    private AuditFields auditFields = new AuditFields();

    public Organization() {
        this(UUID.randomUUID().toString());
    }

    public Organization(String oid) {
        this.oid = oid;
    }

    public String getOID() {
        return oid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getMaxUsers() {
        return maxUsers;
    }

    public void setMaxUsers(int maxUsers) {
        this.maxUsers = maxUsers;
    }

    public void setUnlimitedUsers() {
        this.maxUsers = UNLIMITED_USERS;
    }

    public boolean isUnlimitedUsers() {
        return maxUsers == UNLIMITED_USERS;
    }

    /**
     * @return true if the number of users is limited
     */
    public boolean hasMaxUsers() {
        return maxUsers > 0 && !isUnlimitedUsers();
    }

    /**
     * @return true if the account belongs to this organization
     */
    public boolean isMember(Account account) {
        return account != null && oid.equals(account.getOrganizationOID());
    }

    public OnlineStorageSubscription getOSSubscription() {
        if (osSubscription == null) {
            // All embedded columns null after loading
            osSubscription = new OnlineStorageSubscription();
        }
        return osSubscription;
    }

    public CustomFields getCustomFields() {
        if (customFields == null) {
            customFields = new CustomFields();
        }
        return customFields;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    /**
     * Adds a line to the notes, starting with the current date and time.
     */
    public void addNotesWithDate(String note) {
        notes = Account.appendNoteWithDate(notes, note);
    }

    public String getLdapDN() {
        return ldapDN;
    }

    public void setLdapDN(String ldapDN) {
        this.ldapDN = ldapDN;
    }

    public String getBasePath() {
        return basePath;
    }

    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }

    public String getColor1() {
        return color1;
    }

    public void setColor1(String color1) {
        this.color1 = color1;
    }

    public String getColor2() {
        return color2;
    }

    public void setColor2(String color2) {
        this.color2 = color2;
    }

    public String getColor3() {
        return color3;
    }

    public void setColor3(String color3) {
        this.color3 = color3;
    }

    /**
     * @return true if any of the colors of the organization is set
     */
    public boolean hasBranding() {
        return isSet(color1) || isSet(color2) || isSet(color3);
    }

    /**
     * @return the skin of the organization, as stored in its JSON data, null if none
     */
    public String getSkin() {
        return getJSONObject().optString("skin", null);
    }

    public boolean isRestrictedToDomain() {
        return restrictedToDomain;
    }

    public void setRestrictedToDomain(boolean restrictedToDomain) {
        this.restrictedToDomain = restrictedToDomain;
    }

    public Collection<String> getDomains() {
        return domains;
    }

    public void setDomains(Collection<String> domains) {
        this.domains = new ArrayList<>();
        for (String domain : domains) {
            this.domains.add(domain.trim().toLowerCase());
        }
    }

    /**
     * @return true if the domain of the email, or a domain it is a sub domain of, is a domain of
     *         the organization
     */
    public boolean isInDomainList(String email) {
        if (email == null || !email.contains("@")) {
            return false;
        }
        for (String domain : prepareDomains(email.substring(email.lastIndexOf('@') + 1))) {
            if (domains.contains(domain)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the domain in lower case and each domain it is a sub domain of, e.g. for
     *         "mail.example.com": "mail.example.com", "example.com"
     */
    public static List<String> prepareDomains(String domain) {
        List<String> result = new ArrayList<>();
        String d = domain.trim().toLowerCase();
        while (d.indexOf('.') > 0) {
            result.add(d);
            d = d.substring(d.indexOf('.') + 1);
        }
        if (result.isEmpty() && !d.isEmpty()) {
            result.add(d);
        }
        return result;
    }

    public String getJSONData() {
        return jsonData;
    }

    public JSONObject getJSONObject() {
        if (jsonData == null || jsonData.isBlank()) {
            return new JSONObject();
        }
        try {
            return new JSONObject(jsonData);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    public void setJSONObject(JSONObject json) {
        this.jsonData = json != null ? json.toString() : null;
    }

    /**
     * Replaces the collections loaded by the database with plain ones, so the organization can be
     * used and sent after its session is closed.
     */
    public void convertCollections() {
        domains = domains != null ? new ArrayList<>(domains) : new ArrayList<>();
    }

    @Override
    public void setCreatedNowBy(Account account) {
        auditFields().setCreatedNowBy(account);
    }

    @Override
    public void setModifiedNowBy(Account account) {
        auditFields().setModifiedNowBy(account);
    }

    private AuditFields auditFields() {
        if (auditFields == null) {
            auditFields = new AuditFields();
        }
        return auditFields;
    }

    private static boolean isSet(String value) {
        return value != null && !value.isBlank();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Organization && oid.equals(((Organization) obj).oid);
    }

    @Override
    public int hashCode() {
        return oid.hashCode();
    }

    @Override
    public String toString() {
        return "Organization " + name + " (" + oid + ")";
    }
}
