/*
 * Sends federation HTTP GET and POST requests to another service and checks request tokens, as a
 * base for concrete service managers. Each send checks that the target ServerInfo is a federated
 * service (and validated, for POST) and online, then creates a Token and stores its secret in the
 * server license store. It sets the request headers and URI, runs the request with 60-second
 * timeouts, and deletes the token in a finally block. Every failure path returns null rather than
 * throwing, so callers must check the response. isValidRequestToken looks secrets up in that same
 * store, and validateRemoteToken asks a remote service to confirm a secret over GET.
 */
package de.prinonor.powerfolder.server.federation;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.security.Token;
import de.prinonor.powerfolder.server.cache.ServerServices;
import de.prinonor.powerfolder.server.web.base.WebUrls;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Util;

import java.io.IOException;
import java.net.URISyntaxException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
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
 * Base class for managing services.
 */
public abstract class BaseServiceManager extends PFComponent {

    public BaseServiceManager(Controller controller) {
        super(controller);
    }

    /**
     * Send GET request.
     */
    HttpResponse sendGet(@NotNull FederationUrlBuilder urlBuilder) {
        // A null token makes doGet generate and store a fresh secret for this one request.
        return doGet(urlBuilder, null);
    }

    /**
     * Unlike doPost, this only requires a federated service, not a validated one. It returns null
     * when the service is not federated or offline, when the URI cannot be built, on an
     * IOException, or after a caught RuntimeException.
     */
    private HttpResponse doGet(@NotNull FederationUrlBuilder urlBuilder, String requestToken) {
        HttpResponse response = null;
        ServerInfo serviceInfo = urlBuilder.getServerInfo();
        if (!serviceInfo.isFederatedService()) {
            logWarning("Invalid service " + serviceInfo.getWebUrl() +
                    ". Not sending federation request.");
            return null;
        } else {
            // Check is service is reachable
            if (!FederationServiceManager.isOnline(serviceInfo)) {
                return null;
            }

            // A token is created on every call, even when the caller supplies requestToken. It is
            // stored only if createSecret runs, that is, when requestToken is blank.
            Token token = newRequestToken(serviceInfo);
            if (StringUtils.isBlank(requestToken)) {
                requestToken = createSecret(token);
            }

            try {
                HttpGet request = (HttpGet) secureRequest(new HttpGet(),
                    urlBuilder, requestToken);
                if (request == null) {
                    logWarning("Failed to secure GET request to " + urlBuilder);
                    return null;
                }
                // execute returns null on an IOException, so response can be null here without any
                // exception reaching this method.
                response = execute(request);
            } catch (RuntimeException e) {
                logWarning(urlBuilder + ": Request failed. " + e, e);
            } finally {
                // This runs on every exit once the token exists, including the early return at the
                // failed secure step. A stored secret is therefore valid only while its request is
                // in flight.
                ServerServices.getInstance(getController())
                        .getServerLicenseStore().delete(token);
            }
            return response;
        }
    }

    /**
     * Send POST request.
     */
    public HttpResponse sendPost(@NotNull FederationUrlBuilder urlBuilder) {
        return doPost(urlBuilder, null);
    }

    /**
     * Send POST request, with the JSON object as body if given.
     */
    HttpResponse doPost(@NotNull FederationUrlBuilder urlBuilder,
                                JSONObject jsonObject) {
        HttpResponse response = null;
        ServerInfo serviceInfo = urlBuilder.getServerInfo();
        // POST additionally requires the service to be validated, so a service that is federated
        // but not yet validated gets only GET requests.
        if (!serviceInfo.isFederatedService() || !serviceInfo.isValidated()) {
            logWarning("Unvalidated federation service " +
                serviceInfo.getWebUrl() + ". Not sending federation request.");
            return null;
        }

        // Check is service is reachable
        if (!FederationServiceManager.isOnline(serviceInfo)) {
            return null;
        }

        Token token = newRequestToken(serviceInfo);
        // POST always signs with a freshly generated secret; callers cannot supply their own.
        String requestToken = createSecret(token);

        try {
            HttpPost request = (HttpPost) secureRequest(new HttpPost(), urlBuilder,
                requestToken);
            if (request == null) {
                logWarning("Failed to secure POST request to " + urlBuilder);
                return null;
            }

            // With no JSON object, the POST is sent without a body.
            if (jsonObject != null) {
                request.setEntity(new StringEntity(jsonObject.toString(),
                    ContentType.APPLICATION_JSON));
            }
            response = execute(request);
            // The finally block still deletes the token before the caller receives this response.
            return response;
        } catch (RuntimeException e) {
            logWarning(urlBuilder + ": Request failed. " + e, e);
        } finally {
            ServerServices.getInstance(getController()).getServerLicenseStore()
                    .delete(token);
        }

        return response;
    }

    /**
     * Executes the passed request base and returns the response.
     */
    private HttpResponse execute(@NotNull HttpRequestBase requestBase) {
        // 60 * 1000 = 60000 ms is applied to the connection-pool lease, the connect and the socket
        // read alike.
        int timeoutMillis = 60 * 1000;
        try {
            // A new client is built for each request from the controller's settings.
            HttpClient httpClient = Util.createHttpClientBuilder(getController()).build();

            RequestConfig.Builder requestBuilder = RequestConfig.custom();
            requestBuilder = requestBuilder.setConnectionRequestTimeout(timeoutMillis);
            requestBuilder = requestBuilder.setConnectTimeout(timeoutMillis);
            requestBuilder = requestBuilder.setSocketTimeout(timeoutMillis);
            RequestConfig requestConfig = requestBuilder.build();
            requestBase.setConfig(requestConfig);
            // The response entity is left unread for the caller to consume.
            return httpClient.execute(requestBase);
        } catch (IOException e) {
            logFine("Exception during request to " +
                requestBase.getURI() + ". " + e);
            return null;
        }
    }

    /**
     * Secures a request by setting the request token, service URL and service
     * version headers and the URI from the URL builder.
     *
     * @param requestBase the base of the request.
     * @param urlBuilder builds the URI of the request.
     * @param requestToken a valid request Token header.
     * @return secured HttpRequestBase, or null if the URI could not be built.
     */
    private HttpRequestBase secureRequest(@NotNull HttpRequestBase requestBase,
                                  @NotNull FederationUrlBuilder urlBuilder,
                                  String requestToken) {
        Reject.ifNull(requestBase, "requestBase");
        Reject.ifNull(urlBuilder, "urlBuilder");

        // Set service version and service url and request token.
        String providerUrl = WebUrls.resolveUrl(getController(), null);
        requestBase.setHeader(FederationPaths.SERVICE_REQUEST_TOKEN, requestToken);
        requestBase.setHeader(FederationPaths.SERVICE_URL_HEADER, providerUrl);
        // These header names are set directly rather than through FederationPaths.resolve, so
        // every peer version receives the same names. The version value is a fixed string.
        requestBase.setHeader(FederationPaths.SERVICE_VERSION, "26.0");

        try {
            // On a URISyntaxException this method returns null, and both callers then log a
            // warning and return null.
            requestBase.setURI(urlBuilder.toUrl().toURI());
            return requestBase;
        } catch (URISyntaxException e) {
            logWarning("Failed to build URI for sending request to " +
                 urlBuilder.getServerInfo() + ". Reason: " + e.getMessage());

        }
        return null;
    }

    /**
     * Create the actual secret for the token, add it to the store and return
     * the secret.
     */
    private String createSecret(@NotNull Token requestToken) {
        // The Token object itself is stored, so isValidRequestToken can later find it by the id
        // embedded in the secret string.
        String generatedToken = requestToken.generateSecret();

        // Add token to store
        ServerServices.getInstance(getController()).getServerLicenseStore().store(requestToken);
        return generatedToken;
    }

    private Token newRequestToken(@NotNull ServerInfo serviceInfo) {
        Token token = Token.newRequestToken(serviceInfo);
        return token;
    }

    /**
     * Returns false if the id cannot be extracted, if no stored token has that id, or if the token
     * has no service info. Otherwise Token.validate decides. Secrets from createSecret only pass
     * while their request is still running.
     */
    protected boolean isValidRequestToken(@NotNull String token) {
        String id = Token.extractId(token);
        if (StringUtils.isBlank(id)) {
            return false;
        }

        Token requestToken = ServerServices.getInstance(getController())
                .getServerLicenseStore().findById(id);
        if (requestToken == null) {
            return false;
        }

        ServerInfo serviceInfo = requestToken.getServiceInfo();
        if (serviceInfo == null) {
            return false;
        }

        return requestToken.validate(token);
    }

    /**
     * Sends a GET to the service path with validate=true, carrying the given secret as the
     * request-token header. Returns true only on HTTP 200; a null response (offline, unvalidated
     * or failed) gives false.
     */
    protected boolean validateRemoteToken(@NotNull ServerInfo serviceInfo,
                                          @NotNull String secret) {
        FederationUrlBuilder urlBuilder = new FederationUrlBuilder(serviceInfo,
            FederationPaths.FEDERATION_SERVICE_PATH).withParameter(FederationPaths.VALIDATE_PARAM, "true");


        if (urlBuilder == null) {
            logWarning(
                "Failed to build URL for sending federated request. Not sending request" +
                    "! Federated version: " + serviceInfo.getFederationVersion()  +
                        ". " + serviceInfo);
            return false;
        }

        // Passing the secret skips createSecret in doGet, so the header carries the secret being
        // checked rather than a new one.
        HttpResponse response = doGet(urlBuilder, secret);

        if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
            // All good
            return true;
        } else {
            // Non-200 responses are logged only when fine logging is enabled. A null response is
            // not logged here.
            if (response != null && isFine()) {
                logFine(
                        "Unexpected response while validating request token to " + serviceInfo + urlBuilder.getPath() +
                                " . Status code: " + response.getStatusLine().getStatusCode() + " Reason: " + response.getStatusLine().getReasonPhrase());
            }
            return false;
        }
    }

}
