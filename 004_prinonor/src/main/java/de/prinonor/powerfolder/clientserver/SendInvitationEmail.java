/*
 * Serializable holder of one Invitation, set once in the constructor and read back unchanged by
 * getInvitation; it sends nothing itself.
 */
package de.prinonor.powerfolder.clientserver;

import java.io.Serializable;

import de.prinonor.powerfolder.message.Invitation;

/**
 * Asks to send the email of an invitation.
 */
public class SendInvitationEmail implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Invitation invitation;

    public SendInvitationEmail(Invitation invitation) {
        this.invitation = invitation;
    }

    public Invitation getInvitation() {
        return invitation;
    }
}
