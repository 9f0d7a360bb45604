/*
 * Applies network settings submitted from the server web page. The network ID and the nickname get
 * special handling, and every other key goes through setConfigValue from the base class. save
 * reports CREATED when any write does; fetch returns null.
 */
package de.prinonor.powerfolder.server.web.configuration;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.server.web.settings.ConfigSection;
import de.prinonor.powerfolder.util.StringUtils;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helps configure the network from within the web interface of the server
 * 
 */
public class NetworkConfig extends AbstractConfigSection implements
        ConfigSection {

    public NetworkConfig(Controller controller) {
        super(controller);
    }

    @Override
    public StatusCode save(JSONObject jsonObject) {

        StatusCode resultCode = StatusCode.OK;

        Iterator iterator = jsonObject.keys();
        while (iterator.hasNext()) {

            StatusCode statusCode = StatusCode.OK;

            try {
                String configKey = (String) iterator.next();
                String configValue = jsonObject.getString(configKey).trim();

                if (configKey.equalsIgnoreCase(ConfigurationEntry.NETWORK_ID
                        .getConfigKey())) {
                    // special case for network id : detect if it is the
                    // default or not
                    String networkId = ConfigurationEntry.NETWORK_ID
                            .getValue(getController());
                    // Changes the ID only when one is stored and the new value differs ignoring
                    // case. Submitted values that contain "default" in any case, equal "x" or "X",
                    // or are blank are replaced by the entry's default. For example, "Default-Net"
                    // or " X " (trimmed to "X") both store the default value.
                    if (StringUtils.isNotBlank(networkId)
                            && !networkId.equalsIgnoreCase(configValue)) {
                        if (configValue.toLowerCase().contains("default")
                            || configValue.toUpperCase().equals("X") ||
                                StringUtils.isBlank(configValue)) {
                            configValue = ConfigurationEntry.NETWORK_ID.getDefaultValue();
                        }
                        ConfigurationEntry.NETWORK_ID.setValue(getController(), configValue);
                        statusCode = ConfigurationEntry.NETWORK_ID
                                .isRestartRequired() ? StatusCode.CREATED
                                : StatusCode.OK;
                    }
                } else if (configKey.equalsIgnoreCase(ConfigurationEntry.NICK
                        .getConfigKey())) {
                    // special case : changing nickname of owner
                    if (ConfigurationEntry.NICK.getValue(getController()) != null
                            && !configValue
                                    .equals(ConfigurationEntry.NICK
                                            .getValue(getController()))) {
                        // The nick is compared case-sensitively, so a case-only change is applied.
                        // changeNick runs first, then the entry is written through setConfigEntry,
                        // whose status is kept.
                        getController().changeNick(configValue, false);
                        statusCode = setConfigEntry(
                                ConfigurationEntry.NICK, configValue);
                    }
                } else {
                    statusCode = setConfigValue(configKey,
                            configValue);
                }

                // Unknown keys are logged but do not fail the save.
                if (statusCode == StatusCode.NOT_FOUND) {
                    logWarning("Failed to save config entry " + configKey
                        + ". Reason: Config key not found.");
                }

                // Only CREATED raises the result.
                if (statusCode == StatusCode.CREATED) {
                    resultCode = statusCode;
                }
            } catch (JSONException e) {
                logWarning("Failed to parse JSON file while saving network configuration: "
                    + e.getMessage());
                // The first unreadable value aborts with BAD_REQUEST, after earlier keys were
                // already written.
                return StatusCode.BAD_REQUEST;
            }

        }

        return resultCode;
    }

    /**
     * Returns null rather than the object passed in.
     */
    @Override
    public JSONObject fetch(JSONObject jsonObject) {
        // No-op here
        return null;
    }
}
