/*
 * Maps the configuration entry for the folders' base directory to a single JSON key. fetch reads
 * it into the section's JSON, and saveEntry writes it back; any other key falls through to the
 * base section.
 */
package de.prinonor.powerfolder.server.web.admin.settings.sections;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.server.web.configuration.AbstractConfigSection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The storage section: the base directory of the folders, shown and written under the key
 * "folders.base.dir" (the setting {@link ConfigurationEntry#FOLDER_BASEDIR}).
 */
public class StorageSettings extends AbstractConfigSection {
    public static final String FOLDERS_BASE_DIR = "folders.base.dir";

    public StorageSettings(Controller controller) {
        super(controller);
    }

    @Override
    public JSONObject fetch(JSONObject jsonObject) {
        try {
            String baseDir = ConfigurationEntry.FOLDER_BASEDIR.getValue(getController());
            // A missing value is written as an empty string, so the key is always present in the
            // fetched object.
            jsonObject.put(FOLDERS_BASE_DIR, baseDir == null ? "" : baseDir);
        } catch (JSONException e) {
            // A failed put is only logged, and the object is returned as it stands.
            logWarning("Failed to write JSON object: " + e.getMessage());
        }
        return jsonObject;
    }

    @Override
    protected StatusCode saveEntry(String key, String value) {
        if (FOLDERS_BASE_DIR.equals(key)) {
            return setConfigEntry(ConfigurationEntry.FOLDER_BASEDIR, value);
        }
        return super.saveEntry(key, value);
    }
}
