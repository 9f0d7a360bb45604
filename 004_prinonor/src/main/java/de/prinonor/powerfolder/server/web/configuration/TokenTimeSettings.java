/*
 * Settings section for the validity times, in seconds, of web, client and app tokens; it keeps the
 * base fetch and rejects any of its own values that is not a positive whole number.
 */
package de.prinonor.powerfolder.server.web.configuration;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.StatusCode;

/**
 * How long the tokens of web sessions, clients and apps stay valid, in seconds.
 */
public class TokenTimeSettings extends AbstractConfigSection {

    public TokenTimeSettings(Controller controller) {
        super(controller);
    }

    @Override
    protected String[] getKeys() {
        return new String[]{ConfigurationServerEntry.SECURITY_TOKENS_WEB_VALID_TIME_SECONDS.getConfigKey(), ConfigurationServerEntry.SECURITY_TOKENS_CLIENT_VALID_TIME_SECONDS.getConfigKey(), ConfigurationServerEntry.SECURITY_TOKENS_APPS_VALID_TIME_SECONDS.getConfigKey()};
    }

    /** Only a positive number of seconds is taken. */
    @Override
    protected StatusCode saveEntry(String key, String value) {
        // Keys of other sections that arrive in the same object pass through unchecked.
        if (!isOwnKey(key)) {
            return super.saveEntry(key, value);
        }
        try {
            // Example: "3600" is written, while "0", "-5" or "1.5" give BAD_REQUEST; save keeps
            // that as its result unless a later key returns CREATED.
            if (Long.parseLong(value) <= 0) {
                return StatusCode.BAD_REQUEST;
            }
        } catch (NumberFormatException e) {
            return StatusCode.BAD_REQUEST;
        }
        return super.saveEntry(key, value);
    }
}
