/*
 * Serves the terms of service page. GET reads client_deployment/tos.html from the maintenance
 * folder into the template context, or redirects to the root when the file is missing or deleted.
 * POST handles an accept or decline action for the logged-in account: it stores the configured
 * version or -1 and then redirects to the original URI, the index or logout.
 */
package de.prinonor.powerfolder.server.web.account;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FileInfoFactory;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.web.base.BaseWebHandler;
import de.prinonor.powerfolder.server.web.base.WebUrls;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.VelocityTools;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Terms of Service page.
 */
public class TosPage extends BaseWebHandler implements Servlet {

    private static final long POLL_INTERVAL_MS = 100;
    /**
     * This field initializer runs during construction, after the super constructor, so the folder
     * is resolved once per instance.
     */
    private Folder tosFolder = getDAOProvider().getServerFolder().getMaintenanceFolder();

    public TosPage(Controller controller) {
        super(controller);
    }

    @Override
    public String getTemplateFilename() {
        return "picasso/pages/extern/tos.vm";
    }

    @Override
    public void doRequest(HttpServletRequest request,
        HttpServletResponse response) throws ServletException, IOException
    {
        Account account = getAccount();
        // Only GET and POST are handled; other methods fall through with nothing done here.
        if ("get".equalsIgnoreCase(request.getMethod())) {
            showTos(request, response, account);
        } else if ("post".equalsIgnoreCase(request.getMethod())) {
            processTosAction(request, response, account);
        }
    }

    private void showTos(HttpServletRequest request,
        HttpServletResponse response, Account account) throws IOException
    {
        FileInfo fileInfo = tosFolder.getFile(
            FileInfoFactory.lookupInstance(tosFolder.getInfo(), "client_deployment/tos.html"));

        if (null == fileInfo || fileInfo.isDeleted()) {
            response.sendRedirect(WebUrls.resolveUrl(
                getController(), "/"));
            return;
        }

        Path file = fileInfo.getDiskFile(getController().getFolderRepository());
        StringBuilder sb = new StringBuilder();
        // The file is read line by line and each line gets "\n" appended, so CRLF endings become
        // LF and a non-empty file always ends with a newline.
        try (BufferedReader reader = Files.newBufferedReader(file)) {
            String line = null;
            while (null != (line = reader.readLine())) {
                sb.append(line);
                sb.append("\n");
            }
        }
        getContext().put("tos", sb.toString());
        String originalURI = request.getParameter("originalURI");
        if (StringUtils.isNotBlank(originalURI)) {
            // The value is escaped, then the slash and percent entities are turned back so that
            // path separators and percent-encoding survive into the template.
            String originalUri = VelocityTools.escapeXSite(originalURI).replace(
                "&#47;", "/").replace("&#37;", "%");
            getContext().put("originalURI", originalUri);
        }
        getContext().put("isLoggedIn", null != account);
    }

    private void processTosAction(HttpServletRequest request,
        HttpServletResponse response, Account account) throws IOException
    {
        String action = request.getParameter("action");
        if (StringUtils.isBlank(action)) {
            sendError(request, response, "No action was passed");
            response.flushBuffer();
            return;
        }
        // Without a logged-in account, even a valid action is ignored and only the buffer is
        // flushed.
        if (null != account) {
            if ("accept".equalsIgnoreCase(action)) {
                acceptTos(request, response, account);
            } else if ("decline".equalsIgnoreCase(action)) {
                declineTos(request, response, account);
            } else {
                sendError(request, response, "Unknown action");
            }
        }
        response.flushBuffer();
    }

    private void declineTos(HttpServletRequest request,
        HttpServletResponse response, Account account) throws IOException
    {
        Reject.ifNull(account, "Account");

        // Decline is stored as -1
        account.setAgreedToSVersion(-1);
        getDAOProvider().getAccountDAO().store(account);
        response.sendRedirect(getURL("logout"));
    }

    private void acceptTos(HttpServletRequest request,
        HttpServletResponse response, Account account) throws IOException
    {
        Reject.ifNull(account, "Account");
        Integer tosVersion = ConfigurationServerEntry.SERVER_TOS_VERSION
            .getValueInt(getController());
        // The version is set only when one is configured, but the account is stored either way.
        if (null != tosVersion) {
            account.setAgreedToSVersion(tosVersion);
        }
        getDAOProvider().getAccountDAO().store(account);
        String originalURI = request.getParameter("originalURI");
        if (StringUtils.isNotBlank(originalURI)) {
            originalURI = VelocityTools.escapeXSite(originalURI).replace("&#47;",
                "/").replace("&#37;", "%");
        }
        // After accepting, the user returns to the escaped original URI if one was given, and
        // otherwise to the configured index URI.
        if (StringUtils.isNotBlank(originalURI)) {
            response.sendRedirect(getURL(originalURI));
        } else {
            response.sendRedirect(getURL(ConfigurationServerEntry.WEB_INDEX_URI
                .getValue(getController())));
        }
    }
}
