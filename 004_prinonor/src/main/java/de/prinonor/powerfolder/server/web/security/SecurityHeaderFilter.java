/*
 * Adds an X-Frame-Options header to HTTP responses before handing the request down the chain.
 * Request URIs ending in "/login" or "/register" get DENY, and all other non-blank URIs get
 * SAMEORIGIN. Any URI containing "/rpc" is left without the header. Both request and response are
 * checked to be HTTP before they are cast.
 */
package de.prinonor.powerfolder.server.web.security;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.util.Reject;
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

public class SecurityHeaderFilter
    extends PFComponent
    implements Filter
{
    public static final String FRAME_OPTIONS_HEADER = "X-Frame-Options";
    public static final String SAME_ORIGIN_VALUE = "SAMEORIGIN";
    public static final String DENY_VALUE = "DENY";

    public SecurityHeaderFilter(Controller controller) {
        super(controller);
    }

    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void doFilter(ServletRequest servletRequest,
        ServletResponse servletResponse, FilterChain filterChain)
        throws IOException, ServletException
    {
        Reject.ifFalse(
            servletRequest instanceof HttpServletRequest,
            "Unable to authenticate request, invalid request"
        );
        Reject.ifFalse(
            servletResponse instanceof HttpServletResponse,
            "Unable to authenticate request, invalid response"
        );

        HttpServletResponse res = (HttpServletResponse) servletResponse;

        String url = ((HttpServletRequest) servletRequest).getRequestURI();
        // The "/rpc" test matches anywhere in the URI, so "/api/rpc/call" gets no header at all.
        if (StringUtils.isNotBlank(url) && !url.contains("/rpc")) {
            // endsWith compares the path only, since getRequestURI excludes the query; "/login/"
            // with a trailing slash falls to SAMEORIGIN.
            if (url.endsWith("/login") || url.endsWith("/register")) {
                res.setHeader(FRAME_OPTIONS_HEADER, DENY_VALUE);
            } else {
                res.setHeader(FRAME_OPTIONS_HEADER, SAME_ORIGIN_VALUE);
            }
        }

        // The header is set before the chain runs, so it is already on the response before any
        // body is written.
        filterChain.doFilter(servletRequest, servletResponse);
    }

    @Override
    public void destroy() {
    }
}
