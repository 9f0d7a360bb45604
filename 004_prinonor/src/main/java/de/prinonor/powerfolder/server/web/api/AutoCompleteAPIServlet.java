/*
 * Answers JSON autocomplete searches for accounts, groups, organizations and folders. doGet
 * throttles the request, sets JSON headers and returns an empty result for a query that is too
 * short, all before calling requiresLogin. It then switches on the "action" parameter to one of
 * four search methods. Each search reads its server configuration flags and passes them with the
 * query to the shared AutoCompleteService, which writes the response. Actions here are fixed
 * string cases rather than the base class's reflective dispatch.
 */
package de.prinonor.powerfolder.server.web.api;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.core.RequestUtils;
import de.prinonor.powerfolder.server.web.autocomplete.AutoCompleteService;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AutoCompleteAPIServlet extends AbstractAPIServlet {
    /**
     * Localized text key for an action outside the four switch cases.
     */
    private static final String API_ACTION_NOT_FOUND = "api.action_not_found";
    private static final String QUERY = "query";

    private final AutoCompleteService service;

    public AutoCompleteAPIServlet(Controller controller) {
        super(controller);
        // One service per servlet instance, built from the DAO provider; all four searches and the
        // empty reply go through it.
        service = new AutoCompleteService(getDAOProvider());
    }


    @Override
    @SuppressWarnings("fallthrough")
    protected void doGet(final HttpServletRequest req,
                         final HttpServletResponse resp) throws ServletException,
            IOException {
        RequestUtils.throttleRequest(req);
        RequestUtils.setJsonResponseHeaders(resp);

        String action = req.getParameter("action");

        String query = req.getParameter(QUERY);
        // The query check comes before requiresLogin, so a short query gets the empty result
        // whether or not anyone is logged in.
        if (!queryOk(query)) {
            service.sendEmptyResult(resp);
            return;
        }

        Account account = requiresLogin();

        try {
            // When the action parameter is missing, the string switch throws NullPointerException,
            // and the catch below answers it with 500 like any other failure.
            switch (action) {
                case "accounts":
                    searchAccounts(req, resp, account);
                    break;

                case "groups":
                    searchGroups(req, resp, account);
                    break;

                case "organizations":
                    searchOrganizations(req, resp, account);
                    break;

                case "folders":
                    searchFolders(req, resp, account);
                    break;

                default:
                    sendMessageWithStatus(req, resp, t(req, API_ACTION_NOT_FOUND),
                            StatusCode.BAD_REQUEST);
                    break;
            }
        } catch (Exception e) {
            // Any exception from a search, including one raised inside the service, becomes a 500
            // with a localized text; it is neither logged nor rethrown here.
            sendMessageWithStatus(req, resp, t(req, API_SERVER_ERROR),
                    StatusCode.INTERNAL_SERVER_ERROR);
        }
    }

    private boolean queryOk(String query) {
        // A minimum of zero or less turns the check off, so even a null query passes. With a
        // minimum of 3, "ab" is rejected and "abc" accepted; whitespace counts toward the length,
        // so "  a" also passes because isNotBlank needs only one non-blank character.
        int minLength = ConfigurationServerEntry.WEB_INVITE_AUTO_COMPLETE_MINIMUM_INPUT_LENGTH.getValueInt(getController());
        if (minLength > 0) {
            return StringUtils.isNotBlank(query) && query.length() >= minLength;
        }
        return true;
    }

    private void searchFolders(HttpServletRequest req,
                               HttpServletResponse resp, Account account) throws IOException {
        String query = req.getParameter(QUERY);
        logAPI("AutoCompleteAPI#searchFolders - called by [Account : %s @ %s ]",
                getAccount().getDisplayName(), req.getRemoteAddr());
        // The folder search passes both admin-access flags and the strict-permissions flag to the
        // service unchanged; the service applies them.
        Boolean serverAdminsAccess = ConfigurationServerEntry.SECURITY_PERMISSIONS_SERVER_ADMIN_FOLDER_ACCESS.getValueBoolean(getController());
        Boolean orgAdminsAccess = ConfigurationServerEntry.SECURITY_PERMISSIONS_ORG_ADMIN_FOLDER_ACCESS.getValueBoolean(getController());
        boolean strict = ConfigurationEntry.SECURITY_PERMISSIONS_STRICT
                .getValueBoolean(getController());

        service.findFolders(resp, account, query, serverAdminsAccess, orgAdminsAccess, strict);
    }

    private void searchOrganizations(HttpServletRequest req,
                                     HttpServletResponse resp, Account account) throws IOException {
        String query = req.getParameter(QUERY);
        logAPI("AutoCompleteAPI#searchOrganizations - called by [Account : %s @ %s ]",
                getAccount().getDisplayName(), req.getRemoteAddr());
        service.findOrganizations(resp, account, query);
    }

    private void searchGroups(HttpServletRequest req, HttpServletResponse resp,
                              Account account) throws IOException {
        String query = req.getParameter(QUERY);

        // The group-admin flag goes to the service unchanged and is not evaluated here.
        Boolean groupAdminEnable =
                ConfigurationServerEntry.GROUP_ADMIN_ENABLED.
                        getValueBoolean(getController());
        logAPI("AutoCompleteAPI#searchGroups - called by [Account : %s @ %s ]",
                getAccount().getDisplayName(), req.getRemoteAddr());
        service.findGroups(resp, account, groupAdminEnable, query);
    }

    private void searchAccounts(HttpServletRequest req,
                                HttpServletResponse resp, Account account) throws IOException {
        // Both flags are read on every request and passed to the service, which decides how to
        // apply them to the account search.
        boolean onlyOrganizationEnabled = ConfigurationServerEntry.
                WEB_INVITE_AUTO_COMPLETE_ORG_ONLY_ENABLED.
                getValueBoolean(getController());
        boolean autoCompleteEnabled = ConfigurationServerEntry.
                WEB_INVITE_AUTO_COMPLETE_ENABLED.
                getValueBoolean(getController());

        String query = req.getParameter(QUERY);

        logAPI("AutoCompleteAPI#searchAccounts - called by [Account: %s @" +
                        " %s], Query : %s", account.getDisplayName(),
                req.getRemoteAddr(), query);
        service.findAccounts(resp, account, onlyOrganizationEnabled,
                autoCompleteEnabled, query);
    }
}
