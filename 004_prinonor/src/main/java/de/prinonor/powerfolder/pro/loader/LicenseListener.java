package de.prinonor.powerfolder.pro.loader;

import de.prinonor.powerfolder.event.CoreListener;

/**
 * Told when the licence of the program does not allow it to run as it is.
 */
public interface LicenseListener extends CoreListener {
    void onNoLicense(LicenseKey key);

    void onLicenseExpired(LicenseKey key);

    void onSizeExceeded(LicenseKey key);

    void onTooManyNodes(LicenseKey key, LicenseKeyChecker checker);
}
