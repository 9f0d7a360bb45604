/*
 * Unit checks on message objects with no network: copying an invitation, moving an invitation to
 * another folder by setting its permission, the hop and time limits of a server evacuation, how
 * cluster cache updates compare for equality, and when a permission info request counts as valid.
 */
package de.prinonor.powerfolder.message;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinonor.powerfolder.disk.SyncProfile;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.message.ClusterCacheUpdates.Update;
import de.prinonor.powerfolder.message.ClusterCacheUpdates.Update.Operation;
import de.prinonor.powerfolder.message.clientserver.PermissionInfoRequest;
import de.prinonor.powerfolder.security.AccessMode;
import de.prinonor.powerfolder.security.FolderPermission;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class MessagesTest {

    private final FolderInfo folder = new FolderInfo("Docs", "folder-1");

    @Test
    void copiedInvitationIsANewOneWithTheSameOffer() {
        // The copy gets a new OID and is not equal to the original, yet keeps the same permission
        // and suggested sync profile.
        Invitation original = new Invitation(FolderPermission.get(folder, AccessMode.ADMIN));
        original.setSuggestedSyncProfile(SyncProfile.AUTOMATIC_DOWNLOAD);

        Invitation copy = new Invitation(original);

        assertNotEquals(original.getOID(), copy.getOID());
        assertNotEquals(original, copy);
        assertEquals(original.getPermission(), copy.getPermission());
        assertEquals(SyncProfile.AUTOMATIC_DOWNLOAD, copy.getSuggestedSyncProfile());
    }

    @Test
    void changedPermissionMovesTheInvitationToItsFolder() {
        Invitation invitation = new Invitation(FolderPermission.get(folder, AccessMode.READ));
        FolderInfo other = new FolderInfo("Other", "folder-2");

        // Setting a permission for another folder also changes the invitation's folder field to
        // that folder.
        invitation.setPermission(FolderPermission.get(other, AccessMode.OWNER));

        assertEquals(other, invitation.folder);
        assertEquals(AccessMode.OWNER, invitation.getPermission().getMode());
    }

    @Test
    void evacuationIsPassedOnUntilItsHopsAreUsedUp() {
        ServerInfo source = ServerInfo.newFederatedService("https://a.example", "a");
        ServerInfo target = ServerInfo.newFederatedService("https://b.example", "b");
        // Starts with 2 hops: after one decrease it is still alive, after the second it is not.
        ClusterEvacuateServer evacuation = new ClusterEvacuateServer(source, target, 2);

        assertTrue(evacuation.isAlive());
        evacuation.decreaseTTL();
        assertTrue(evacuation.isAlive());
        evacuation.decreaseTTL();
        assertFalse(evacuation.isAlive());
        // Right after creation it is not past 60,000 ms, while a limit of −1 counts as timed out
        // at once.
        assertFalse(evacuation.isTimeout(60_000));
        assertTrue(evacuation.isTimeout(-1));
    }

    @Test
    void sameChangeOfAnEntryIsOneUpdate() {
        // Updates compare by table, operation and id: the repeated UPDATE of id-1 collapses into
        // one, the REMOVE of id-1 stays separate, and the two CLEARs with a null id collapse,
        // giving 3.
        Set<Update> pending = new HashSet<>();
        pending.add(new Update("Account", Operation.UPDATE, "id-1"));
        pending.add(new Update("Account", Operation.UPDATE, "id-1"));
        pending.add(new Update("Account", Operation.REMOVE, "id-1"));
        pending.add(new Update("Account", Operation.CLEAR, null));
        pending.add(new Update("Account", Operation.CLEAR, null));

        assertEquals(3, pending.size());
    }

    @Test
    void requestWithoutWhatItIsAboutIsInvalid() {
        List<FolderPermission> permissions = List.of(FolderPermission.read(folder));

        // A null list makes the request invalid, while an empty list is valid.
        assertFalse(new PermissionInfoRequest("code", null, permissions).isValid());
        assertTrue(new PermissionInfoRequest("code", List.of(), permissions).isValid());
    }
}
