package de.prinonor.powerfolder.security;

import java.io.Serializable;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.Lob;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.MapKeyJoinColumn;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.Synchronize;
import org.hibernate.annotations.Type;
import org.hibernate.annotations.TypeDef;
import org.json.JSONException;
import org.json.JSONObject;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.util.LoginUtil;
import de.prinonor.powerfolder.util.db.PermissionUserType;

/**
 * A user account: credentials, personal data, the permissions it holds (itself and through its
 * groups), its online storage, licences, devices and organization.
 * <p>
 * Emails are stored raw: the address, optionally followed by ":" and the search base of the LDAP
 * directory it came from.
 */
@Entity
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
// The SQL queries that join the permissions table are cached until a permission changes.
@Synchronize("Account_permissions")
@TypeDef(name = "permissionType", typeClass = PermissionUserType.class)
public class Account implements Serializable, Auditable {
    private static final long serialVersionUID = 1L;

    /**
     * Password prefix of accounts that log in through RADIUS.
     */
    private static final String RADIUS_TOKEN_PREFIX = "RADIUS-TOKEN:";
    private static final String ETH_ADDRESS_KEY = "ethAddress";

    @Id
    private String oid;
    private String username;
    private String password;
    private String firstname;
    private String surname;
    private String title;
    private String telephone;
    private String language;
    @Lob
    private String notes;
    @Temporal(TemporalType.TIMESTAMP)
    private Date registerDate;
    @Temporal(TemporalType.TIMESTAMP)
    private Date activationDate;
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastLoginDate;
    @ManyToOne
    private MemberInfo lastLoginFrom;
    @ManyToOne
    @JoinColumn(name = "serverInfo_id")
    private ServerInfo server;
    private boolean serverStatic;
    private boolean proUser;
    /**
     * The folders the account may create, null for no limit.
     */
    private Integer maxFolders;
    private int autoRenewDevices;
    @Temporal(TemporalType.TIMESTAMP)
    private Date autoRenewTill;
    private String organizationOID;
    private String basePath;
    private String ldapDN;
    private String shibbolethPersistentID;
    private String otp;
    private String twoFactorAuthenticationToken;
    private String encodedRecoveryPhrase;
    private int agreedToSVersion;
    private boolean sendEmail = true;
    @ManyToOne
    private FolderInfo defaultSynchronizedFolder;
    /**
     * Set while the sync of the charged folders is disabled, e.g. over quota or expired.
     */
    private boolean syncDisabled;
    @Lob
    private String jsonData;

    @Embedded
    private OnlineStorageSubscription osSubscription = new OnlineStorageSubscription();
    @Embedded
    private CustomFields customFields = new CustomFields();
    @Embedded
    private AuditFields auditFields = new AuditFields();

    @ElementCollection(fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    @CollectionTable(name = "Account_emails", joinColumns = @JoinColumn(name = "Account_oid"))
    @Column(name = "element")
    private List<String> emails = new ArrayList<>();
    @ElementCollection(fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    @CollectionTable(name = "Account_permissions", joinColumns = @JoinColumn(name = "Account_oid"))
    @Column(name = "element")
    @Type(type = "permissionType")
    private Collection<Permission> permissions = new LinkedHashSet<>();
    @ManyToMany(fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    @JoinTable(name = "Account_Groups", joinColumns = @JoinColumn(name = "Account_oid"),
        inverseJoinColumns = @JoinColumn(name = "AGroup_oid"))
    private Collection<Group> groups = new LinkedHashSet<>();
    @ManyToMany(fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    @JoinTable(name = "Account_devices", joinColumns = @JoinColumn(name = "Account_oid"))
    private Collection<MemberInfo> devices = new LinkedHashSet<>();
    @ElementCollection(fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    @CollectionTable(name = "Account_licenseKeyFileList", joinColumns = @JoinColumn(name = "Account_oid"))
    @Column(name = "element")
    private List<String> licenseKeyFileList = new ArrayList<>();
    @ElementCollection(fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    @CollectionTable(name = "Account_tokens", joinColumns = @JoinColumn(name = "Account_oid"))
    @MapKeyJoinColumn(name = "serviceInfo_id")
    @Column(name = "element")
    private Map<ServerInfo, String> tokens = new HashMap<>();

    /**
     * A new account with a new OID, registered now.
     */
    public Account() {
        this(UUID.randomUUID().toString());
    }

    /**
     * A new account with that OID, registered now.
     */
    public Account(String oid) {
        this.oid = oid;
        this.registerDate = new Date();
    }

    // Identity and personal data *********************************************

    public String getOID() {
        return oid;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * @return first name and surname, the username if neither is set
     */
    public String getDisplayName() {
        String name = ((firstname != null ? firstname.trim() : "") + " "
            + (surname != null ? surname.trim() : "")).trim();
        return name.isEmpty() ? username : name;
    }

    public String getFirstname() {
        return firstname;
    }

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public String getSurname() {
        return surname;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTelephone() {
        return telephone;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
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
        notes = appendNoteWithDate(notes, note);
    }

    static String appendNoteWithDate(String notes, String note) {
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()) + ": " + note;
        return notes == null || notes.isBlank() ? line : notes + "\n" + line;
    }

    public String getCustom1() {
        return customFields().getCustom1();
    }

    public void setCustom1(String custom1) {
        customFields().setCustom1(custom1);
    }

    public String getCustom2() {
        return customFields().getCustom2();
    }

    public void setCustom2(String custom2) {
        customFields().setCustom2(custom2);
    }

    public String getCustom3() {
        return customFields().getCustom3();
    }

    public void setCustom3(String custom3) {
        customFields().setCustom3(custom3);
    }

    private CustomFields customFields() {
        if (customFields == null) {
            customFields = new CustomFields();
        }
        return customFields;
    }

    public boolean isSendEmail() {
        return sendEmail;
    }

    public void setSendEmail(boolean sendEmail) {
        this.sendEmail = sendEmail;
    }

    public int getAgreedToSVersion() {
        return agreedToSVersion;
    }

    public void setAgreedToSVersion(int agreedToSVersion) {
        this.agreedToSVersion = agreedToSVersion;
    }

    public void setETHAddress(String ethAddress) {
        put(ETH_ADDRESS_KEY, ethAddress);
    }

    public AccountInfo createInfo() {
        return new AccountInfo(oid, username, getDisplayName());
    }

    // Emails *****************************************************************

    /**
     * @return the email addresses, without their LDAP search base
     */
    public List<String> getEmails() {
        List<String> result = new ArrayList<>(emails.size());
        for (String raw : emails) {
            result.add(stripFlags(raw));
        }
        return result;
    }

    /**
     * @return the emails as stored: address, optionally with ":" and its LDAP search base
     */
    public List<String> getRawEmails() {
        return emails;
    }

    /**
     * @return the first email address, the username if there is none
     */
    public String getEmail() {
        return emails.isEmpty() ? username : stripFlags(emails.get(0));
    }

    /**
     * @return true if the address was added, false if the account already has it
     */
    public boolean addEmail(String email) {
        return addRawEmail(email, null, false);
    }

    /**
     * Adds an address that was read from the LDAP directory with the given search base.
     *
     * @return true if the address was added or its search base changed
     */
    public boolean addEmail(String email, String ldapSearchBase) {
        return addRawEmail(email, ldapSearchBase, false);
    }

    /**
     * Adds the address as first email, or moves it to the first place.
     *
     * @return true if the emails changed
     */
    public boolean addEmailAsFirst(String email) {
        return addRawEmail(email, null, true);
    }

    private boolean addRawEmail(String email, String ldapSearchBase, boolean first) {
        if (email == null || email.isBlank()) {
            return false;
        }
        String address = email.trim().toLowerCase();
        int index = indexOfEmail(address);
        String raw = ldapSearchBase != null ? address + ':' + ldapSearchBase
            : index >= 0 ? emails.get(index) : address;
        if (index >= 0) {
            if (emails.get(index).equals(raw) && (!first || index == 0)) {
                return false;
            }
            emails.remove(index);
        }
        if (first) {
            emails.add(0, raw);
        } else {
            emails.add(index >= 0 ? index : emails.size(), raw);
        }
        return true;
    }

    public void removeEmail(String email) {
        if (email != null) {
            int index = indexOfEmail(email.trim().toLowerCase());
            if (index >= 0) {
                emails.remove(index);
            }
        }
    }

    public void clearEmails() {
        emails.clear();
    }

    /**
     * Removes the emails that came from the LDAP directory with that search base and are no longer
     * among the given ones.
     *
     * @return true if an email was removed
     */
    public boolean removeNonExistingLdapEmails(List<String> ldapEmails, String ldapSearchBase) {
        Collection<String> existing = new LinkedHashSet<>();
        for (String email : ldapEmails) {
            existing.add(email.trim().toLowerCase());
        }
        boolean removed = false;
        Iterator<String> it = emails.iterator();
        while (it.hasNext()) {
            String raw = it.next();
            if (raw.endsWith(':' + ldapSearchBase) && !existing.contains(stripFlags(raw))) {
                it.remove();
                removed = true;
            }
        }
        return removed;
    }

    private int indexOfEmail(String address) {
        for (int i = 0; i < emails.size(); i++) {
            if (stripFlags(emails.get(i)).equalsIgnoreCase(address)) {
                return i;
            }
        }
        return -1;
    }

    private static String stripFlags(String raw) {
        int colon = raw.indexOf(':');
        return colon >= 0 ? raw.substring(0, colon) : raw;
    }

    // Credentials ************************************************************

    /**
     * @return the salted hash of the password, or the token of an external login
     */
    public String getPassword() {
        return password;
    }

    /**
     * Stores the salted hash of the password.
     */
    public void setPasswordSalted(String plainPassword) {
        this.password = LoginUtil.hashAndSalt(plainPassword);
    }

    /**
     * Stores a token of an external login as it is, after its prefix.
     */
    public void setPasswordPlain(String prefix, String token) {
        this.password = prefix + token;
    }

    public boolean passwordMatches(char[] plainPassword) {
        return LoginUtil.matches(plainPassword, password);
    }

    public void setEncodedRecoveryPhrase(String encodedRecoveryPhrase) {
        this.encodedRecoveryPhrase = encodedRecoveryPhrase;
    }

    public boolean recoveryPhraseMatches(char[] phrase) {
        return LoginUtil.matches(phrase, encodedRecoveryPhrase);
    }

    public String getTwoFactorAuthenticationToken() {
        return twoFactorAuthenticationToken;
    }

    public void setTwoFactorAuthenticationToken(String twoFactorAuthenticationToken) {
        this.twoFactorAuthenticationToken = twoFactorAuthenticationToken;
    }

    public boolean hasTwoFactorAuthenticationToken() {
        return twoFactorAuthenticationToken != null && !twoFactorAuthenticationToken.isBlank();
    }

    /**
     * Creates a new one time password of six digits.
     *
     * @return the one time password
     */
    public String generateAndSetOTP() {
        otp = String.format("%06d", new SecureRandom().nextInt(1000000));
        return otp;
    }

    public String getOTP() {
        return otp;
    }

    public void invalidateOTP() {
        otp = null;
    }

    public String getLdapDN() {
        return ldapDN;
    }

    public void setLdapDN(String ldapDN) {
        this.ldapDN = ldapDN;
    }

    public String getShibbolethPersistentID() {
        return shibbolethPersistentID;
    }

    public void setShibbolethPersistentID(String shibbolethPersistentID) {
        this.shibbolethPersistentID = shibbolethPersistentID;
    }

    public boolean authByLDAP() {
        return ldapDN != null && !ldapDN.isBlank();
    }

    public boolean authByShibboleth() {
        return !authByLDAP() && shibbolethPersistentID != null && !shibbolethPersistentID.isBlank();
    }

    public boolean authByRADIUS() {
        return !authByLDAP() && !authByShibboleth() && password != null
            && password.startsWith(RADIUS_TOKEN_PREFIX);
    }

    public boolean authByDatabase() {
        return !authByLDAP() && !authByShibboleth() && !authByRADIUS();
    }

    /**
     * @return how the account logs in: "LDAP", "Shibboleth", "RADIUS" or "Database"
     */
    public String getAuthType() {
        if (authByLDAP()) {
            return "LDAP";
        } else if (authByShibboleth()) {
            return "Shibboleth";
        } else if (authByRADIUS()) {
            return "RADIUS";
        }
        return "Database";
    }

    // Dates and state ********************************************************

    public Date getRegisterDate() {
        return registerDate;
    }

    public void setRegisterDate(Date registerDate) {
        this.registerDate = registerDate;
    }

    public int getDaysSinceRegistration() {
        if (registerDate == null) {
            return 0;
        }
        return (int) TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - registerDate.getTime());
    }

    /**
     * @return when the account was verified, null while it is not
     */
    public Date getActivationDate() {
        return activationDate;
    }

    public void setActivationDate(Date activationDate) {
        this.activationDate = activationDate;
    }

    public Date getLastLoginDate() {
        return lastLoginDate;
    }

    public void touchLogin() {
        lastLoginDate = new Date();
    }

    public MemberInfo getLastLoginFrom() {
        return lastLoginFrom;
    }

    /**
     * @return true if the value changed
     */
    public boolean setLastLoginFrom(MemberInfo lastLoginFrom) {
        boolean changed = !sameId(this.lastLoginFrom, lastLoginFrom);
        this.lastLoginFrom = lastLoginFrom;
        return changed;
    }

    /**
     * @return true if this is a real account with a username (not the empty one of a failed login);
     *         an account not yet activated or with expired storage is still one
     */
    public boolean isValid() {
        return username != null && !username.isBlank();
    }

    /**
     * Takes the account out of any disabled state of its online storage and enables the sync of
     * its folders.
     */
    public void enable(Controller controller) {
        OnlineStorageSubscription os = getOSSubscription();
        os.setDisabledExpirationDate(null);
        os.setDisabledUsageDate(null);
        os.setWarnedExpirationDate(null);
        os.setWarnedUsageDate(null);
        enableSync(controller);
    }

    /**
     * @return the number of folders whose sync was enabled, 0 if it was not disabled
     */
    public int enableSync(Controller controller) {
        if (!syncDisabled) {
            return 0;
        }
        syncDisabled = false;
        return getFoldersCharged().size();
    }

    public void disableSync(Controller controller) {
        syncDisabled = true;
    }

    // Server and storage *****************************************************

    /**
     * @return the server this account is hosted on, null if none
     */
    public ServerInfo getServer() {
        return server;
    }

    public void setServer(ServerInfo server) {
        this.server = server;
    }

    public boolean isServerStatic() {
        return serverStatic;
    }

    public void setServerStatic(boolean serverStatic) {
        this.serverStatic = serverStatic;
    }

    /**
     * @return true if the account is hosted by a federated service, not by this cluster
     */
    public boolean isFederatedAccount() {
        return server != null && server.isFederatedService();
    }

    public String getBasePath() {
        return basePath;
    }

    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }

    public OnlineStorageSubscription getOSSubscription() {
        if (osSubscription == null) {
            // All embedded columns null after loading
            osSubscription = new OnlineStorageSubscription();
        }
        return osSubscription;
    }

    // Licences and limits ****************************************************

    public boolean isProUser() {
        return proUser;
    }

    /**
     * @param devices
     *            the devices of the licence that renews
     * @param till
     *            the end of the renewal, null for no end
     * @param proUser
     *            whether the account is a pro user
     */
    public void setAutoRenew(int devices, Date till, boolean proUser) {
        this.autoRenewDevices = devices;
        this.autoRenewTill = till;
        this.proUser = proUser;
    }

    public int getAutoRenewDevices() {
        return autoRenewDevices;
    }

    public Date getAutoRenewTill() {
        return autoRenewTill;
    }

    /**
     * @return true if the licence renews for devices and the renewal has not ended
     */
    public boolean willAutoRenew() {
        return autoRenewDevices > 0 && (autoRenewTill == null || autoRenewTill.after(new Date()));
    }

    public List<String> getLicenseKeyFiles() {
        return licenseKeyFileList;
    }

    public void addLicenseKeyFile(String relativeName) {
        if (!licenseKeyFileList.contains(relativeName)) {
            licenseKeyFileList.add(relativeName);
        }
    }

    /**
     * @return the folders the account may create, null (or negative) for no limit
     */
    public Integer getMaxFolders() {
        return maxFolders;
    }

    public void setMaxFolders(Integer maxFolders) {
        this.maxFolders = maxFolders;
    }

    public void setMaxFoldersUnlimited() {
        this.maxFolders = null;
    }

    public boolean isMaxFoldersUnlimited() {
        return maxFolders == null || maxFolders < 0;
    }

    // Devices and tokens *****************************************************

    public Collection<MemberInfo> getDevices() {
        return devices;
    }

    /**
     * @return true if the device was added
     */
    public boolean addDevice(MemberInfo device) {
        for (MemberInfo known : devices) {
            if (sameId(known, device)) {
                return false;
            }
        }
        return devices.add(device);
    }

    /**
     * @return true if the device was removed
     */
    public boolean removeDevice(MemberInfo device) {
        return devices.removeIf(known -> sameId(known, device));
    }

    /**
     * @return the access tokens of this account at other services, by service (a copy)
     */
    public Map<ServerInfo, String> getTokens() {
        return new HashMap<>(tokens);
    }

    /**
     * @return the access token at that service, null if none
     */
    public String getToken(ServerInfo service) {
        for (Map.Entry<ServerInfo, String> entry : tokens.entrySet()) {
            if (sameId(entry.getKey(), service)) {
                return entry.getValue();
            }
        }
        return null;
    }

    public void setToken(ServerInfo service, String token) {
        removeToken(service);
        tokens.put(service, token);
    }

    public void removeToken(ServerInfo service) {
        tokens.keySet().removeIf(known -> sameId(known, service));
    }

    // Organization ***********************************************************

    public String getOrganizationOID() {
        return organizationOID;
    }

    public void setOrganizationOID(String organizationOID) {
        this.organizationOID = organizationOID;
    }

    public boolean isMemberOfOrganization() {
        return organizationOID != null && !organizationOID.isBlank();
    }

    public boolean isAdminOfAnyOrganization() {
        for (Permission permission : permissions) {
            if (permission instanceof OrganizationAdminPermission) {
                return true;
            }
        }
        return false;
    }

    public boolean isAdminOfOwnOrganization() {
        return isMemberOfOrganization()
            && permissions.contains(new OrganizationAdminPermission(organizationOID));
    }

    // Groups *****************************************************************

    public Collection<Group> getGroups() {
        return groups;
    }

    public void addGroup(Group group) {
        if (!groups.contains(group)) {
            groups.add(group);
        }
    }

    public void removeGroup(Group... removeGroups) {
        for (Group group : removeGroups) {
            groups.remove(group);
        }
    }

    // Permissions ************************************************************

    /**
     * @return the permissions granted to the account itself, not those of its groups
     */
    public Collection<Permission> getPermissions() {
        return permissions;
    }

    /**
     * Grants the permissions. A folder permission replaces the one held on that folder.
     */
    public void grant(Permission... newPermissions) {
        for (Permission permission : newPermissions) {
            if (permission == null) {
                continue;
            }
            if (permission instanceof FolderPermission) {
                revokeAllFolderPermission(((FolderPermission) permission).getFolder());
            }
            permissions.add(permission);
        }
    }

    public void revoke(Permission... revokePermissions) {
        for (Permission permission : revokePermissions) {
            permissions.remove(permission);
        }
    }

    /**
     * Revokes every permission the account itself holds on the folder.
     */
    public void revokeAllFolderPermission(FolderInfo folder) {
        permissions.removeIf(permission -> permission instanceof FolderPermission
            && ((FolderPermission) permission).getFolder().id.equals(folder.id));
    }

    /**
     * Revokes every folder permission the account itself holds.
     */
    public void revokeAllFolderPermission() {
        permissions.removeIf(permission -> permission instanceof FolderPermission);
    }

    /**
     * @return true if the account, or one of its groups, holds a permission that is or implies
     *         the given one
     */
    public boolean hasPermission(Permission permission) {
        if (permission == null) {
            return false;
        }
        for (Permission held : permissions) {
            if (held.equals(permission) || held.implies(permission)) {
                return true;
            }
        }
        for (Group group : groups) {
            if (group.hasPermission(permission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the highest permission the account or its groups hold on the folder, null if none
     */
    public FolderPermission getPermissionFor(FolderInfo folder) {
        FolderPermission best = null;
        for (Permission permission : permissions) {
            if (permission instanceof FolderPermission) {
                best = higher(best, (FolderPermission) permission, folder);
            }
        }
        for (Group group : groups) {
            best = higher(best, group.getPermissionFor(folder), folder);
        }
        return best;
    }

    private static FolderPermission higher(FolderPermission best, FolderPermission candidate,
        FolderInfo folder)
    {
        if (candidate == null || !candidate.getFolder().id.equals(folder.id)) {
            return best;
        }
        return best == null || candidate.getMode().compareTo(best.getMode()) > 0 ? candidate : best;
    }

    /**
     * @return the highest mode the account has on the folder, granted or implied
     */
    public AccessMode getAllowedAccess(FolderInfo folder) {
        AccessMode[] modes = AccessMode.values();
        for (int i = modes.length - 1; i > 0; i--) {
            if (hasPermission(FolderPermission.get(folder, modes[i]))) {
                return modes[i];
            }
        }
        return AccessMode.NO_ACCESS;
    }

    public boolean hasReadPermissions(FolderInfo folder) {
        return hasPermission(FolderPermission.read(folder));
    }

    public boolean hasReadWritePermissions(FolderInfo folder) {
        return hasPermission(FolderPermission.readWrite(folder));
    }

    public boolean hasWritePermissions(FolderInfo folder) {
        return hasReadWritePermissions(folder);
    }

    public boolean hasAdminPermission(FolderInfo folder) {
        return hasPermission(FolderPermission.admin(folder));
    }

    public boolean hasOwnerPermission(FolderInfo folder) {
        return hasPermission(FolderPermission.owner(folder));
    }

    /**
     * @return true if the account may not create folders, so gets the limited permission when
     *         invited
     */
    public boolean isLimitedUser() {
        return !hasPermission(FolderCreatePermission.INSTANCE);
    }

    /**
     * @return the folders the account or its groups have a permission on
     */
    public Collection<FolderInfo> getFolders() {
        Map<String, FolderInfo> folders = new java.util.LinkedHashMap<>();
        for (Permission permission : permissions) {
            if (permission instanceof FolderPermission) {
                FolderInfo folder = ((FolderPermission) permission).getFolder();
                folders.putIfAbsent(folder.id, folder);
            }
        }
        for (Group group : groups) {
            for (FolderInfo folder : group.getFolders()) {
                folders.putIfAbsent(folder.id, folder);
            }
        }
        return new ArrayList<>(folders.values());
    }

    /**
     * @return the folders the account owns, which count against its storage
     */
    public Collection<FolderInfo> getFoldersCharged() {
        Collection<FolderInfo> charged = new ArrayList<>();
        for (Permission permission : permissions) {
            if (permission instanceof FolderOwnerPermission) {
                charged.add(((FolderPermission) permission).getFolder());
            }
        }
        return charged;
    }

    public FolderInfo getDefaultSynchronizedFolder() {
        return defaultSynchronizedFolder;
    }

    public void setDefaultSynchronizedFolder(FolderInfo defaultSynchronizedFolder) {
        this.defaultSynchronizedFolder = defaultSynchronizedFolder;
    }

    /**
     * @return the folder of the personal files of the account (the one synchronized by default),
     *         null if none
     */
    public FolderInfo getFolderPersonalFiles() {
        return defaultSynchronizedFolder;
    }

    /**
     * Takes over the emails, permissions, groups, devices, licences and tokens of the other
     * accounts.
     */
    public void mergeAccounts(Account... others) {
        for (Account other : others) {
            if (other == null || other == this) {
                continue;
            }
            for (String raw : other.emails) {
                if (indexOfEmail(stripFlags(raw)) < 0) {
                    emails.add(raw);
                }
            }
            addEmail(other.username);
            for (Permission permission : other.permissions) {
                if (permission instanceof FolderPermission) {
                    FolderPermission mine = getPermissionFor(((FolderPermission) permission).getFolder());
                    if (mine != null && mine.implies(permission)) {
                        continue;
                    }
                }
                grant(permission);
            }
            for (Group group : other.groups) {
                addGroup(group);
            }
            for (MemberInfo device : other.devices) {
                addDevice(device);
            }
            for (String key : other.licenseKeyFileList) {
                addLicenseKeyFile(key);
            }
            for (Map.Entry<ServerInfo, String> token : other.tokens.entrySet()) {
                if (getToken(token.getKey()) == null) {
                    tokens.put(token.getKey(), token.getValue());
                }
            }
            addNotesWithDate("Merged account " + other.username);
        }
    }

    // JSON data **************************************************************

    public String getJSONData() {
        return jsonData;
    }

    public void setJSONData(String jsonData) {
        this.jsonData = jsonData;
    }

    /**
     * @return the JSON data parsed (a copy), empty if there is none
     */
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
     * Sets one value of the JSON data.
     */
    public void put(String key, Object value) {
        JSONObject json = getJSONObject();
        json.put(key, value);
        setJSONObject(json);
    }

    // Misc *******************************************************************

    /**
     * Replaces the collections loaded by the database with plain ones, so the account can be used
     * and sent after its session is closed.
     */
    public void convertCollections() {
        emails = emails != null ? new ArrayList<>(emails) : new ArrayList<>();
        permissions = permissions != null ? new LinkedHashSet<>(permissions) : new LinkedHashSet<>();
        groups = groups != null ? new LinkedHashSet<>(groups) : new LinkedHashSet<>();
        for (Group group : groups) {
            group.convertCollections();
        }
        devices = devices != null ? new LinkedHashSet<>(devices) : new LinkedHashSet<>();
        licenseKeyFileList = licenseKeyFileList != null ? new ArrayList<>(licenseKeyFileList) : new ArrayList<>();
        tokens = tokens != null ? new HashMap<>(tokens) : new HashMap<>();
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

    private static boolean sameId(MemberInfo a, MemberInfo b) {
        return a == b || (a != null && b != null && a.getId().equals(b.getId()));
    }

    private static boolean sameId(ServerInfo a, ServerInfo b) {
        return a == b || (a != null && b != null && a.getId().equals(b.getId()));
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Account && oid.equals(((Account) obj).oid);
    }

    @Override
    public int hashCode() {
        return oid.hashCode();
    }

    @Override
    public String toString() {
        return "Account '" + username + "'";
    }
}
