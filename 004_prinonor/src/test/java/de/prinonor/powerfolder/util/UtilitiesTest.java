package de.prinonor.powerfolder.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.text.ParseException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import de.prinonor.powerfolder.util.net.AddressRange;

class UtilitiesTest {

    @Test
    void addressRangesInAllForms() throws Exception {
        AddressRange cidr = AddressRange.parseRange("10.1.0.0/16");
        assertTrue(cidr.contains(InetAddress.getByName("10.1.255.7")));
        assertFalse(cidr.contains(InetAddress.getByName("10.2.0.1")));
        assertFalse(cidr.contains(InetAddress.getByName("::1")), "other IP version");
        // A dash-separated span includes both ends: .20 matches and .21 does not.
        AddressRange span = AddressRange.parseRange("192.168.0.10 - 192.168.0.20");
        assertTrue(span.contains(InetAddress.getByName("192.168.0.20")));
        assertFalse(span.contains(InetAddress.getByName("192.168.0.21")));
        // A prefix longer than 32 bits is refused with ParseException.
        assertThrows(ParseException.class, () -> AddressRange.parseRange("10.0.0.0/40"));
    }

    @Test
    void pathsThatLeaveTheirRootAreRefused() {
        // A '..' drops the segment before it; in the next case, '/.' and the trailing slash are
        // dropped while the leading slash stays.
        assertEquals("a/c", PathUtils.normalizePath("a/b/../c"));
        assertEquals("/a", PathUtils.normalizePath("/./a/"));
        // A '..' that climbs above the start gives null instead of a path.
        assertNull(PathUtils.normalizePath("a/../../etc/passwd"));
        assertEquals("abc", PathUtils.removeInvalidFilenameChars("a/b:c"));
    }

    @Test
    void passwordsRoundTripAndHashesMatchOnlyTheSecret() {
        String obf = LoginUtil.obfuscate("s3cret äö".toCharArray());
        assertFalse(obf.contains("s3cret"));
        assertEquals("s3cret äö", Util.toString(LoginUtil.deobfuscate(obf)));
        String hashed = LoginUtil.hashAndSalt("phrase");
        assertTrue(LoginUtil.matches("phrase".toCharArray(), hashed));
        assertFalse(LoginUtil.matches("Phrase".toCharArray(), hashed));
        assertTrue(LoginUtil.satisfiesUnixPolicy("Abcdefg1"));
        // The two passwords differ only in the capital A, so the policy needs an upper-case
        // letter.
        assertFalse(LoginUtil.satisfiesUnixPolicy("abcdefg1"));
    }

    @Test
    void versionsCompareByTheirNumbers() {
        // Parts compare as numbers, so 10 beats 9 where text order would not; 1.0 is not newer
        // than 1.0.0.
        assertTrue(Util.compareVersions("14.10", "14.9"));
        assertFalse(Util.compareVersions("14.9", "14.10"));
        assertFalse(Util.compareVersions("1.0", "1.0.0"));
    }

    @Test
    void cacheEntriesExpire() throws Exception {
        SimpleCache<String, String> cache = new SimpleCache<>(50, TimeUnit.MILLISECONDS);
        assertNull(cache.put("k", "v"));
        assertEquals("v", cache.getValidEntry("k"));
        // Entries live 50 ms, so sleeping 80 ms leaves a 30 ms margin.
        Thread.sleep(80);
        assertNull(cache.getValidEntry("k"));
        cache.put("a", "x");
        // The predicate tests values: "x"::equals drops the entry holding x, here the one under
        // key a.
        cache.invalidateEntry("x"::equals);
        assertNull(cache.getValidEntry("a"));
    }
}
