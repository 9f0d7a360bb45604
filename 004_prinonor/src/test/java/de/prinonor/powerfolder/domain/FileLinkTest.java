/*
 * Checks the permission rules of FileLink on a file of folder "F1": a link grants only the access
 * mode of its public permission, only for its own file path, only with the right password, and
 * nothing at all once its public flag is off or its expiration date has passed. It also checks
 * that a token made from the correct password is accepted and that the link URI ends with the link
 * id.
 */
package de.prinonor.powerfolder.domain;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.Test;

import de.prinonor.powerfolder.light.FileInfoFactory;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.security.FolderPermission;

class FileLinkTest {
    private final FolderInfo folder = new FolderInfo("Docs", "F1");

    @Test
    void linkGrantsWhatItAllowsToItsFileWithThePassword() {
        FileLink link = new FileLink(FileInfoFactory.lookupInstance(folder, "dir/report.pdf"), true);
        link.setPublicPermission(FolderPermission.read(folder), true);
        link.setPassword("secret");
        // The folder is named by its id "F1" and the file by its path relative to the folder; a
        // different path in the same folder is refused even with the right password.
        assertTrue(link.hasReadPermissions(null, "F1", "dir/report.pdf", "secret"));
        assertFalse(link.hasReadPermissions(null, "F1", "dir/report.pdf", "wrong"));
        assertFalse(link.hasReadPermissions(null, "F1", "dir/other.pdf", "secret"));
        assertFalse(link.hasWritePermissions(null, "F1", "dir/report.pdf", "secret"));
        // A token built from the wrong password is refused, so the token depends on the password.
        assertTrue(link.isCorrectToken(link.getToken("secret")));
        assertFalse(link.isCorrectToken(link.getToken("wrong")));
        assertTrue(link.getLinkURI().endsWith(link.getId()));
    }

    @Test
    void expiredOrPrivateLinkGrantsNothing() {
        FileLink link = new FileLink(FileInfoFactory.lookupInstance(folder, "a.txt"), false);
        link.setPublicPermission(FolderPermission.readWrite(folder), false);
        assertFalse(link.hasReadPermissions(null, "F1", "a.txt", null), "public access not allowed");
        link.setPublicPermission(FolderPermission.readWrite(folder), true);
        assertTrue(link.hasWritePermissions(null, "F1", "a.txt", null));
        // One second in the past is enough to make the link grant nothing, even with public access
        // on.
        link.setExpirationDate(new Date(System.currentTimeMillis() - 1000));
        assertFalse(link.hasReadPermissions(null, "F1", "a.txt", null));
    }
}
