/*
 * Unit checks of the permission model that need no database. They cover folder permissions ordered
 * by access mode on one folder, the id formats that queries rely on, and the admin and
 * organization-admin permissions that defer to static hook fields. They also check how an account
 * merges its own permissions with its groups' and how it keeps email addresses. Some tests set the
 * two static hooks, and clearHooks resets both to null after every test, so no test inherits a
 * hook from another.
 */
package de.prinonor.powerfolder.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import de.prinonor.powerfolder.light.FolderInfo;

class PermissionsTest {
    /**
     * Two folders with different ids let the tests check that a permission never reaches across
     * folders.
     */
    private final FolderInfo folder = new FolderInfo("Docs", "F1");
    private final FolderInfo other = new FolderInfo("Other", "F2");

    @AfterEach
    void clearHooks() {
        AdminPermission.ADMIN_PERMISSION_FOLDER_IMPLICATION = null;
        OrganizationAdminPermission.ORGANIZATION_PERMISSION_HELPER = null;
    }

    @Test
    void higherFolderModeImpliesLowerOnSameFolderOnly() {
        FolderPermission owner = FolderPermission.owner(folder);
        assertTrue(owner.implies(FolderPermission.read(folder)));
        assertTrue(owner.implies(FolderPermission.admin(folder)));
        assertFalse(owner.implies(FolderPermission.read(other)));
        assertFalse(FolderPermission.read(folder).implies(FolderPermission.readWrite(folder)));
        // NO_ACCESS yields no permission object at all.
        assertNull(FolderPermission.get(folder, AccessMode.NO_ACCESS));
    }

    @Test
    void idsAreWhatTheAccountQueriesMatch() {
        // HibernateAccountDAO matches folder permissions by the folder id as prefix, and the
        // organization DAO takes the text before '_' of ids ending in the class name.
        assertTrue(FolderPermission.admin(folder).getId().startsWith("F1_"));
        assertEquals("ORG_OrganizationAdminPermission", new OrganizationAdminPermission("ORG").getId());
        assertTrue(new GroupAdminPermission("G1").getId().endsWith("GroupAdminPermission"));
    }

    @Test
    void adminGetsFolderAccessOnlyThroughTheServerHook() {
        assertTrue(AdminPermission.INSTANCE.implies(OrganizationCreatePermission.INSTANCE));
        assertFalse(AdminPermission.INSTANCE.implies(FolderPermission.read(folder)));
        // The hook receives the admin permission and the folder permission asked for; this one
        // grants only folder F1, so the check on F2 below still fails.
        AdminPermission.ADMIN_PERMISSION_FOLDER_IMPLICATION = (p, target) -> target.getFolder().getId().equals("F1");
        assertTrue(AdminPermission.INSTANCE.implies(FolderPermission.owner(folder)));
        assertFalse(AdminPermission.INSTANCE.implies(FolderPermission.read(other)));
    }

    @Test
    void accountHoldsOwnAndGroupPermissions() {
        Account account = new Account();
        account.grant(FolderPermission.read(folder));
        account.grant(FolderPermission.admin(folder));
        // ADMIN on the folder replaces the READ granted just before, so one entry remains and the
        // allowed access is ADMIN.
        assertEquals(1, account.getPermissions().size(), "a folder permission replaces the previous one");
        assertTrue(account.hasWritePermissions(folder));
        assertFalse(account.hasOwnerPermission(folder));
        assertEquals(AccessMode.ADMIN, account.getAllowedAccess(folder));

        Group group = new Group("Team");
        group.grant(FolderPermission.owner(other));
        account.addGroup(group);
        // OWNER on the other folder comes only from the group, so hasOwnerPermission and
        // getPermissionFor look at group permissions as well as the account's own.
        assertTrue(account.hasOwnerPermission(other));
        assertEquals(AccessMode.OWNER, account.getPermissionFor(other).getMode());
        assertEquals(2, account.getFolders().size());
        // The list stays empty even though the group gives OWNER on the other folder and the
        // account itself holds ADMIN on the first.
        assertTrue(account.getFoldersCharged().isEmpty(), "only owned folders are charged");

        // Only the account's own permission is removed; the group has nothing on this folder, so
        // the result is NO_ACCESS.
        account.revokeAllFolderPermission(folder);
        assertEquals(AccessMode.NO_ACCESS, account.getAllowedAccess(folder));
    }

    @Test
    void organizationAdminDecidesThroughTheServerHook() {
        Account account = new Account();
        account.setOrganizationOID("ORG");
        account.grant(OrganizationAdminPermission.of("ORG"));
        // The account's organization OID and the permission's OID are both "ORG", so it counts as
        // admin of its own organization.
        assertTrue(account.isAdminOfOwnOrganization());
        assertFalse(account.hasPermission(FolderPermission.read(folder)));
        // The hook decides folder access for organization admins; without it, the same question
        // was answered false just above.
        OrganizationAdminPermission.ORGANIZATION_PERMISSION_HELPER = (p, target) -> p.getOrganizationOID().equals("ORG");
        assertTrue(account.hasPermission(FolderPermission.read(folder)));
    }

    @Test
    void accountEmailsKeepTheirLdapSource() {
        Account account = new Account();
        account.setUsername("user");
        // The first address is stored lowercased, and adding it again in a different case returns
        // false as a duplicate.
        assertTrue(account.addEmail("A@Example.com"));
        assertFalse(account.addEmail("a@example.com"));
        assertTrue(account.addEmail("b@example.com", "ou=people"));
        // The address already exists with an LDAP source; addEmailAsFirst returns true and moves
        // it to the front, so getEmail returns it.
        assertTrue(account.addEmailAsFirst("b@example.com"));
        assertEquals("b@example.com", account.getEmail());
        // An empty list of existing LDAP addresses for that source removes every address tagged
        // with it, leaving only the first, lowercased one.
        assertTrue(account.removeNonExistingLdapEmails(java.util.List.of(), "ou=people"));
        assertEquals(java.util.List.of("a@example.com"), account.getEmails());
    }
}
