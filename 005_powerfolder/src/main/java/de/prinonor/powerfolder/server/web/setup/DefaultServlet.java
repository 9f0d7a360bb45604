/*
 * A servlet filter that times each HTTP request with the profiling utility, then always passes the
 * request down the chain. The profiling entry is named from the shortened request URI, plus '#'
 * and the "action" parameter when one is present. For example, with action "list" the name is the
 * shortened URI prefixed by "URI:", then "#list". Requests that are not HTTP pass through with no
 * profiling.
 */
package de.prinonor.powerfolder.server.web.setup;

import de.prinonor.powerfolder.util.Profiling;
import de.prinonor.powerfolder.util.ProfilingEntry;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class DefaultServlet implements Filter {
    @Override
    public void init(FilterConfig config) throws ServletException {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {

        if (request instanceof HttpServletRequest) {
            HttpServletRequest req = (HttpServletRequest) request;

            String action = null;
            // Reading parameters can make the container parse the request body, and a failure
            // there must not stop the request, so the action just stays null.
            try {
                action = req.getParameter("action");
            } catch (RuntimeException e) {
                // Ignore exceptions by servlet container
            }

            ProfilingEntry profilingEntry = null;
            // When profiling is off, no entry is started and profilingEntry stays null.
            if (Profiling.ENABLED) {
                String uri = "URI:" + Profiling.shortenURI(req.getRequestURI());
                if (action != null) {
                    profilingEntry = Profiling.start(uri + '#' + action);
                } else {
                    profilingEntry = Profiling.start(uri);
                }
            }
            // The finally block ends the entry even when a downstream filter or servlet throws, so
            // the recorded time covers the whole chain.
            try {
                chain.doFilter(request, response);
            } finally {
                Profiling.end(profilingEntry);
            }
        } else {
            chain.doFilter(request, response);
        }
    }

    @Override
    public void destroy() {
    }
}
