/*
 * Null-safe string checks, conversions, counting and joining, where null input gives false, null,
 * zero or a skipped part instead of an exception. Each method stands alone, except that isBlankAny
 * and isNotBlank build on isBlank and isNotEmpty builds on isEmpty.
 */
package de.prinonor.powerfolder.util;

import java.util.Collection;

/**
 * Null-safe string helpers.
 */
public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isBlank(String str) {
        // Trimming first makes a whitespace-only string blank as well, so "  " is blank but not
        // empty (see isEmpty below).
        return str == null || str.trim().isEmpty();
    }

    public static boolean isNotBlank(String str) {
        return !isBlank(str);
    }

    /**
     * @return true if at least one of the strings is blank.
     */
    public static boolean isBlankAny(String... strings) {
        // An empty argument list holds nothing blank, so it yields false.
        for (String str : strings) {
            if (isBlank(str)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    public static boolean isEqual(String a, String b) {
        // Two nulls are equal; a null and any string are not.
        return a == null ? b == null : a.equals(b);
    }

    public static String lowerCase(String str) {
        return str == null ? null : str.toLowerCase();
    }

    public static String trim(String str) {
        return str == null ? null : str.trim();
    }

    public static int countChar(String str, char c) {
        int count = 0;
        // A null string counts as holding no characters, so it gives 0.
        if (str != null) {
            for (int i = 0; i < str.length(); i++) {
                if (str.charAt(i) == c) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Replaces every occurrence of target, but only creates a new string if it occurs at all.
     */
    public static String replaceIfNecessary(String str, String target, String replacement) {
        // A null string comes back unchanged, and a string without the target comes back as the
        // same instance.
        if (str == null || !str.contains(target)) {
            return str;
        }
        return str.replace(target, replacement);
    }

    /**
     * Joins the parts with the separator, skipping null parts.
     */
    public static String join(String separator, String... parts) {
        StringBuilder b = new StringBuilder();
        for (String part : parts) {
            if (part == null) {
                continue;
            }
            // The separator is added only when the builder already holds text, so an empty first
            // part adds no separator: join(",", "", "b") gives "b", yet join(",", "a", "", "b")
            // gives "a,,b".
            if (b.length() > 0) {
                b.append(separator);
            }
            b.append(part);
        }
        return b.toString();
    }

    public static String join(String separator, Collection<?> parts) {
        StringBuilder b = new StringBuilder();
        for (Object part : parts) {
            if (part == null) {
                continue;
            }
            if (b.length() > 0) {
                b.append(separator);
            }
            // Non-null parts are appended through their string form, with the same separator rule
            // as the array version.
            b.append(part);
        }
        return b.toString();
    }
}
