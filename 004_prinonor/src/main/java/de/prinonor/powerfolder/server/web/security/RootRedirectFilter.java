/*
 * Servlet filter that redirects requests for the application root to the configured start page and
 * passes every other request on unchanged.
 */
package de.prinonor.powerfolder.server.web.security;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.server.web.auth.CookieFilter;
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

/**
 * Sends a request for the root ("/") to the start page that the setting web.index.uri names,
 * where it names one; otherwise the root's own page answers.
 */
public class RootRedirectFilter implements Filter {

    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
        throws IOException, ServletException
    {
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        Controller controller = CookieFilter.getControllerFromRequest(request);
        // The path is taken relative to the context path, so a root request reads as empty or "/"
        // under any deployment prefix.
        String path = httpRequest.getRequestURI().substring(httpRequest.getContextPath().length());
        // Without a controller in the request, the filter only continues the chain.
        if (controller != null && (path.isEmpty() || "/".equals(path))) {
            String index = ConfigurationServerEntry.WEB_INDEX_URI.getValue(controller);
            // A blank value or "/" alone lets the root's own page answer.
            if (StringUtils.isNotBlank(index) && !"/".equals(index.trim())) {
                // A value containing "://" is used as a full URL; otherwise it goes under the
                // context path with one slash. For example, context /pf with index "files" gives
                // /pf/files, and "/files" gives the same.
                index = index.trim();
                ((HttpServletResponse) response).sendRedirect(
                    index.contains("://") ? index : httpRequest.getContextPath() + (index.startsWith("/") ? "" : "/") + index);
                return;
            }
        }
        chain.doFilter(request, response);
    }

    @Override
    public void destroy() {
    }
}
