/*
 * Servlet filter that redirects a signed-in ordinary user to the terms-of-service page when the
 * configured terms version is higher than the one the account accepted. It reads the account bound
 * through SessionAuth and the secured flag set by PathTrackingServlet, so it only acts when both
 * are present. Otherwise, or for /rpc and null URIs, the request passes through. Any
 * RuntimeException during the check is logged and the request continues.
 */
package de.prinonor.powerfolder.server.web.auth;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FileInfoFactory;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.SystemSettingsPermission;
import de.prinonor.powerfolder.server.federation.ServerInfoChecks;
import de.prinonor.powerfolder.server.folderstats.ControllerServices;
import de.prinonor.powerfolder.server.http.JsonRequests;
import de.prinonor.powerfolder.server.web.setup.WebInterface;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TosFilter extends PFComponent implements Filter {

    public TosFilter(Controller controller) {
        super(controller);
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response,
                         FilterChain chain) throws IOException, ServletException {
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        HttpServletResponse httpResponse = (HttpServletResponse) response;

        if (httpRequest.getRequestURI() != null && !httpRequest.getRequestURI().equals("/rpc")) {
            Account sessionAccount = SessionAuth.getSessionAccount();
            // Federated accounts, accounts with system settings permission, invalid accounts,
            // unsecured URIs and anything under /tos are exempt; excluding /tos keeps the redirect
            // target reachable.
            if (sessionAccount != null
                    && !sessionAccount.isFederatedAccount()
                    && !sessionAccount.hasPermission(SystemSettingsPermission.INSTANCE)
                    && sessionAccount.isValid()
                    && Boolean.TRUE.equals(request.getAttribute(PathTrackingServlet.SECURED_URI_ATTRIBUTE))
                    && !httpRequest.getRequestURI().startsWith("/tos")) {
                try {
                    boolean tosSet = ConfigurationServerEntry.SERVER_TOS_VERSION.hasNonBlankValue(getController());
                    boolean validLdap = false;
                    boolean skipLdap = ConfigurationServerEntry.SERVER_TOS_SKIP_LDAP.getValueBoolean(getController());
                    // With the skip setting on, LDAP-authenticated accounts are exempt; otherwise
                    // every account qualifies.
                    if (skipLdap) {
                        validLdap = !sessionAccount.authByLDAP();
                    } else {
                        validLdap = true;
                    }
                    Integer tosVersion = ConfigurationServerEntry.SERVER_TOS_VERSION.getValueInt(getController());
                    // A null version maps to -1 for the comparison below.
                    int tosVersionToAccept = tosVersion != null ? tosVersion : -1;
                    ServerInfoChecks serverInfoChecks =
                            new ServerInfoChecks(getController());
                    // Requests for which ServerInfoChecks finds server info skip the redirect.
                    boolean bypass = serverInfoChecks.findServerInfo(httpRequest) != null;

                    Folder deploymentFolder = ControllerServices.forController(getController()).getDeployment()
                            .getDeploymentFolder();
                    FileInfo tosFile = deploymentFolder.getFile(FileInfoFactory.lookupInstance(deploymentFolder.getInfo(),
                            "client_deployment/tos.html"));
                    // Example: configured version 3 and an account that accepted 2 gives a
                    // redirect, provided tos.html exists undeleted in the deployment folder and no
                    // bypass applies; an account at 3 passes.
                    boolean acceptTos = tosSet
                            && (validLdap)
                            && sessionAccount.getAgreedToSVersion() < tosVersionToAccept
                            && tosFile != null
                            && !tosFile.isDeleted()
                            && !bypass;

                    if (acceptTos) {
                        String redirectTo = "/tos";
                        final String requestUri = httpRequest.getRequestURI();
                        if (!requestUri.startsWith(redirectTo)) {
                            // Since /tos URIs were excluded above, the encoded original URI is
                            // always appended as originalURI.
                            redirectTo += "?originalURI="
                                    + JsonRequests.encodeValue(requestUri);
                        }
                        httpResponse.sendRedirect(WebInterface.getPublicUrl(getController(), redirectTo));
                        return;
                    } else if (tosSet && (tosFile == null || tosFile.isDeleted())) {
                        logWarning(
                                "You entered a Terms of Service Version Number, but did not add the tos.html file to server_maintenance/client_deployment!");
                    }
                } catch (RuntimeException e) {
                    logWarning("Error while checking for the version of the Terms of Service. " + e);
                }
            }
            chain.doFilter(request, response);
        } else {
            chain.doFilter(request, response);
        }
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void destroy() {
    }
}
