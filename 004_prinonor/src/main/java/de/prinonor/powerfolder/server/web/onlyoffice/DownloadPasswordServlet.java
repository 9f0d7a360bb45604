/*
 * Checks the password of a file link before passing the request on to the download address. The
 * link comes from the request context, and a missing link gets 404. A link without a password is
 * redirected straight to the /dl form of the request. Otherwise a correct password adds the link's
 * token to that address. A wrong one is logged with the caller's address and answered 403 after a
 * one-second sleep; GET is handled exactly as POST.
 */
package de.prinonor.powerfolder.server.web.onlyoffice;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.domain.FileLink;
import de.prinonor.powerfolder.server.web.base.BaseServlet;
import de.prinonor.powerfolder.server.web.setup.RequestContext;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * /dlpw/&lt;link ID&gt;/&lt;name&gt; with the parameter "password": where the password of the file link
 * is right, sends on to the download (/dl/...) with the link's token; a wrong one is answered 403
 * after a second's wait.
 */
public class DownloadPasswordServlet extends BaseServlet {

    public DownloadPasswordServlet(Controller controller) {
        super(controller);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        FileLink link = RequestContext.fromRequest(request).getFileLink();
        if (link == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "File link not found");
            return;
        }
        String password = request.getParameter("password");
        String url = getURL(changeURIStart(request, "/dl"));
        if (!link.isPasswordProtected()) {
            response.sendRedirect(url);
            return;
        }
        if (!link.isCorrectPassword(password)) {
            logInfo("Authentication failed from " + request.getRemoteAddr() + " for " + link);
            // Slows down guessing the password
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // The interrupt flag is restored so the thread still reports it; the 403 is sent
                // anyway.
                Thread.currentThread().interrupt();
            }
            sendError(request, response, "Wrong password", HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        // The token is URL-encoded and joined with & or ? depending on whether the address already
        // has a query, giving e.g. ".../dl/abc/x.pdf?fileLinkToken=...".
        response.sendRedirect(url + (url.contains("?") ? '&' : '?') + "fileLinkToken="
            + URLEncoder.encode(link.getToken(password), StandardCharsets.UTF_8));
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        doPost(request, response);
    }
}
