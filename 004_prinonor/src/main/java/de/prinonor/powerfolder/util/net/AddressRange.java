/*
 * Parses IP address ranges and tests addresses against them. parseRange turns CIDR, dash or
 * single-address text into a start and an end address. The constructor stores both as unsigned big
 * integers, together with the byte length that marks the IP version. contains then compares an
 * address numerically against both ends.
 */
package de.prinonor.powerfolder.util.net;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.ParseException;

/**
 * A range of IP addresses, written as a single address, "from-to" or in CIDR form "addr/bits".
 */
public class AddressRange {

    private final BigInteger start;
    private final BigInteger end;
    /**
     * 4 for IPv4 and 16 for IPv6; contains rejects addresses of the other length.
     */
    private final int length;

    private AddressRange(InetAddress start, InetAddress end) {
        this.start = new BigInteger(1, start.getAddress());
        this.end = new BigInteger(1, end.getAddress());
        this.length = start.getAddress().length;
    }

    public static AddressRange parseRange(String range) throws ParseException {
        if (range == null || range.isBlank()) {
            throw new ParseException("Empty address range", 0);
        }
        String r = range.trim();
        try {
            int slash = r.indexOf('/');
            int dash = r.indexOf('-');
            // A separator at position 0 does not count, so such text falls through to the
            // single-address lookup.
            if (slash > 0) {
                // getByName accepts host names as well and may resolve them through DNS.
                InetAddress base = InetAddress.getByName(r.substring(0, slash).trim());
                int bits = Integer.parseInt(r.substring(slash + 1).trim());
                int total = base.getAddress().length * 8;
                if (bits < 0 || bits > total) {
                    throw new ParseException("Invalid prefix length in " + r, slash);
                }
                BigInteger mask = BigInteger.ONE.shiftLeft(total - bits).subtract(BigInteger.ONE);
                BigInteger value = new BigInteger(1, base.getAddress()).andNot(mask);
                return new AddressRange(toAddress(value, base.getAddress().length),
                    toAddress(value.or(mask), base.getAddress().length));
            } else if (dash > 0) {
                return new AddressRange(InetAddress.getByName(r.substring(0, dash).trim()),
                    InetAddress.getByName(r.substring(dash + 1).trim()));
            }
            InetAddress single = InetAddress.getByName(r);
            return new AddressRange(single, single);
        } catch (UnknownHostException | NumberFormatException e) {
            throw new ParseException("Invalid address range " + r + ": " + e.getMessage(), 0);
        }
    }

    private static InetAddress toAddress(BigInteger value, int length) throws UnknownHostException {
        // toByteArray may add a leading sign byte or drop leading zero bytes, so the low bytes are
        // right-aligned into an array of the fixed length.
        byte[] raw = value.toByteArray();
        byte[] bytes = new byte[length];
        int copy = Math.min(raw.length, length);
        System.arraycopy(raw, raw.length - copy, bytes, length - copy, copy);
        return InetAddress.getByAddress(bytes);
    }

    /**
     * @return true if the address lies in the range (and is of the same IP version).
     */
    public boolean contains(InetAddress address) {
        if (address == null || address.getAddress().length != length) {
            return false;
        }
        BigInteger value = new BigInteger(1, address.getAddress());
        // Both ends are inclusive; a from-to range whose start exceeds its end contains no
        // address.
        return value.compareTo(start) >= 0 && value.compareTo(end) <= 0;
    }
}
