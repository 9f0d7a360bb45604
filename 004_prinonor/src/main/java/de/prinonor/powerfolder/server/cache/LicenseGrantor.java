/*
 * Creates, stores, reads and unlinks license key files kept in the server's maintenance folder. An
 * account refers to its keys by relative file names in that folder. Loading resolves such a name
 * through FileInfoFactory to a disk file and reads it with LicenseKeyManager. Creation builds a
 * LicenseKey from server config values, derives an id and a storage path, and hands it to
 * storeLicenseKey. That method writes the file, reads it back, links it to the account and has the
 * folder scan it. Removal methods only drop names from the account's list; persisting the account
 * is left to callers, for example through storeAccount.
 */
package de.prinonor.powerfolder.server.cache;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FileInfoFactory;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.pro.loader.LicenseKeyManager;
import de.prinonor.powerfolder.pro.loader.LicenseManagerFactory;
import de.prinonor.powerfolder.pro.loader.LicenseKey;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.util.IdGenerator;
import de.prinonor.powerfolder.util.PathUtils;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LicenseGrantor extends PFComponent {
    /** Date path format for license keys */
    public static final String DATE_PATH_FORMAT = "yyyy/MM/dd";
    /** Date format for license keys */
    private static final String DATE_FORMAT = "yyyy-MM-dd";
    /**
     * Filename format: "LicenseKey-[USERNAME]-[ID].key"
     */
    private static final String LICENSE_FILE_NAME = "LicenseKey-$email-$id.key";

    /**
     * Caps the number of keys loadValidLicenseKeys gathers.
     */
    private static final int MAX_KEYS = 500;
    /**
     * Folder of all license keys.
     */
    private Folder licenseFolder;
    /**
     * Set once in the constructor and read only in the branches that handle unreadable keys.
     */
    private boolean keyInvalid;

    public LicenseGrantor(Controller controller) {
        super(controller);
        // May be null; the load and find methods then log and return null or an empty list.
        licenseFolder = ServerServices.getInstance(controller).getServerFolder().getMaintenanceFolder();
        // Parse license key only
        try {
            LicenseKey
                    licenseKey = LicenseManagerFactory.getInstance(getController()).getLicenseKey();
            // True when an installed key exists but is not verified, or when reading it threw; a
            // null key leaves it false.
            keyInvalid = licenseKey != null && !licenseKey.isVerified();
        } catch (Exception e) {
            keyInvalid = true;
        }
    }

    /**
     * Loads the license key from the given file in the license key folder.
     *
     * @param licenseKeyFile
     * @return the license key or null if not found or not readable
     */
    public LicenseKey loadLicenseKey(String licenseKeyFile) {
        // A blank name is rejected by Reject before any lookup.
        Reject.ifBlank(licenseKeyFile, "licenseFileName is blank");

        if (licenseFolder == null) {
            logSevere("Unable to get license key. License key folder is null");
            return null;
        }

        // The name is taken relative to the license folder, e.g. "license_keys/LicenseKey-x.key"
        // as linked by storeLicenseKey.
        FileInfo fInfo = FileInfoFactory.lookupInstance(licenseFolder.getInfo(),
                licenseKeyFile);

        Path diskFile = fInfo.getDiskFile(getController().getFolderRepository());
        // No disk file means the name is not present in the folder.
        if (diskFile == null) {
            logFine("License key file (" + licenseKeyFile + ") not found: "
                    + fInfo);
            return null;
        }
        LicenseKey licenseKey = LicenseKeyManager.getInstance().readLicenseKey(diskFile);
        // Expired or invalid keys are still returned; only the logging differs, so callers must
        // check isValid themselves.
        if (licenseKey != null && licenseKey.getEncoded() != null) {
            if (licenseKey.isExpired() && isFiner()) {
                logFiner("License key expired (" + licenseKeyFile
                        + "): " + licenseKey);
            }
            if (licenseKey.isValid()) {
                if (isFiner()) {
                    logFiner("Found valid license key ("
                            + licenseKeyFile + "): " + licenseKey);
                }
            } else {
                if (isFiner()) {
                    logFiner("License key invalid ("
                            + licenseKeyFile + "): " + licenseKey);
                }
            }
        } else {
            if (keyInvalid) {
                logFine("License key file ("
                        + licenseKeyFile
                        + ") not readable: " + fInfo);
            } else {
                logFine("License key file ("
                        + licenseKeyFile
                        + ") not readable: " + fInfo);
            }
            // A key without encoded data is treated the same as a missing one.
            licenseKey = null;
        }
        return licenseKey;
    }

    public boolean hasValidLicense(Account account) {
        // Stops at the first valid key; an account with no readable keys yields false.
        for (LicenseKey lk : loadLicenseKeys(account)) {
            if (lk.isValid()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Loads all license keys of the account.
     *
     * @param account
     * @return the license keys of the account
     */
    public List<LicenseKey> loadLicenseKeys(Account account) {
        if (licenseFolder == null) {
            logSevere("Unable to get license key. License key/maint folder is null");
            return Collections.emptyList();
        }

        // The strings returned are the encoded key contents, not file names, which is why they are
        // parsed below rather than read from disk.
        List<String> licenseKeyFiles = findLicenseKeyFiles(account);
        if (licenseKeyFiles.isEmpty()) {
            if (isFiner()) {
                logFiner("No license key files found for: " + account);
            }
            return Collections.emptyList();
        }

        List<LicenseKey> licenseKeys = new ArrayList<>();
        for (String checkStr : licenseKeyFiles) {
            try {
                // A string that fails to parse is logged and skipped, so one bad key does not hide
                // the others.
                LicenseKey licenseKey = LicenseKeyManager.getInstance().parseLicenseKey(checkStr);
                licenseKeys.add(licenseKey);
            } catch (Exception e) {
                logWarning("Unable to read license: " + checkStr
                        + ". " + e, e);
            }
        }
        return licenseKeys;
    }

    public Collection<LicenseKey> loadValidLicenseKeys(
            LicenseKey.LicenseTypes type) {
        // Each string is looked up as a file name in the license folder through loadLicenseKey.
        Collection<String> allLicenseStrings = ServerServices.getInstance(getController()).getAccountCache().findAllLicenseKeys();
        // A set, so keys that are equal by LicenseKey's equals are kept once.
        Set<LicenseKey> keys = new HashSet<>(allLicenseStrings.size());
        int i = 0;
        for (String licenseString : allLicenseStrings) {
            LicenseKey lk = loadLicenseKey(licenseString);
            if (lk == null) {
                continue;
            }
            // A null type accepts keys of every type.
            if (lk.isValid() && (type == null || lk.getType() == type)) {
                keys.add(lk);
                // The counter rises after each accepted key and the check runs after adding, so up
                // to 501 keys are collected before the break.
                if (++i > MAX_KEYS) {
                    break;
                }
            }
        }
        return keys;
    }

    /**
     * Finds the license key files in the account for the account, includes
     * expired, invalid keys as well.
     *
     * @param account
     * @return
     */
    public List<String> findLicenseKeyFiles(Account account) {
        // A null account is rejected before the folder check.
        Reject.ifNull(account, "Account is null");
        if (licenseFolder == null) {
            logSevere("Unable to get license key. License key folder is null");
            return Collections.emptyList();
        }

        // Returns the encoded contents of every readable key file, including expired and invalid
        // keys.
        Collection<String> licenseKeyFiles = account.getLicenseKeyFiles();
        List<String> results = new ArrayList<>();
        for (String licenseKeyFile : licenseKeyFiles) {
            // Blank names are skipped rather than rejected.
            if (StringUtils.isBlank(licenseKeyFile)) {
                continue;
            }
            FileInfo fInfo = FileInfoFactory.lookupInstance(licenseFolder
                    .getInfo(), licenseKeyFile);

            Path diskFile = fInfo.getDiskFile(
                    getController().getFolderRepository());
            // Missing files are logged and skipped.
            if (diskFile == null) {
                logFine("License key file for "
                        + account.getUsername()
                        + " not found: " + fInfo.getRelativeName());
                continue;
            }
            try {
                // A RuntimeException while reading is caught per file, so the loop continues with
                // the next name.
                LicenseKey licenseKey = LicenseKeyManager.getInstance().readLicenseKey(diskFile);
                if (licenseKey != null && licenseKey.getEncoded() != null) {
                    if (licenseKey.isExpired() && isFiner()) {
                        logFiner("License key of "
                                + account.getUsername()
                                + " expired: " + fInfo.getRelativeName());
                    }
                    if (licenseKey.isValid()) {
                        if (isFiner()) {
                            logFiner("Found valid license key for "
                                    + account.getUsername() + ": " + licenseKey);
                        }
                    } else {
                        if (isFiner()) {
                            logFiner("License key for "
                                    + account.getUsername()
                                    + " invalid: " + fInfo.getRelativeName());
                        }
                    }
                } else {
                    if (keyInvalid) {
                        logFine("License key of "
                                + account.getUsername()
                                + " not readable: " + fInfo.getRelativeName());
                    } else {
                        logFine("License key of "
                                + account.getUsername()
                                + " not readable: " + fInfo.getRelativeName());
                    }
                    licenseKey = null;
                }
                if (licenseKey == null) {
                    continue;
                }
                // Only keys with non-null encoded data reach this point.
                results.add(licenseKey.getEncoded());
            } catch (RuntimeException e) {
                logWarning(account + ": Problem reading license " + licenseKeyFile
                        + ". " + e.getMessage(), e);
            }
        }
        return results;
    }

    /**
     * Stores a license key to the given file in the license key folder.
     *
     * @param account
     * @param licenseKey
     * @param storagePath
     * @return the path to the stored key file
     */
    public Path storeLicenseKey(Account account,
            LicenseKey licenseKey, String storagePath) {
        // The account may be null, as createLicenseFile passes; the key is then stored without
        // being linked.
        Reject.ifNull(licenseKey, "License key");
        Reject.ifBlank(storagePath, "Filename");
        // Strips one leading slash, so "/a.key" and "a.key" both end up at "license_keys/a.key".
        if (storagePath.startsWith("/")) {
            storagePath = storagePath.substring(1);
        }

        FileInfo license = FileInfoFactory.lookupInstance(licenseFolder.getInfo(),
                "license_keys/" + storagePath);

        // The file is placed in the license folder's directory under license_keys/.
        Path diskFile = license.getDiskFile(licenseFolder.getController().getFolderRepository());
        try {
            // Creates any missing date or trials subdirectories from buildStoragePath.
            Files.createDirectories(diskFile.getParent());
            // A valid key with encoded text is written as that text in UTF-8; any other key is
            // serialized by LicenseKeyManager.
            if (licenseKey.isValid() && !StringUtils.isBlank(licenseKey.getEncoded())) {
                OutputStream fOut;
                fOut = Files.newOutputStream(diskFile);
                OutputStreamWriter oW = new OutputStreamWriter(fOut, "UTF-8");
                oW.write(licenseKey.getEncoded());
                oW.close();
                fOut.close();
            } else {
                LicenseKeyManager.getInstance().writeLicenseKey(licenseKey, diskFile);
            }

            // Success is judged by the file existing after the write.
            if (Files.notExists(diskFile)) {
                logFine("Unable to store key for "
                        + account + ". File " + diskFile.toAbsolutePath()
                        + ". Key: "
                        + licenseKey);
                return null;
            } else {
                // Read back the stored license key
                LicenseKey lk = LicenseKeyManager.getInstance().readLicenseKey(diskFile);
                // The read-back key only changes the log message; the file stays linked even when
                // it is invalid.
                if (!lk.isValid()) {
                    logFine("INVALID license key for "
                            + account + ": " + lk
                            + " to " + license);
                } else {
                    logFine("Storing license key to "
                            + account + ": " + lk + " to " + license);
                }
                if (account != null) {
                    // The link uses the relative name, e.g.
                    // "license_keys/used/2024/01/31/LicenseKey-a.key", which loadLicenseKey
                    // resolves again.
                    account.addLicenseKeyFile(license.getRelativeName());
                }

                // Scan
                licenseFolder.scanChangedFile(license);
                // The folder is asked to scan the new file before its path is returned.
                return diskFile;
            }
        } catch (IOException e) {
            logSevere("Unable to create license key file: "
                    + licenseKey + ". " + e, e);
        }
        return null;
    }

    /**
     * Create a new license key. Configures it with account data. Expiration
     * date if enabled thru config. Maximum amount of computers/devices if set
     * in config.
     *
     * @param account
     * @param maxComputers
     * @return
     */
    public Path createLicenseKey(Account account, int maxComputers) {
        int maxDevices = 1;
        int maxStorageGB = -1;
        int validDays = -1;

        // Check storage
        maxStorageGB = ConfigurationServerEntry.REGISTER_ACCOUNT_LICENSE_MB
                .getValueInt(getController()) / 1024;

        // The configured megabytes go through integer division, e.g. 5120 MB gives 5 GB. Any value
        // under 1024 gives 0, which counts as no storage limit.
        final boolean hasMaxStorage = maxStorageGB > 0;

        // Check expiration
        validDays = ConfigurationServerEntry.REGISTER_ACCOUNT_LICENSE_DAYS
                .getValueInt(getController());

        // Pro users get unlimited storage and 31 days, but only when a storage limit is
        // configured.
        if (account.isProUser() && hasMaxStorage) {
            maxStorageGB = -1;
            validDays = 31;
        }

        // The configured device count replaces the default of 1.
        maxDevices = ConfigurationServerEntry.REGISTER_ACCOUNT_LICENSE_COMPUTERS
                .getValueInt(getController());

        // Set max devices to max license keys registered seats in
        // case account contains already a license.
        if (account.isProUser()
                && account.getAutoRenewDevices() > 0 && account.willAutoRenew()) {
            // Example: 5 auto-renew devices with maxComputers 3 gives 2 seats. With maxComputers 5
            // it gives 0, and no key is created.
            maxDevices = account.getAutoRenewDevices() - maxComputers;
        }

        // HACK for users with 999 registered devices. Reset to 1
        if (maxDevices == 999) {
            maxDevices = 1;
        }

        // Zero or negative seats mean no key; null is returned.
        if (maxDevices <= 0) {
            return null;
        }

        return createKeyForUser(account, account.getUsername(),
                    maxStorageGB, validDays, maxDevices);
    }

    private Path createKeyForUser(Account account,
                                   String email, int gb, int days, int seats) {
        // Returns null without a file when the key manager cannot create keys.
        if (!LicenseKeyManager.getInstance().isKeyCreationSupported()) {
            logFine("License key creation not supported. " + account);
            return null;
        }
        // Guards callers other than createLicenseKey that may pass no seats.
        if (seats <= 0) {
            logFine("License key creation for new user not enabled. " + account);
            return null;
        }

        LicenseKey licenseKey = new LicenseKey();
        // The random part is used both in the license id and in the file name.
        String rand = IdGenerator.makeId();
        if (licenseKey.isTrial()) {
            // Add trial extension to avoid duplicates
            rand += "TRIAL";
        }
        // Gives an id of the form "O-CS-yyyy-MM-dd-DEF-" plus the random part.
        licenseKey.setId(makeLicenseId("DEF", rand));
        // A gb of 0 or below means unlimited, recorded as not storage limited with 0 GB.
        licenseKey.setStorageLimited(gb > 0);
        licenseKey.setMaxDevices(seats);
        licenseKey.setEmail(account.getUsername());
        licenseKey.setType(LicenseKey.LicenseTypes.PRO);
        if (gb > 0) {
            licenseKey.setStorageGB(gb);
        } else {
            licenseKey.setStorageGB(0);
        }

        if (days > 0) {
            // The key becomes valid one day before now. 1*24*60*60*1000 is 86,400,000, which fits
            // in an int.
            licenseKey.setValidFrom(new Date(System.currentTimeMillis()
                    - 1 * 24 * 60 * 60 * 1000));
            // The 24L forces long arithmetic: 31 days is 2,678,400,000 ms, which is above
            // Integer.MAX_VALUE (2,147,483,647).
            licenseKey.setValidTo(new Date(System.currentTimeMillis()
                    + days * 24L * 60 * 60 * 1000));
        } else {
            // Without a positive day count the key has no validity bounds.
            licenseKey.setValidFrom(null);
            licenseKey.setValidTo(null);
        }
        // The same random part names the file, so the id and the file name share it.
        String fileOnly = buildStoragePath(licenseKey, rand);
        Path key = storeLicenseKey(account, licenseKey, fileOnly);
        return key;
    }

    public Path createLicenseKeyFor(Account account, String id) {
        int validDays;
        int maxStorageGB;
        // Check storage
        maxStorageGB = ConfigurationServerEntry.REGISTER_ACCOUNT_LICENSE_MB
                .getValueInt(getController()) / 1024;

        final boolean hasMaxStorage = maxStorageGB > 0;

        // Check expiration
        validDays = ConfigurationServerEntry.REGISTER_ACCOUNT_LICENSE_DAYS
                .getValueInt(getController());

        if (account.isProUser() && hasMaxStorage) {
            maxStorageGB = -1;
            validDays = 31;
        }
       // Same storage and day rules as createLicenseKey, but the key is built around the caller's
       // id.
       return buildLicenseKey(account, id, maxStorageGB, validDays);
    }

    public Path buildLicenseKey(Account account, String id, int maxStorageGB, int validDays) {
        if (!LicenseKeyManager.getInstance().isKeyCreationSupported()) {
            logFine("License key creation not supported. " + account);
            return null;
        }

        int maxDevices = 1;
        LicenseKey licenseKey = new LicenseKey();
        // The id becomes "N$ID-" plus the caller's id with +, / and \ removed.
        licenseKey.setId(makeKeyId(id));
        // Always a single device, whatever the config says.
        licenseKey.setStorageLimited(maxStorageGB > 0);
        licenseKey.setMaxDevices(maxDevices);
        licenseKey.setEmail(account.getUsername());
        licenseKey.setType(LicenseKey.LicenseTypes.PRO);
        if (maxStorageGB > 0) {
            licenseKey.setStorageGB(maxStorageGB);
        } else {
            licenseKey.setStorageGB(0);
        }

        if (validDays > 0) {
            licenseKey.setValidFrom(new Date(System.currentTimeMillis()
                        - 1L * 24 * 60 * 60 * 1000));
            licenseKey.setValidTo(new Date(System.currentTimeMillis()
                        + validDays * 24L * 60 * 60 * 1000));
        } else {
            licenseKey.setValidFrom(null);
            licenseKey.setValidTo(null);
        }
        // The unstripped id goes into the file name; buildStoragePath removes the unsafe
        // characters itself.
        String fileOnly = buildStoragePath(licenseKey, id);
        Path key = storeLicenseKey(account, licenseKey, fileOnly);
        return key;
    }

    public void removeTrialKeys(Account account) {
        // Iterates over a copy so entries can be removed from the account's list during the loop.
        for (String licenseKeyFile : new ArrayList<>(account.getLicenseKeyFiles())) {
            final LicenseKey licenseKey = loadLicenseKey(licenseKeyFile);
            if (licenseKey == null) {
                continue;
            }
            // Keys that cannot be loaded stay linked; only the link is removed and the file stays
            // on disk.
            if (licenseKey.isTrial()) {
                account.getLicenseKeyFiles().remove(licenseKeyFile);
                logInfo(account.getUsername() + ": removed trial license key " + licenseKey);
            }
        }
    }

    public boolean removeLicenseKeysFor(Account account, MemberInfo member) {
        boolean exclude = false;
        // A copy, because matching entries are removed from the live list inside the loop.
        Collection<String> keys = new ArrayList<>(account.getLicenseKeyFiles());
        for (Object key : keys) {
            LicenseKey licenseKey = loadLicenseKey((String) key);
            // Keys with no device list are never removed.
            if (licenseKey != null && licenseKey.getDevices() != null) {
                if (licenseKey.hasDevice(member.getId())) {
                    // Each match overwrites exclude, so the result reflects the latest removal and
                    // is false when no key names the device.
                    exclude = account.getLicenseKeyFiles().remove(key);
                }
            }
        }
        // Only the in-memory account changes here.
        return exclude;
    }

    public void removeExpiringKeys(Account account, int days, LicenseKey.LicenseTypes type) {
        // Iterates over a copy so removal from the account's list is allowed.
        for (String licenseKeyFile : new ArrayList<>(account.getLicenseKeyFiles())) {

            final LicenseKey licenseKey = loadLicenseKey(licenseKeyFile);
            // Keys that cannot be loaded, and keys with a negative day count, stay linked.
            if (licenseKey == null || licenseKey.getDaysLeft() < 0) {
                continue;
            }
            if (type == null || type == licenseKey.getType()) {
                // Removes keys with 0 to days days left. Example: with days 7, a key with 3 days
                // left is removed and one with 10 days left stays.
                if (licenseKey.getDaysLeft() <= days) {
                    logInfo(account.getUsername() + ": removed " + "expiring"
                            + " (" + licenseKey.getDaysLeft() + ")" + " license key " + licenseKey);
                    account.getLicenseKeyFiles().remove(licenseKeyFile);
                }
            }

        }
    }

    /**
     * Unlinks all keys of the type, whatever their end; keys name no product, so the product id
     * narrows nothing.
     */
    public void revokeLicenses(Account account, int productId, LicenseKey.LicenseTypes type) {
        // Integer.MAX_VALUE lifts the day limit in removeExpiringKeys; the skip of negative day
        // counts still applies.
        removeExpiringKeys(account, Integer.MAX_VALUE, type);
    }

    /**
     * Writes a key built by the caller to a new file, linked to no account (see assignLicense).
     *
     * @param keyData
     *            the key's data, none as long as the key has not been created
     * @return the key file, or null if keys cannot be created here
     */
    public Path createLicenseFile(LicenseKey licenseKey, String keyData) {
        // A blank keyData returns null just like missing key-creation support.
        if (!LicenseKeyManager.getInstance().isKeyCreationSupported()
                || StringUtils.isBlank(keyData)) {
            logFine("License key creation not supported. " + licenseKey);
            return null;
        }
        // A fresh random id names the file, and the null account leaves it unlinked until
        // assignLicense.
        return storeLicenseKey(null, licenseKey,
                buildStoragePath(licenseKey, IdGenerator.makeId()));
    }

    /**
     * Links a key file of the license folder to the account; none is linked if there is no file.
     */
    public void assignLicense(Account account, LicenseKey licenseKey, Path keyFile) {
        if (keyFile == null) {
            logFine("No license key file to assign to " + account + ": " + licenseKey);
            return;
        }
        // Links the file's name relative to the license folder, the same form storeLicenseKey
        // links.
        account.addLicenseKeyFile(
                FileInfoFactory.lookupInstance(licenseFolder, keyFile).getRelativeName());
    }

    /**
     * Stores the account, e.g. once its keys or subscription changed.
     */
    public void storeAccount(Account account) {
        // Persists through the account DAO.
        ServerServices.getInstance(getController()).getAccountDAO().store(account);
    }

    /**
     * @return the devices a key is bound to, from the node id that a client sends
     */
    public static Collection<String> toDeviceIDs(String nodeID) {
        // Returns a modifiable one-element list, e.g. "abc" gives ["abc"].
        return new ArrayList<>(Collections.singletonList(nodeID));
    }

    public static String makeKeyId(String rand) {
        // Example: "a+b/c" gives "N$ID-abc".
        rand = rand.replace("+", "").replace("/", "").replace("\\", "");
        return "N$ID-" + rand;
    }

    /**
     * Creates a license id to be used
     *
     * @param patternId
     * @param rand
     * @return the license id
     */
    public static String makeLicenseId(String patternId, String rand) {
        // A new formatter per call, since SimpleDateFormat instances are not thread-safe.
        String date = new SimpleDateFormat(DATE_FORMAT).format(new Date());
        rand = rand.replace("+", "").replace("/", "").replace("\\", "");
        // Example: pattern "DEF" and rand "x/y" give "O-CS-" plus today's date plus "-DEF-xy".
        return "O-CS-" + date + "-" + patternId + "-" + rand;
    }

    /**
     * Builds the storage path of the license key file.
     *
     * @param licenseKey
     * @param rand
     * @return
     */
    public String buildStoragePath(LicenseKey licenseKey, String rand) {
        String fileOnly = LICENSE_FILE_NAME.replace("$email",
                licenseKey.getEmail()).replace("$id", rand);
        fileOnly = PathUtils.removeInvalidFilenameChars(fileOnly);
        // Slashes are removed before any directory is added, so every directory in the result
        // comes from this method.
        fileOnly = fileOnly.replace("+", "").replace("/", "").replace("\\", "");
        fileOnly = fileOnly.replace("#", "");
        // Without date subdirectories the bare file name is returned, and trial keys are not
        // separated.
        if (!ConfigurationServerEntry.LICENSE_FILES_SUBDIRS_BY_DATE
                .getValueBoolean(getController())) {
            return fileOnly;
        }

        String datePath = new SimpleDateFormat(DATE_PATH_FORMAT).format(new Date());
        // Trial keys go into a trials subdirectory under the date.
        if (licenseKey.isTrial()) {
            fileOnly = "trials/" + fileOnly;
        }
        return "used/" + datePath + "/" + fileOnly;
    }
}
