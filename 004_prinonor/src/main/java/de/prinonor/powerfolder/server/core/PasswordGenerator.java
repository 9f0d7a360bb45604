package de.prinonor.powerfolder.server.core;

import java.security.SecureRandom;

/**
 * Generates random passwords, e.g. for accounts created by an order or a registration.
 */
public class PasswordGenerator {

    public static final int DEFAULT_LENGTH = 12;

    /** Letters and digits without the ones that are easily mixed up (0/O, 1/l/I) */
    private static final String CHARS = "abcdefghijkmnopqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    private static final SecureRandom RANDOM = new SecureRandom();

    private PasswordGenerator() {
    }

    public static String generate() {
        return generate(DEFAULT_LENGTH);
    }

    public static String generate(int length) {
        StringBuilder b = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            b.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        return b.toString();
    }
}
