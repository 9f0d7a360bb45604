package de.prinonor.powerfolder.disk;

import java.io.IOException;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;

import org.cryptomator.cryptofs.CryptoFileSystem;
import org.cryptomator.cryptofs.CryptoFileSystemProperties;
import org.cryptomator.cryptofs.CryptoFileSystemProvider;
import org.cryptomator.cryptolib.api.CryptoException;
import org.cryptomator.cryptolib.api.Masterkey;
import org.cryptomator.cryptolib.api.MasterkeyLoader;
import org.cryptomator.cryptolib.common.MasterkeyFileAccess;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.util.IdGenerator;
import de.prinonor.powerfolder.util.LoginUtil;
import de.prinonor.powerfolder.util.Util;

/**
 * Encrypted storage: a folder whose directory name ends with {@link #ENCRYPTION_SUFFIX} is a vault
 * of an encrypted file system (cryptofs), unlocked with the passphrase of the setting
 * {@link ConfigurationEntry#ENCRYPTED_STORAGE_PASSPHRASE}. Opened file systems stay open and are
 * found again by their vault directory.
 */
public final class EncryptedFileSystemUtils {

    public static final String ENCRYPTION_SUFFIX = ".crypto";
    private static final String MASTERKEY_FILE = "masterkey.cryptomator";
    private static final URI KEY_ID = URI.create("masterkeyfile:" + MASTERKEY_FILE);
    private static final Map<Path, CryptoFileSystem> OPENED = new ConcurrentHashMap<>();

    private EncryptedFileSystemUtils() {
    }

    public static boolean isEncryptionActivated(Controller controller) {
        return Boolean.TRUE.equals(ConfigurationEntry.ENCRYPTED_STORAGE.getValueBoolean(controller));
    }

    /**
     * @return true if encrypted storage is on and new folders are encrypted by default.
     */
    public static boolean isEncryptionActivatedAndDefault(Controller controller) {
        return isEncryptionActivated(controller)
            && Boolean.TRUE.equals(ConfigurationEntry.ENCRYPTED_STORAGE_DEFAULT.getValueBoolean(controller));
    }

    /**
     * @return true if the Java runtime allows AES with 256 bit keys.
     * @throws NoSuchAlgorithmException
     *             if the runtime knows no AES
     */
    public static boolean checkJCEinstalled() throws NoSuchAlgorithmException {
        return Cipher.getMaxAllowedKeyLength("AES") >= 256;
    }

    /**
     * Sets a new random passphrase (stored obfuscated).
     */
    public static void setEncryptionPassphrase(Controller controller) {
        String passphrase = IdGenerator.makeId() + IdGenerator.makeId();
        ConfigurationEntry.ENCRYPTED_STORAGE_PASSPHRASE.setValue(controller,
            LoginUtil.obfuscate(passphrase.toCharArray()));
    }

    public static boolean endsWithEncryptionSuffix(Path path) {
        return path != null && path.getFileName() != null
            && path.getFileName().toString().endsWith(ENCRYPTION_SUFFIX);
    }

    /**
     * @return true if the path lies in an encrypted file system.
     */
    public static boolean isCryptoInstance(Path path) {
        return path != null && path.getFileSystem() instanceof CryptoFileSystem;
    }

    /**
     * @return the vault directory of the encrypted file system of the path.
     */
    public static Path getPhysicalStorageLocation(Path cryptoPath) {
        return ((CryptoFileSystem) cryptoPath.getFileSystem()).getPathToVault();
    }

    /**
     * @return the root of the opened encrypted file system of the vault.
     * @throws IllegalStateException
     *             if it was not opened with {@link #getEncryptedFileSystem(Controller, Path)}
     */
    public static Path getCryptoPath(Path vault) {
        FileSystem fs = OPENED.get(vault.toAbsolutePath().normalize());
        if (fs == null) {
            throw new IllegalStateException("Encrypted storage not opened: " + vault);
        }
        return fs.getPath("/");
    }

    /**
     * Opens the encrypted file system of the vault directory, creating the vault if it is new.
     *
     * @return the root of the encrypted file system.
     */
    public static Path getEncryptedFileSystem(Controller controller, Path vault) throws IOException {
        Path key = vault.toAbsolutePath().normalize();
        CryptoFileSystem open = OPENED.get(key);
        if (open != null && open.isOpen()) {
            return open.getPath("/");
        }
        char[] passphrase = LoginUtil.deobfuscate(ConfigurationEntry.ENCRYPTED_STORAGE_PASSPHRASE.getValue(controller));
        if (passphrase == null || passphrase.length == 0) {
            throw new IOException("No passphrase for encrypted storage set");
        }
        String pass = Util.toString(passphrase);
        LoginUtil.clear(passphrase);
        SecureRandom random = new SecureRandom();
        MasterkeyFileAccess keyAccess = new MasterkeyFileAccess(new byte[0], random);
        MasterkeyLoader loader = keyId -> keyAccess.load(key.resolve(MASTERKEY_FILE), pass);
        CryptoFileSystemProperties properties = CryptoFileSystemProperties.cryptoFileSystemProperties()
            .withKeyLoader(loader).build();
        try {
            Files.createDirectories(key);
            if (Files.notExists(key.resolve(MASTERKEY_FILE))) {
                try (Masterkey masterkey = Masterkey.generate(random)) {
                    keyAccess.persist(masterkey, key.resolve(MASTERKEY_FILE), pass);
                }
                CryptoFileSystemProvider.initialize(key, properties, KEY_ID);
            }
            CryptoFileSystem fs = CryptoFileSystemProvider.newFileSystem(key, properties);
            OPENED.put(key, fs);
            return fs.getPath("/");
        } catch (CryptoException e) {
            throw new IOException("Unable to open encrypted storage " + key + ": " + e.getMessage(), e);
        }
    }
}
