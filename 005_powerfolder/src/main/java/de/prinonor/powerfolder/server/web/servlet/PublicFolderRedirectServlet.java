/*
 * Redirects every GET or POST request to one of two pages. An anonymous session asking about a
 * folder that has a web permission goes to the public folder page, with the folder id
 * Base64-encoded in the query. Any other request goes to the files table, with the start of the
 * request URI replaced by "/filestable".
 */
package de.prinonor.powerfolder.server.web.servlet;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.clientserver.SecurityService;
import de.prinonor.powerfolder.light.FolderInfoFactory;
import de.prinonor.powerfolder.security.AnonymousAccount;
import de.prinonor.powerfolder.util.VelocityTools;
import de.prinonor.powerfolder.server.web.auth.SessionAuth;
import de.prinonor.powerfolder.server.web.setup.AbstractAdminServlet;
import de.prinonor.powerfolder.server.web.setup.RequestContext;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Automatically tries to detect public folder scenario and jumps to public
 * folder application directly.
 */
@Deprecated
public class PublicFolderRedirectServlet extends AbstractAdminServlet {

    public PublicFolderRedirectServlet(Controller c) {
        super(c);
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException
    {
        // GET is handled exactly like POST, so both methods redirect the same way.
        doPost(req, resp);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException
    {

        RequestContext ctx = RequestContext.from(req);
        String folderId = ctx.getFolderId();
        // Both conditions must hold: the session account is anonymous, and the security service
        // returns a non-null web permission for the folder.
        if (SessionAuth.getSessionAccount() instanceof AnonymousAccount && getService(SecurityService.class)
                .getWebPermission(FolderInfoFactory.lookupInstance(folderId)) != null) {
            resp.sendRedirect(getURL("/public?folderID=" + VelocityTools.base64Encode(folderId)));
        } else {
            resp.sendRedirect(getURL(changeURIStart(req, "/filestable")));
        }
    }
}
