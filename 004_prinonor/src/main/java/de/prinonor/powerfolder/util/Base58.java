/*
 * Encodes bytes as Base58 by repeatedly dividing the value by 58. One '1' is added for each
 * leading zero byte.
 */
package de.prinonor.powerfolder.util;

import java.math.BigInteger;

/**
 * Base58 encoding (the alphabet without 0, O, I and l), leading zero bytes become '1'.
 */
public final class Base58 {

    private static final char[] ALPHABET = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz"
        .toCharArray();
    private static final BigInteger BASE = BigInteger.valueOf(58);

    private Base58() {
    }

    public static String encode(byte[] input) {
        StringBuilder b = new StringBuilder();
        // Signum 1 reads the bytes as an unsigned big-endian number, so a high first bit does not
        // make it negative.
        BigInteger value = new BigInteger(1, input);
        while (value.signum() > 0) {
            BigInteger[] divRem = value.divideAndRemainder(BASE);
            b.append(ALPHABET[divRem[1].intValue()]);
            value = divRem[0];
        }
        // The digits come out least significant first, and the zero markers are appended after
        // them so that the reverse puts them in front. For {0, 1}: 1 gives '2', the zero byte adds
        // '1', and "21" reverses to "12". An empty array gives "".
        for (int i = 0; i < input.length && input[i] == 0; i++) {
            b.append(ALPHABET[0]);
        }
        return b.reverse().toString();
    }
}
