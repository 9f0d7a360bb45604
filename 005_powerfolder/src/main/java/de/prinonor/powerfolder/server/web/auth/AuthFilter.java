/*
 * Ties each request to the account of its session for as long as the rest of the chain runs, and
 * removes that tie afterwards. The AccountInfo stored in the session counts only if the
 * ServerClient's current account is valid and has the same OID. If it does not, the request is
 * bound with no account. A project SecurityException thrown further down the chain becomes a 401
 * response.
 */
package de.prinonor.powerfolder.server.web.auth;

import de.prinonor.powerfolder.clientserver.ServerClient;
import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.request.JsonRequests;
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

public class AuthFilter extends Loggable implements Filter {
    private ServerClient serverClient;

    public AuthFilter(ServerClient client) {
        Reject.ifNull(client, "Client");
        this.serverClient = client;
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        // Requests that are not HTTP requests are rejected before the casts below can fail.
        Reject.ifFalse(request instanceof HttpServletRequest, "Unable to authenticate request, invalid request");
        HttpServletRequest httpRequest = (HttpServletRequest)request;
        HttpServletResponse httpResponse = (HttpServletResponse)response;
        // Passing false means an anonymous request is not given a new session just to be checked.
        HttpSession session = httpRequest.getSession(false);
        AccountInfo accountInfo = session != null ? (AccountInfo)session.getAttribute("AuthFilter.user") : null;
        Account account = null;
        if (accountInfo != null) {
            Account clientAccount = this.serverClient.getAccount();
            // A session attribute that is out of date or belongs to another user leaves account
            // null, so the request goes on unauthenticated instead of running under the wrong
            // identity.
            if (clientAccount != null && clientAccount.isValid() && accountInfo.getOID().equals(clientAccount.getOID())) {
                account = clientAccount;
            }
        }

        try {
            SessionAuth.bindSession(account, JsonRequests.isMobile(httpRequest), httpRequest);
            chain.doFilter(request, response);
        } catch (de.prinonor.powerfolder.security.SecurityException e) {
            this.logWarning("Security exception for " + httpRequest.getRequestURI() + ". " + e.toString());
            httpResponse.sendError(401, e.getMessage());
            return;
        } finally {
            // Runs on every exit path, including the 401 path and exceptions that propagate, so
            // the binding made above is always undone.
            SessionAuth.clearSession();
        }

    }

    @Override
    public void init(FilterConfig config) throws ServletException {
    }

    @Override
    public void destroy() {
    }
}
