/*
 * Checks a username and password with the security manager. On success it answers with the body
 * ALLOWED_TO_UNLOCK_USER_INTERFACE, and otherwise with 403. GET is handled exactly like POST.
 */
package de.prinonor.powerfolder.server.web.security;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.web.base.BaseServlet;
import de.prinonor.powerfolder.util.LoginUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class UnlockServlet extends BaseServlet {

    public UnlockServlet(Controller controller) {
        super(controller);
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse res)
        throws ServletException, IOException
    {
        doPost(req, res);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse res)
        throws ServletException, IOException
    {
        String username = req.getParameter("Username");
        String passwordOBF = req.getParameter("PasswordOBF");
        char[] password = LoginUtil.deobfuscate(passwordOBF);
        boolean unlock = false;
        if (password != null && password.length > 0) {
            try {
                Account account = getController().getSecurityManager().authenticate(
                        username, password);
                // A null account and a SecurityException both count as failure.
                unlock = account != null;
            } catch (de.prinonor.powerfolder.security.SecurityException e) {
                unlock = false;
            }
            // Clears the password array after a success or a SecurityException, so the characters
            // do not stay in memory.
            LoginUtil.clear(password);
        }
        if (unlock) {
            logInfo("UI-Unlock ok from " + req.getRemoteAddr() + ", user: " + username);
            // The success body is a fixed ASCII marker that the caller checks for.
            res.getOutputStream().write("ALLOWED_TO_UNLOCK_USER_INTERFACE".getBytes());
        } else {
            logWarning("UI-Unlock failure from " + req.getRemoteAddr() + ", user: " + username);
            res.sendError(HttpServletResponse.SC_FORBIDDEN);
        }
    }
}
