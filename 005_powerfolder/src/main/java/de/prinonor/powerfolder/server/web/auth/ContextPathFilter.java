/*
 * Servlet filter that refuses HTTP requests whose forwarding headers name the loopback IPv4
 * address. All other HTTP requests go down the chain inside a wrapper. The wrapper prepends a
 * configured prefix to the context path and takes the remote address from JsonRequests instead of
 * the container. Non-HTTP requests skip both steps and reach the chain unchanged.
 */
package de.prinonor.powerfolder.server.web.auth;

import de.prinonor.powerfolder.server.requests.JsonRequests;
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

public class ContextPathFilter implements Filter {
    /**
     * Prefix handed to every wrapper this filter creates; it is set once in the constructor and
     * never changed.
     */
    private String contextPrefix;

    public ContextPathFilter(String contextPrefix) {
        this.contextPrefix = contextPrefix;
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {

    }

    @Override
    public void destroy() {

    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        if (request instanceof HttpServletRequest) {
            HttpServletRequest ucRequest = (HttpServletRequest) request;
            // If any of X-Forwarded-For, X-Originating-IP, X-Remote-IP or X-Remote-Addr equals the
            // loopback constant as a whole string, the request ends with 403. The return keeps the
            // chain from running after the error has been sent. A header listing several
            // comma-separated addresses does not match this comparison.
            if (NetworkUtil.LOOPBACK_LOCALHOST_IPv4.equals(
                    ucRequest.getHeader("X-Forwarded-For")) ||
                    NetworkUtil.LOOPBACK_LOCALHOST_IPv4.equals(
                            ucRequest.getHeader("X-Originating-IP")) ||
                    NetworkUtil.LOOPBACK_LOCALHOST_IPv4.equals(
                            ucRequest.getHeader("X-Remote-IP")) ||
                    NetworkUtil.LOOPBACK_LOCALHOST_IPv4.equals(
                            ucRequest.getHeader("X-Remote-Addr"))) {
                ((HttpServletResponse) response).sendError(HttpServletResponse.SC_FORBIDDEN);
                return;
            }

            ContextPathRequestWrapper wrapper =
                    new ContextPathRequestWrapper(ucRequest, contextPrefix);
            chain.doFilter(wrapper, response);
        } else {
            chain.doFilter(request, response);
        }
    }

    public static class ContextPathRequestWrapper extends HttpServletRequestWrapper {

        private String contextPrefix;

        public ContextPathRequestWrapper(
                HttpServletRequest request, String contextPrefix) {
            super(request);
            this.contextPrefix = contextPrefix;
        }

        /**
         * With prefix "/pf" and container context "/app" the result is "/pf/app". A blank prefix
         * returns "/app" unchanged.
         */
        @Override
        public String getContextPath() {
            String contextPath = super.getContextPath();
            if (StringUtils.isBlank(contextPrefix)) {
                return contextPath;
            }
            return contextPrefix + contextPath;
        }

        @Override
        public String getRemoteAddr() {
            // An HTTP request takes its address from JsonRequests.getRemoteAddr; any other request
            // falls back to the container's value.
            if (getRequest() instanceof HttpServletRequest) {
                return JsonRequests.getRemoteAddr((HttpServletRequest) getRequest());
            }
            return super.getRemoteAddr();
        }

        @Override
        public String getRemoteHost() {
            return super.getRemoteHost();
        }

        @Override
        public int getRemotePort() {
            return super.getRemotePort();
        }

        @Override
        public String toString() {
            // The "Wrapped:" prefix makes a wrapped request distinguishable from the bare
            // container request in its text form.
            return "Wrapped:" + super.toString();
        }
    }
}
