package de.prinonor.powerfolder.pro.loader;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.logging.Level;
import java.util.logging.Logger;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.plugin.AbstractPFPlugin;
import de.prinonor.powerfolder.pro.ui.loader.ActivationModel;

/**
 * The licence of this server: the best key found among the licence key files (*.key, *.txt) of
 * the working directory that its filter accepts. Only a valid key - one whose signature the
 * {@link LicenseKeyManager} verified, that has started and not expired - licenses the server.
 */
public class LicenseManagerFactory extends AbstractPFPlugin {
    private static final Logger LOG = Logger.getLogger(LicenseManagerFactory.class.getName());
    private static final String KEY_FILE = "license.key";

    /**
     * The licence manager last activated, as a snapshot.
     */
    public static volatile LicenseManagerFactory activeLicenseManager;

    /**
     * Decides which keys may license this server. The default accepts valid keys of a server
     * edition.
     */
    public static class LicenseFilter {
        private final LicenseManagerFactory factory;

        public LicenseFilter(LicenseManagerFactory factory) {
            this.factory = factory;
        }

        public boolean accept(LicenseKey key) {
            return key != null && key.isValid() && key.getType() != null
                && key.getType().isServer() && factory != null;
        }
    }

    /**
     * Keeps the licence key in its file.
     */
    public class LicenseStorage {
        /**
         * Writes the current key to the licence key file of the working directory.
         */
        public void save() {
            LicenseKey key = licenseKey;
            if (key != null) {
                LicenseKeyManager.getInstance().write(key, Paths.get(KEY_FILE));
            }
        }
    }

    private volatile LicenseKey licenseKey;
    private volatile LicenseFilter licenseFilter = new LicenseFilter(this);
    private volatile boolean enabled = true;
    private volatile boolean checkEnabled;
    private volatile boolean modified;
    private final LicenseStorage storage = new LicenseStorage();
    private ActivationModel activationModel;

    public LicenseManagerFactory(Controller controller) {
        super(controller);
    }

    /**
     * @return the licence manager of the controller, null if it has none
     */
    public static LicenseManagerFactory getInstance(Controller controller) {
        return (LicenseManagerFactory) findPluginByClass(controller, LicenseManagerFactory.class);
    }

    public static LicenseManagerFactory forController(Controller controller) {
        return getInstance(controller);
    }

    public static LicenseManagerFactory getLicenseManager(Controller controller) {
        return getInstance(controller);
    }

    @Override
    public String getName() {
        return "License";
    }

    @Override
    public String getDescription() {
        return "The licence of the server";
    }

    @Override
    public void start() {
        load();
    }

    @Override
    public void stop() {
        // Nothing runs in the background
    }

    /**
     * Loads the best accepted key of the licence key files, unless licence management is disabled.
     */
    public synchronized void load() {
        if (!enabled) {
            // Licence management is off while the server starts its services
            return;
        }
        LicenseKey best = null;
        try (DirectoryStream<Path> files = Files.newDirectoryStream(Paths.get("."),
            file -> Files.isRegularFile(file) && (file.toString().endsWith(".key")
                || file.toString().endsWith(".txt"))))
        {
            for (Path file : files) {
                LicenseKey key = readKey(file);
                if (isAcceptable(key) && (best == null || key.getValidUntil() > best.getValidUntil())) {
                    best = key;
                }
            }
        } catch (IOException e) {
            LOG.log(Level.WARNING, "Unable to search licence key files. " + e);
        }
        setLicenseKey(best);
    }

    private static LicenseKey readKey(Path file) {
        try {
            return LicenseKeyManager.getInstance().readKey(file);
        } catch (UncheckedIOException | IllegalArgumentException e) {
            LOG.log(Level.FINE, "Unable to read licence key file " + file + ". " + e);
            return null;
        }
    }

    /**
     * Loads the licence again.
     */
    public void reload() {
        load();
    }

    /**
     * Loads the licence again.
     *
     * @return true if the server has a valid licence now
     */
    public boolean refreshLicense() {
        load();
        return hasValidLicense();
    }

    private void setLicenseKey(LicenseKey key) {
        LicenseKey old = licenseKey;
        modified |= old == null ? key != null : !old.equals(key);
        licenseKey = key;
        LicenseLimits.maxProUsers = key != null ? key.getUserLimit() : 0;
    }

    /**
     * @return a manager holding the current key, independent of later loads
     */
    public LicenseManagerFactory snapshot() {
        LicenseManagerFactory copy = new LicenseManagerFactory(getController());
        copy.licenseKey = licenseKey;
        copy.licenseFilter = licenseFilter;
        copy.enabled = enabled;
        copy.checkEnabled = checkEnabled;
        return copy;
    }

    /**
     * @return the licence key, null if none was accepted
     */
    public LicenseKey getLicenseKey() {
        return licenseKey;
    }

    /**
     * @return the licence key of this server (keys of a server edition only are accepted)
     */
    public LicenseKey getServerLicenseKey() {
        return licenseKey;
    }

    public LicenseKey getLicense() {
        return licenseKey;
    }

    public boolean hasLicenseKey() {
        return licenseKey != null;
    }

    /**
     * @return true if a licence key that is no trial was accepted
     */
    public boolean hasLicense() {
        return licenseKey != null && !licenseKey.isTrial();
    }

    /**
     * @return true if a trial key was accepted
     */
    public boolean hasTrial() {
        return licenseKey != null && licenseKey.isTrial();
    }

    public boolean hasValidLicense() {
        return licenseKey != null && licenseKey.isValid();
    }

    /**
     * @return true if the server is licensed: it has a valid key
     */
    public boolean isValid() {
        return hasValidLicense();
    }

    public boolean isActivated() {
        return hasValidLicense();
    }

    /**
     * @return true if the valid key is of the enterprise server edition
     */
    public boolean isEnterprise() {
        return hasValidLicense() && licenseKey.getType() == LicenseKey.Type.ENTSERVER;
    }

    /**
     * @return true if the key changed since this manager was created
     */
    public boolean isModified() {
        return modified;
    }

    public boolean isAcceptable(LicenseKey key) {
        return licenseFilter.accept(key);
    }

    public void setLicenseFilter(LicenseFilter licenseFilter) {
        this.licenseFilter = licenseFilter;
    }

    /**
     * @return the users the licence allows, 0 without licence
     */
    public int getMaxUsers() {
        return hasValidLicense() ? licenseKey.getUserLimit() : 0;
    }

    public int getMaxAccounts() {
        return getMaxUsers();
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setCheckEnabled(boolean checkEnabled) {
        this.checkEnabled = checkEnabled;
    }

    public LicenseStorage getStorage() {
        return storage;
    }

    public synchronized ActivationModel getActivationModel() {
        if (activationModel == null) {
            activationModel = new ActivationModel(this);
        }
        return activationModel;
    }
}
