/*
 * Adds an X-Frame-Options header to web responses and then passes the request on. URIs ending in
 * /login or /register get DENY, and other URIs get SAMEORIGIN. Blank URIs, URIs containing "/rpc"
 * and requests that ProxyServlet reports as proxy requests get no header at all.
 */
package de.prinonor.powerfolder.server.web.auth;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.server.web.proxy.ProxyServlet;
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

public class FrameOptionsFilter extends PFComponent implements Filter {
    public static final String FRAME_OPTIONS_HEADER = "X-Frame-Options";
    public static final String SAME_ORIGIN = "SAMEORIGIN";
    public static final String DENY = "DENY";

    public FrameOptionsFilter(Controller controller) {
        super(controller);
    }

    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void destroy() {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        // The Reject checks run before the casts below, which need HTTP request and response
        // types.
        Reject.ifFalse(request instanceof HttpServletRequest,
                "Unable to authenticate request, invalid request");
        Reject.ifFalse(response instanceof HttpServletResponse,
                "Unable to authenticate request, invalid response");
        HttpServletResponse res = (HttpServletResponse) response;
        HttpServletRequest req = (HttpServletRequest) request;
        String uri = req.getRequestURI();

        // The /rpc test uses contains, so "/x/rpc/call" and "/rpcfoo" both get no header.
        // "/web/login" gets DENY and "/web/files" gets SAMEORIGIN.
        if (StringUtils.isNotBlank(uri) && !uri.contains("/rpc") &&
                !ProxyServlet.isProxyRequest(req)) {
            if (!uri.endsWith("/login") && !uri.endsWith("/register")) {
                res.addHeader(FRAME_OPTIONS_HEADER, SAME_ORIGIN);
            } else {
                res.addHeader(FRAME_OPTIONS_HEADER, DENY);
            }
        }
        // The header is added before the chain runs, so it is already in place before any
        // downstream code can commit the response.
        chain.doFilter(request, response);
    }

}
