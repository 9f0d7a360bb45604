package de.prinonor.powerfolder.util;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;

/**
 * Helpers for the licensed features.
 */
public final class ProUtil {

    private ProUtil() {
    }

    /**
     * @return the page where a license is bought (setting
     *         {@link ConfigurationEntry#PROVIDER_BUY_URL}), or null.
     */
    public static String getBuyNowURL(Controller controller) {
        return ConfigurationEntry.PROVIDER_BUY_URL.getValue(controller);
    }
}
