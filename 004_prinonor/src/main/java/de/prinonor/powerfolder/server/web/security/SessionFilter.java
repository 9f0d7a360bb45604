/*
 * Wraps each HTTP response so that URL encoding leaves URLs untouched, so the container does not
 * append a session ID to links or redirects produced during the request.
 */
package de.prinonor.powerfolder.server.web.security;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Keeps the session ID out of URLs: links and redirects are not rewritten with ";jsessionid=",
 * so the session travels only in its cookie.
 */
public class SessionFilter implements Filter {

    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
        throws IOException, ServletException
    {
        // Non-HTTP responses have no URL encoding to override and pass through unwrapped.
        if (!(response instanceof HttpServletResponse)) {
            chain.doFilter(request, response);
            return;
        }
        // The wrapper is handed down the chain, so every filter and servlet after this one sees
        // it; all four encode methods, including the deprecated pair, return their argument as
        // given.
        chain.doFilter(request, new HttpServletResponseWrapper((HttpServletResponse) response) {
            @Override
            public String encodeURL(String url) {
                return url;
            }

            @Override
            public String encodeRedirectURL(String url) {
                return url;
            }

            @Override
            @Deprecated
            public String encodeUrl(String url) {
                return url;
            }

            @Override
            @Deprecated
            public String encodeRedirectUrl(String url) {
                return url;
            }
        });
    }

    @Override
    public void destroy() {
    }
}
