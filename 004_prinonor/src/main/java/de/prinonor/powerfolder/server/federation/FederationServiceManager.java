package de.prinonor.powerfolder.server.federation;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.server.cache.ServerServices;
import de.prinonor.powerfolder.util.SimpleCache;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Util;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.http.HttpResponse;
import org.jetbrains.annotations.NotNull;

/**
 * Monitor the status of all the registered web services.
 */
public class FederationServiceManager extends BaseServiceManager {

    private static final SimpleCache<ServerInfo, Boolean> onlineCache =
            new SimpleCache<>(3 * 60 * 1000L, TimeUnit.MILLISECONDS);

    private ServerServices serverRegistry;

    public FederationServiceManager(Controller controller) {
        super(controller);
        serverRegistry = ServerServices.getInstance(controller);
    }

    /**
     * Checks all services for availability. Logs to info.
     */
    public void checkServicesOnline() {
        List<ServerInfo> services = serverRegistry.getCacheRegistry().findAll();
        for (ServerInfo service : services) {
            if (pingService(service)) {
                Boolean serviceOnline = onlineCache.put(service, true);
                if (serviceOnline == null || !serviceOnline) {
                    // Recently detected.
                    logInfo(service + ": Detected online");
                }
            } else {
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    return;
                }
                if (pingService(service)) {
                    onlineCache.put(service, true);
                    logInfo(service + ": Detected online after second try");
                    continue;
                }
                try {
                    Thread.sleep(10000L);
                } catch (InterruptedException e) {
                    return;
                }
                if (pingService(service)) {
                    onlineCache.put(service, true);
                    logInfo(service + ": Detected online after third try");
                    continue;
                }
                Boolean serviceOnline = onlineCache.put(service, false);
                if (serviceOnline == null || serviceOnline) {
                    // Recently detected.
                    logWarning(service
                            + ": Unable to reach service. Marked as offline.");
                }
            }
        }
    }

    /**
     * Sends a validation request to a registered remote service.
     * @param serviceInfo
     * @return The status code of the response.
     */
    private int sendValidationRequest(@NotNull ServerInfo serviceInfo) {
        FederationUrlBuilder builder = new FederationUrlBuilder(serviceInfo, "federationServicePath")
                .withParameter("validationCode", serviceInfo.getValidationCode())
                .withAction("validateServiceAction");
        if (builder == null) {
            logWarning("Failed to build URL for sending federated request. Not sending request to " + serviceInfo);
            return StatusCode.BAD_REQUEST.getCode();
        }

        HttpResponse response = sendPost(builder);
        if (response == null) {
            logWarning("Unexpected response after sending federation request to " +
                    serviceInfo  + " . Reason: Service not reachable.");
            return StatusCode.SERVICE_UNAVAILABLE.getCode();
        }

        int code = response.getStatusLine().getStatusCode();
        // Response codes: OK == 200, CREATED == 201, ACCEPTED == 202
        if (code != StatusCode.CREATED.getCode() && code != StatusCode.OK.getCode()) {
            if (code == StatusCode.ACCEPTED.getCode()) {
                serviceInfo.setValidationSend(new Date());
                serviceInfo.setValidationReceived(new Date());
                serverRegistry.getCacheRegistry().store(serviceInfo);
                logInfo("Successfully validated federation service " + serviceInfo.getWebUrl());
            } else {
                serverRegistry.getCacheRegistry().delete(serviceInfo);
                logWarning("Unexpected response while sending federation service " +
                        "validation request to " +
                        serviceInfo.getWebUrl() + ". Status code: " +
                        code + ". Reason: " + response.getStatusLine().getReasonPhrase());
            }
        } else {
            serviceInfo.setValidationSend(new Date());
            serverRegistry.getCacheRegistry().store(serviceInfo);
            logInfo("Successfully created federation service " + serviceInfo.getWebUrl() + ". Waiting for confirmation by remote side.");
        }
        return code;
    }

    /**
     * Removes and invalidates a federated service entry from local cache.
     * @param serviceInfo
     * @return The status code of the response.
     */
    public int removeService(@NotNull ServerInfo serviceInfo) {
        if(serviceInfo.isValidated()) {
            // remote side might still have registered us or was not notified about removal
            // send remote removal request
            FederationUrlBuilder urlBuilder = new FederationUrlBuilder(serviceInfo, "federationServicePath")
                    .withAction("invalidateServiceAction");
            if (urlBuilder == null) {
                logWarning("Failed to build URL for sending federated request. Not sending request! Federated version: " + serviceInfo.getFederationVersion() + ". " + serviceInfo);
            }

            if (urlBuilder != null) {
                HttpResponse response = sendPost(urlBuilder);
                if (response == null) {
                    logWarning("Can't reach " + serviceInfo + " for invalidation.");
                } else if (response.getStatusLine().getStatusCode() != StatusCode.OK.getCode()) {
                    logWarning("Failed to invalidate " + serviceInfo + " at remote side.");
                }
            }
        }

        // disable local entry
        serverRegistry.getCacheRegistry().delete(serviceInfo);
        logInfo("Successfully deleted " + serviceInfo);
        return StatusCode.OK.getCode();
    }

    /**
     * Returns a list of all registered services. The validation status of each service is updated
     * if pending.
     * @return The list of all registered servers in the registry (based on cache).
     */
    public List<ServerInfo> listServices() {
        List<ServerInfo> allServices = serverRegistry.getCacheRegistry().findAll();
        allServices.forEach(this::validatePendingService);
        return allServices;
    }

    /**
     * Handles a received validation request from the outside.
     * @param validationCode the auto-generated validation code of the remote service.
     * @param serviceURL the service URL
     * @param serverID the server id
     * @return the status code of the operation.
     */
    public int receiveValidationRequest(@NotNull String serverID, @NotNull String validationCode, @NotNull String serviceURL) {
        // check is this was created? revalidate, otherwise create
        ServerInfo service = serverRegistry.getCacheRegistry().findByID(serverID);
        if (service == null) {
            // create as not yet validated
            service = ServerInfo.newFederatedService(serverID, null);
            service.setValidationCode(validationCode);
            service.setValidationReceived(new Date());
            if (!applyServiceUrl(service, serviceURL)) {
                return StatusCode.FORBIDDEN.getCode();
            }

            serverRegistry.getCacheRegistry().store(service);
            logInfo("Successfully created and validated federated service " + serverID + ". Confirmation is still pending.");
            return StatusCode.CREATED.getCode();
        } else {
            if (service.isValidated()) {
                return StatusCode.ACCEPTED.getCode();
            }

            service.setValidationCode(validationCode);
            service.setValidationReceived(new Date());
            if (!applyServiceUrl(service, serviceURL)) {
                return StatusCode.FORBIDDEN.getCode();
            }

            serverRegistry.getCacheRegistry().store(service);
            logInfo("Successfully updated federated service " + serverID + ". Confirmation is still pending.");
            return StatusCode.CREATED.getCode();
        }
    }

    /**
     * Dissolves an existing trust relationship.
     * @param service the federated service which sent the dissolve request
     * @return the status code of the operation.
     */
    public int dissolveTrust(@NotNull ServerInfo service) {
        service.setValidationReceived(null);
        service.setValidationSend(null);
        serverRegistry.getCacheRegistry().store(service);
        logInfo(service + " has dissolved the trusted relationship to this service.");
        return StatusCode.OK.getCode();
    }

    /**
     * Sends the final process confirmation back to remote service.
     * @param serviceInfo
     * @return The status code of the response.
     */
    public int sendProcessConfirmation(@NotNull ServerInfo serviceInfo) {


        FederationUrlBuilder builder = new FederationUrlBuilder(serviceInfo, "federationServicePath")
                .withParameter("validationCode", serviceInfo.getValidationCode())
                .withAction("processAction");
        if (builder == null) {
            logWarning("Failed to build URL for sending federated request. Not sending request! Federated version: " + serviceInfo.getFederationVersion() + ". " + serviceInfo);
            return StatusCode.BAD_REQUEST.getCode();
        }

        HttpResponse response = sendPost(builder);
        if (response == null) {
            logWarning("Unexpected response after sending federation request to " +
                    serviceInfo  + " . Reason: Service not reachable.");
            return StatusCode.SERVICE_UNAVAILABLE.getCode();
        }
        serviceInfo.setValidationSend(new Date());

        if (response.getStatusLine().getStatusCode() == StatusCode.OK.getCode()) {
            serviceInfo.setValidationReceived(new Date());
            serverRegistry.getCacheRegistry().store(serviceInfo);
            logInfo("Successfully confirmed to federated service " + serviceInfo.getWebUrl() + ". Service validation complete.");
            return response.getStatusLine().getStatusCode();
        } else {
            logWarning("Failed to confirm federated service " + serviceInfo.getWebUrl() + ". Status code: " + response.getStatusLine().getStatusCode());
        }

        return response.getStatusLine().getStatusCode();
    }

    /**
     * Receives a validation confirmation from remote service. Updates the validation code.
     * @param serverID
     * @param validationCode
     * @return the status code of the operation.
     */
    public int receiveValidationConfirmation(@NotNull String serverID, @NotNull String validationCode) {
        ServerInfo service = serverRegistry.getCacheRegistry().findByID(serverID);
        if (service == null) {
            logWarning("Federated service " + serverID + " not found!");
            return StatusCode.BAD_REQUEST.getCode();
        }

        // check validation code
        if (service.getValidationCode().equals(validationCode)) {
            // validation confirmed
            service.setValidationReceived(new Date());
            serverRegistry.getCacheRegistry().store(service);
            logInfo("Received validation confirmation from service " + service.getWebUrl() + ". Service validation complete.");
            return StatusCode.OK.getCode();
        } else {
            return StatusCode.FORBIDDEN.getCode();
        }
    }

    /**
     * Add service to the store. If the service is already registered,
     * the registration will be denied.
     * @param serviceURL Service URL
     * @return Status code.
     */
    public int addService(@NotNull String serviceURL) {
        ServerInfo serviceInfo = serverRegistry.getCacheRegistry().findByID(serviceURL);
        if (serviceInfo != null) {
            return StatusCode.CONFLICT.getCode();
        }

        // new entry
        serviceInfo = ServerInfo.newFederatedService(serviceURL, null);
        // create and set a secret
        String validationCode = generateValidationCode();
        serviceInfo.setValidationCode(validationCode);
        serverRegistry.getCacheRegistry().store(serviceInfo);

        // try to retrieve the version of the remote service
        int status = fetchServiceVersion(serviceInfo);
        if (status != StatusCode.OK.getCode()) {
            serverRegistry.getCacheRegistry().delete(serviceInfo);
            return status;
        }

        return sendValidationRequest(serviceInfo);
    }

    /**
     * Fetches the {@code serviceVersion} from the given {@link ServerInfo}
     * @param serviceInfo ServerInfo
     * @return the status code of the operation.
     */
    public int fetchServiceVersion(@NotNull ServerInfo serviceInfo) {
        if (serviceInfo.getFederationVersion() == null || !serviceInfo.getFederationVersion().equals("26.0")) {
            serviceInfo.setFederationVersion("26.0");
        }

        FederationUrlBuilder builder = new FederationUrlBuilder(serviceInfo, "federationServicePath").withAction("getVersionAction");
        if (builder == null) {
            return StatusCode.BAD_REQUEST.getCode();
        }

        HttpResponse response = sendPost(builder);
        if (response != null && response.getFirstHeader("serviceVersion") != null) {
            String serviceVersion = response.getFirstHeader("serviceVersion").getValue();
            if (StringUtils.isNotBlank(serviceVersion)) {
                serviceInfo.setFederationVersion(serviceVersion);
                logInfo(serviceInfo + ": Successfully retrieved version of federated service (" + serviceVersion + ")");
            }
        } else {
            // fallback to minimum version that supports versioning
            serviceInfo.setFederationVersion("14.3");
            logInfo(serviceInfo + ": Unable to retrieve version of federated service. Using minimum version");
        }

        serverRegistry.getCacheRegistry().store(serviceInfo);
        return StatusCode.OK.getCode();
    }

    /**
     * Retrieves the service this update is from.
     * @param req HTTPServletRequest
     * @return The fetched  ServerInfo for the requesting service or null if not found
     */
    public ServerInfo getServiceFromRequest(@NotNull HttpServletRequest req) {
        // read from header
        ServerInfo serviceInfo = null;
        String param = req.getHeader("serviceURL");
        if (StringUtils.isNotBlank(param)) {
            param = normalizeServiceUrl(param);

            // get the service
            serviceInfo = ServerServices.getInstance(getController()).getCacheRegistry().findByWebUrl(param);
        }

        // fallback to GET parameter
        if (serviceInfo == null) {
            param = req.getParameter("serviceURL");
            if (StringUtils.isNotBlank(param)) {
                serviceInfo = ServerServices.getInstance(getController()).getCacheRegistry().findByWebUrl(param);
            }
        }

        // update service version if request contains a different one
        if (serviceInfo != null) {
            updateVersionFromRequest(serviceInfo, req);
        }

        return serviceInfo;
    }

    /**
     * Validates a pending remote service. If there is no validation code yet, a new
     * code is created and sent to the remote service.
     * @param serviceInfo ServerInfo to validate
     */
    private void validatePendingService(@NotNull ServerInfo serviceInfo) {
        Date validationReceived = serviceInfo.getValidationReceived();
        Date validationSend = serviceInfo.getValidationSend();

        if (StringUtils.isBlank(serviceInfo.getValidationCode()) && validationReceived == null && validationSend == null) {
            // has not been registered yet. Register now!

            // create and set a secret
            String validationCode = generateValidationCode();
            serviceInfo.setValidationCode(validationCode);

            FederationUrlBuilder builder = new FederationUrlBuilder(serviceInfo, "federationServicePath")
                    .withParameter("validationCode", serviceInfo.getValidationCode())
                    .withAction("validateServiceAction");
            if (builder == null) {
                return;
            }

            HttpResponse response = sendPost(builder);
            if (response == null) {
                logWarning("Unexpected response after sending federation request to " +
                        serviceInfo + " . Reason: Service not reachable.");
                return;
            }

            int code = response.getStatusLine().getStatusCode();
            // Response codes:
            // OK == 200: Request was accepted but we are still waiting for validation from remote side
            // CREATED == 201: Request was accepted and remote side has validated already
            if (code != StatusCode.OK.getCode() && code != StatusCode.CREATED.getCode()) {
                // something other than success received => remove remote service again
                serverRegistry.getCacheRegistry().delete(serviceInfo);
                logWarning("Unexpected response while sending federation service " +
                        "validation request to " +
                        serviceInfo.getWebUrl() + builder.getPath() + ". Status code: " +
                        code + ". Reason: " + response.getStatusLine().getReasonPhrase());
            } else {
                serviceInfo.setValidationSend(new Date());
                serverRegistry.getCacheRegistry().store(serviceInfo);
                logInfo("Successfully created and validated federation service " + serviceInfo.getWebUrl());
            }

        }
    }

    /**
     * Accepts the service at its URL only if that service issued the request token its
     * validation request carries (asked back at the service URL, as for any federation request).
     */
    private boolean applyServiceUrl(@NotNull ServerInfo service, String requestToken) {
        return StringUtils.isNotBlank(requestToken) && validateRemoteToken(service, requestToken);
    }

    /**
     * Generates a random validation code.
     * @return A random validation code.
     */
    private static String generateValidationCode() {
        String validationCode;
        validationCode = UUID.randomUUID().toString();
        return validationCode;
    }

    /**
     * Check if we should update the target version of a service. Reads the service version from header {@code serviceVersion}
     * @param serviceInfo ServerInfo of service
     * @param request HttpServeletRequest
     */
    private void updateVersionFromRequest(@NotNull ServerInfo serviceInfo, @NotNull HttpServletRequest request) {
        String parameter = request.getHeader("serviceVersion");
        if (StringUtils.isBlank(parameter)) {
            return;
        }

        if (!parameter.equals(serviceInfo.getFederationVersion())) {
            serviceInfo.setFederationVersion(parameter);
            serverRegistry.getCacheRegistry().store(serviceInfo);
        }
    }

    /**
     * Returns true, if a service is recently available. If not, the service is pinged.
     * @param serviceInfo
     */
    public static boolean isOnline(@NotNull ServerInfo serviceInfo) {
        if (!serviceInfo.isFederatedService()) {
            return false;
        }
        Boolean serviceOnline = onlineCache.getValidEntry(serviceInfo);
        if (serviceOnline != null) {
            return serviceOnline;
        }

        return pingService(serviceInfo);
    }

    /**
     * Ping a web service for availability.
     * @param service
     */
    public static boolean pingService(@NotNull ServerInfo service) {
        if (!service.isFederatedService()) {
            return false;
        }
        long t = System.currentTimeMillis();
        try {
            FederationUrlBuilder urlBuilder = new FederationUrlBuilder(service, "federationServicePath")
                    .withAction("isReachable");
            URL url = urlBuilder.toUrl();
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(60000);
            conn.setReadTimeout(60000);
            boolean ok = conn.getResponseCode() == StatusCode.OK.getCode();
            Logger log = Logger.getLogger(FederationServiceManager.class.getName());
            if (log.isLoggable(Level.FINE)) {
                log.fine("Connection to " + service + " is OK ? " + ok);
            }
            if (ok) {
                Boolean serviceOnline = onlineCache.put(service, true);
                if (serviceOnline == null || !serviceOnline) {
                    // Recently detected.
                    Logger.getLogger(FederationServiceManager.class.getName())
                            .info(service + ": Detected online.");
                }
            }
            return ok;
        } catch (IOException e) {
            Logger.getLogger(FederationServiceManager.class.getName())
                    .log(Level.FINE, service + ": " + e);
            return false;
        } finally {
            if (System.currentTimeMillis() - t >= 60000) {
                Logger.getLogger(FederationServiceManager.class.getName())
                        .fine("Timeout (60000ms) to " + service);
            }
        }
    }

    /**
     * Normalize service URL: Make it lowercase, remove last slash and /login, /federationtable
     * if present at end.
     * @param url The URL to normalize.
     * @return The normalized URL.
     */
    public static String normalizeServiceUrl(String url) {
        // normalize the url - removing last slash if present
        String normalizedUrl = Util.removeLastSlashFromURI(url.toLowerCase().trim());
        if (normalizedUrl.endsWith("/federationtable")) {
            // Content is up for federationtable.html -> remove entire part
            normalizedUrl = normalizedUrl.replace("/federationtable", "");
        }
        if (normalizedUrl.endsWith("/login")) {
            // Content is up for login.html -> remove entire part
            normalizedUrl = normalizedUrl.replace("/login", "");
        }
        if (normalizedUrl.endsWith(":80")) {
            // Remove the default HTTP port
            normalizedUrl = normalizedUrl.substring(0, normalizedUrl.length() - 3);
        }
        try {
            URI normalizedUri = new URI(normalizedUrl).normalize();
            normalizedUrl = normalizedUri.toString();
        } catch (URISyntaxException ignore) { }
        return normalizedUrl;
    }

}
