package de.prinonor.powerfolder.server.web.auth;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.server.web.setup.AbstractAdminServlet;
import de.prinonor.powerfolder.util.LoginUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class UnlockServlet extends AbstractAdminServlet {
    public UnlockServlet(Controller controller) {
        super(controller);
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        this.doPost(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        boolean allowed = false;
        String username = request.getParameter("Username");
        char[] password = LoginUtil.deobfuscate(request.getParameter("PasswordOBF"));
        // A missing or empty password never reaches authenticate, and allowed stays false, so the
        // result is 403.
        if (password != null && password.length > 0) {
            try {
                // A non-null result from authenticate means success, and a SecurityException is
                // treated the same as a failed check.
                allowed = this.getController().getSecurityManager().authenticate(username, password) != null;
            } catch (de.prinonor.powerfolder.security.SecurityException e) {
                allowed = false;
            }

            // The password characters are wiped once authentication has been tried, so they do not
            // stay in the array.
            LoginUtil.clear(password);
        }

        if (allowed) {
            this.logInfo("UI-Unlock ok from " + request.getRemoteAddr() + ", user: " + username);
            // Clients check for this exact body text, so changing it changes what counts as an
            // allowed unlock.
            response.getOutputStream().write("ALLOWED_TO_UNLOCK_USER_INTERFACE".getBytes());
        } else {
            this.logWarning("UI-Unlock failure from " + request.getRemoteAddr() + ", user: " + username);
            response.sendError(403);
        }

    }
}
