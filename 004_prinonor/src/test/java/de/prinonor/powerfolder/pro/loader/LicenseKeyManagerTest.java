/*
 * Checks that LicenseKeyManager reads a key file as text but does not accept it as valid,
 * reporting NOT_VERIFIED. A key built in code with a type and an expiry one day (86,400,000 ms)
 * ahead is not valid either. The manager makes no license codes: it reports no support, returns
 * null when asked for a code, throws UnsupportedOperationException on write and
 * IllegalArgumentException on install with a null second argument.
 */
package de.prinonor.powerfolder.pro.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LicenseKeyManagerTest {
    @TempDir
    Path dir;

    @Test
    void noKeyIsValidAndNoneIsMade() throws Exception {
        LicenseKeyManager manager = LicenseKeyManager.getInstance();
        Path file = dir.resolve("license.key");
        Files.writeString(file, "SOME-KEY-TEXT");
        LicenseKey read = manager.readLicenseKey(file);
        // The file text is kept exactly as written.
        assertEquals("SOME-KEY-TEXT", read.getEncoded());
        assertFalse(read.isValid());
        assertEquals(LicenseKey.Status.NOT_VERIFIED, read.getStatus());

        LicenseKey built = new LicenseKey();
        built.setType(LicenseKey.Type.ENTSERVER);
        built.setValidTill(new Date(System.currentTimeMillis() + 86_400_000L));
        assertFalse(built.isValid(), "a key built here licenses nothing");
        assertFalse(manager.isKeyCreationSupported());
        assertNull(manager.createLicenseCode(built));
        assertThrows(UnsupportedOperationException.class, () -> manager.write(built, dir.resolve("new.key")));
        assertThrows(IllegalArgumentException.class, () -> manager.install(read, null));
    }
}
