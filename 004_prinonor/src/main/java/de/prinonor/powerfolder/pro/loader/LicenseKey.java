package de.prinonor.powerfolder.pro.loader;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * A licence key: who it is for, which edition, how many users, devices and gigabytes, and from
 * when till when it is valid. A key is valid only if its signature was verified by the
 * {@link LicenseKeyManager} it was read with; a key built here is never verified, so it licenses
 * nothing.
 */
public class LicenseKey implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The edition of a key.
     */
    public enum Type implements LicenseType, LicenseTypes {
        PRO, SERVERCL, ENTSERVER;

        /**
         * @return true for the server editions
         */
        public boolean isServer() {
            return this != PRO;
        }
    }

    /**
     * The editions under the name the licence forms use.
     */
    public interface LicenseType {
        Type PRO = Type.PRO;
        Type SERVERCL = Type.SERVERCL;

        static Type valueOf(String name) {
            return Type.valueOf(name);
        }
    }

    /**
     * The editions under the name the licence lists use.
     */
    public interface LicenseTypes {
        Type PRO = Type.PRO;
    }

    /**
     * The versions of the key format.
     */
    public enum Version {
        V1;

        public boolean isLatest() {
            return ordinal() == values().length - 1;
        }
    }

    /**
     * Whether a key may be used.
     */
    public enum Status {
        VALID, NOT_VERIFIED, NOT_YET_VALID, EXPIRED;

        public boolean isValid() {
            return this == VALID;
        }
    }

    private String id;
    private String name;
    private String owner;
    private String username;
    private String email;
    private String orderNumber;
    private String keyNumber;
    private Type type;
    private boolean trial;
    private Date validFrom;
    private Date validTill;
    private Date validTo;
    private int maxComputers;
    private int maxDevices;
    private int maxSubDevices;
    private int maxUsers;
    private int users;
    private Integer devices;
    private int licenseCount;
    private int storageGB;
    private boolean storageLimited;
    private Collection<String> deviceIDs = new ArrayList<>();
    /**
     * The key as it was read, null for a key built here.
     */
    private String encoded;
    private boolean verified;

    public LicenseKey() {
    }

    /**
     * Takes over everything of the other key.
     */
    void copyFrom(LicenseKey other) {
        this.id = other.id;
        this.name = other.name;
        this.owner = other.owner;
        this.username = other.username;
        this.email = other.email;
        this.orderNumber = other.orderNumber;
        this.keyNumber = other.keyNumber;
        this.type = other.type;
        this.trial = other.trial;
        this.validFrom = other.validFrom;
        this.validTill = other.validTill;
        this.validTo = other.validTo;
        this.maxComputers = other.maxComputers;
        this.maxDevices = other.maxDevices;
        this.maxSubDevices = other.maxSubDevices;
        this.maxUsers = other.maxUsers;
        this.users = other.users;
        this.devices = other.devices;
        this.licenseCount = other.licenseCount;
        this.storageGB = other.storageGB;
        this.storageLimited = other.storageLimited;
        this.deviceIDs = new ArrayList<>(other.deviceIDs);
        this.encoded = other.encoded;
        this.verified = other.verified;
    }

    /**
     * A key read from its encoded form.
     *
     * @param verified
     *            whether its signature was verified
     */
    LicenseKey(String encoded, boolean verified) {
        this.encoded = encoded;
        this.verified = verified;
    }

    /**
     * @return the id of the key
     */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * @return the name of the licensee
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the owner of the key
     */
    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    /**
     * @return the account the key is for
     */
    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * @return the email of the licensee
     */
    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * @return the order the key was bought with
     */
    public String getOrderNumber() {
        return orderNumber;
    }

    public void setOrderNumber(String orderNumber) {
        this.orderNumber = orderNumber;
    }

    /**
     * @return the number of the key within its order
     */
    public String getKeyNumber() {
        return keyNumber;
    }

    public void setKeyNumber(String keyNumber) {
        this.keyNumber = keyNumber;
    }

    /**
     * @return the edition
     */
    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public void setType(LicenseType type) {
        this.type = (Type) type;
    }

    public void setType(LicenseTypes type) {
        this.type = (Type) type;
    }

    /**
     * @return whether it is a trial key
     */
    public boolean isTrial() {
        return trial;
    }

    public void setTrial(boolean trial) {
        this.trial = trial;
    }

    /**
     * @return the start of the validity, null for always
     */
    public Date getValidFrom() {
        return validFrom;
    }

    public void setValidFrom(Date validFrom) {
        this.validFrom = validFrom;
    }

    /**
     * @return the end of the validity, null for never
     */
    public Date getValidTill() {
        return validTill;
    }

    public void setValidTill(Date validTill) {
        this.validTill = validTill;
    }

    /**
     * @return the end of the activation, null for never
     */
    public Date getValidTo() {
        return validTo;
    }

    public void setValidTo(Date validTo) {
        this.validTo = validTo;
    }

    /**
     * @return the computers licensed, 0 for no limit
     */
    public int getMaxComputers() {
        return maxComputers;
    }

    public void setMaxComputers(int maxComputers) {
        this.maxComputers = maxComputers;
    }

    /**
     * @return the devices licensed, 0 for no limit
     */
    public int getMaxDevices() {
        return maxDevices;
    }

    public void setMaxDevices(int maxDevices) {
        this.maxDevices = maxDevices;
    }

    /**
     * @return the sub devices (apps) per device
     */
    public int getMaxSubDevices() {
        return maxSubDevices;
    }

    public void setMaxSubDevices(int maxSubDevices) {
        this.maxSubDevices = maxSubDevices;
    }

    /**
     * @return the users licensed, 0 for no limit
     */
    public int getMaxUsers() {
        return maxUsers;
    }

    public void setMaxUsers(int maxUsers) {
        this.maxUsers = maxUsers;
    }

    /**
     * @return the users in use when the key was made
     */
    public int getUsers() {
        return users;
    }

    public void setUsers(int users) {
        this.users = users;
    }

    /**
     * @return the devices in use when the key was made
     */
    public Integer getDevices() {
        return devices;
    }

    public void setDevices(Integer devices) {
        this.devices = devices;
    }

    /**
     * @return the licences of the order
     */
    public int getLicenseCount() {
        return licenseCount;
    }

    public void setLicenseCount(int licenseCount) {
        this.licenseCount = licenseCount;
    }

    /**
     * @return the storage licensed in GB, 0 for no limit
     */
    public int getStorageGB() {
        return storageGB;
    }

    public void setStorageGB(int storageGB) {
        this.storageGB = storageGB;
    }

    /**
     * @return whether the storage is limited
     */
    public boolean isStorageLimited() {
        return storageLimited;
    }

    public void setStorageLimited(boolean storageLimited) {
        this.storageLimited = storageLimited;
    }

    /**
     * @return the ids of the devices the key is activated for
     */
    public Collection<String> getDeviceIDs() {
        return deviceIDs;
    }

    public void setDeviceIDs(Collection<String> deviceIDs) {
        this.deviceIDs = deviceIDs;
    }

    // Aliases of the fields under the names the callers use ******************

    public Type getEdition() {
        return type;
    }

    public boolean isProLicense() {
        return type == Type.PRO;
    }

    public String getKeyId() {
        return id;
    }

    public String getLicenseCode() {
        return id;
    }

    /**
     * @return the account at the licence service the key belongs to
     */
    public String getUpdateServiceUsername() {
        return username;
    }

    public int getComputers() {
        return maxComputers;
    }

    public int getAllowedComputers() {
        return maxComputers;
    }

    public int getComputerCount() {
        return maxComputers;
    }

    public void setComputers(Integer computers) {
        this.maxComputers = computers != null ? computers : 0;
    }

    public int getDeviceLimit() {
        return maxDevices;
    }

    public int getMaxNodes() {
        return maxDevices;
    }

    public boolean hasUserLimit() {
        return maxUsers > 0;
    }

    public boolean isUserLimited() {
        return hasUserLimit();
    }

    public boolean isUserBased() {
        return hasUserLimit();
    }

    public int getUserLimit() {
        return maxUsers;
    }

    public int getGbSpace() {
        return storageGB;
    }

    public void setGbSpace(int gb) {
        this.storageGB = gb;
    }

    public int getAllowedGb() {
        return storageGB;
    }

    public void setLimitStorage(boolean limited) {
        this.storageLimited = limited;
    }

    // Validity ***************************************************************

    /**
     * @return the key as it was read, null for a key built here
     */
    public String getEncoded() {
        return encoded;
    }

    /**
     * @return the key as it was read, the id for a key built here
     */
    public String getKey() {
        return encoded != null ? encoded : id;
    }

    public String getKeyText() {
        return encoded;
    }

    public String getKeyData() {
        return encoded;
    }

    /**
     * @return the version of the key format
     */
    public Version getVersion() {
        return Version.V1;
    }

    /**
     * @return true if the signature of the key was verified
     */
    public boolean isVerified() {
        return verified;
    }

    public Status getStatus() {
        if (!verified) {
            return Status.NOT_VERIFIED;
        }
        Date now = new Date();
        if (validFrom != null && validFrom.after(now)) {
            return Status.NOT_YET_VALID;
        }
        if (isExpired()) {
            return Status.EXPIRED;
        }
        return Status.VALID;
    }

    /**
     * @return true if the key is verified, has started and has not expired
     */
    public boolean isValid() {
        return getStatus().isValid();
    }

    public boolean check() {
        return isValid();
    }

    public boolean isActive() {
        return isValid();
    }

    public boolean isTest() {
        return trial;
    }

    public boolean hasExpiry() {
        return validTill != null;
    }

    public boolean isTimeLimited() {
        return hasExpiry();
    }

    public boolean isPermanent() {
        return !hasExpiry();
    }

    /**
     * @return true for a paid key that runs out and is renewed
     */
    public boolean isSubscription() {
        return hasExpiry() && !trial;
    }

    public boolean isExpired() {
        return validTill != null && validTill.before(new Date());
    }

    public Date getExpiryDate() {
        return validTill;
    }

    public Date getExpirationDate() {
        return validTill;
    }

    /**
     * @return the end of the validity in milliseconds, {@link Long#MAX_VALUE} for never
     */
    public long getValidUntil() {
        return validTill != null ? validTill.getTime() : Long.MAX_VALUE;
    }

    /**
     * @return the days till the end, negative once expired, {@link Integer#MAX_VALUE} for never
     */
    public int getDaysLeft() {
        if (validTill == null) {
            return Integer.MAX_VALUE;
        }
        long left = validTill.getTime() - System.currentTimeMillis();
        return (int) Math.floorDiv(left, TimeUnit.DAYS.toMillis(1));
    }

    /**
     * @return the days from the start to the end of the validity, negative if the end is before
     *         the start, {@link Integer#MAX_VALUE} if it never ends
     */
    public int getValidityDays() {
        if (validTill == null) {
            return Integer.MAX_VALUE;
        }
        long start = validFrom != null ? validFrom.getTime() : System.currentTimeMillis();
        return (int) TimeUnit.MILLISECONDS.toDays(validTill.getTime() - start);
    }

    public int getDaysValid() {
        return getValidityDays();
    }

    // Devices ****************************************************************

    public boolean isDeviceBound() {
        return !deviceIDs.isEmpty();
    }

    public boolean isReusable() {
        return !isDeviceBound();
    }

    public boolean hasDevice(String deviceID) {
        return deviceIDs.contains(deviceID);
    }

    public boolean isActivatedFor(String deviceID) {
        return hasDevice(deviceID);
    }

    /**
     * @return true if the key is valid and the device may still be activated with it
     */
    public boolean canActivate(String deviceID) {
        return isValid()
            && (hasDevice(deviceID) || maxDevices <= 0 || deviceIDs.size() < maxDevices);
    }

    /**
     * @return true if the key is valid and bound to no account
     */
    public boolean allowsAnonymousActivation() {
        return isValid() && username == null;
    }

    /**
     * @return a one line description of the key
     */
    public String getDetails() {
        return type + (trial ? " trial" : "") + ", " + maxUsers + " users, " + maxDevices
            + " devices, " + storageGB + " GB" + (validTill != null ? ", till " + validTill : "");
    }

    @Override
    public String toString() {
        return "LicenseKey " + id + " (" + getDetails() + ", " + getStatus() + ")";
    }
}
