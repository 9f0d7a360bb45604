package de.prinonor.powerfolder.server.web.access;

import de.prinonor.powerfolder.server.web.setup.RequestContext;

import javax.servlet.http.HttpServletRequest;

/**
 * Finds out by what a request has access to files: its context (the account, the file link or the
 * folder that the request names).
 */
public final class AccessResolver {

    private AccessResolver() {
    }

    public static RequestContext resolve(HttpServletRequest request) {
        return RequestContext.fromRequest(request);
    }
}
