/*
 * Adds CORS response headers to HTTP requests outside the "/webdav", "/rpc", "/download" and "/dl"
 * prefixes, and answers OPTIONS requests on those paths itself with 200 without calling the chain.
 * AuthenticationFilter2 uses the static helpers to put the same headers on its 401 responses and
 * to let preflight requests pass unauthenticated, applying the same path exclusions.
 */
package de.prinonor.powerfolder.server.web.security;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.server.core.RequestUtils;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.http.HttpMethod;

/**
 * A CORS filter that sets the CORS headers and answers preflight OPTIONS
 * requests directly.
 *
 */
public class CorsFilter extends PFComponent implements Filter {

    /**
     * Read once in the constructor; when true and the info level is on, each OPTIONS request
     * answered here is dumped to the log.
     */
    private boolean dumpRequests = false;

    public CorsFilter(Controller controller) {
        super(controller);
        dumpRequests = ConfigurationServerEntry.WEB_DUMP_REQUESTS
                .getValueBoolean(controller);
    }

    @Override
    public void init(FilterConfig filterConfig) {
        // No init
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response,
                         FilterChain chain) throws IOException, ServletException {
        // Non-HTTP traffic passes through with no headers added.
        if (!(request instanceof HttpServletRequest)
                || !(response instanceof HttpServletResponse)) {
            chain.doFilter(request, response);
            return;
        }
        HttpServletResponse httpResponse = (HttpServletResponse) response;
        HttpServletRequest httpRequest = (HttpServletRequest) request;

        // Do not apply to webdav, rpc or download
        if (isExcludedPath(httpRequest)) {
            chain.doFilter(request, response);
            return;
        }

        // Apply CORS headers.
        // Needed for all CORS preflight ajax-requests
        setCorsHeaders(httpRequest, httpResponse);

        // Answer OPTION request directly
        if (HttpMethod.OPTIONS.is(httpRequest.getMethod())) {
            if (dumpRequests && isInfo()) {
                logInfo(httpRequest.getRequestURI() + "\n"
                        + RequestUtils.dumpRequest(httpRequest));
            }
            // The chain is not called, so no filter or servlet after this one runs for these
            // OPTIONS requests.
            httpResponse.setStatus(HttpServletResponse.SC_OK);
            return;
        }

        // Continue with filter chain
        chain.doFilter(request, response);
    }

    /**
     * Example: OPTIONS /api/x is a preflight, while OPTIONS /webdav/x is not, because that prefix
     * is excluded.
     */
    public static boolean isPreflight(HttpServletRequest httpRequest) {
        return !isExcludedPath(httpRequest)
                && HttpMethod.OPTIONS.is(httpRequest.getMethod());
    }

    private static boolean isExcludedPath(HttpServletRequest httpRequest) {
        String requestURI = httpRequest.getRequestURI();
        // Plain prefix matching, so "/dlx" or "/rpcfoo" are excluded as well.
        return requestURI.startsWith("/webdav")
                || requestURI.startsWith("/rpc")
                || requestURI.startsWith("/download")
                || requestURI.startsWith("/dl");
    }

    public static void applyCorsHeaders(HttpServletRequest httpRequest,
                                        HttpServletResponse httpResponse) {
        if (isExcludedPath(httpRequest)) {
            // Skip filter
            return ;
        }
        setCorsHeaders(httpRequest, httpResponse);
    }

    private static void setCorsHeaders(HttpServletRequest httpRequest,
                                       HttpServletResponse httpResponse) {
        String origin = httpRequest.getHeader("Origin");
        if (StringUtils.isNotBlank(origin)) {
            httpResponse.setHeader("Access-Control-Allow-Origin", origin);
        } else {
            httpResponse.setHeader("Access-Control-Allow-Origin", "https://localhost");
        }
        // Response varies by origin
        httpResponse.setHeader("Vary", "Origin");

        // Preflight response headers
        if (HttpMethod.OPTIONS.is(httpRequest.getMethod())) {
            httpResponse.setHeader("Access-Control-Allow-Methods",
                    "GET, POST, PUT, DELETE, OPTIONS");

            // An Allow-Headers value already present on the response is kept rather than
            // overwritten.
            if (!httpResponse.containsHeader("Access-Control-Allow-Headers")) {
                httpResponse.setHeader("Access-Control-Allow-Headers",
                        "Content-Type, Authorization, X-Requested-With, X-CSRFToken, Token, App-Version");
            }

            httpResponse.setHeader("Access-Control-Allow-Credentials", "true");
        }
    }

    @Override
    public void destroy() {
    }
}
