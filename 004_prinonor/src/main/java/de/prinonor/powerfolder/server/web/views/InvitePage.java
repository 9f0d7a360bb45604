/*
 * Shows the invite form for a folder and, when the request carries action=sendInvite, sends one
 * folder invitation per listed recipient. doRequest resolves the folder from the request context
 * and fills the template context. Only then does it call sendInvitations, which checks admin
 * rights and reports either a success message in the context or an HTTP error.
 */
package de.prinonor.powerfolder.server.web.views;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.clientserver.FolderService;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.disk.SyncProfile;
import de.prinonor.powerfolder.message.Invitation;
import de.prinonor.powerfolder.security.AccessMode;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.server.web.base.BaseWebHandler;
import de.prinonor.powerfolder.server.web.setup.RequestContext;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class InvitePage extends BaseWebHandler {

    /**
     * Placeholder text of the message box; a message equal to it, ignoring case, is not attached
     * to the invitations.
     */
    private static final String DEFAULT_MESSAGE = "Attach a personal message";

    public InvitePage(Controller controller) {
        super(controller, "web-resources/m/templates/");
    }

    public String getTemplateFilename() {
        return "invite.vm";
    }

    public void doRequest(HttpServletRequest request,
        HttpServletResponse response) throws ServletException, IOException
    {
        Folder folder = RequestContext.fromRequest(request).getFolder2();
        // Without a folder the page answers 404 and puts nothing into the context.
        if (folder == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND,
                "No folder found");
            return;
        }
        getContext().put(
            "folderAdminRoleEnabled",
            ConfigurationEntry.SECURITY_PERMISSIONS_SHOW_FOLDER_ADMIN
                .getValueBoolean(getController()));
        getContext().put("folder", folder);
        getContext().put("folderID", folder.getId());
        // The action check ignores case; any other request only shows the form.
        if ("sendInvite".equalsIgnoreCase(request.getParameter("action"))) {
            sendInvitations(request, response, folder);
        }
    }

    private void sendInvitations(HttpServletRequest request,
        HttpServletResponse response, Folder folder) throws IOException
    {
        // Only folder admins may invite; anyone else gets 403 before any invitation is created.
        if (!getAccount().hasAdminPermission(folder.getInfo())) {
            logSevere("Admin access denied to " + folder + ". Account: "
                + getAccount() + " from " + request.getRemoteAddr());
            response.sendError(HttpServletResponse.SC_FORBIDDEN,
                "Only admins are allowed to invite more users to \n" + folder);
            return;
        }

        boolean invited = false;
        String invitee = request.getParameter("invitee");
        request.getParameter("nodeId");
        if (StringUtils.isNotBlank(invitee)) {
            // Any value for "admin", even an empty one, grants admin access, and every recipient
            // in one request gets the same permission.
            boolean wantAdmin = request.getParameter("admin") != null;
            FolderPermission permission = FolderPermission.get(folder.getInfo(),
                wantAdmin ? AccessMode.ADMIN : AccessMode.READ);
            // Recipients are split on whitespace and commas, so "one, two three" yields three
            // invitations.
            StringTokenizer nizer = new StringTokenizer(invitee, " \t\n\r\f,");
            while (nizer.hasMoreTokens()) {
                Invitation i = folder.createInvitation(permission);
                i.setSuggestedSyncProfile(SyncProfile.AUTOMATIC_SYNCHRONIZATION);
                // A missing message parameter also passes this test, so the invitation text is
                // then set to null.
                if (!DEFAULT_MESSAGE.equalsIgnoreCase(request
                    .getParameter("message")))
                {
                    i.setInvitationText(request.getParameter("message"));
                }
                i.setRecipient(nizer.nextToken().trim());
                getService(FolderService.class).sendInvitation(i, true);
                invited = true;
            }
        }

        // A blank invitee field, or one holding only separators, leaves invited false and yields
        // 400; on success the message repeats the raw field.
        if (invited) {
            getContext().put("message", invitee + " has been invited");
        } else {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST,
                "Failed to send invitation");
        }
    }

}
