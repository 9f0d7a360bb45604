/*
 * Servlet filter that decides which account each request runs as and exposes it through
 * SessionAuth for the rest of the chain. The client's account is used only when the session's
 * "AuthFilter.user" entry has the same OID as that account and the account is valid. Otherwise
 * null is bound. SessionAuth is bound before the chain runs and cleared in finally, so a binding
 * never outlives its request. A SecurityException thrown further down the chain becomes a 401
 * response carrying the exception message.
 */
package de.prinonor.powerfolder.server.web.security;

import de.prinonor.powerfolder.clientserver.ServerClient;
import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.logging.Loggable;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class AuthenticationFilter extends Loggable implements Filter {

    private ServerClient client;

    public AuthenticationFilter(ServerClient client) {
        Reject.ifNull(client, "Client");
        this.client = client;
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response,
                         FilterChain chain) throws IOException, ServletException
    {
        Reject.ifFalse(request instanceof HttpServletRequest,
                "Unable to authenticate request, invalid request");

        HttpServletRequest req = (HttpServletRequest) request;
        HttpServletResponse res = (HttpServletResponse) response;

        Account account = null;

        // getSession(false) avoids creating a session for anonymous requests; with no session, ai
        // stays null and null is bound.
        HttpSession session = req.getSession(false);
        AccountInfo ai = session != null ? (AccountInfo)
                session.getAttribute("AuthFilter.user") : null;
        if (ai != null) {
            Account acc = client.getAccount();
            // A session entry left over for another or invalidated account keeps account null
            // instead of failing the request.
            if (acc != null && acc.isValid() && ai.getOID().equals(acc.getOID())) {
                account = acc;
            }
        }

        try {
            SessionAuth.bindAccount(account, req);
            chain.doFilter(request, response);
        } catch (de.prinonor.powerfolder.security.SecurityException e) {
            logWarning("Security exception for " + req.getRequestURI() + ". " + e.toString());
            res.sendError(HttpServletResponse.SC_UNAUTHORIZED, e.getMessage());
        } finally {
            SessionAuth.clearSession();
        }
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        // Nothing to do
    }

    @Override
    public void destroy() {
        // Nothing to do
    }
}
