package de.prinonor.powerfolder.server.core;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * International calling codes of the countries the shop sells to, by ISO 3166 country code.
 */
public class CountryCodes {

    private static final Map<String, String> PHONE_PREFIXES = new HashMap<>();

    static {
        String[] codes = {"AT", "43", "AU", "61", "BE", "32", "BG", "359",
            "BR", "55", "CA", "1", "CH", "41", "CN", "86", "CY", "357", "CZ",
            "420", "DE", "49", "DK", "45", "EE", "372", "ES", "34", "FI", "358",
            "FR", "33", "GB", "44", "GR", "30", "HK", "852", "HR", "385", "HU",
            "36", "IE", "353", "IN", "91", "IS", "354", "IT", "39", "JP", "81",
            "LI", "423", "LT", "370", "LU", "352", "LV", "371", "MT", "356",
            "MX", "52", "NL", "31", "NO", "47", "NZ", "64", "PL", "48", "PT",
            "351", "RO", "40", "SE", "46", "SG", "65", "SI", "386", "SK", "421",
            "TR", "90", "US", "1", "ZA", "27"};
        for (int i = 0; i < codes.length; i += 2) {
            PHONE_PREFIXES.put(codes[i], "+" + codes[i + 1]);
        }
    }

    private CountryCodes() {
    }

    /**
     * @return the calling code with a leading "+", e.g. "+49" for "DE"; null
     *         for an unknown country.
     */
    public static String getPhonePrefix(String countryCode) {
        if (countryCode == null) {
            return null;
        }
        return PHONE_PREFIXES.get(countryCode.trim().toUpperCase(Locale.ROOT));
    }
}
