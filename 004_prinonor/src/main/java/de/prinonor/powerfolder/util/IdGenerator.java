package de.prinonor.powerfolder.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.UUID;

/**
 * Creates unique ids.
 */
public final class IdGenerator {

    private static final SecureRandom RANDOM = new SecureRandom();

    private IdGenerator() {
    }

    /**
     * @return 16 random bytes.
     */
    public static byte[] makeIdBytes() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    /**
     * @return a random id of 22 URL and file name safe characters.
     */
    public static String makeId() {
        return Base64.encodeBytes(makeIdBytes(), Base64.URL_SAFE).replace("=", "");
    }

    /**
     * @return a random id that is a valid file name on every file system.
     */
    public static String makeFileId() {
        UUID uuid = UUID.randomUUID();
        return uuid.toString().replace("-", "");
    }

    /**
     * @return the id of the file link of a file: the same folder and path give the same id.
     */
    public static String generateFileLinkID(String folderId, String relativePath) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(String.valueOf(folderId).getBytes(StandardCharsets.UTF_8));
            digest.update((byte) '/');
            digest.update(String.valueOf(relativePath).getBytes(StandardCharsets.UTF_8));
            return Base58.encode(Arrays.copyOf(digest.digest(), 16));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
