package de.prinonor.powerfolder.event;

import de.prinonor.powerfolder.message.Invitation;

/**
 * Told of the invitations to folders that this node receives.
 */
public interface InvitationHandler {

    void gotInvitation(Invitation invitation);
}
