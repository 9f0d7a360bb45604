package de.prinonor.powerfolder.activity;

import de.prinonor.powerfolder.message.Invitation;
import de.prinonor.powerfolder.security.Account;

/**
 * Told when an invitation to a folder is accepted or declined.
 */
public interface InvitationListener {
    /**
     * @param invitor
     *            the account that sent the invitation
     */
    void invitationAccept(Account invitor, Invitation invitation);

    /**
     * @param invitor
     *            the account that sent the invitation
     */
    void invitationDecline(Account invitor, Invitation invitation);
}
