/*
 * Servlet that answers OAuth token requests sent by POST. The request is parsed either as a JSON
 * body or as form parameters, depending on JsonRequests.isJsonRequest. Each parser hands the grant
 * to an OAuthRequestHandler, which builds the JSON reply. A null reply from either parser is
 * logged and answered with the parameter-missing error; otherwise the JSON object is written as
 * the response body.
 */
package de.prinonor.powerfolder.server.web.auth;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.server.auth.oauth.OAuthRequestHandler;
import de.prinonor.powerfolder.server.requests.JsonRequests;
import de.prinonor.powerfolder.server.web.setup.AbstractAdminServlet;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class OAuthTokenServlet extends AbstractAdminServlet {

    public OAuthTokenServlet(Controller controller) {
        super(controller);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        JSONObject jsonObject = null;

        if (JsonRequests.isJsonRequest(request)) {
            jsonObject = parseJsonRequest(request, response);
        } else {
            jsonObject = parseFormRequest(request, response);
        }

        // Null stands for every failure from the parsers: a blank or malformed body, or a grant
        // that neither handler branch accepts.
        if (jsonObject == null) {
            logWarning("Failed to parse OAUTH request: " +
                    JsonRequests.toDebugString(request));
            sendError(request, response,
                    t(request, "api.oauth.parameter_missing_or_invalid"));
            return;
        }

        JsonRequests.prepareJsonResponse(response);
        PrintWriter writer = response.getWriter();
        writer.print(jsonObject);
        writer.flush();
    }

    private JSONObject parseJsonRequest(HttpServletRequest request,
                                        HttpServletResponse response)
            throws IOException {

        // The body stream is read completely here, so it is not available again later in this
        // request.
        String jsonData = IOUtils.toString(request.getInputStream());
        if (StringUtils.isBlank(jsonData)) {
            return null;
        }

        try {
            JSONObject jsonObject = new JSONObject(jsonData);
            OAuthRequestHandler oAuthRequestHandler =
                    new OAuthRequestHandler(getController());

            // Client credentials is tested before authorization code, so a body matching both
            // takes the client-credentials path. A body matching neither yields null.
            if (oAuthRequestHandler.isClientCredentialsRequest(jsonObject)) {
                return oAuthRequestHandler.handleClientCredentialsRequest(jsonObject,
                        request, response);
            }

            if (oAuthRequestHandler.isAuthorizationCodeRequest(jsonObject)) {
                return oAuthRequestHandler.handleAuthorizationCodeRequest(jsonObject,
                        request, response);
            }

            return null;

        } catch (JSONException e) {
            // Malformed JSON is logged together with the request URL and the raw body, and is
            // reported to doPost as null.
            logWarning("Failed to parse JSON request from " +
                    request.getRequestURL() + ": " + jsonData, e);
            return null;
        }
    }

    private JSONObject parseFormRequest(HttpServletRequest request,
                                        HttpServletResponse response)
            throws IOException {
        String grantType = request.getParameter("grant_type");
        String authCode = request.getParameter("code");
        String uiClientId = request.getParameter("client_id");
        String uiClientSecret = request.getParameter("client_secret");
        String uriParam = request.getParameter("redirect_uri");

        // redirect_uri is only read so it can be logged at fine level. It is passed to neither
        // grant handler.
        if (StringUtils.isNotBlank(uriParam)) {
            logFine("OAUTH Request parameter redirect_uri not supported yet");
        }

        OAuthRequestHandler requestHandler =
                new OAuthRequestHandler(getController());
        // grant_type chooses the handler. Client credentials uses client_id and client_secret, and
        // authorization code also passes code. Any other or missing grant type returns null.
        if (requestHandler.isClientCredentialsGrant(grantType)) {
            return requestHandler.handleClientCredentialsGrant(uiClientId, uiClientSecret,
                    request, response);
        } else if (requestHandler.isAuthorizationCodeGrant(grantType)) {
            return requestHandler.handleAuthorizationCodeGrant(uiClientId, uiClientSecret, authCode,
                    request, response);
        } else {
            return null;
        }
    }
}
