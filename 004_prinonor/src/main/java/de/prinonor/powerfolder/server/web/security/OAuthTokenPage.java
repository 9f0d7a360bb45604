/*
 * Implements the OAuth token endpoint for POST requests. The body is read either as a JSON object
 * or as form parameters, depending on RequestUtils.isJsonRequest. Both paths hand refresh-token
 * and authorization-code grants to a fresh OAuthHandler and return its JSONObject. A null result
 * from either parser, for any reason, is logged with a request dump and answered through sendError
 * with the parameter message. Otherwise the JSON headers are set and the object is printed as the
 * response body.
 */
package de.prinonor.powerfolder.server.web.security;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.server.directory.OAuthHandler;
import de.prinonor.powerfolder.server.core.RequestUtils;
import de.prinonor.powerfolder.server.web.base.BaseServlet;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class OAuthTokenPage extends BaseServlet {

    public OAuthTokenPage(Controller controller) {
        super(controller);
    }

    @Override
    protected void doPost(HttpServletRequest request,
        HttpServletResponse response) throws ServletException, IOException
    {
        JSONObject result;
        if (RequestUtils.isJsonRequest(request)) {
            result = parseJsonRequest(request, response);
        } else {
            result = parseFormRequest(request, response);
        }
        // Null covers every failure of both parsers: blank body, malformed JSON, unsupported grant
        // or a null answer from the handler.
        if (result == null) {
            logWarning("Failed to parse OAUTH request: "
                + RequestUtils.dumpRequest(request));
            sendError(request, response, t(request,
                "api.oauth.parameter_missing_or_invalid"));
            return;
        }

        // The headers are set before getWriter is taken and written to, since headers cannot
        // change once the body is committed.
        RequestUtils.setJsonResponseHeaders(response);

        PrintWriter writer = response.getWriter();
        // print writes the JSONObject's toString form, which is the serialized JSON.
        writer.print(result);
        writer.flush();
    }

    private JSONObject parseJsonRequest(HttpServletRequest request,
        HttpServletResponse response) throws IOException
    {
        // The whole body is read into memory, and an empty body fails at once without building a
        // handler.
        String body = IOUtils.toString(request.getInputStream());
        if (StringUtils.isBlank(body)) {
            return null;
        }
        try {
            JSONObject jsonRequest = new JSONObject(body);
            OAuthHandler oauth
                = new OAuthHandler(getController());
            // The refresh-token grant is tested before the authorization-code grant, so a body
            // matching both is treated as a refresh.
            if (oauth.isRefreshTokenGrant(jsonRequest)) {
                return oauth.handleRefreshTokenRequest(jsonRequest, request,response);
            } else if (oauth.isAuthorizationCodeGrant(jsonRequest)) {
                return oauth.handleCodeExchangeRequest(jsonRequest, request, response);
            } else {
                return null;
            }
        } catch (JSONException e) {
            logWarning("Failed to parse JSON request from "
                + request.getRequestURL() + ": " + body, e);
        }
        return null;
    }

    private JSONObject parseFormRequest(HttpServletRequest request,
        HttpServletResponse response) throws IOException
    {
        // code is only passed on for the authorization-code grant; the refresh branch ignores it.
        String grantType = request.getParameter("grant_type");
        String code = request.getParameter("code");
        String clientId = request.getParameter("client_id");
        String clientSecret = request.getParameter("client_secret");
        // A redirect_uri is only noted at fine level and plays no part in the exchange.
        if (StringUtils.isNotBlank(request.getParameter("redirect_uri"))) {
            logFine("OAUTH Request parameter redirect_uri not supported yet");
        }

        OAuthHandler oauth
            = new OAuthHandler(getController());

        if (oauth.isRefreshTokenGrantType(grantType)) {
            return oauth.refreshAccessToken(clientId, clientSecret, request, response);
        } else if (oauth.isAuthorizationCodeGrantType(grantType)) {
            // Request for token
            return oauth
                .exchangeAuthorizationCode(clientId, clientSecret, code, request, response);
        }
        // A missing or unrecognized grant_type yields null, which doPost turns into the error
        // response.
        return null;
    }

}
