/*
 * Servlet filter that adds CORS headers to HTTP requests outside the WebDAV, RPC and download
 * paths. It answers OPTIONS requests itself with 200 and does not pass them on. Non-HTTP requests,
 * excluded paths and requests matched by WelcomeBrowserDetection go straight down the chain.
 */
package de.prinonor.powerfolder.server.web.auth;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.server.http.JsonRequests;
import de.prinonor.powerfolder.server.web.browser.WelcomeBrowserDetection;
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

public class SkinFilter extends PFComponent implements Filter {
    /**
     * Read once at construction; it only controls logging of the OPTIONS requests answered here.
     */
    private boolean dumpRequests;

    public SkinFilter(Controller controller) {
        super(controller);
        this.dumpRequests = ConfigurationServerEntry.WEB_DUMP_REQUESTS
            .getValueBoolean(controller);
    }

    public void init(FilterConfig fc) {
    }

    public void doFilter(
        ServletRequest request, ServletResponse response, FilterChain chain)
        throws IOException, ServletException
    {
        if (!(request instanceof HttpServletRequest)
            || !(response instanceof HttpServletResponse))
        {
            chain.doFilter(request, response);
            return;
        }

        HttpServletRequest req = (HttpServletRequest) request;
        HttpServletResponse resp = (HttpServletResponse) response;

        final String requestUriF = req.getRequestURI();
        // The "/dl" test also covers "/download" and any other URI beginning with those three
        // letters.
        if (!requestUriF.startsWith("/webdav")
            && !requestUriF.startsWith("/rpc")
            && !requestUriF.startsWith("/download")
            && !requestUriF.startsWith("/dl")
            && !WelcomeBrowserDetection.isDetected(req))
        {
            // CORS headers
            String origin = req.getHeader("Origin");
            if (StringUtils.isNotBlank(origin)) {
                resp.addHeader("Access-Control-Allow-Origin", origin);
            } else {
                resp.addHeader("Access-Control-Allow-Origin", "https://localhost");
            }
            resp.addHeader("Access-Control-Allow-Methods", "GET, POST, OPTIONS");
            resp.addHeader("Access-Control-Allow-Headers", "Content-Type, X-CSRFToken, Token, App-Version");

            // OPTIONS ends here with 200 and only the headers above, so no later filter or servlet
            // sees such requests on these paths.
            if ("OPTIONS".equals(req.getMethod())) {
                resp.setStatus(HttpServletResponse.SC_OK);
                if (dumpRequests && isInfo()) {
                    logInfo(req.getRequestURI() + "\n"
                        + JsonRequests.dumpRequest(req));
                }
                return;
            }
        }
        chain.doFilter(request, response);
    }

    public void destroy() {
    }
}
