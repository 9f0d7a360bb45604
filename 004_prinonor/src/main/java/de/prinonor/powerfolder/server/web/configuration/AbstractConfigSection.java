package de.prinonor.powerfolder.server.web.configuration;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationProEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.server.web.settings.ConfigSection;
import de.prinonor.powerfolder.util.LoginUtil;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Util;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the settings sections: a section covers the config keys of {@link #getKeys()}; fetch
 * puts their values, save writes each key of the object (a section changes {@link #saveEntry} for
 * the keys it treats otherwise). A value is written only where it changed; CREATED tells that the
 * change needs a restart.
 */
public abstract class AbstractConfigSection extends PFComponent implements ConfigSection {

    protected AbstractConfigSection(Controller controller) {
        super(controller);
    }

    /** The config keys of this section. */
    protected String[] getKeys() {
        return new String[0];
    }

    @Override
    public StatusCode save(JSONObject jsonObject) {
        StatusCode messages = saveMessages(jsonObject);
        if (messages != StatusCode.NOT_FOUND) {
            return messages;
        }
        StatusCode result = StatusCode.OK;
        Iterator<?> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            StatusCode status;
            try {
                status = saveEntry(key, jsonObject.getString(key).trim());
            } catch (JSONException e) {
                logWarning("Failed to read " + key + " of JSON object: " + e.getMessage());
                return StatusCode.BAD_REQUEST;
            }
            if (status == StatusCode.NOT_FOUND) {
                logWarning("Failed to save config entry " + key + ". Reason: Config key not found.");
            } else if (status == StatusCode.CREATED || status != StatusCode.OK && result == StatusCode.OK) {
                result = status;
            }
        }
        return result;
    }

    @Override
    public JSONObject fetch(JSONObject jsonObject) {
        fetchMessages(jsonObject);
        try {
            for (String key : getKeys()) {
                String value = getConfigValue(key);
                jsonObject.put(key, value == null ? "" : value);
            }
        } catch (JSONException e) {
            logWarning("Failed to write JSON object: " + e.getMessage());
        }
        return jsonObject;
    }

    protected boolean isOwnKey(String key) {
        return Arrays.asList(getKeys()).contains(key);
    }

    /** Writes one value of the object; keys of other sections are written as they are. */
    protected StatusCode saveEntry(String key, String value) {
        return setConfigValue(key, value);
    }

    /** The value of any config entry, or null where the key is unknown. */
    protected String getConfigValue(String key) {
        ConfigurationServerEntry serverEntry = ConfigurationServerEntry.getEnum(key);
        if (serverEntry != null) {
            return serverEntry.getValue(getController());
        }
        ConfigurationEntry entry = ConfigurationEntry.getEnum(key);
        if (entry != null) {
            return entry.getValue(getController());
        }
        ConfigurationProEntry proEntry = ConfigurationProEntry.getEnum(key);
        return proEntry != null ? proEntry.getValue(getController()) : null;
    }

    /**
     * Writes the value of the entry with this config key, whichever kind it is.
     *
     * @return NOT_FOUND for an unknown key, CREATED where the change needs a restart, else OK.
     */
    protected StatusCode setConfigValue(String key, String value) {
        ConfigurationServerEntry serverEntry = ConfigurationServerEntry.getEnum(key);
        if (serverEntry != null) {
            return setServerConfigEntry(serverEntry, value);
        }
        ConfigurationEntry entry = ConfigurationEntry.getEnum(key);
        if (entry != null) {
            return setConfigEntry(entry, value);
        }
        ConfigurationProEntry proEntry = ConfigurationProEntry.getEnum(key);
        if (proEntry == null) {
            return StatusCode.NOT_FOUND;
        }
        if (Objects.equals(proEntry.getValue(getController()), value)) {
            return StatusCode.OK;
        }
        if (StringUtils.isBlank(value)) {
            proEntry.removeValue(getController());
        } else {
            proEntry.setValue(getController(), value);
        }
        return proEntry.isRestartRequired() ? StatusCode.CREATED : StatusCode.OK;
    }

    protected StatusCode setConfigEntry(ConfigurationEntry entry, String value) {
        if (Objects.equals(entry.getValue(getController()), value)) {
            return StatusCode.OK;
        }
        if (value == null) {
            entry.removeValue(getController());
        } else {
            entry.setValue(getController(), value);
        }
        if (isFine()) {
            logFine("Config entry " + entry.getConfigKey() + " changed");
        }
        return entry.isRestartRequired() ? StatusCode.CREATED : StatusCode.OK;
    }

    protected StatusCode setServerConfigEntry(ConfigurationServerEntry entry, String value) {
        if (Objects.equals(entry.getValue(getController()), value)) {
            return StatusCode.OK;
        }
        if (value == null) {
            entry.removeValue(getController());
        } else {
            entry.setValue(getController(), value);
        }
        if (isFine()) {
            logFine("Config entry " + entry.getConfigKey() + " changed");
        }
        return entry.isRestartRequired() ? StatusCode.CREATED : StatusCode.OK;
    }

    /** Stores a password obfuscated, as the *_OBF entries hold it; a blank one removes it. */
    protected StatusCode savePassword(String key, String value) {
        if (StringUtils.isBlank(value)) {
            return setConfigValue(key, null);
        }
        if (value.equals(getConfigValue(key))) {
            return StatusCode.OK;
        }
        return setConfigValue(key, LoginUtil.obfuscate(Util.toCharArray(value)));
    }
}
