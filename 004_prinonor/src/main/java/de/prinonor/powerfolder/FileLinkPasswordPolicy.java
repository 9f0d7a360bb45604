package de.prinonor.powerfolder;

/**
 * Whether file links must be protected by a password.
 */
public enum FileLinkPasswordPolicy {
    OPTIONAL,
    REQUIRED
}
