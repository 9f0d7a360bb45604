package de.prinonor.powerfolder;

/**
 * Whether transfers over the internet must be encrypted (the setting
 * {@link ConfigurationProEntry#ENCRYPTION_POLICY_INET} holds the name).
 */
public enum EncryptionPolicy {
    REQUIRED
}
