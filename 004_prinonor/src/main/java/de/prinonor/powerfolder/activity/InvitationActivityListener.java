package de.prinonor.powerfolder.activity;

import de.prinonor.powerfolder.activity.domain.ActivityType;
import de.prinonor.powerfolder.message.Invitation;
import de.prinonor.powerfolder.security.Account;

/**
 * Records invitations as activities of the account that sent them.
 */
public class InvitationActivityListener implements InvitationListener {
    private final ActivityController activityController;

    public InvitationActivityListener(ActivityController activityController) {
        this.activityController = activityController;
    }

    /**
     * Records that the invitation was received by its recipient; nothing while the server keeps
     * no activity stream (no controller).
     */
    public void invitationReceived(Account sender, Invitation invitation) {
        if (activityController != null) {
            activityController.storeInvitationActivity(ActivityType.INVITATION_RECEIVED, sender,
                invitation);
        }
    }

    @Override
    public void invitationAccept(Account invitor, Invitation invitation) {
        activityController.storeInvitationActivity(ActivityType.INVITATION_ACCEPTED, invitor,
            invitation);
    }

    @Override
    public void invitationDecline(Account invitor, Invitation invitation) {
        activityController.storeInvitationActivity(ActivityType.INVITATION_DECLINED, invitor,
            invitation);
    }
}
