/*
 * Lets a client turn off Jetty's gzip compression for a single request. The lower-case parameter
 * "skipgzip" is read first, then "skipGZIP", then a header of that name. A value of "1" or "true",
 * in any case, sends the request straight down the chain past GzipFilter. All other requests,
 * non-HTTP ones included, go through super.doFilter.
 */
package de.prinonor.powerfolder.server.core;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.servlets.GzipFilter;

public class SkipGzipFilter extends GzipFilter {

    public static final String SKIP_GZIP_PARAM = "skipGZIP";

    private static final String SKIP_GZIP_PARAM_LOWER = SKIP_GZIP_PARAM
        .toLowerCase();

    @Override
    public void doFilter(ServletRequest req, ServletResponse res,
        FilterChain chain) throws IOException, ServletException
    {
        // A RuntimeException while reading parameters or headers also sends the request on
        // uncompressed instead of failing it.
        try {
            if (req instanceof HttpServletRequest) {
                HttpServletRequest httpServletRequest = (HttpServletRequest) req;
                String skipParam = httpServletRequest
                    .getParameter(SKIP_GZIP_PARAM_LOWER);
                if (skipParam == null) {
                    skipParam = httpServletRequest.getParameter(SKIP_GZIP_PARAM);
                }
    
                if (skipParam == null) {
                    skipParam = httpServletRequest.getHeader(SKIP_GZIP_PARAM);
                }
                if (skipParam != null
                    && (skipParam.equalsIgnoreCase("1") || skipParam
                        .equalsIgnoreCase("true")))
                {
                    chain.doFilter(req, res);
                    return;
                }
            }
        } catch (RuntimeException e) {
            // If the request cannot be inspected, pass it on without gzip.
            chain.doFilter(req, res);
            return;
        }

        super.doFilter(req, res, chain);
    }
}
