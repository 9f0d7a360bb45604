/*
 * Settings section for the licence service's user name and password; the base section fetches both
 * and saves them, except that the password key goes through savePassword.
 */
package de.prinonor.powerfolder.server.web.configuration;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.ConfigurationProEntry;
import de.prinonor.powerfolder.StatusCode;

/**
 * The account at the licence service; its password is kept obfuscated.
 */
public class LicenseSettings extends AbstractConfigSection {

    public LicenseSettings(Controller controller) {
        super(controller);
    }

    @Override
    protected String[] getKeys() {
        return new String[]{ConfigurationProEntry.LICENSE_SERVICE_USERNAME.getConfigKey(), ConfigurationProEntry.LICENSE_SERVICE_PASSWORD_OBF.getConfigKey()};
    }

    @Override
    protected StatusCode saveEntry(String key, String value) {
        if (ConfigurationProEntry.LICENSE_SERVICE_PASSWORD_OBF.getConfigKey().equals(key)) {
            return savePassword(key, value);
        }
        return super.saveEntry(key, value);
    }
}
