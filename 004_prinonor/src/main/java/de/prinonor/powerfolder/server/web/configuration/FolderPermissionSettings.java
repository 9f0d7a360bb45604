package de.prinonor.powerfolder.server.web.configuration;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.security.AccessMode;

/**
 * Which permission a folder member needs to delete, share, or to use a folder as limited user.
 */
public class FolderPermissionSettings extends AbstractConfigSection {

    public FolderPermissionSettings(Controller controller) {
        super(controller);
    }

    @Override
    protected String[] getKeys() {
        return new String[]{ConfigurationServerEntry.SECURITY_FOLDER_DELETE_PERMISSION.getConfigKey(), ConfigurationServerEntry.SECURITY_FOLDER_SHARED_PERMISSION.getConfigKey(), ConfigurationServerEntry.SECURITY_FOLDER_LIMITED_USER_PERMISSION.getConfigKey()};
    }

    /** Only names of access modes are taken. */
    @Override
    protected StatusCode saveEntry(String key, String value) {
        if (!isOwnKey(key)) {
            return super.saveEntry(key, value);
        }
        try {
            AccessMode.valueOf(value);
        } catch (IllegalArgumentException e) {
            return StatusCode.BAD_REQUEST;
        }
        return super.saveEntry(key, value);
    }
}
