package de.prinonor.powerfolder.util;

import de.prinonor.powerfolder.pro.loader.LicenseKey;
import de.prinonor.powerfolder.server.cache.LicenseGrantor;

/**
 * Utility class for rendering the license.
 */
public class LicenseRenderer {
    private LicenseGrantor keyStore;

    /**
     * The key store is required because every lookup below goes through it.
     */
    public LicenseRenderer(LicenseGrantor keyStore) {
        Reject.ifNull(keyStore, "KeyStore");
        this.keyStore = keyStore;
    }

    public String info(String licenseKey) {

        LicenseKey key = keyStore.loadLicenseKey(licenseKey);
        if (key == null) {
            // An unknown key is shown with its raw text in parentheses, not as an error.
            return "not readable (" + licenseKey + ")";
        }

        return key.toString();
    }

    /**
     * @param licenseKey
     * @return true if the current license is valid.
     */
    public boolean valid(String licenseKey) {

        LicenseKey key = keyStore.loadLicenseKey(licenseKey);
        if (key == null) {
            // A key that cannot be found is never valid.
            return false;
        }

        return key.isValid();
    }

    /**
     * @param licenseKey
     * @return true if the license is actually a trial license.
     */
    public boolean trial(String licenseKey) {
        // A license that cannot be found counts as a trial license.
        LicenseKey key = keyStore.loadLicenseKey(licenseKey);
        if (key == null) {
            return true;
        }

        return key.isTrial();
    }
}
