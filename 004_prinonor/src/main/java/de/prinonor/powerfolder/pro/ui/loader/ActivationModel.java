package de.prinonor.powerfolder.pro.ui.loader;

import de.prinonor.powerfolder.pro.loader.LicenseKey;
import de.prinonor.powerfolder.pro.loader.LicenseKeyManager;
import de.prinonor.powerfolder.pro.loader.LicenseManagerFactory;

/**
 * The state of the activation of a licence: the licence manager it activates for.
 */
public class ActivationModel {
    private final LicenseManagerFactory licenseManager;

    public ActivationModel(LicenseManagerFactory licenseManager) {
        this.licenseManager = licenseManager;
    }

    public LicenseManagerFactory getLicenseManager() {
        return licenseManager;
    }

    /**
     * @param keyContent
     *            a licence key as it was handed out
     * @return true if the key is valid and the licence manager accepts it
     */
    public boolean isActivatable(String keyContent) {
        LicenseKey key = LicenseKeyManager.getInstance().parse(keyContent);
        return key.isValid() && licenseManager.isAcceptable(key);
    }
}
