/*
 * Lets an administrator store an OAuth client ID and secret through a JSON API. doPost, which GET
 * also reaches, first refuses when OAuthHandler reports OAuth as disabled, then requires admin
 * permission, then dispatches on the action. Only store is handled. It saves new credentials
 * through the OAuthCredentialsDAO fetched once in the constructor and skips secrets already
 * stored.
 */
package de.prinonor.powerfolder.server.web.api;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.security.OAuthCredentials;
import de.prinonor.powerfolder.server.account.OAuthCredentialsDAO;
import de.prinonor.powerfolder.server.core.RequestUtils;
import de.prinonor.powerfolder.server.directory.OAuthHandler;
import de.prinonor.powerfolder.server.web.base.BaseServlet;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * {@link BaseServlet} to store credentials for OAuth
 */
public class OAuthAPIServlet extends BaseServlet {

    private OAuthCredentialsDAO dao;

    public OAuthAPIServlet(Controller controller) {
        super(controller);
        this.dao = getDAOProvider().getOAuthClientDAO();
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException {
        doPost(req, resp);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException {
        RequestUtils.setJsonResponseHeaders(resp);

        OAuthHandler handler = new OAuthHandler(getController());
        if (!handler.isOAuthEnabled()) {
            // The disabled check runs before the permission check, so a caller without admin
            // rights also gets the disabled error.
            sendError(req, resp, t(req, "api.oauth.disabled"));
            return;
        }

        requiredAdminPermission();

        String action = req.getParameter("action");

        // A non-blank action other than "store" (case ignored) sends no response body. A blank or
        // missing action answers 404.
        if (StringUtils.isNotBlank(action)) {
            if (action.equalsIgnoreCase("store")) {
                store(req, resp);
            }
        } else if (StringUtils.isBlank(action)) {
            sendError(req, resp, t(req, "api.oauth.no_action_found"), 404);
        }

    }

    private void store(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String clientID = req.getParameter("client_id");
        String clientSecret = req.getParameter("client_secret");

        if (StringUtils.isNotBlank(clientID) && StringUtils.isNotBlank(clientSecret)) {
            // Duplicates are detected by client secret alone. A known secret sent with a different
            // client ID reports success without storing or overwriting anything.
            if (dao.existsByClientSecret(clientSecret)) {
                sendSuccess(req, resp, t(req, "api.oauth.already_stored"));
                logInfo("Not storing OAuth credentials. Already stored." +
                    " Client-ID: " + clientID);
                return;
            }

            OAuthCredentials oAuthCreds = OAuthCredentials.newCredentials(clientID, clientSecret);
            dao.store(oAuthCreds);
            sendSuccess(req, resp, t(req, "api.oauth.store_success"));
            logInfo("Successfully stored new OAuth credentials." +
                " Client-ID: " + clientID);
            return;
        }

        // Reached when either parameter is missing or blank.
        sendError(req, resp, t(req, "api.oauth.parameters_not_valid"));
    }
}
