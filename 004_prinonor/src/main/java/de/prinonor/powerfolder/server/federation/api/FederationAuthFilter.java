/*
 * Filters every federation API request before it reaches the servlet. The checks run in a fixed
 * order: request and response must be HTTP, federation must be enabled (403 otherwise), and the
 * "reachable" and "getVersion" actions are answered in the filter itself. The service table URI
 * and the "validate" action pass through without a token. Every other request must come from a
 * resolved federated service. A request carrying a "validate" parameter is answered directly by
 * checking its token with isValidRequestToken. Any other request is passed on only when
 * validateRemoteToken accepts its "serviceRequestToken" header; both token checks are retried for
 * up to the 60000 limit of a Waiter.
 */
package de.prinonor.powerfolder.server.federation.api;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.server.federation.BaseServiceManager;
import de.prinonor.powerfolder.server.federation.FederationServiceManager;
import de.prinonor.powerfolder.server.core.RequestUtils;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Waiter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Filter for API requests from federated services. This filter validates that
 * any requests from other servers originate from valid federated servers.
 * Invalid requests are rejected.
 */
public class FederationAuthFilter extends BaseServiceManager implements Filter {
    /**
     * Finds the calling federated service from each request.
     */
    private FederationServiceManager serverResolver;

    public FederationAuthFilter(Controller controller) {
        super(controller);
        serverResolver = new FederationServiceManager(getController());
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response,
                         FilterChain chain) throws IOException, ServletException {

        // The casts below depend on these two checks.
        Reject.ifFalse(request instanceof HttpServletRequest,
                "Unable to authenticate request, invalid request");
        Reject.ifFalse(response instanceof HttpServletResponse,
                "Unable to authenticate response, invalid response");

        HttpServletResponse httpResponse = (HttpServletResponse)response;

        HttpServletRequest httpRequest = (HttpServletRequest)request;

        boolean federationEnabled = ConfigurationEntry.SERVER_FEDERATION_ENABLED
                .getValueBoolean(getController());

        // This check runs first, so even "reachable" requests are refused while federation is
        // disabled.
        if (!federationEnabled) {
            httpResponse.sendError(StatusCode.FORBIDDEN.getCode());
            logWarning("Rejected federation request from " +
                    httpRequest.getRequestURL() +
                    ". Federation is not enabled on this service.");
            return;
        }

        // A "reachable" action gets 200 without a service lookup or token, and never reaches the
        // servlet.
        if(httpRequest.getParameter("action") != null
                && httpRequest.getParameter("action").equals("reachable")) {
            httpResponse.setStatus(StatusCode.OK.getCode());
            return;
        }


        // Allow service table request without request token
        if (httpRequest.getRequestURI().equals("/federation/v2/service/table")) {
            chain.doFilter(request, response);
            return;
        }

        ServerInfo fedServerInfo = serverResolver.getServiceFromRequest(
                httpRequest);

        // The "validate" action is passed on even when no federated service was resolved.
        if (httpRequest.getParameter("action") != null
                && httpRequest.getParameter("action").equals(
                        "validate")) {
            chain.doFilter(request, response);
            return;
        } else if (httpRequest.getParameter("action") != null
                && httpRequest.getParameter("action").equals(
                        "getVersion")) {
            // "getVersion" is answered by the filter with a fixed version header and never reaches
            // the servlet.
            httpResponse.setStatus(StatusCode.OK.getCode());
            httpResponse.setHeader("serviceVersion",
                    "26.0");
            return;
        }
        // An unknown service gets 401. The log is fine-level when a serviceURL header was sent and
        // warning-level when none was.
        if (fedServerInfo == null) {
            String serviceUrl = ((HttpServletRequest) request)
                    .getHeader("serviceURL");
            if (StringUtils.isNotBlank(serviceUrl)) {
                logFine("Unauthorized request from " + serviceUrl + ": " +
                        RequestUtils.dumpRequest((HttpServletRequest) request));
            } else {
                logWarning("Unable to get federated service from request: " +
                            RequestUtils.dumpRequest((HttpServletRequest) request));
            }
            httpResponse.sendError(StatusCode.UNAUTHORIZED.getCode());
            return;
        }

        // Any value of a "validate" parameter makes this a token query, answered by the filter
        // without calling the chain.
        if (httpRequest.getParameter("validate") != null) {
            String validateSecret = httpRequest.getHeader("serviceRequestToken");
            
            if (StringUtils.isBlank(validateSecret)) {
                // Invalid
                logWarning("Received query for token validation from " + fedServerInfo.getWebUrl() +
                        " with missing token secret");
                httpResponse.sendError(StatusCode.UNAUTHORIZED.getCode());
                return;
            }
            boolean validToken = isValidRequestToken(validateSecret);
            // Rechecks every 50 until the token is valid or the Waiter reaches its 60000 limit, so
            // an invalid token holds the request for that whole time.
            Waiter w = new Waiter(60000);
            while (!validToken && !w.isTimeout()) {
                Waiter.waitABit(50);
                validToken = isValidRequestToken(validateSecret);
                if (validToken && isFine()) {
                    logFine(fedServerInfo
                            + ": Took " + w.getWaitTimeMS()
                            + "ms to validate request token");
                }
            }
            if (!validToken) {
                logWarning("Received query for token validation from " + fedServerInfo.getWebUrl() +
                        " with invalid/unknown token secret\n" +
                        RequestUtils.dumpRequest((HttpServletRequest) request));
                httpResponse.sendError(StatusCode.UNAUTHORIZED.getCode());
            } else {
                // Valid
                httpResponse.setStatus(StatusCode.OK.getCode());
            }
            return;
        }
        String requestToken = httpRequest.getHeader("serviceRequestToken");

        if (StringUtils.isBlank(requestToken)) {
            // No request token/auth, cannot authz such requests.
            logWarning("Rejected federation request! No request token "
                    + httpRequest.getRequestURL() + ": "
                    + RequestUtils.dumpRequest(httpRequest));
            httpResponse.sendError(StatusCode.UNAUTHORIZED.getCode());
            return;
        }

        // Same polling as above, but the token is checked with validateRemoteToken against the
        // resolved service.
        boolean validToken = validateRemoteToken(fedServerInfo, requestToken);
        Waiter w = new Waiter(60000);
        while (!validToken && !w.isTimeout()) {
            Waiter.waitABit(50);
            validToken = validateRemoteToken(fedServerInfo, requestToken);
            if (validToken && isFine()) {
                logFine(fedServerInfo
                        + ": Took " + w.getWaitTimeMS()
                        + "ms to validate request token");
            }
        }
        if (!validToken) {
            // Rejections from a service that is offline are logged only at fine level.
            if (!FederationServiceManager.isOnline(fedServerInfo)) {
                logFine("Rejected federation request! No valid request token "
                        + httpRequest.getRequestURL() + ": "
                        + RequestUtils.dumpRequest(httpRequest));
            } else {
                logWarning("Rejected federation request! No valid request token "
                        + httpRequest.getRequestURL() + ": "
                        + RequestUtils.dumpRequest(httpRequest));
            }
            httpResponse.sendError(StatusCode.UNAUTHORIZED.getCode());
        } else {
            // Only a request with a valid token reaches the servlet.
            chain.doFilter(request, response);
        }
    }

    @Override
    public void destroy() {
        // No op
    }

    @Override
    public void init(FilterConfig filterConfig) {
        // No op
    }
}
