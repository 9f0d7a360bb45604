/*
 * Applies mail settings submitted from the server web page. The security choice is split into the
 * STARTTLS and SSL flags, and the SMTP password is stored only in MAIL_SMTP_PASSWORD_OBF; every
 * other key is passed to setConfigValue. save returns CREATED if any key's write reports CREATED;
 * fetch does nothing and returns null.
 */
package de.prinonor.powerfolder.server.web.configuration;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.server.web.settings.ConfigSection;
import de.prinonor.powerfolder.util.LoginUtil;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Util;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helps configure the mail sending capabilities from within the web interface
 * of the server
 * 
 */
public class MailConfig extends AbstractConfigSection implements ConfigSection {

    /**
     * Accepted values are TLS, SSL and disable, compared ignoring case; any other value leaves
     * both flags as they are.
     */
    public static final String MAIL_SECURITY_KEY = "mail.security";
    private static final String TLS_VALUE = "TLS";
    private static final String SSL_VALUE = "SSL";
    private static final String DISABLE_VALUE = "disable";

    public MailConfig(Controller controller) {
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

                if (MAIL_SECURITY_KEY.equalsIgnoreCase(configKey)) {
                    if (configValue.equalsIgnoreCase(TLS_VALUE)) {
                        setServerConfigEntry(ConfigurationServerEntry.MAIL_SMTP_STARTTLS_ENABLED, Boolean.TRUE.toString());
                        // Only the second write's status is kept, so the SSL entry decides whether
                        // this key reports CREATED; the same holds for the two branches below.
                        statusCode = setServerConfigEntry(ConfigurationServerEntry.MAIL_SMTP_SSL_ENABLED, Boolean.FALSE.toString());
                    } else if (configValue.equalsIgnoreCase(SSL_VALUE)) {
                        setServerConfigEntry(ConfigurationServerEntry.MAIL_SMTP_STARTTLS_ENABLED, Boolean.FALSE.toString());
                        statusCode = setServerConfigEntry(ConfigurationServerEntry.MAIL_SMTP_SSL_ENABLED, Boolean.TRUE.toString());
                    } else if (configValue.equalsIgnoreCase(DISABLE_VALUE)) {
                        setServerConfigEntry(ConfigurationServerEntry.MAIL_SMTP_STARTTLS_ENABLED, Boolean.FALSE.toString());
                        statusCode = setServerConfigEntry(ConfigurationServerEntry.MAIL_SMTP_SSL_ENABLED, Boolean.FALSE.toString());
                    }
                } else if (configKey.equalsIgnoreCase(ConfigurationServerEntry.MAIL_SMTP_PASSWORD.getConfigKey())) {
                    // A blank password clears both the plain entry and MAIL_SMTP_PASSWORD_OBF.
                    if (StringUtils.isBlank(configValue)) {
                        ConfigurationServerEntry.MAIL_SMTP_PASSWORD.removeValue(getController());
                        statusCode = setServerConfigEntry(ConfigurationServerEntry.MAIL_SMTP_PASSWORD_OBF, null);
                    } else {
                        String currentPassword = ConfigurationServerEntry.MAIL_SMTP_PASSWORD_OBF.getValue(getController());
                        // A submitted value equal to the stored MAIL_SMTP_PASSWORD_OBF string
                        // counts as unchanged, so resubmitting that string leaves it as is instead
                        // of passing it through LoginUtil a second time.
                        if (!configValue.equals(currentPassword)) {
                            // The plain value goes through LoginUtil and only the result is
                            // stored. The plain MAIL_SMTP_PASSWORD entry is removed alongside.
                            char[] password = Util.toCharArray(configValue);
                            String obfuscatedString = LoginUtil.obfuscate(password);
                            ConfigurationServerEntry.MAIL_SMTP_PASSWORD.removeValue(getController());
                            statusCode = setServerConfigEntry(ConfigurationServerEntry.MAIL_SMTP_PASSWORD_OBF, obfuscatedString);
                        }
                    }
                } else {
                    statusCode = setConfigValue(configKey, configValue);
                }

                // An unknown key is only logged; it does not change the result.
                if (statusCode == StatusCode.NOT_FOUND) {
                    logWarning("Failed to save config entry " + configKey
                        + ". Reason: Config key not found.");
                }

                // Only CREATED is propagated; other statuses such as NOT_FOUND leave the result
                // where it was.
                if (statusCode == StatusCode.CREATED) {
                    resultCode = statusCode;
                }
            } catch (JSONException e) {
                logWarning("Failed to parse JSON file while saving mail configuration: "
                    + e.getMessage());
                // Stops at the first unreadable value; keys handled before it are already written.
                return StatusCode.BAD_REQUEST;
            }

        }

        return resultCode;
    }

    @Override
    public JSONObject fetch(JSONObject jsonObject) {
        // No-op here
        return null;
    }
    
}
