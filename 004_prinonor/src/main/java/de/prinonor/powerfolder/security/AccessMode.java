package de.prinonor.powerfolder.security;

/**
 * The level of access an account has on a folder, from none up to owner.
 */
public enum AccessMode {
    NO_ACCESS, READ, READ_WRITE, ADMIN, OWNER;

    /**
     * @return the key of the name of the mode in the translations, e.g. "permissions.read_write"
     */
    public String getTranslationKey() {
        return "permissions." + name().toLowerCase();
    }

    /**
     * @param value
     *            the name of the mode, case and surrounding blanks ignored
     * @param defaultValue
     *            the name used when value is blank or no mode
     * @return the mode of that name
     */
    public static AccessMode fromString(String value, String defaultValue) {
        if (value != null && !value.isBlank()) {
            try {
                return valueOf(value.trim().toUpperCase());
            } catch (IllegalArgumentException e) {
                // Fall back to the default below
            }
        }
        return valueOf(defaultValue.trim().toUpperCase());
    }
}
