/*
 * Servlet filter that logs each request around the rest of the chain. It writes a full dump before
 * the chain when web.dump.requests is on, and a one-line summary after it at fine level. init and
 * destroy do nothing.
 */
package de.prinonor.powerfolder.server.web.security;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.server.core.RequestUtils;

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
 * Logs each request with its client, answer and duration (at level fine), and the whole request
 * where the setting web.dump.requests is on.
 */
public class RequestAuditFilter extends PFComponent implements Filter {

    public RequestAuditFilter(Controller controller) {
        super(controller);
    }

    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
        throws IOException, ServletException
    {
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        // The dump is logged at info level, so it appears whenever the setting is on, whatever the
        // fine level is.
        if (ConfigurationServerEntry.WEB_DUMP_REQUESTS.getValueBoolean(getController())) {
            logInfo("Request " + httpRequest.getMethod() + " " + httpRequest.getRequestURI() + ": "
                + RequestUtils.dumpRequest(httpRequest));
        }
        long start = System.currentTimeMillis();
        // The summary sits in finally, so requests whose handler throws are logged too, with
        // whatever status the response holds at that point.
        try {
            chain.doFilter(request, response);
        } finally {
            // This check skips building the message, including the client IP lookup, when fine
            // logging is off.
            if (isFine()) {
                logFine(httpRequest.getMethod() + " " + httpRequest.getRequestURI() + " from "
                    + RequestUtils.getClientIp(httpRequest) + ": "
                    + ((HttpServletResponse) response).getStatus() + " in "
                    + (System.currentTimeMillis() - start) + "ms");
            }
        }
    }

    @Override
    public void destroy() {
    }
}
