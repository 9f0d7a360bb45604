package de.prinonor.powerfolder.pro.loader;

import java.nio.file.Path;

import de.prinonor.powerfolder.Controller;

/**
 * Loads the licence key of a program from its configuration or from a file, and keeps it in the
 * configuration (as the key was read, under "license.key").
 */
public final class LicenseKeyLoader {
    static final String CONFIG_KEY = "license.key";

    private static final LicenseKeyLoader INSTANCE = new LicenseKeyLoader();

    private LicenseKeyLoader() {
    }

    public static LicenseKeyLoader getInstance() {
        return INSTANCE;
    }

    /**
     * @return the key of the file, null if the file holds none
     */
    public LicenseKey readKey(Path file) {
        try {
            return LicenseKeyManager.getInstance().readKey(file);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Makes the key the one of the file.
     */
    public void loadFromFile(LicenseKey key, Path file) {
        LicenseKey read = readKey(file);
        if (read != null) {
            key.copyFrom(read);
        }
    }

    /**
     * Makes the key the one of the configuration, an empty key if it holds none.
     */
    public void loadFromConfig(LicenseKey key, Controller controller) {
        String encoded = controller.getConfig().getProperty(CONFIG_KEY);
        key.copyFrom(encoded != null && !encoded.isBlank()
            ? LicenseKeyManager.getInstance().parse(encoded) : new LicenseKey());
    }

    /**
     * Keeps the key in the configuration; a key built here has nothing to keep.
     */
    public void saveToConfig(LicenseKey key, Controller controller) {
        if (key.getEncoded() != null) {
            controller.getConfig().setProperty(CONFIG_KEY, key.getEncoded());
            controller.saveConfig();
        }
    }
}
