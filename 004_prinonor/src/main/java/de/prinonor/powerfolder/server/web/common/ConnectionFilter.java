package de.prinonor.powerfolder.server.web.common;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

/**
 * Takes no requests while the server shuts down: they are answered 503 Service Unavailable. While
 * it starts, requests pass (its plugins check that the web portal answers before the start ends).
 */
public class ConnectionFilter extends PFComponent implements Filter {

    public ConnectionFilter(Controller controller) {
        super(controller);
    }

    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
        throws IOException, ServletException
    {
        if (getController().isShuttingDown()) {
            if (isFine()) {
                logFine("Server shutting down, refused request from " + request.getRemoteAddr());
            }
            ((HttpServletResponse) response).sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
            return;
        }
        chain.doFilter(request, response);
    }

    @Override
    public void destroy() {
    }
}
