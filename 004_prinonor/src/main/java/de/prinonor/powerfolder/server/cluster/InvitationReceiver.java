/*
 * Reacts to invitations that reach this server by creating the invited folder through the
 * FolderService, on behalf of the node that sent the invitation. An invitation is dropped when its
 * folder is already joined. It is also dropped, with a severe log, when its sender device is
 * missing or that device's node is unknown here.
 */
package de.prinonor.powerfolder.server.cluster;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.clientserver.FolderService;
import de.prinonor.powerfolder.event.InvitationHandler;
import de.prinonor.powerfolder.message.Invitation;

/**
 * Listener for invitations received on this server.
 *
 */
public class InvitationReceiver extends PFComponent implements
    InvitationHandler
{
    public InvitationReceiver(Controller controller) {
        super(controller);
    }

    @Override
    public void gotInvitation(Invitation invitation) {
        // Nothing to do if the folder is already joined
        if (getController().getFolderRepository().hasJoinedFolder(
            invitation.folder))
        {
            return;
        }
        if (invitation.getSenderDevice() == null) {
            logSevere("Got Invitation without invitor: " + invitation);
            return;
        }
        Member invitorNode = invitation.getSenderDevice().getNode(
            getController(), false);
        if (invitorNode == null) {
            logSevere("Invitor node of invitation not found: " + invitation);
            return;
        }

        // Caller for security service
        try {
            // The invitor is set as the current caller so the folder service checks rights against
            // that node. The finally block resets it to null, so later calls do not keep running
            // as the invitor even if createFolder throws.
            RemoteServiceRegistry.setCurrentCaller(invitorNode);
            FolderService folderService = RemoteServiceRegistry.getService(
                getController(), FolderService.class);
            folderService.createFolder(invitation.folder,
                invitation.getSuggestedSyncProfile());
        } finally {
            RemoteServiceRegistry.setCurrentCaller(null);
        }
    }
}
