/*
 * Settings section for the default transfer mode of new folders, limited to the field lists of two
 * sync profiles. fetch replaces the base fetch without calling it, so the raw key is not put; it
 * reports each allowed field list with a flag for the current value. saveEntry rejects any other
 * value for its own key.
 */
package de.prinonor.powerfolder.server.web.configuration;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.disk.SyncProfile;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The transfer mode that new folders get: synchronized continuously or scanned every 24 hours.
 * Shown as {"select": {field list: chosen}}, written as the chosen profile's field list.
 */
public class TransferModeSettings extends AbstractConfigSection {
    /**
     * The same array gives the keys of the "select" object and the only values saveEntry accepts.
     */
    private static final String[] MODES = {SyncProfile.AUTOMATIC_SYNCHRONIZATION.getFieldList(),
        SyncProfile.SCAN_EVERY_24_HOURS.getFieldList()};

    public TransferModeSettings(Controller controller) {
        super(controller);
    }

    @Override
    protected String[] getKeys() {
        return new String[]{ConfigurationEntry.DEFAULT_TRANSFER_MODE.getConfigKey()};
    }

    @Override
    public JSONObject fetch(JSONObject jsonObject) {
        String current = ConfigurationEntry.DEFAULT_TRANSFER_MODE.getValue(getController());
        JSONObject select = new JSONObject();
        try {
            for (String mode : MODES) {
                // A stored value matching neither profile leaves every flag false.
                select.put(mode, mode.equals(current));
            }
            jsonObject.put("select", select);
        } catch (JSONException e) {
            logWarning("Failed to write JSON object: " + e.getMessage());
        }
        return jsonObject;
    }

    @Override
    protected StatusCode saveEntry(String key, String value) {
        // The comparison is exact after save's trim, so a field list in any other spelling is
        // rejected.
        if (isOwnKey(key) && !value.equals(MODES[0]) && !value.equals(MODES[1])) {
            return StatusCode.BAD_REQUEST;
        }
        return super.saveEntry(key, value);
    }
}
