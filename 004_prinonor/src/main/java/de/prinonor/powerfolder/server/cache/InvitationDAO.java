package de.prinonor.powerfolder.server.cache;

import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.message.Invitation;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.util.db.GenericDAO;

import java.util.Collection;

/**
 * Data access for Invitation messages by account, sender, folder or server.
 */
public interface InvitationDAO extends GenericDAO<Invitation> {

    /**
     * Counts invitations by given account
     *
     * @param account
     * @return the number of invitations
     */
    int countByAccount(Account account);

    /**
     * @param account
     * @return associated invitations
     */
    Collection<Invitation> findByAccount(Account account);

    /**
     * @param account
     * @return all send invitations by given account
     */
    Collection<Invitation> findSentBy(Account account);

    /**
     * @param folderInfo
     * @return associated invitation
     */
    Collection<Invitation> findByFolder(FolderInfo folderInfo);

    /**
     * Deletes all associated invitations.
     *
     * @param account
     */
    void deleteByAccount(Account account);

    /**
     * @return all invitations
     */
    Collection<Invitation> findAllInvitations();

    /**
     * @param folderInfo
     * @param username
     * @return true if the folder has an associated invitation for username
     */
    boolean existsFor(FolderInfo folderInfo, String username);

    /**
     * Deletes all associated invitations.
     *
     * @param serverInfo
     */
    void deleteByServer(ServerInfo serverInfo);

    /**
     * Deletes all associated invitations.
     *
     * @param folderInfo
     */
    void deleteByFolder(FolderInfo folderInfo);
}
