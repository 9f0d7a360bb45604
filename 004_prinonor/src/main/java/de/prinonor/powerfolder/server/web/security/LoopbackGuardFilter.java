/*
 * Guards incoming HTTP requests against forwarding headers that claim the loopback address, then
 * passes the request on in a wrapper. A request is refused with 403 when any of four
 * client-address headers (X-Forwarded-For, X-Originating-IP, X-Remote-IP, X-Remote-Addr) exactly
 * equals NetworkUtil.LOOPBACK_LOCALHOST_IPv4. Every other HTTP request reaches the rest of the
 * chain as a ContextPathRequestWrapper. That wrapper prefixes the configured context path and
 * takes the client address from RequestUtils.getClientIp. Non-HTTP requests pass through
 * unchanged.
 */
package de.prinonor.powerfolder.server.web.security;

import de.prinonor.powerfolder.server.core.RequestUtils;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.net.NetworkUtil;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

public class LoopbackGuardFilter implements Filter {

    /**
     * Prefix placed in front of the container's context path by the wrapper; a blank value leaves
     * the container path untouched.
     */
    private String contextPath;

    public LoopbackGuardFilter(String contextPath) {
        this.contextPath = contextPath;
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void destroy() {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response,
        FilterChain chain) throws IOException, ServletException
    {
        if (request instanceof HttpServletRequest) {
            HttpServletRequest req = (HttpServletRequest) request;
            // Only an exact match of a whole header value triggers the rejection, so a
            // comma-separated chain that merely contains the address passes.
            if (NetworkUtil.LOOPBACK_LOCALHOST_IPv4.equals(
                    req.getHeader("X-Forwarded-For"))
                    || NetworkUtil.LOOPBACK_LOCALHOST_IPv4.equals(
                    req.getHeader("X-Originating-IP"))
                    || NetworkUtil.LOOPBACK_LOCALHOST_IPv4.equals(
                    req.getHeader("X-Remote-IP"))
                    || NetworkUtil.LOOPBACK_LOCALHOST_IPv4.equals(
                    req.getHeader("X-Remote-Addr")))
            {
                ((HttpServletResponse)response).sendError(403);
                // Returning without calling the chain keeps every later filter and servlet from
                // seeing the rejected request.
                return;
            }
            // Downstream code sees the wrapper, so its getContextPath and getRemoteAddr are the
            // ones overridden below.
            chain.doFilter(new ContextPathRequestWrapper(req, contextPath),
                response);
        } else {
            // Pass over, not HTTP.
            chain.doFilter(request, response);
        }
    }

    public static class ContextPathRequestWrapper
        extends HttpServletRequestWrapper
    {
        private String contextPath;

        public ContextPathRequestWrapper(HttpServletRequest request,
            String contextPath)
        {
            super(request);
            this.contextPath = contextPath;
        }

        @Override
        public String getContextPath() {
            // With contextPath "/pf" and a container path of "/app" the result is "/pf/app"; with
            // a blank prefix it stays "/app".
            String wrapped = super.getContextPath();
            if (StringUtils.isBlank(contextPath)) {
                return wrapped;
            }
            return contextPath + wrapped;
        }

        @Override
        public String getRemoteAddr() {
            // The client address comes from RequestUtils.getClientIp instead of the socket
            // address; the super call is only a fallback for a non-HTTP wrapped request.
            if (getRequest() instanceof HttpServletRequest) {
                String clientIp = RequestUtils
                    .getClientIp((HttpServletRequest) getRequest());
                return clientIp;
            }
            return super.getRemoteAddr();
        }

        @Override
        public String getRemoteHost() {
            // Host and port are plain delegation, so unlike getRemoteAddr they still describe the
            // direct connection.
            return super.getRemoteHost();
        }

        @Override
        public int getRemotePort() {
            return super.getRemotePort();
        }

        @Override
        public String toString() {
            return "Wrapped:" + super.toString();
        }
    }
}
