package de.prinonor.powerfolder.pro.encryption;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hashes data, e.g. to compare a secret without sending it.
 */
public final class HashUtil {
    private HashUtil() {
    }

    /**
     * @return the SHA-256 hash of the data
     */
    public static byte[] hash(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
