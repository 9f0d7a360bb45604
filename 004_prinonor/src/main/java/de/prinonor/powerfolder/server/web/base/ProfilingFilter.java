/*
 * Wraps each HTTP request in a profiling entry labeled with the shortened URI, plus "#" and the
 * action parameter when that is present, for example "URI:/x#list". Requests that are not HTTP
 * pass straight through without profiling.
 */
package de.prinonor.powerfolder.server.web.base;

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

public class ProfilingFilter implements Filter {

    @Override
    public void init(FilterConfig filterConfig) throws ServletException
    {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException
    {
        if(!(request instanceof HttpServletRequest)) {
            chain.doFilter(request, response);
            return;
        }

        HttpServletRequest req = (HttpServletRequest)request;

        // Reading a parameter may fail for some requests; any RuntimeException is swallowed and
        // the label falls back to the URI alone.
        String action = null;
        try {
            // The action parameter labels the profiling entry
            action = req.getParameter("action");
        } catch(RuntimeException ignored) {
            // Profiling works without the action, so ignore it
        }

        ProfilingEntry e = null;
        if(Profiling.ENABLED) {
            String uri = "URI:" + Profiling.shortenURI(req.getRequestURI());
            if(action != null) {
                e = Profiling.start(uri + "#" + action);
            } else {
                e = Profiling.start(uri);
            }
        }

        // end runs in finally, so the entry is closed even when a later filter or servlet throws.
        // When profiling is off, it receives null.
        try {
            chain.doFilter(request, response);
        } finally {
            Profiling.end(e);
        }
    }

    @Override
    public void destroy() {}
}
