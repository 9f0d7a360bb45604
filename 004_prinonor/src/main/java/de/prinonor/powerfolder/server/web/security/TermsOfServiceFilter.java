/*
 * Redirects logged-in users to "/tos" when a Terms of Service version is configured and their
 * account has agreed to a lower one. It reads the account from SessionAuth.getAccount and checks
 * only when SECURED_URI_ATTRIBUTE is TRUE, values set by AccountAccessFilter and
 * AuthenticationFilter2, so it has effect only behind them in the chain. Federated accounts,
 * accounts with system settings permission, invalid accounts, "/rpc" and "/tos" URIs, and
 * optionally LDAP accounts skip the check. Runtime errors during the check are logged and the
 * request continues.
 */
package de.prinonor.powerfolder.server.web.security;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FileInfoFactory;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.SystemSettingsPermission;
import de.prinonor.powerfolder.server.cache.ServerServices;
import de.prinonor.powerfolder.server.core.RequestUtils;
import de.prinonor.powerfolder.server.federation.FederationServiceManager;
import de.prinonor.powerfolder.server.web.base.WebUrls;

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
 * Filter to check if the Terms of Service need to be shown to a user
 *
 */
public class TermsOfServiceFilter extends PFComponent implements Filter {

    public TermsOfServiceFilter(Controller controller) {
        super(controller);
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response,
                         FilterChain filterChain)
            throws IOException, ServletException {
        // Both casts are unchecked; a non-HTTP request or response throws ClassCastException.
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        HttpServletResponse httpServletResponse = (HttpServletResponse) response;
        // A null URI or exactly "/rpc" passes without any check.
        if (httpRequest.getRequestURI() == null
                || httpRequest.getRequestURI().equals("/rpc")) {
            filterChain.doFilter(request, response);
            return;
        }

        Account account = SessionAuth.getAccount();
        if (account != null && !account.isFederatedAccount()
                && !account.hasPermission(SystemSettingsPermission.INSTANCE)
                && account.isValid()) {

            // Check for TOS
            // only if the URI has been secured by the authentication filter
            if (Boolean.TRUE
                    .equals(httpRequest.getAttribute(AuthenticationFilter2.SECURED_URI_ATTRIBUTE))
                    && !httpRequest.getRequestURI().startsWith("/tos")) {
                try {
                    boolean tosEnabled = ConfigurationServerEntry.
                            SERVER_TOS_VERSION.hasNonBlankValue(getController());
                    // True means the check applies; with SERVER_TOS_SKIP_LDAP set, accounts
                    // authenticated by LDAP get false and are never redirected.
                    boolean ignoreLDAP = true;
                    if (ConfigurationServerEntry.SERVER_TOS_SKIP_LDAP.getValueBoolean(getController())) {
                        ignoreLDAP = !account.authByLDAP();
                    }

                    Integer tosVersionNumber = ConfigurationServerEntry.SERVER_TOS_VERSION.getValueInt(getController());
                    // Example: configured version 3 and an account that agreed to version 2 gives
                    // 2 < 3, so acceptance is required. A missing version falls back to -1, and
                    // tosEnabled is false in that case anyway.
                    int tosVersion = -1;
                    if (tosVersionNumber != null) {
                        tosVersion = tosVersionNumber;
                    }
                    // Find the TOS file
                    boolean federatedAuthenticated = new FederationServiceManager(
                            getController()).getServiceFromRequest(httpRequest) != null;
                    Folder serverFolder = ServerServices.getInstance(getController())
                            .getServerFolder().getMaintenanceFolder();
                    // The terms page is client_deployment/tos.html in the maintenance folder; a
                    // missing or deleted file disables the redirect.
                    FileInfo tosFile = serverFolder
                            .getFile(FileInfoFactory
                                    .lookupInstance(serverFolder.getInfo(),
                                            "client_deployment/tos.html"));

                    boolean acceptRequired = tosEnabled
                            && ignoreLDAP
                            && account.getAgreedToSVersion() < tosVersion
                            && tosFile != null
                            && !tosFile.isDeleted()
                            && !federatedAuthenticated;

                    if (acceptRequired) {
                        String tosURI = "/tos";
                        String originalURI = httpRequest.getRequestURI();
                        if (!originalURI.startsWith(tosURI)) {
                            // The current URI is passed as an encoded originalURI parameter, e.g.
                            // "/tos?originalURI=" followed by the encoded "/files/x".
                            tosURI += "?originalURI=" + RequestUtils.urlEncode(originalURI);
                        }
                        httpServletResponse.sendRedirect(WebUrls.resolveUrl(
                                getController(), tosURI));
                        return;
                    } else if (tosEnabled && (tosFile == null || tosFile.isDeleted())) {
                        logWarning("You entered a Terms of Service Version Number, but did not add the tos.html file to server_maintenance/client_deployment!");
                    }
                } catch (RuntimeException re) {
                    // Any runtime failure during the check is logged and the request continues
                    // down the chain unredirected.
                    logWarning("Error while checking for the version of the Terms of Service. "
                            + re);
                }
            }
        }
        filterChain.doFilter(request, response);
    }

    @Override
    public void destroy() {
    }

}
