/*
 * Lets the logged-in account leave the folder named in the request and then redirects it to the
 * start page. doPost only calls doGet, so both methods behave alike, and the folder service
 * performs the actual leave.
 */
package de.prinonor.powerfolder.server.web.onlyoffice;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.clientserver.FolderService;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.web.base.BaseServlet;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * /leavefolder/&lt;folder ID&gt;: the logged in account leaves the folder (its owner may not) and is
 * sent back to the start page.
 */
public class LeaveFolderServlet extends BaseServlet {

    public LeaveFolderServlet(Controller controller) {
        super(controller);
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Account account = requiresLogin();
        Folder folder = getFolder(request);
        // A missing folder and one the account cannot read get the same 404, so the answer does
        // not reveal whether the folder exists.
        if (folder == null || !account.hasReadPermissions(folder.getInfo())) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "Folder not found");
            return;
        }
        // Owners are refused with 400 and a logged warning, so only non-owner members reach the
        // leave call.
        if (account.hasOwnerPermission(folder.getInfo())) {
            logWarning(folder.getInfo() + ": Owner (" + account + ") not allowed to leave folder.");
            sendError(request, response, t(request, "api.not_allowed"), HttpServletResponse.SC_BAD_REQUEST);
            return;
        }
        logInfo(account.getUsername() + " leaves folder " + folder.getInfo());
        getService(FolderService.class).leaveFolder(folder.getInfo());
        response.sendRedirect(getURL("/"));
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        doGet(request, response);
    }
}
