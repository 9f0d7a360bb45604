package de.prinonor.powerfolder.pro.loader;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import de.prinonor.powerfolder.Controller;

/**
 * Reads, writes and verifies licence keys; one provider is the current one.
 * <p>
 * Stand-in for the licence key verifier and generator of the maker, which this build does not
 * hold: keys are read and kept as they are, but no signature is ever verified, so every key
 * reads as not valid, and no key is created, installed or registered.
 */
public abstract class LicenseKeyManager {
    private static volatile LicenseKeyManager instance = new LicenseDefault();

    public static LicenseKeyManager getInstance() {
        return instance;
    }

    public static LicenseKeyManager current() {
        return instance;
    }

    public static LicenseKeyManager getLicenseProvider() {
        return instance;
    }

    public static void setInstance(LicenseKeyManager manager) {
        instance = manager;
    }

    /**
     * @return true if this provider can make new keys; the stand-in cannot
     */
    public boolean isKeyCreationSupported() {
        return false;
    }

    /**
     * @param encoded
     *            a key as it was handed out
     * @return the key; it is valid only if its signature could be verified
     */
    public LicenseKey parse(String encoded) {
        return new LicenseKey(encoded.trim(), verify(encoded.trim()));
    }

    public LicenseKey parseLicenseKey(String encoded) {
        return parse(encoded);
    }

    /**
     * @return the key in the file
     * @throws UncheckedIOException
     *             if the file cannot be read
     */
    public LicenseKey load(Path file) {
        try {
            return parse(Files.readString(file, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public LicenseKey loadKey(Path file) {
        return load(file);
    }

    public LicenseKey readKey(Path file) {
        return load(file);
    }

    public LicenseKey readLicenseKey(Path file) {
        return load(file);
    }

    /**
     * Writes the key as it was read.
     *
     * @throws UnsupportedOperationException
     *             for a key built here, which would have to be created
     */
    public void write(LicenseKey key, Path file) {
        if (key.getEncoded() == null) {
            throw new UnsupportedOperationException("Licence keys cannot be created here");
        }
        try {
            Files.writeString(file, key.getEncoded(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void writeLicenseKey(LicenseKey key, Path file) {
        write(key, file);
    }

    public void saveKey(LicenseKey key, Path file) {
        write(key, file);
    }

    /**
     * @return the code of a new key; the stand-in makes none and returns null
     */
    public String createLicenseCode(LicenseKey key) {
        return null;
    }

    /**
     * Installs a valid key as the licence of this server.
     *
     * @throws IllegalArgumentException
     *             if the key is not valid
     */
    public void install(LicenseKey key, Controller controller) {
        if (!key.isValid()) {
            throw new IllegalArgumentException("Licence key not valid: " + key.getStatus());
        }
    }

    /**
     * Registers a valid key with the licence service.
     *
     * @throws IllegalArgumentException
     *             if the key is not valid
     */
    public void register(LicenseKey key, Controller controller) {
        if (key == null || !key.isValid()) {
            throw new IllegalArgumentException("Licence key not valid");
        }
    }

    /**
     * @return true if the signature of the key is the maker's; without the maker's key, never
     */
    protected boolean verify(String encoded) {
        return false;
    }
}
