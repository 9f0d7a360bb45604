package de.prinonor.powerfolder.server.core;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The debitor number of a customer of the accounting stands in the name of its organization
 * (e.g. "10042 Example Ltd"); the customers of the payment provider carry it as "DebitorNr".
 */
public class DebitorNumberUtils {

    /** A debitor number: a separate number of at least four digits */
    private static final Pattern NUMBER = Pattern.compile("(?<!\\d)(\\d{4,})(?!\\d)");

    private DebitorNumberUtils() {
    }

    /**
     * @return the debitor number in the organization name, null if it has
     *         none.
     */
    public static String extractDebitorNr(String organizationName) {
        if (organizationName == null) {
            return null;
        }
        Matcher m = NUMBER.matcher(organizationName);
        return m.find() ? m.group(1) : null;
    }

    public static String toDebitorNumber(String organizationName) {
        return extractDebitorNr(organizationName);
    }

    /**
     * @return the name as "NUMBER name" with the debitor number first, or the
     *         trimmed name if it has no number.
     */
    public static String formatName(String organizationName) {
        if (organizationName == null) {
            return "";
        }
        String nr = extractDebitorNr(organizationName);
        if (nr == null) {
            return organizationName.trim();
        }
        String rest = organizationName.replaceFirst(Pattern.quote(nr), " ")
            .replaceAll("^[\\s\\-_/:,()]+|[\\s\\-_/:,()]+$", "")
            .replaceAll("\\s+", " ");
        return rest.isEmpty() ? nr : nr + ' ' + rest;
    }
}
