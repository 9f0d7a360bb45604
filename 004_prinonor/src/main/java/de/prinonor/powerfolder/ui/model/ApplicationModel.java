package de.prinonor.powerfolder.ui.model;

/**
 * The models that the parts of the user interface share.
 */
public class ApplicationModel {

    private final LicenseModel licenseModel = new LicenseModel();

    public LicenseModel getLicenseModel() {
        return licenseModel;
    }
}
