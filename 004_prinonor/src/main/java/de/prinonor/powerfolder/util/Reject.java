package de.prinonor.powerfolder.util;

/**
 * Argument checks: each method throws an {@link IllegalArgumentException} with the given message
 * when its condition holds.
 */
public final class Reject {

    private Reject() {
    }

    public static void ifNull(Object object, String message) {
        if (object == null) {
            throw new IllegalArgumentException(message);
        }
    }

    public static void ifBlank(String string, String message) {
        if (StringUtils.isBlank(string)) {
            throw new IllegalArgumentException(message);
        }
    }

    public static void ifTrue(boolean condition, String message) {
        if (condition) {
            throw new IllegalArgumentException(message);
        }
    }

    public static void ifFalse(boolean condition, String message) {
        ifTrue(!condition, message);
    }
}
