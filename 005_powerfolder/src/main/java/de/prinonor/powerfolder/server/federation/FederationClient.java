/*
 * Base for components that send HTTP requests to another federated service and check request
 * tokens that other services send. Each outgoing GET or POST first checks the target ServerInfo
 * and creates a one-use Token. It usually stores that token in the shared token store and sends
 * its secret as the serviceRequestToken header, alongside this server's public URL and a fixed
 * serviceVersion. execute then sends the request with 60-second timeouts and deletes the token
 * from the store whatever the outcome. On the receiving side, isValidToken checks a received token
 * only against the local store, while validateRemote asks the issuing service to confirm it.
 */
package de.prinonor.powerfolder.server.federation;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.security.Token;
import de.prinonor.powerfolder.server.folderstats.ControllerServices;
import de.prinonor.powerfolder.server.web.setup.WebInterface;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Util;

import java.io.IOException;
import java.net.URISyntaxException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

/**
 * Base class for any component that communicates with a federated service.
 *
 */
public abstract class FederationClient extends PFComponent {

    public FederationClient(Controller controller) {
        super(controller);
    }

    /**
     * Passes no request token, so sendGetWithToken generates a fresh secret and stores its token
     * before sending.
     */
    HttpResponse sendGet(@NotNull FederationUrlBuilder urlBuilder) {
        return sendGetWithToken(urlBuilder, null);
    }

    /**
     * A blank requestToken means a new secret is generated and its token stored. A non-blank one
     * is sent as the header unchanged; the new token is then only created and later deleted, never
     * stored. Every failure ends in null, including runtime exceptions thrown while building or
     * sending.
     */
    private HttpResponse sendGetWithToken(@NotNull FederationUrlBuilder urlBuilder, String requestToken) {
        ServerInfo serverInfo = urlBuilder.getServerInfo();
        if (!serverInfo.isFederatedService()) {
            logWarning("Invalid service " + serverInfo.getWebUrl() + ". Not sending federation request.");
            return null;
        }
        // When the service is refused here, the method returns null without a warning of its own.
        if (!ServerInfoChecks.isAllowed(serverInfo)) {
            return null;
        }
        Token token = null;
        try {
            token = newToken(serverInfo);
            String secret = StringUtils.isBlank(requestToken) ? generateAndStoreSecret(token) : requestToken;
            HttpGet get = (HttpGet) applyHeaders(new HttpGet(), urlBuilder, secret);
            // applyHeaders returns null only when the URL can't become a URI. execute will not run
            // then, so the already stored token must be deleted here.
            if (get == null) {
                logWarning("Failed to secure GET request to " + urlBuilder);
                ControllerServices.getInstance(getController()).getTokenStore().delete(token);
                return null;
            }
            return execute(token, get);
        } catch (RuntimeException e) {
            logWarning(urlBuilder + ": Request failed. " + e, e);
            return null;
        }
    }

    public HttpResponse sendPost(@NotNull FederationUrlBuilder urlBuilder) {
        return sendPostWithBody(urlBuilder, null);
    }

    /**
     * Unlike GET, POST also requires the service to be validated. RuntimeExceptions are not caught
     * here. A null json sends the POST without a body.
     */
    HttpResponse sendPostWithBody(@NotNull FederationUrlBuilder urlBuilder, JSONObject json) {
        ServerInfo serverInfo = urlBuilder.getServerInfo();

        if (!serverInfo.isFederatedService() || !serverInfo.isValidated()) {
            logWarning("Unvalidated federation service " + serverInfo.getWebUrl() + ". Not sending federation request.");
            return null;
        }
        if (!ServerInfoChecks.isAllowed(serverInfo)) {
            return null;
        }
        Token token = newToken(serverInfo);
        String secret = generateAndStoreSecret(token);
        HttpPost post = (HttpPost) applyHeaders(new HttpPost(), urlBuilder, secret);
        if (post == null) {
            logWarning("Failed to secure POST request to " + urlBuilder);
            ControllerServices.getInstance(getController()).getTokenStore().delete(token);
            return null;
        }
        if (json != null) {
            post.setEntity(new StringEntity(json.toString(), ContentType.APPLICATION_JSON));
        }
        return execute(token, post);
    }

    /**
     * Executes the given request, then deletes the token, since it is only
     * used once.
     */
    private HttpResponse execute(@NotNull Token token, @NotNull HttpRequestBase req) {
        // A new client is built for each call. The response is returned without being read, so
        // reading and closing its entity is left to the caller.
        try {
            HttpClient client = Util.createHttpClientBuilder(getController()).build();
            RequestConfig.Builder reqConfBuilder = RequestConfig.custom();
            // All three limits are 60000 ms, or 60 s: waiting for a pooled connection, connecting,
            // and waiting between received data packets.
            reqConfBuilder.setConnectionRequestTimeout(60000);
            reqConfBuilder.setConnectTimeout(60000);
            reqConfBuilder.setSocketTimeout(60000);
            req.setConfig(reqConfBuilder.build());
            HttpResponse res = client.execute(req);
            return res;
        } catch (IOException e) {
            logFine("Exception during request to " + req.getURI() + ". " + e);
            return null;
        } finally {
            // Runs after success, after an IOException and after any other exception, so a token
            // is never used for more than one request.
            ControllerServices.getInstance(getController()).getTokenStore().delete(token);
        }
    }

    /**
     * Mutates and returns the same request object; callers cast it back to HttpGet or HttpPost.
     */
    private HttpRequestBase applyHeaders(@NotNull HttpRequestBase requestBase, @NotNull FederationUrlBuilder urlBuilder, String requestToken) {
        Reject.ifNull(requestBase, "requestBase");
        Reject.ifNull(urlBuilder, "urlBuilder");

        // The serviceURL header tells the receiver which public URL of this server made the
        // request.
        final String serviceUrl = WebInterface.getPublicUrl(getController(), (String) null);

        // Add headers
        requestBase.setHeader("serviceRequestToken", requestToken);
        requestBase.setHeader("serviceURL", serviceUrl);
        requestBase.setHeader("serviceVersion", "22.1");

        try {
            requestBase.setURI(urlBuilder.toUrl().toURI());
            return requestBase;
        } catch (URISyntaxException e) {
            logWarning("Failed to build URI for sending request to " + urlBuilder.getServerInfo() + ". Reason: " + e.getMessage());
            return null;
        }
    }

    /**
     * The token is stored before the request is sent, so a callback from the remote service can
     * find it through isValidToken during the request.
     */
    private String generateAndStoreSecret(@NotNull Token token) {
        String secret = token.generateSecret();
        ControllerServices.getInstance(getController()).getTokenStore().store(token);
        return secret;
    }

    private Token newToken(@NotNull ServerInfo serviceInfo) {
        return Token.newRequestToken(serviceInfo);
    }

    /**
     * Validates the token received by a receiving client. This step does not
     * check/validate with the remote service.
     */
    protected boolean isValidToken(@NotNull String token) {
        // A blank extracted id, an id missing from the store, or a stored token without service
        // info all fail before the secret itself is compared.
        String id = Token.extractId(token);
        if (StringUtils.isBlank(id)) {
            return false;
        }
        Token tokenObj = ControllerServices.getInstance(getController()).getTokenStore().getToken(id);
        if (tokenObj == null) {
            return false;
        }
        if (tokenObj.getServiceInfo() == null) {
            return false;
        }
        if (!tokenObj.validate(token)) {
            return false;
        }
        return true;
    }

    /**
     * Validates the token remote with the service again.
     */
    protected boolean validateRemote(@NotNull ServerInfo serviceInfo, @NotNull String secret) {
        // Asks the service at the federationServicePath with validate=true. The received secret
        // goes back as the serviceRequestToken header, so the remote side checks a token it issued
        // itself.
        FederationUrlBuilder urlBuilder = new FederationUrlBuilder(serviceInfo, "federationServicePath").addParameter("validate", "true");
        if (urlBuilder == null) {
            logWarning("Failed to build URL for sending federated request. Not sending request! Federated version: "
                    + serviceInfo.getFederationVersion() + ". " + serviceInfo);
            return false;
        }
        HttpResponse res = sendGetWithToken(urlBuilder, secret);
        // Only status 200 confirms the token. No response, or any other status such as 403,
        // returns false.
        if (res != null && res.getStatusLine().getStatusCode() == 200) {
            return true;
        } else {
            if (res != null && isFine()) {
                logFine("Unexpected response while validating request token to " + serviceInfo +
                        urlBuilder.getPath() + " . Status code: " + res.getStatusLine().getStatusCode() + " Reason: " + res.getStatusLine().getReasonPhrase());
            }
            return false;
        }
    }
}
