/*
 * Answers platform questions from JVM system properties, treating a missing property as empty
 * text.
 */
package de.prinonor.powerfolder.util.os;

/**
 * Facts about the operating system.
 */
public final class OSUtil {

    private OSUtil() {
    }

    public static boolean isWindowsSystem() {
        return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
    }

    public static boolean is64BitPlatform() {
        String arch = System.getProperty("os.arch", "");
        // Any architecture name containing "64" counts.
        return arch.contains("64");
    }
}
