package de.prinonor.powerfolder.server.web.configuration;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.LDAPConfiguration;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.server.cluster.ServerPlugin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * LDAP: whether it is on, whether database accounts may still log in, the group of the config,
 * the ACL import, and the LDAP servers ("ldapConfigurations", one object each, as the server's
 * plugin reads and writes them).
 */
public class LdapSettings extends AbstractConfigSection {
    public static final String CONFIGURATIONS = "ldapConfigurations";

    public LdapSettings(Controller controller) {
        super(controller);
    }

    @Override
    protected String[] getKeys() {
        return new String[]{ConfigurationServerEntry.LDAP_ENABLED.getConfigKey(),
            ConfigurationServerEntry.LDAP_ALLOW_DB_USERS.getConfigKey(),
            ConfigurationEntry.CONFIG_LDAP_GROUP.getConfigKey(),
            ConfigurationServerEntry.ACL_IMPORT_ENABLED.getConfigKey()};
    }

    @Override
    public JSONObject fetch(JSONObject jsonObject) {
        super.fetch(jsonObject);
        JSONArray configurations = new JSONArray();
        for (LDAPConfiguration configuration : ServerPlugin.findInstance(getController()).getLdapConfigurations()) {
            configurations.put(configuration.toJSONObject());
        }
        try {
            jsonObject.put(CONFIGURATIONS, configurations);
        } catch (JSONException e) {
            logWarning("Failed to write JSON object: " + e.getMessage());
        }
        return jsonObject;
    }

    /** The LDAP servers of the object replace the configured ones; the other keys are written as values. */
    @Override
    public StatusCode save(JSONObject jsonObject) {
        JSONArray configurations = jsonObject.optJSONArray(CONFIGURATIONS);
        if (configurations == null) {
            return super.save(jsonObject);
        }
        ServerPlugin.findInstance(getController()).loadFromJSON(configurations);
        JSONObject rest = new JSONObject(jsonObject.toString());
        rest.remove(CONFIGURATIONS);
        return super.save(rest);
    }
}
