package de.prinonor.powerfolder.server.core;

import java.util.Locale;

/**
 * Where a device connects from, as far as its host name tells: the country of its top level
 * domain (e.g. "p5b0d.dip0.example.de" is in Germany). Without a geo-IP database there are no
 * coordinates; a host without a country domain (or a bare IP address) is not found.
 */
public class GeoLocation {

    private final String country;

    public GeoLocation(String hostName) {
        this.country = countryOf(hostName);
    }

    /**
     * @return true if the country of the host is known.
     */
    public boolean isFound() {
        return country != null;
    }

    /**
     * @return the name of the country, empty if not found.
     */
    public String getLocation() {
        return country != null ? country : "";
    }

    /**
     * @return the latitude, empty: not known without a geo-IP database.
     */
    public String getLatitude() {
        return "";
    }

    /**
     * @return the longitude, empty: not known without a geo-IP database.
     */
    public String getLongitude() {
        return "";
    }

    private static String countryOf(String hostName) {
        if (hostName == null) {
            return null;
        }
        String host = hostName.trim().toLowerCase(Locale.ROOT);
        int dot = host.lastIndexOf('.');
        if (dot < 0 || dot == host.length() - 1) {
            return null;
        }
        String tld = host.substring(dot + 1);
        if (!tld.matches("[a-z]{2}")) {
            return null;
        }
        String code = "uk".equals(tld) ? "GB" : tld.toUpperCase(Locale.ROOT);
        for (String iso : Locale.getISOCountries()) {
            if (iso.equals(code)) {
                return new Locale("", code).getDisplayCountry(Locale.ENGLISH);
            }
        }
        return null;
    }
}
