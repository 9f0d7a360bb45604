/*
 * Serves account administration over HTTP. doGet and doPost both hand the request to
 * callActionMethod of the base class. The public methods come in pairs: a permission check whose
 * name ends in Allowed, and the action with the same stem, such as getInfoAllowed and getInfo.
 * Handlers find the target with getAccount(req) and the caller with getAccount(), change Account
 * objects, persist them through the account DAO and answer with a translated status message or a
 * JSON result. The converter, accountDao, securityService and migrator are set once in the
 * constructor and shared by the handlers; slow work such as archive purges, encryption and
 * activation mails runs on the controller's IO provider after the response.
 */
package de.prinonor.powerfolder.server.web.api;

import au.com.bytecode.opencsv.CSVReader;
import au.com.bytecode.opencsv.CSVWriter;

import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Constants;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.LDAPConfiguration;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.clientserver.AccountFilterModel;
import de.prinonor.powerfolder.clientserver.AccountService;
import de.prinonor.powerfolder.clientserver.ClusterService;
import de.prinonor.powerfolder.clientserver.FolderService;
import de.prinonor.powerfolder.clientserver.GroupFilterModel;
import de.prinonor.powerfolder.clientserver.OrganizationFilterModel;
import de.prinonor.powerfolder.clientserver.SecurityService;
import de.prinonor.powerfolder.clientserver.UpdateEmailResponse;
import de.prinonor.powerfolder.disk.EncryptedFileSystemUtils;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.disk.FolderSettings;
import de.prinonor.powerfolder.disk.SyncProfile;
import de.prinonor.powerfolder.domain.Config;
import de.prinonor.powerfolder.domain.StoragePath;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderInfoFactory;
import de.prinonor.powerfolder.light.FolderStatisticInfo;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.message.clientserver.AccountDetails;
import de.prinonor.powerfolder.security.AccessMode;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AccountFactory;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.security.FolderOwnerPermission;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.security.Group;
import de.prinonor.powerfolder.security.GroupAdminPermission;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.security.OrganizationAdminPermission;
import de.prinonor.powerfolder.security.OrganizationCreatePermission;
import de.prinonor.powerfolder.security.Permission;
import de.prinonor.powerfolder.security.Token;
import de.prinonor.powerfolder.server.accountcheck.FederationMergeTask;
import de.prinonor.powerfolder.server.quota.FolderQuotaHandler;
import de.prinonor.powerfolder.server.check.LoginPostWorker;
import de.prinonor.powerfolder.server.account.AccountBoundRunnable;
import de.prinonor.powerfolder.server.accounts.AccountDAO;
import de.prinonor.powerfolder.server.directory.LdapAccountSynchronizer;
import de.prinonor.powerfolder.server.cache.FolderSettingsDAO;
import de.prinonor.powerfolder.server.cache.OrganizationDAO;
import de.prinonor.powerfolder.server.cluster.RemoteServiceRegistry;
import de.prinonor.powerfolder.server.cluster.ServerPlugin;
import de.prinonor.powerfolder.server.cluster.ServiceMigrator;
import de.prinonor.powerfolder.server.exception.account.MaxUsersException;
import de.prinonor.powerfolder.server.exception.account.QuotaExceededException;
import de.prinonor.powerfolder.server.core.GeoLocation;
import de.prinonor.powerfolder.server.core.MailSender;
import de.prinonor.powerfolder.server.core.RequestUtils;
import de.prinonor.powerfolder.server.federation.AccountDiscovery;
import de.prinonor.powerfolder.server.federation.FederatedAccountService;
import de.prinonor.powerfolder.server.folder.AccountServiceImpl;
import de.prinonor.powerfolder.server.folder.ServerFolderService;
import de.prinonor.powerfolder.server.web.account.TwoFactorUtil;
import de.prinonor.powerfolder.server.web.dtos.FolderDto;
import de.prinonor.powerfolder.server.web.security.SessionAuth;
import de.prinonor.powerfolder.util.AmplitudeTracker;
import de.prinonor.powerfolder.util.LoginUtil;
import de.prinonor.powerfolder.util.PathUtils;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Translator;
import de.prinonor.powerfolder.util.Util;
import de.prinonor.powerfolder.util.VelocityTools;
import de.prinonor.powerfolder.util.json.AccountJSONConverter;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.security.SecureRandom;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.LongStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.IOUtils;
import org.hibernate.Session;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONWriter;

/**
 * Provides methods to administrate accounts via HTTP
 */
public class AccountsAPIServlet extends AbstractAPIServlet {

    /**
     * Request parameter names, JSON keys and translation keys used by the handlers below.
     * NEW_ORG_ID is the placeholder organization ID that makes saveOrganizationsToAccount create a
     * new organization instead of looking one up.
     */
    static final String
            NEW_ORG_ID = "new",
            ORGANIZATION_ID = "organizationID",
            API_ORG_MAX_USERS_REACHED = "api.org.max_users_reached",
            QUERY = "query",
            PERMISSION = "permission",
            ACCOUNT_MERGE_COULD_NOT_FIND_INFORMATION_VERIFICATION = "account.merge.could_not_find_information_verification",
            API_FOLDER_NOT_FOUND = "api.folder_not_found",
            USERNAME = "username",
            EMAIL = "email",
            DISPLAY_NAME = "displayName",
            OID = "OID",
            IS_GROUP = "isGroup",
            EMAILS = "emails",
            NOTES = "notes",
            BASE_PATH = "basePath";

    /**
     * Public action names. For example, GET_FOLDERS is the stem of the
     * getFolders/getFoldersAllowed pair and SET_ACTIVATION_DATE_ALL the stem of
     * setActivationDateAll/setActivationDateAllAllowed.
     */
    public static final String
            GET_FOLDERS = "getFolders",
            GET_INFO = "getInfo",

            ADD_ORGANIZATION_TO_ACCOUNT = "addOrganizationToAccount",
            UPDATE_ORGANIZATION_FOR_ACCOUNT = "updateOrganizationForAccount",
            REMOVE_ORGANIZATION_FROM_ACCOUNT = "removeOrganizationFromAccount",

            SET_JSON = "setJSON",
            REMOVE_JSON = "removeJSON",
            GET_FOLDER_PERMISSIONS = "getFolderPermissions",
            CORRECT_STORAGE_PATHS = "correctStoragePaths",
            RESTORE_ALL_FOLDERS = "restoreAllFolders",
            MERGE_ACCOUNT_IN_FEDERATION = "mergeAccountInFederation",
            BLOCK_FOLDERS = "blockFolders",
            UNBLOCK_FOLDERS = "unblockFolders",
            RESET_2_FA = "reset2fa",

            FIND_DUPLICATE_ACCOUNTS_IN_FEDERATION = "findDuplicateAccountsInFederation",
            SET_ACTIVATION_DATE_ALL = "setActivationDateAll",
            IMPORT_ACCOUNT_CSV = "importAccountCSV",
            GET_DETAILS = "getDetails",
            GET_DEVICE_LIST = "getDeviceList",
            GET_EMAILS = "getEmails",

            GET_GROUPS = "getGroups",
            GET_ORGANIZATIONS = "getOrganizations",

            FIND_ACCOUNTS_AND_GROUPS = "findAccountsAndGroups",
            GET_ALL = "getAll",
            GET_ACCOUNTS = "getAccounts",
            UPDATE_ALL = "updateAll",
            CLOSE_CONFIRMATION_TOKEN = "closeAccountConfirmToken";

    /**
     * Turns AccountDetails into the JSON objects returned by getInfo, getAll, updateAll and
     * getDetails, and builds the folder permission list for getFolders.
     */
    private final AccountJSONConverter converter;
    /**
     * Upper bound on account hits per auto-complete query in findAccountsAndGroups; the group part
     * of that search is not capped by it.
     */
    private static final int MAX_RESULTS_AUTO_COMPLETE_ACCOUNTS = 10;
    /**
     * Parameter names read by setDetails. ACCOUNT_ID ("id") is also the JSON key for session and
     * device IDs in getDeviceList, and it is skipped by setJSON and removeJSON.
     * SESSION_PURGING_VERSIONS is the HTTP session attribute that clearArchive uses as a busy
     * flag, so one session starts at most one purge at a time.
     */
    static final String
            ACCOUNT_ID = "id",
            ACCOUNT_TITLE = "accountTitle",
            ACCOUNT_FIRST_NAME = "accountFirstName",
            ACCOUNT_LAST_NAME = "accountLastName",
            ACCOUNT_PHONE = "accountPhone",
            LANGUAGE = "language",
            ETH_ADDRESS = "ethAddress",
            SESSION_PURGING_VERSIONS = "powerfolder.purge_versions";
    /**
     * Name of the request parameter that carries a verification token in verify. It is also the
     * name of the cookie whose value getDeviceList compares with stored tokens to mark the current
     * browser session.
     */
    public static final String TOKEN_PARAM = "token";
    static final String EMAIL_PARAM = "email";
    /**
     * Action names matching the handler methods of the same name below, for example ACTION_GRANT
     * and grant, or ACTION_SYNC_LDAP and syncLDAP.
     */
    static final String ACTION_CHANGE_PASSWORD = "changePassword",
            ACTION_CLEAR_ARCHIVE = "clearArchive",
            ACTION_CORRECT_STORAGE_PATH = "correctStoragePath",
            ACTION_DELETE = "delete",
            ACTION_ENCRYPT_FOLDERS = "encryptFolders",
            ACTION_GRANT = "grant",
            ACTION_MERGE = "merge",
            ACTION_REVOKE_ALL = "revokeAll",
            ACTION_SAVE_FOLDERS_TO_ACCOUNT = "saveFoldersToAccount",
            ACTION_SAVE_GROUPS_TO_ACCOUNT = "saveGroupsToAccount",
            ACTION_SAVE_ORGANIZATIONS_TO_ACCOUNT = "saveOrganizationsToAccount",
            ACTION_SET_ACTIVATION_DATE = "setActivationDate",
            ACTION_SET_DETAILS = "setDetails",
            ACTION_SET_EMAILS = "setEmails",
            ACTION_STORE = "store",
            ACTION_SYNC_LDAP = "syncLDAP";
    public static final String ACTION_VERIFY = "verify";
    static final String ACTION_SETUP_2FA = "setup2fa";
    static final String ACTION_TOGGLE_2FA = "toggle2fa";

    /**
     * Account DAO fetched once in the constructor. The verification, merge, store and JSON helpers
     * use it; other handlers call getDAOProvider().getAccountDAO() directly.
     */
    private AccountDAO accountDao;
    /**
     * Used to set or clear a single account's permission on a folder in grant, revokeAll and the
     * folder restore, and to read existing folder permissions there.
     */
    private SecurityService securityService;

    /**
     * Access to the migration source for updateAll: it checks the connection, lists source
     * accounts through a filter model and updates matching local accounts.
     */
    private final ServiceMigrator migrator;

    /**
     * Resolves the converter, the account DAO and the security service from the controller once,
     * so these must be available when the servlet is constructed.
     */
    public AccountsAPIServlet(Controller controller, ServiceMigrator migrator) {
        super(controller);
        converter = new AccountJSONConverter(getController());
        accountDao = getDAOProvider().getAccountDAO();
        securityService = getService(SecurityService.class);
        this.migrator = migrator;
    }

    /**
     * GET and POST are dispatched the same way, so each action can be called with either verb.
     */
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        super.callActionMethod(req, resp);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        super.callActionMethod(req, resp);
    }

    /**
     * Reports whether the request names a target account at all: an ID under the keys id, ID, Id
     * or iD, a username under name or username, or any emails values. getInfo uses the answer to
     * choose between the named account and the caller. Example: a request with only username=x
     * counts as a search; a request with none of these keys does not.
     */
    private boolean hasSearchedForAccount(HttpServletRequest request) {
        String id = request.getParameter(ACCOUNT_ID);
        if (id == null) {
            id = request.getParameter("ID");
        }
        if (id == null) {
            id = request.getParameter("Id");
        }
        if (id == null) {
            id = request.getParameter("iD");
        }
        String username = request.getParameter("name");
        if (username == null) {
            username = request.getParameter(USERNAME);
        }
        String[] email = request.getParameterValues(EMAILS);
        return id != null || username != null || email != null;
    }

    /**
     * Shared access rule used by most checks here. No caller, or a federated caller, is refused. A
     * caller asking about their own account only needs to be logged in. For another account the
     * caller must be server admin, or admin of some organization who also holds the admin
     * permission of the target's organization. Example: an admin of organization A is refused for
     * a member of B and allowed for a member of A. A null target counts as another account and
     * passes only for server admins.
     */
    public boolean getInfoAllowed(HttpServletRequest req,
                                  HttpServletResponse resp) {
        Account me = getAccount();
        if (Objects.isNull(me)) {
            return false;
        }
        if (me.isFederatedAccount()) {
            return false;
        }
        Account account = getAccount(req);
        if (!Objects.equals(me, account)) {
            if (hasServerAdminPermission()) {
                return true;
            }
            // The requested account must belong to an organization
            return me.isAdminOfAnyOrganization()
                    && Objects.nonNull(account) && account.isMemberOfOrganization()
                    && me.hasPermission(OrganizationAdminPermission.of(account.getOrganizationOID()));
        }
        return isLoggedIn();
    }

    /**
     * Returns the infos of the requested account or of the logged in account.
     */
    public void getInfo(HttpServletRequest req, HttpServletResponse resp)
            throws IOException {
        Account me = getAccount();
        Account account;
        // Without any target parameter the caller's own account is reported. With one, an unknown
        // target ends in 404 instead of falling back to the caller; me.getDisplayName() below
        // relies on getInfoAllowed having required a caller.
        if (hasSearchedForAccount(req)) {
            account = getAccount(req);
            if (Objects.isNull(account)) {
                notFound(req, resp, "account");
                return;
            }
        } else {
            account = me;
        }

        logAPI("AccountsAPI#getInfo - called by [Account : %s @ %s], Account : %s",
                me.getDisplayName(), req.getRemoteAddr(), account);
        AccountDetails accountDetails = collectAccountDetails(account);
        try {
            JSONObject jsonObject = converter.write(accountDetails);
            sendResultSet(req, resp, jsonObject);
        } catch (JSONException e) {
            // On a JSON failure the 500 message is written first and the exception is then
            // rethrown as IOException, so the dispatching code sees the failure as well.
            logAPI("Cannot write account details for %s", account);
            sendMessageWithStatus(req, resp, t(req, "api.server_error"),
                    StatusCode.INTERNAL_SERVER_ERROR);
            throw new IOException(e);
        }
    }

    /**
     * Only organization admin rights are checked here. Which accounts the caller actually sees is
     * narrowed inside getAll from the caller's own permissions.
     */
    public boolean getAllAllowed(HttpServletRequest req,
                                 HttpServletResponse resp) {
        return hasOrganizationAdminPermission();
    }

    /**
     * Lists accounts page by page. The query may carry a notactivated:true flag and a sort token;
     * the visible scope is built from the caller's permissions; the DAO runs the filter; and each
     * hit becomes converter JSON plus role flags, sent with paging data through
     * sendResultSetWithPageable.
     */
    public void getAll(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Account me = getAccount();
        AccountFilterModel model = new AccountFilterModel();
        boolean filterNotActivated = false;
        String query = req.getParameter(QUERY);
        if (StringUtils.isNotBlank(query)) {
            // The flag is removed wherever it appears. Example: "smith notactivated:true
            // sortup:email" becomes "smith  sortup:email" here, and applyFromQuery then sorts
            // ascending by email with the name query "smith".
            if (query.contains("notactivated:true")) {
                filterNotActivated = true;
                query = query.replace("notactivated:true", "").trim();
            }
            applyFromQuery(model, query);
        }

        String organizationID = req.getParameter(ORGANIZATION_ID);
        // Callers without server admin rights and without organizationID get a scope built from
        // their own permissions. An organization creator permission marks a reseller search with
        // an empty member OID, and each organization admin permission adds that organization. With
        // an organizationID, only members of that organization are searched. Server admins see
        // every account unless they name an organization.
        if (!me.hasPermission(AdminPermission.INSTANCE)) {
            if (StringUtils.isBlank(organizationID)) {
                for (Permission p : me.getPermissions()) {
                    if (p instanceof OrganizationCreatePermission) {
                        model.setReseller(true);
                        model.setMemberOfOrganizationOID("");
                    } else if (p instanceof OrganizationAdminPermission) {
                        model.addAdminOfOrganizationOIDs(((OrganizationAdminPermission) p).getOrganizationOID());
                    }
                }
            } else {
                model.setMemberOfOrganizationOID(organizationID);
            }
        } else {
            if (StringUtils.isNotBlank(organizationID)) {
                model.setMemberOfOrganizationOID(organizationID);
            }
        }
        String[] permission = req.getParameterValues(PERMISSION);

        // When no permission values are sent, a one-element array is built from
        // filterByPermission. Its element stays null if that parameter is blank, and the model
        // receives the array either way.
        if (permission == null || permission.length <= 0) {
            permission = new String[1];
            String permisionParam = req.getParameter("filterByPermission");
            if (StringUtils.isNotBlank(permisionParam)) {
                permission[0] = permisionParam;
            }
        }
        model.setFilterByPermission(permission);
        int pageSize, page;
        // Integer.valueOf throws NumberFormatException both for a missing parameter and for a
        // non-numeric one, so size falls back to 50 and page to 1 in both cases. Numeric values,
        // including zero or negative ones, are passed through unchanged.
        try {
            pageSize = Integer.valueOf(req.getParameter("size"));
        } catch (NumberFormatException e) {
            pageSize = 50;
        }
        // The page size goes into the model as maxResults before the query. maxResults is read
        // back after the query for the page count and for the total passed to the response.
        model.setMaxResults(pageSize);
        try {
            page = Integer.valueOf(req.getParameter("page"));
        } catch (NumberFormatException e) {
            page = 1;
        }
        model.setPageNumber(page);
        log().log(Level.INFO,
                String.format("AccountsAPI#getAll - called by [Account: %s @ %s], Query : %s",
                        me.getUsername(), req.getRemoteAddr(), query));
        List<Account> allFilteredAccounts = getDAOProvider().getAccountDAO().findByFilter(model);

        // isSuperA decides whether server admins may appear in the list. Accounts holding
        // AdminPermission are dropped for every other caller.
        boolean isSuperA = me.hasPermission(AdminPermission.INSTANCE);
        try {
            JSONArray aray = new JSONArray();

            for (Account a : allFilteredAccounts) {
                // let only super admin get admins from search, normal user wont see them

                boolean isAdmin = a.hasPermission(AdminPermission.INSTANCE);
                if (isAdmin && !isSuperA) {
                    continue;
                }
                // With notactivated:true, accounts that already have an activation date are
                // dropped after the DAO query, so a page can hold fewer entries than the page
                // size.
                if (filterNotActivated && a.getActivationDate() != null) {
                    continue;
                }
                AccountDetails details = collectAccountDetails(a);
                JSONObject json = converter.write(details);

                // Flags added on top of the converter output: group count, organization ID,
                // whether the listed account is server admin or organization creator, and the
                // reseller and restricted-admin flags, which need ORGANIZATION_ADMIN_RESTRICT on.
                // isRestrictedOrgAdmin is taken from the caller's organization admin role;
                // isReseller comes from the listed account's creator permission.
                json.put("nGroups", a.getGroups().size());
                json.put(ORGANIZATION_ID, a.getOrganizationOID());

                boolean creator = a.hasPermission(OrganizationCreatePermission.INSTANCE);
                boolean restricted = ConfigurationServerEntry.ORGANIZATION_ADMIN_RESTRICT
                        .getValueBoolean(getController());
                json.put("isOrgCreator", creator);
                json.put("isAdmin", isAdmin);
                json.put("isRestrictedOrgAdmin", me.isAdminOfAnyOrganization() && restricted && !isAdmin);

                json.put("isReseller", creator && restricted && !isAdmin);
                json.put("isActive", (null != a.getActivationDate()));
                json.put("isProxy", a.isFederatedAccount());
                json.put("authType", a.getAuthType());

                aray.put(json);
            }
            // Page count by rounding up: maxResults 120 with page size 50 gives (120 + 49) / 50 =
            // 3.
            int nextPage = ((model.getMaxResults() + pageSize - 1) / pageSize);
            sendResultSetWithPageable(req, resp, aray, page, nextPage, pageSize,
                    model.getMaxResults());

        } catch (JSONException e) {
            sendMessageWithStatus(req, resp, t(req, "api.server_error"),
                    StatusCode.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Splits a sort token off the query. The first match of sortup:<prop> or sortdown:<prop>
     * (letters, digits and underscore, any case) sets the sort property and direction, and the
     * token is cut from the name query. Example: "anna SortDown:lastLogin" sorts by lastLogin
     * descending with the name query "anna". Without a token, or with a blank query, the query is
     * used unchanged as the name filter.
     */
    private void applyFromQuery(AccountFilterModel model, String qVal) {
        if (StringUtils.isNotBlank(qVal)) {

            Matcher sortMatcher = Pattern
                    .compile("\\bsort(?:down|up):([a-zA-Z0-9_]+)\\b",
                            Pattern.CASE_INSENSITIVE)
                    .matcher(qVal);
            if (sortMatcher.find()) {
                String matchVal = sortMatcher.group(1);
                // The direction is read from the whole matched token in lower case, so "SORTUP:x"
                // also counts as ascending.
                boolean sortDirUp = sortMatcher.group(0).toLowerCase().contains("sortup");
                model.setSortingProperty(matchVal);
                model.setSortingAscending(sortDirUp);
                model.setQueryname(qVal.replace(sortMatcher.group(0), "").trim());
                return;
            }

        }
        model.setQueryname(qVal);
    }

    /**
     * Only server admins may read accounts from the migration source or import them.
     */
    public boolean updateAllAllowed(HttpServletRequest req, HttpServletResponse resp) {
        return hasServerAdminPermission();
    }

    /**
     * Mirrors getAll, but reads accounts from the migration source instead of the local DAO. With
     * store=true, each listed account is also written into this system through the migrator.
     * Unlike getAll, the query is not parsed for a sort token or the notactivated flag; it goes
     * straight into the name filter.
     */
    public void updateAll(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Account me = getAccount();

        // A non-blank answer from checkSourceConnection is an error text. It goes back to the
        // client with PRECONDITION_FAILED before any filter is built.
        String canSourceReach = migrator.checkSourceConnection();

        if (StringUtils.isNotBlank(canSourceReach)) {
            sendMessageWithStatus(req, resp, canSourceReach, StatusCode.PRECONDITION_FAILED);
            return;
        }
        AccountFilterModel model = new AccountFilterModel();

        String query = req.getParameter(QUERY);
        if (StringUtils.isNotBlank(query)) {
            model.setQueryname(query);
        }

        String organizationID = req.getParameter(ORGANIZATION_ID);
        if (!me.hasPermission(AdminPermission.INSTANCE)) {
            if (StringUtils.isBlank(organizationID)) {
                for (Permission p : me.getPermissions()) {
                    if (p instanceof OrganizationCreatePermission) {
                        model.setReseller(true);
                        model.setMemberOfOrganizationOID("");
                    } else if (p instanceof OrganizationAdminPermission) {
                        model.addAdminOfOrganizationOIDs(((OrganizationAdminPermission) p)
                                .getOrganizationOID());
                    }
                }
            } else {
                model.setMemberOfOrganizationOID(organizationID);
            }
        } else {
            if (StringUtils.isNotBlank(organizationID)) {
                model.setMemberOfOrganizationOID(organizationID);
            }
        }
        String[] permission = req.getParameterValues(PERMISSION);

        if (permission == null || permission.length <= 0) {
            permission = new String[1];
            String permisionParam = req.getParameter("filterByPermission");
            if (StringUtils.isNotBlank(permisionParam)) {
                permission[0] = permisionParam;
            }
        }
        model.setFilterByPermission(permission);
        int pageSize, page;
        try {
            pageSize = Integer.valueOf(req.getParameter("size"));
        } catch (NumberFormatException e) {
            pageSize = 50;
        }
        model.setMaxResults(pageSize);
        try {
            page = Integer.valueOf(req.getParameter("page"));
        } catch (NumberFormatException e) {
            page = 1;
        }
        model.setPageNumber(page);
        log().log(Level.INFO,
                String.format("AccountsAPI#updateAll - called by [Account: %s @ %s], Query : %s",
                        me.getUsername(), req.getRemoteAddr(), query));

        List<Account> allFilteredAccounts = migrator.getSourceAccounts(model);
        // A null list means the source query failed; the details are only in the server log.
        if (allFilteredAccounts == null) {
            sendMessageWithStatus(req, resp, "Failed please check sever logs for more information",
                    StatusCode.PRECONDITION_FAILED);
            return;
        }
        String storeParam = req.getParameter("store");
        // Only the value "true", in any case, turns the listing into an import. Any other value
        // makes this a dry run that only reports the accounts.
        boolean store = "true".equalsIgnoreCase(storeParam);

        try {
            JSONArray aray = new JSONArray();

            for (Account a : allFilteredAccounts) {
                // admins are not migrated
                boolean isAdmin = a.hasPermission(AdminPermission.INSTANCE);
                // Server admin accounts are neither updated nor listed, so they never reach
                // updateExistingAccount.
                if (isAdmin) {
                    continue;
                }

                if (store) {
                    migrator.updateExistingAccount(a);
                }

                AccountDetails details = collectAccountDetails(a);
                JSONObject json = converter.write(details);

                json.put("nGroups", a.getGroups().size());
                json.put(ORGANIZATION_ID, a.getOrganizationOID());

                boolean creator = a.hasPermission(OrganizationCreatePermission.INSTANCE);
                boolean restricted = ConfigurationServerEntry.ORGANIZATION_ADMIN_RESTRICT
                        .getValueBoolean(getController());
                json.put("isOrgCreator", creator);
                json.put("isAdmin", isAdmin);
                json.put("isRestrictedOrgAdmin", me.isAdminOfAnyOrganization() && restricted && !isAdmin);

                json.put("isReseller", creator && restricted && !isAdmin);
                json.put("isActive", (null != a.getActivationDate()));
                json.put("isProxy", a.isFederatedAccount());
                json.put("authType", a.getAuthType());

                aray.put(json);
            }
            int nextPage = ((model.getMaxResults() + pageSize - 1) / pageSize);
            sendResultSetWithPageable(req, resp, aray, page, nextPage, pageSize,
                    model.getMaxResults());

        } catch (JSONException e) {
            sendMessageWithStatus(req, resp, t(req, "api.server_error"),
                    StatusCode.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Same rule as getInfoAllowed: one's own account when logged in, or another account as server
     * admin or as admin of that account's organization.
     */
    public boolean setDetailsAllowed(HttpServletRequest req,
                                     HttpServletResponse resp) {
        Account me = getAccount();
        if (Objects.isNull(me)) {
            return false;
        }
        if (me.isFederatedAccount()) {
            return false;
        }
        Account account = getAccount(req);
        if (!Objects.equals(me, account)) {
            if (hasServerAdminPermission()) {
                return true;
            }
            // The requested account must belong to an organization
            return me.isAdminOfAnyOrganization()
                    && Objects.nonNull(account) && account.isMemberOfOrganization()
                    && me.hasPermission(OrganizationAdminPermission.of(account.getOrganizationOID()));
        }
        return isLoggedIn();
    }

    /**
     * Sets the personal details of an account from the request parameters.
     */
    public void setDetails(HttpServletRequest req, HttpServletResponse resp)
            throws IOException {
        // Only the detail fields present in the request change, each from its first value. Absent
        // keys keep their old value, and an empty value overwrites the field with an empty string.
        // The account is stored and the success message sent; the change is then pushed to the
        // federation and a tracker event is recorded. A failure in those last steps therefore
        // comes after the client already has its answer.
        logInfo("AccountsAPI#setDetails - called by [Account : " +
                getAccount().getDisplayName() + " @ " +
                req.getRemoteAddr() + "]");

        Account account = getAccount(req);
        if (Objects.isNull(account)) {
            notFound(req, resp, "account");
            return;
        }
        Map<String, String[]> params = req.getParameterMap();
        if (params.containsKey(ACCOUNT_TITLE)) {
            account.setTitle(params.get(ACCOUNT_TITLE)[0]);
        }

        if (params.containsKey(ACCOUNT_FIRST_NAME)) {
            account.setFirstname(params.get(ACCOUNT_FIRST_NAME)[0]);
        }

        if (params.containsKey(ACCOUNT_LAST_NAME)) {
            account.setSurname(params.get(ACCOUNT_LAST_NAME)[0]);
        }

        if (params.containsKey(ACCOUNT_PHONE)) {
            account.setTelephone(params.get(ACCOUNT_PHONE)[0]);
        }

        if (params.containsKey(LANGUAGE)) {
            account.setLanguage(params.get(LANGUAGE)[0]);
        }
        if (params.containsKey(ETH_ADDRESS)) {
            account.setETHAddress(params.get(ETH_ADDRESS)[0]);
        }
        getDAOProvider().getAccountDAO().store(account);

        sendMessageWithStatus(req, resp, t(req, "api.data_updated"),
                StatusCode.OK);
        sendFederatedAccountDetailsChanged(account);
        AmplitudeTracker.getInstance().track(getAccount(), "account_setdetails");
    }

    /**
     * Same rule as getInfoAllowed.
     */
    public boolean getDetailsAllowed(HttpServletRequest req,
                                     HttpServletResponse resp) {
        Account me = getAccount();
        if (Objects.isNull(me)) {
            return false;
        }
        if (me.isFederatedAccount()) {
            return false;
        }
        Account account = getAccount(req);
        if (!Objects.equals(me, account)) {
            if (hasServerAdminPermission()) {
                return true;
            }
            // The requested account must belong to an organization
            return me.isAdminOfAnyOrganization()
                    && Objects.nonNull(account) && account.isMemberOfOrganization()
                    && me.hasPermission(OrganizationAdminPermission.of(account.getOrganizationOID()));
        }
        return isLoggedIn();
    }

    /**
     * Returns the details of the requested account.
     */
    public void getDetails(HttpServletRequest req, HttpServletResponse resp)
            throws IOException {
        // Unlike getInfo, there is no fallback to the caller: the target must resolve from the
        // request or the reply is 404. A JSON error gives 500 without rethrowing.
        try {
            Account account = getAccount(req);
            if (Objects.isNull(account)) {
                notFound(req, resp, "account");
                return;
            }

            AccountDetails details = collectAccountDetails(account);

            JSONObject json = converter.write(details);

            sendResultSet(req, resp, json);
        } catch (JSONException e) {
            sendMessageWithStatus(req, resp, t(req, "api.server_error"),
                    StatusCode.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Same rule as getInfoAllowed, so users may edit their own addresses and admins those of
     * accounts they manage.
     */
    public boolean setEmailsAllowed(HttpServletRequest req,
                                    HttpServletResponse resp) {
        Account me = getAccount();
        if (Objects.isNull(me)) {
            return false;
        }
        if (me.isFederatedAccount()) {
            return false;
        }
        Account account = getAccount(req);
        if (!Objects.equals(me, account)) {
            if (hasServerAdminPermission()) {
                return true;
            }
            // The requested account must belong to an organization
            return me.isAdminOfAnyOrganization()
                    && Objects.nonNull(account) && account.isMemberOfOrganization()
                    && me.hasPermission(OrganizationAdminPermission.of(account.getOrganizationOID()));
        }
        return isLoggedIn();
    }

    /**
     * Reads the emails[] values and chooses the path from the caller's rights. A server admin
     * replaces the list directly. Everyone else goes through AccountService.updateEmails, which
     * decides the outcome and the HTTP status. The call is logged only after the response has been
     * written.
     */
    public void setEmails(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Account account = getAccount(req);
        if (Objects.isNull(account)) {
            notFound(req, resp, "account");
            return;
        }

        String[] emails = req.getParameterValues("emails[]");

        if (getAccount().hasPermission(AdminPermission.INSTANCE)) {
            setEmailsAsAdmin(req, resp, account, emails);
        } else {
            setEmailsAsUser(req, resp, account, emails);
        }

        logAPI("AccountsAPI#setEmails - called by [Account : %s @ %s]",
                getAccount().getDisplayName(),
                req.getRemoteAddr());
    }

    /**
     * Maps the service result to the reply. NO_CONTENT sends a null body. OK, ACCEPTED and
     * FORBIDDEN send the resulting addresses and the optional type. Any other status sends an
     * empty JSON object. The HTTP status is always the code of the result's status.
     */
    private void setEmailsAsUser(@NotNull HttpServletRequest req,
                                 @NotNull HttpServletResponse resp,
                                 @NotNull Account account,
                                 @Nullable String[] emails) throws IOException {

        UpdateEmailResponse updateResult = getService(AccountService.class)
                .updateEmails(account, emails);
        JSONObject json = new JSONObject();
        switch (updateResult.getStatus()) {
            case NO_CONTENT:
                json = null;
                break;
            case OK:
            case ACCEPTED:
            case FORBIDDEN:
                addEmailsToJSONObject(updateResult.getEmails(),
                    json,
                    updateResult.getType());
                break;
        }

        sendJSONObject(req, resp, json, updateResult.getStatus().getCode());
    }

    /**
     * Fills json with an "emails" array and, when one is given, a "type" string. A null set gives
     * an empty array. A JSONException is ignored, which can leave json only partly filled.
     */
    private void addEmailsToJSONObject(@Nullable Set<String> emails,
                                       @NotNull JSONObject json,
                                       @Nullable String type) {
        JSONArray emailsArray = new JSONArray();
        if (null != emails) {
            for (String email : emails) {
                emailsArray.put(email);
            }
        }
        try {
            json.put(EMAILS, emailsArray);
            if (null != type) {
                json.put("type", type);
            }
        } catch (JSONException ignore) {
        }
    }

    /**
     * Replaces the address list without any confirmation step. Existing addresses are cleared and
     * the given ones added in request order; a null array leaves the account with no addresses at
     * all.
     */
    private void setEmailsAsAdmin(@NotNull HttpServletRequest req,
                                  @NotNull HttpServletResponse resp,
                                  @NotNull Account account,
                                  @Nullable String[] emails) throws IOException {
        account.clearEmails();
        if (null != emails) {
            for (String email : emails) {
                account.addEmail(email);
            }
        }
        getDAOProvider().getAccountDAO().store(account);
        sendMessageWithStatus(req, resp, t(req, "api.data_updated"), StatusCode.OK);
    }

    /**
     * Same rule as getInfoAllowed.
     */
    public boolean getEmailsAllowed(HttpServletRequest req,
                                    HttpServletResponse resp) {
        Account me = getAccount();
        if (Objects.isNull(me)) {
            return false;
        }
        if (me.isFederatedAccount()) {
            return false;
        }
        Account account = getAccount(req);
        if (!Objects.equals(me, account)) {
            if (hasServerAdminPermission()) {
                return true;
            }
            // The requested account must belong to an organization
            return me.isAdminOfAnyOrganization()
                    && Objects.nonNull(account) && account.isMemberOfOrganization()
                    && me.hasPermission(OrganizationAdminPermission.of(account.getOrganizationOID()));
        }
        return isLoggedIn();
    }

    /**
     * Returns the emails of the requested account.
     */
    public void getEmails(HttpServletRequest req, HttpServletResponse resp)
            throws IOException {
        // The addresses are sent as a plain JSON array of strings in the order the account returns
        // them. An unresolved target gives 404 and never falls back to the caller.
        Account me = getAccount();
        Account account = getAccount(req);
        if (Objects.isNull(account)) {
            notFound(req, resp, "account");
            return;
        }
        logAPI("AccountsAPI#getEmails - called by [Account : %s @ %s] Account : %s",
                me.getDisplayName(),
                req.getRemoteAddr(), account);
        JSONArray json = new JSONArray();

        for (String s : account.getEmails()) {
            json.put(s);
        }
        sendResultSet(req, resp, json);
    }

    /**
     * Any logged-in caller except a federated one may try a verification; the token checks inside
     * verify decide everything else.
     */
    public boolean verifyAllowed(HttpServletRequest request, HttpServletResponse response) {
        Account account = getAccount();
        if (Objects.nonNull(account) && account.isFederatedAccount()) {
            return false;
        }

        return Objects.nonNull(getAccount());
    }

    /**
     * Completes a token-based confirmation in steps. getToken reads and loads the token.
     * getAccount checks that it is unexpired and was issued to the caller.
     * getVerificationInformation finds the matching token_info entry on the caller's account, and
     * that entry's "type" selects merge or add-email handling. Each helper writes its own error
     * response and returns null, so verify only has to stop.
     */
    public void verify(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Account loggedInAccount = getAccount();
        Token token = getToken(request, response, loggedInAccount);
        if (token == null) {
            return;
        }
        Account account = getAccount(request, response, loggedInAccount, token);
        if (account == null) {
            return;
        }

        logFine("Checking the token information on the account");
        JSONObject information = getVerificationInformation(request, response, loggedInAccount, token);
        if (information == null) {
            return;
        }

        // optString gives an empty string when "type" is missing, which falls into the error
        // branch like any unknown type.
        String outerType = information.optString("type");
        if (ACTION_MERGE.equalsIgnoreCase(outerType)) {
            logFine("Merge token found");
            verifyMerge(request, response, account, token, information);
        } else if ("addEmail".equalsIgnoreCase(outerType)) {
            logFine("Add-Email token found");
            verifyAddEmail(request, response, token, account, information);
        } else {
            sendError(request, response, t(request, ACCOUNT_MERGE_COULD_NOT_FIND_INFORMATION_VERIFICATION, "type"));
        }
    }

    /**
     * Looks in the account's JSON data for the "token_info" array and returns the entry whose
     * "token" field equals the token ID. Entries that are not JSON objects are skipped. When the
     * array is missing or holds no match, the reply is NOT_FOUND and the token is cleaned up, so
     * it cannot be used again.
     */
    @Nullable
    private JSONObject getVerificationInformation(HttpServletRequest request,
                                                  HttpServletResponse response,
                                                  Account account,
                                                  Token token)
            throws IOException {
        JSONArray tokenins = account.getJSONObject().optJSONArray("token_info");
        if (tokenins == null) {
            sendMessageWithStatus(request, response,
                    t(request, "account.merge.no_information_stored", account.getUsername()),
                    StatusCode.NOT_FOUND);

            cleanupToken(account, token);
            return null;
        }
        for (int i = 0; i < tokenins.length(); i++) {
            JSONObject jsonObject;
            try {
                jsonObject = tokenins.getJSONObject(i);
            } catch (JSONException e) {
                continue;
            }
            String id = jsonObject.optString("token");
            logFine("Comparing stored and passed token information");

            if (token.getId().equals(id)) {
                return jsonObject;
            }

        }
        sendMessageWithStatus(request, response,
                t(request, "account.merge.no_information_stored", account.getUsername()),
                StatusCode.NOT_FOUND);

        cleanupToken(account, token);

        return null;
    }

    /**
     * Loads the account the token was issued for, using the OID in the token's account info. An
     * expired token is deleted and answered with GONE. A token issued to a different account than
     * the caller is deleted and answered with NOT_ACCEPTABLE. Only an unexpired token whose
     * initiator is the caller returns that account.
     */
    @Nullable
    private Account getAccount(HttpServletRequest request,
                               HttpServletResponse response,
                               Account me,
                               Token token)
            throws
            IOException {
        logFine("Searching for merge initiator");
        Account mergeInitiator = accountDao.findByOID(token.getAccountInfo().getOID());
        if (token.isExpired()) {
            cleanupToken(mergeInitiator, token);

            sendMessageWithStatus(request, response, t(request, "account.merge.token_expired"),
                    StatusCode.GONE);
            return null;
        }
        logFine("Compare initiator and currently logged in account");
        if (!me.equals(mergeInitiator)) {
            cleanupToken(mergeInitiator, token);
            sendMessageWithStatus(request, response, t(request, "account.no_email_add_for_others"),
                    StatusCode.NOT_ACCEPTABLE);
            return null;
        }
        return mergeInitiator;
    }

    /**
     * Both token and email must be non-blank, else BAD_REQUEST. The token is looked up by its
     * code. When it is unknown, cleanupToken runs with no token, so the caller's JSON data is
     * written back and stored unchanged; NOT_FOUND is sent and the null result stops verify.
     */
    @Nullable
    private Token getToken(HttpServletRequest request, HttpServletResponse response, @NotNull Account me)
            throws IOException {
        String tokenCode = request.getParameter(TOKEN_PARAM);
        String email = request.getParameter(EMAIL_PARAM);
        if (StringUtils.isBlank(tokenCode) || StringUtils.isBlank(email)) {
            sendMessageWithStatus(request, response, t(request, "account.no_information_passed"),
                    StatusCode.BAD_REQUEST);
            return null;
        }
        logFine("Retrieving merge information");
        Token token = getDAOProvider().getTokenDAO().findById(tokenCode);
        if (token == null) {
            cleanupToken(me, null);

            sendMessageWithStatus(
                    request,
                    response,
                    t(
                            request,
                            ACCOUNT_MERGE_COULD_NOT_FIND_INFORMATION_VERIFICATION,
                            "token"),
                    StatusCode.NOT_FOUND);
        }
        return token;
    }

    /**
     * Merges the account named in the token information into the caller's account. A null answer
     * from mergeAccounts means the merge is refused outright. A non-empty list means the accounts
     * cannot be merged, and the reply names the sign-in types of both accounts. The token is
     * cleaned up once mergeAccounts has answered with a list, whether or not it merged.
     */
    private void verifyMerge(HttpServletRequest req, HttpServletResponse resp,
                             @NotNull Account account,
                             @NotNull Token token,
                             @NotNull JSONObject jsonObject) throws
            IOException {
        Account existingAccount = getAccountForMerge(req, resp, jsonObject);
        if (null == existingAccount) {
            cleanupToken(account, token);
            return;
        }

        logFine("Merging accounts");
        List<String> errorMsgs = getService(AccountService.class)
                .mergeAccounts(account, existingAccount);
        if (errorMsgs == null) {
            sendMessageWithStatus(req, resp, t(req, "admin.account.merge.not_allowed_general"),
                    StatusCode.FORBIDDEN);
            return;
        }
        cleanupToken(account, token);

        if (!errorMsgs.isEmpty()) {
            // Each account's sign-in label is chosen in order: LDAP first, then the single sign-on
            // check, and Database when neither applies. The translated message receives the merged
            // account's label first and the caller's label second.
            String types = "Database";
            if (account.authByLDAP()) {
                types = "LDAP";
            } else if (account.authByShibboleth()) {
                types = "Shibboleth";
            }
            String mergeTypes = "Database";
            if (existingAccount.authByLDAP()) {
                mergeTypes = "LDAP";
            } else if (existingAccount.authByShibboleth()) {
                mergeTypes = "Shibboleth";
            }
            sendMessageWithStatus(
                    req,
                    resp,
                    t(req, "admin.account.merge.not_allowed", mergeTypes, types),
                    StatusCode.FORBIDDEN);
            return;
        }
        sendMessageWithStatus(req, resp, t(req, "account.merge.success"), StatusCode.OK);
    }

    /**
     * Refuses with FORBIDDEN when account merging is switched off in the server configuration. The
     * "account" field of the token information holds the OID of the account to merge. That account
     * is loaded, and the email parameter must be its username or one of its addresses, else
     * NOT_ACCEPTABLE, so the address in the confirmation request has to belong to the account
     * stored with the token.
     */
    @Nullable
    private Account getAccountForMerge(HttpServletRequest req,
                                       HttpServletResponse resp,
                                       @NotNull JSONObject jsonObject) throws
            IOException {
        String email = req.getParameter(EMAIL_PARAM);
        if (!ConfigurationServerEntry.MERGE_ACCOUNTS_ENABLED.getValueBoolean(getController())) {
            sendMessageWithStatus(req, resp, t(req, "account.merge.not_allowed"),
                    StatusCode.FORBIDDEN);
            return null;
        }
        // The account id stored with the token
        String uuidOfAcc = jsonObject.optString("account");
        if (null == uuidOfAcc) {
            sendMessageWithStatus(req,
                    resp,
                    t(req, ACCOUNT_MERGE_COULD_NOT_FIND_INFORMATION_VERIFICATION, "account"),
                    StatusCode.NOT_FOUND);
            return null;
        }

        Account existingAccount = accountDao.findByOID(uuidOfAcc);
        logFine("Check if email from URI belongs to account id stored in JSON");
        if (existingAccount != null
                && !existingAccount.getUsername().equals(email)
                && !existingAccount.getEmails().contains(email)) {
            sendMessageWithStatus(req,
                    resp,
                    t(req, "account.merge.information_mismatch"),
                    StatusCode.NOT_ACCEPTABLE);
            return null;
        }
        return existingAccount;
    }

    /**
     * Adds a confirmed address to the caller's account. The "account" field of the token
     * information holds the address. It must be non-blank, must equal the email parameter ignoring
     * case, and must not already belong to any account; otherwise the reply is NOT_FOUND,
     * NOT_ACCEPTABLE or CONFLICT. The token is cleaned up on each of these paths as well as on
     * success.
     */
    private void verifyAddEmail(HttpServletRequest req, HttpServletResponse resp,
                                Token token,
                                Account account, JSONObject jsonObject) throws IOException {
        String email = req.getParameter(EMAIL_PARAM);

        // The email address stored with the token
        String username = jsonObject.optString("account");
        if (StringUtils.isBlank(username)) {
            sendMessageWithStatus(req,
                    resp,
                    t(req, ACCOUNT_MERGE_COULD_NOT_FIND_INFORMATION_VERIFICATION, "account"),
                    StatusCode.NOT_FOUND);
            cleanupToken(account, token);
            return;
        }

        if (!username.equalsIgnoreCase(email)) {
            sendMessageWithStatus(req,
                    resp,
                    t(req, "account.merge.information_mismatch"),
                    StatusCode.NOT_ACCEPTABLE);
            cleanupToken(account, token);
            return;
        }

        if (accountDao.findByEmail(username) != null) {
            sendMessageWithStatus(
                    req,
                    resp,
                    t(req, "account.account_allready_exists", username),
                    StatusCode.CONFLICT);
            cleanupToken(account, token);
            return;
        }

        // The address is added as stored in the token information, not as typed in the request, so
        // its letter case comes from the token.
        account.addEmail(username);
        accountDao.store(account);
        cleanupToken(account, token);
        sendMessageWithStatus(req, resp, t(req, "account.add_email.success"), StatusCode.OK);

    }

    /**
     * Deletes the token record, removes the first token_info entry whose "token" equals the token
     * ID from the account's JSON data, and stores the account. With a null token no entry can
     * match, but the JSON data is still written back and the account stored.
     */
    private void cleanupToken(Account account, Token token) {
        getDAOProvider().getTokenDAO().delete(token);
        // Remove the stored token information from the account
        JSONObject jsonObject = account.getJSONObject();
        JSONArray tokenins = jsonObject.optJSONArray("token_info");

        if (tokenins != null) {
            for (int i = 0; i < tokenins.length(); i++) {
                JSONObject tins = tokenins.optJSONObject(i);
                if (tins == null) {
                    continue;
                }
                String tin = tins.optString("token");
                // Only the first match is removed. Leaving the loop right after remove also avoids
                // skipping the element that shifts into index i.
                if (token != null && token.getId().equals(tin)) {
                    tokenins.remove(i);
                    break;
                }
            }
        }
        try {
            // In org.json, put with a null value removes the key, so an account without a
            // token_info array stays without one.
            jsonObject.put("token_info", tokenins);
        } catch (JSONException ignore) {
        }
        account.setJSONObject(jsonObject);
        accountDao.store(account);
    }

    /**
     * Same rule as getInfoAllowed.
     */
    public boolean getDeviceListAllowed(HttpServletRequest req,
                                        HttpServletResponse resp) {
        Account me = getAccount();
        if (Objects.isNull(me)) {
            return false;
        }
        if (me.isFederatedAccount()) {
            return false;
        }
        Account account = getAccount(req);
        if (!Objects.equals(me, account)) {
            if (hasServerAdminPermission()) {
                return true;
            }
            // The requested account must belong to an organization
            return me.isAdminOfAnyOrganization()
                    && Objects.nonNull(account) && account.isMemberOfOrganization()
                    && me.hasPermission(OrganizationAdminPermission.of(account.getOrganizationOID()));
        }
        return isLoggedIn();
    }

    /**
     * Returns the browser sessions and registered devices of the requested account.
     */
    public void getDeviceList(HttpServletRequest req,
                              HttpServletResponse resp) throws IOException {
        // Builds two sections: browser sessions first, registered devices second. Sessions are the
        // account's tokens; the one matching the token cookie is marked current, and Android
        // tokens get their own label. Devices come from the account and carry node, connection
        // state and, if enabled, location data. A JSON error gives 500.
        try {
            Account account = getAccount(req);
            if (Objects.isNull(account)) {
                notFound(req, resp, "account");
                return;
            }
            Translator translator = getTranslator(req);

            String tokenCookieId = RequestUtils.getCookieValue(req, TOKEN_PARAM);
            boolean foundTokenNow = false;
            JSONArray json = new JSONArray();

            // first show all browser sessions
            for (Token t : getDAOProvider().getTokenDAO().findByAccount(account.getOID())) {
                JSONObject jsonO = new JSONObject();
                // Tokens bound to a service or a node belong to services or devices and are left
                // out of the session list.
                if (t.getServiceInfo() != null || t.getNodeInfo() != null) {
                    continue;
                }
                jsonO.put(ACCOUNT_ID, t.getId());
                boolean current = t.validate(tokenCookieId);
                jsonO.put("currentSession", current);
                if (t.isAndroid()) {
                    jsonO.put("nick", translator.get("api.accounts.devices.android"));
                } else {
                    if (current) {
                        jsonO.put("nick", translator.get("api.accounts.devices.browser_current"));
                        foundTokenNow = true;
                    } else {
                        jsonO.put("nick", translator.get("api.accounts.devices.browser"));
                    }
                }
                json.put(jsonO);
            }

            // no cookie session found, but this is a web access
            if (RemoteServiceRegistry.getCurrentCaller() == null && !SessionAuth.isMobileRequest() && !foundTokenNow) {
                // A web request whose session matched no stored token still gets one synthetic
                // "current browser" entry without an ID. Remote service calls and mobile requests
                // do not get this entry.
                JSONObject json0 = new JSONObject();
                json0.put("nick", translator.get("api.accounts.devices.browser_current"));
                json0.put("currentSession", true);
                json.put(json0);
            }

            // then show all registered devices
            for (MemberInfo memberInfo : account.getDevices()) {
                // iOS entries other than the host app are skipped, so each iOS install appears
                // once through its host app entry.
                if (memberInfo.isIOS() && !memberInfo.isIOSHostApp()) {
                    continue;
                }
                JSONObject jsonDev = new JSONObject();

                jsonDev.put(ACCOUNT_ID, memberInfo.getId());
                jsonDev.put("nick", memberInfo.getNick());
                jsonDev.put("node", memberInfo.getNode(getController(), false));
                jsonDev.put("lastConnectionTime", memberInfo.getLastConnectTime());
                jsonDev.put("connected", memberInfo.getNode(getController(), true).isCompletelyConnected());
                jsonDev.put("connectAddress", memberInfo.getConnectAddress());
                // The location lookup runs only when WEB_LOCATION_ENABLED is set and the device
                // has a connect address with a host name. A failed lookup writes empty strings; a
                // device without an address gets no location keys at all.
                if (ConfigurationServerEntry.WEB_LOCATION_ENABLED.getValueBoolean(getController())) {
                    if (memberInfo.getConnectAddress() != null && memberInfo.getConnectAddress().getHostName() != null) {
                        GeoLocation gli = new GeoLocation(memberInfo.getConnectAddress().getHostName());
                        if (gli.isFound()) {
                            jsonDev.put("location", gli.getLocation());
                            jsonDev.put("locationLat", gli.getLatitude());
                            jsonDev.put("locationLon", gli.getLongitude());
                        } else {
                            jsonDev.put("location", "");
                            jsonDev.put("locationLat", "");
                            jsonDev.put("locationLon", "");

                        }
                    }
                }

                json.put(jsonDev);
            }

            sendResultSet(req, resp, json);
        } catch (JSONException e) {
            sendMessageWithStatus(req, resp, t(req, "api.server_error"),
                    StatusCode.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Organization admin rights are enough for this deprecated action.
     */
    @Deprecated
    public boolean getLoginURLAllowed(HttpServletRequest req, HttpServletResponse resp) {
        return hasOrganizationAdminPermission();
    }

    /**
     * Builds a login link for the target account: the server base URL without its trailing slash
     * plus "/login", decorated by LoginUtil with the username and the supplied password. When the
     * converted password is null, the call stops with BAD_REQUEST. The reply holds the account ID,
     * the username and the link.
     */
    public void getLoginURL(HttpServletRequest req, HttpServletResponse resp)
            throws IOException {
        Account account = getAccount(req);
        if (Objects.isNull(account)) {
            notFound(req, resp, "account");
            return;
        }

        char[] password = Util.toCharArray(req.getParameter("password"));
        logInfo("AccountsAPI#getLoginURL - called by [" +
                getAccount().getDisplayName() + " @ " +
                req.getRemoteAddr() + "]" + " Username : "
                + account.getUsername() + ", ID : " + account.getOID());
        if (password == null) {
            sendMessageWithStatus(req, resp, t(req, "api.missing_parameters"),
                    StatusCode.BAD_REQUEST);
            return;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("ID", account.getOID());
            json.put(USERNAME, account.getUsername());
            json.put("loginURL", LoginUtil.decorateURL(
                    Util.removeLastSlashFromURI(getURL("")) + "/login",
                    account.getUsername(), password));

            sendSuccess(req, resp, json);
        } catch (JSONException e) {
            sendMessageWithStatus(req, resp, t(req, "api.server_error"),
                    StatusCode.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Works like getInfoAllowed for another account. For one's own account only server admins
     * pass, because that branch ends with the server admin check instead of the login check.
     */
    public boolean saveFoldersToAccountAllowed(HttpServletRequest req, HttpServletResponse resp) {
        Account me = getAccount();
        if (Objects.isNull(me)) {
            return false;
        }
        if (me.isFederatedAccount()) {
            return false;
        }
        Account account = getAccount(req);
        if (!Objects.equals(me, account)) {
            if (hasServerAdminPermission()) {
                return true;
            }
            // The requested account must belong to an organization
            return me.isAdminOfAnyOrganization()
                    && Objects.nonNull(account) && account.isMemberOfOrganization()
                    && me.hasPermission(OrganizationAdminPermission.of(account.getOrganizationOID()));
        }
        return hasServerAdminPermission();
    }

    /**
     * Save the folders to an account by adjusting the folder permissions.
     * Folders without a folder ID are created. Folders of the account that are
     * not in the request lose their permissions.
     */
    public void saveFoldersToAccount(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // Reads the "folders" parameter with Gson as a JSON list of FolderDto. Entries with a
        // folder ID change the account's permission on that existing folder. Entries with only a
        // name create a new folder. Folders the account had before but that are not listed lose
        // their permissions. The work runs in one database session: it is committed at the end, or
        // rolled back on any exception, after which a 500 is sent.
        Account me = getAccount();
        Account account = getAccount(req);
        if (Objects.isNull(account)) {
            notFound(req, resp, "account");
            return;
        }
        boolean changed = false, changedMe = false;
        logAPI("AccountsAPI#saveFoldersToAccount - called by [Account : %s @ %s]", me.getDisplayName(),
                req.getRemoteAddr(), account);
        // Starts as every folder of the account. Each folder named in the request is taken out,
        // and whatever remains at the end is revoked.
        Collection<FolderInfo> noLongerMember = new HashSet<>(account.getFolders());
        String folders = req.getParameter("folders");
        Gson gson = new Gson();
        List<FolderDto> folderDtos = gson.fromJson(folders, new TypeToken<ArrayList<FolderDto>>() {}.getType());
        Session session = null;
        try {
            // Prepare database for folder creation.
            session = getDAOProvider().getDatabaseConfig().openSession();
            // Existing and new folders
            for (FolderDto folderDto : folderDtos) {
                String folderID = folderDto.getFolderID();
                if (StringUtils.isNotBlank(folderID)) {
                    FolderInfo folderInfo = getDAOProvider().getFolderInfoDAO().findByID(folderID);
                    if (null == folderInfo) {
                        logAPI("Could not find folder with ID %s", folderID);
                        sendMessageWithStatus(req, resp, t(req, API_FOLDER_NOT_FOUND),
                                StatusCode.NOT_FOUND);
                        return;
                    }

                    // Modify permission
                    FolderOwnerPermission permission = FolderPermission.owner(folderInfo);

                    // Whether I may pass on this folder
                    boolean isMyFolder = me.hasPermission(AdminPermission.INSTANCE) || me.hasPermission(permission);

                    // adminOfFolder is true when the target account holds the owner permission on
                    // the folder, despite its name; isMyFolder is true when the caller is server
                    // admin or owns the folder.
                    boolean adminOfFolder = account.hasPermission(permission);

                    AccessMode am;
                    try {
                        // The permission text is trimmed and upper-cased before
                        // AccessMode.valueOf, so " owner " and "Owner" both mean OWNER. A missing
                        // or unknown value ends the whole request with NOT_FOUND.
                        am = AccessMode.valueOf(folderDto.getPermission().trim().toUpperCase());
                    } catch (Exception ex) {
                        sendMessageWithStatus(req, resp, t(req, "api.permission_not_found"),
                                StatusCode.NOT_FOUND);
                        return;
                    }

                    // Ownership passes only when the caller owns the folder or is server admin and
                    // the target is not owner yet. The old owner is demoted to folder admin and
                    // stored at once. The target then loses its other permissions on the folder
                    // and becomes owner.
                    if (AccessMode.OWNER == am) {
                        if (isMyFolder && !adminOfFolder) {
                            Account oldOwner = getDAOProvider().getAccountDAO().findOwnerOfFolder(folderInfo);
                            if (oldOwner == null) {
                                logFine(folderInfo + ": No previous folder owner found while passing ownership to "
                                        + account);
                                continue;
                            }
                            // The previous owner becomes admin of the folder
                            oldOwner.revokeAllFolderPermission(folderInfo);
                            oldOwner.grant(FolderPermission.admin(folderInfo));
                            getDAOProvider().getAccountDAO().store(oldOwner);

                            account.revokeAllFolderPermission(folderInfo);
                            account.grant(permission);
                            changed = true;
                        }
                    } else {
                        // For lower access modes, an owner keeps ownership untouched. Otherwise
                        // the caller may set the mode if they own or administer the folder, but
                        // never on their own account.
                        FolderPermission p = FolderPermission.get(folderInfo, am);
                        // The owner keeps the ownership
                        if (adminOfFolder) {
                            noLongerMember.remove(folderInfo);
                            continue;
                        }
                        // Only owners and admins of the folder may pass on access to it
                        boolean mayGrant = isMyFolder || me.hasPermission(FolderPermission.admin(folderInfo));
                        // Need to avoid revoke my own folder permission because we cannot
                        // use this function to transfer own ownership.
                        if (mayGrant && !account.equals(me)) {
                            account.revokeAllFolderPermission(folderInfo);
                            account.grant(p);
                            changed = true;
                        }
                    }
                    noLongerMember.remove(folderInfo);
                } else if (StringUtils.isNotBlank(folderDto.getFolderName())) {
                    // New Folder entity
                    FolderInfo folderInfo = FolderInfoFactory.newTopFolder(folderDto.getFolderName());
                    // New folders are top-level folders built from the given name. A name already
                    // hosted on this server is skipped without any permission change; otherwise
                    // FolderService creates the folder before its permission is parsed.
                    if (getDAOProvider().getFolderSettingsDAO().isHosted(folderInfo)) {
                        continue;
                    } else {
                        getService(FolderService.class).createFolder(folderInfo, null);
                    }

                    AccessMode am;
                    try {
                        am = AccessMode.valueOf(folderDto.getPermission().trim().toUpperCase());
                    } catch (Exception ex) {
                        sendMessageWithStatus(req, resp, t(req, "api.permission_not_found"), StatusCode.NOT_FOUND);
                        return;
                    }

                    // With OWNER, the caller's owner permission on the new folder is revoked first
                    // and then granted to the target, or back to the caller when both are the
                    // same. changedMe makes the caller's account be stored too.
                    if (AccessMode.OWNER == am) {
                        // Change permission accordingly
                        FolderOwnerPermission permission = FolderPermission.owner(folderInfo);

                        // First revoke from me, and the grant permission to account, or grant to
                        // me if me = account.
                        me.revoke(permission);

                        if (me.equals(account)) {
                            me.grant(permission);
                        } else {
                            account.grant(permission);
                        }
                        changedMe = true;
                    } else {
                        FolderPermission permission = FolderPermission.get(folderInfo, am);
                        account.grant(permission);
                    }
                    changed = true;
                }
            }

            // Old folders that not in the new foldersDto
            if (0 < noLongerMember.size()) {
                // Unlisted folders are revoked, except that a caller editing their own account
                // keeps the folders they own. Any leftover folder marks the account as changed,
                // even when nothing was actually revoked.
                for (FolderInfo folderInfo : noLongerMember) {
                    if (!me.equals(account) || !account.hasPermission(FolderPermission.owner(folderInfo))) {
                        account.revokeAllFolderPermission(folderInfo);
                    }
                }
                changed = true;
            }
            // The status is written before the commit below, which persists the folders created
            // during this request.
            if (changed || changedMe) {
                getDAOProvider().getAccountDAO().store(account);
                if (changedMe) {
                    getDAOProvider().getAccountDAO().store(me);
                }
                sendMessageWithStatus(req, resp, t(req, "api.data_updated"), StatusCode.OK);
            } else {
                sendMessageWithStatus(req, resp, t(req, "api.data_unchanged"), StatusCode.OK);
            }
            // Persist new folders to database.
            getDAOProvider().getDatabaseConfig().commit(session);
        } catch (Exception e) {
            logWarning(e.toString(), e);
            getDAOProvider().getDatabaseConfig().rollback(session);
            sendMessageWithStatus(req, resp, t(req, "api.server_error"),
                    StatusCode.INTERNAL_SERVER_ERROR);
            return;
        }

    }

    /**
     * Same as saveFoldersToAccountAllowed: another account under the getInfoAllowed rule, one's
     * own account only for server admins.
     */
    public boolean saveGroupsToAccountAllowed(HttpServletRequest req, HttpServletResponse resp) {
        Account me = getAccount();
        if (Objects.isNull(me)) {
            return false;
        }
        if (me.isFederatedAccount()) {
            return false;
        }
        Account account = getAccount(req);
        if (!Objects.equals(me, account)) {
            if (hasServerAdminPermission()) {
                return true;
            }
            // The requested account must belong to an organization
            return me.isAdminOfAnyOrganization()
                    && Objects.nonNull(account) && account.isMemberOfOrganization()
                    && me.hasPermission(OrganizationAdminPermission.of(account.getOrganizationOID()));
        }
        return hasServerAdminPermission();
    }
    
    /**
     * Uses three parallel arrays: groupID[] for existing groups, groupName[] for groups to create,
     * and isGroupAdmin[], which holds one flag per ID followed by one per new name. Example: two
     * IDs and one name put the flags of the IDs at index 0 and 1 and the flag of the new group at
     * index 2. Existing groups are added if missing, new ones are created and added, and former
     * groups that are not listed are removed.
     */
    public void saveGroupsToAccount(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Account me = getAccount();
        Account account = getAccount(req);
        if (Objects.isNull(account)) {
            notFound(req, resp, "account");
            return;
        }
        boolean changed = false;

        logAPI("AccountsAPI#saveGroupsToAccount - called by [Account : %s @ %s]" + " Account : %s",
                me.getDisplayName(), req.getRemoteAddr(), account);

        String[] groupIDs = req.getParameterValues("groupID[]");
        String[] groupNames = req.getParameterValues("groupName[]");
        String[] isGroupAdmins = req.getParameterValues("isGroupAdmin[]");
        // Starts as the account's current groups. Listed groups are taken out, and the rest are
        // dropped from the account at the end.
        Collection<Group> groupsNotBelongedToAccount = new ArrayList<Group>(account.getGroups());
        if (null != groupIDs) {
            for (int i = 0; i < groupIDs.length; i++) {
                if (StringUtils.isNotBlank(groupIDs[i])) {
                    Group group = getDAOProvider().getGroupDAO().findByOID(groupIDs[i]);
                    if (null == group) {
                        logAPI("Could not find group with ID %s", groupIDs[i]);
                        sendMessageWithStatus(req, resp, t(req, "api.group_not_found"), StatusCode.NOT_FOUND);
                        return;
                    }
                    if (!groupsNotBelongedToAccount.contains(group)) {
                        account.addGroup(group);
                        changed = true;
                    }
                    GroupAdminPermission permission = new GroupAdminPermission(group);
                    // The group admin flag is applied only when the caller is server admin or
                    // admin of that group. Otherwise the membership change still happens, but the
                    // flag is ignored.
                    boolean isMyGroup = me.hasPermission(AdminPermission.INSTANCE) || me.hasPermission(permission);
                    boolean isAdminOfGroup = Boolean.parseBoolean(isGroupAdmins[i]);
                    if (isMyGroup) {
                        if (isAdminOfGroup) {
                            if (!account.hasPermission(permission)) {
                                account.grant(permission);
                                changed = true;
                            }
                        } else if (account.hasPermission(permission)) {
                            account.revoke(permission);
                            changed = true;
                        }
                    }
                    groupsNotBelongedToAccount.remove(group);
                }
            }
        }
        if (null != groupNames) {
            // Flags for new groups follow those for existing groups, hence the offset of
            // groupIDs.length.
            int offset = null != groupIDs ? groupIDs.length : 0;

            for (int j = 0; j < groupNames.length; j++) {
                if (StringUtils.isNotBlank(groupNames[j])) {
                    // A created group is stored before it is added to the account, and its admin
                    // flag is granted without checking the caller's rights.
                    Group newGroup = new Group(groupNames[j]);
                    if (Boolean.parseBoolean(isGroupAdmins[j + offset])) {
                        GroupAdminPermission permission = new GroupAdminPermission(newGroup);
                        account.grant(permission);
                    }
                    getDAOProvider().getGroupDAO().store(newGroup);
                    account.addGroup(newGroup); // Server added group
                    changed = true;
                }
            }
        }
        if (!groupsNotBelongedToAccount.isEmpty()) {
            account.removeGroup(groupsNotBelongedToAccount.toArray(new Group[0]));
            changed = true;
        }

        if (changed) {
            getDAOProvider().getAccountDAO().store(account);
            sendMessageWithStatus(req, resp, t(req, "api.data_updated"), StatusCode.OK);
        } else {
            sendMessageWithStatus(req, resp, t(req, "api.data_unchanged"), StatusCode.OK);
        }
    }

    /**
     * Same as saveFoldersToAccountAllowed: another account under the getInfoAllowed rule, one's
     * own account only for server admins.
     */
    public boolean saveOrganizationsToAccountAllowed(HttpServletRequest req, HttpServletResponse resp) {
        Account me = getAccount();
        if (Objects.isNull(me)) {
            return false;
        }
        if (me.isFederatedAccount()) {
            return false;
        }
        Account account = getAccount(req);
        if (!Objects.equals(me, account)) {
            if (hasServerAdminPermission()) {
                return true;
            }
            // The requested account must belong to an organization
            return me.isAdminOfAnyOrganization()
                    && Objects.nonNull(account) && account.isMemberOfOrganization()
                    && me.hasPermission(OrganizationAdminPermission.of(account.getOrganizationOID()));
        }
        return hasServerAdminPermission();
    }

    /**
     * Uses the parallel arrays organizationID[], isMember[], isOrgAdmin[] and organizationNames[]
     * to set the account's membership and its organization admin permissions. The membership is a
     * single organization OID. The ID "new" creates an organization from the name at the same
     * index, with unlimited users and storage. Once anything changed, organizations the account
     * administers but that are missing from the request lose the admin permission or the
     * membership. Storing can fail on storage or user limits.
     */
    public void saveOrganizationsToAccount(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Account me = getAccount();
        Account account = getAccount(req);
        if (Objects.isNull(account)) {
            notFound(req, resp, "account");
            return;
        }
        boolean changed = false;

        logAPI("AccountsAPI#saveOrganizationsToAccount - called by [Account: %s @ %s]" + " Account : %s",
                me.getDisplayName(), req.getRemoteAddr(), account);
        String[] orgOids = req.getParameterValues(ORGANIZATION_ID + "[]");
        String[] isMember = req.getParameterValues("isMember[]");
        String[] isOrgAdmin = req.getParameterValues("isOrgAdmin[]");
        String[] orgNames = req.getParameterValues("organizationNames[]");
        // isMyAccount is true for server admins and organization creators. They may change admin
        // flags on any listed organization; other callers only on organizations they administer.
        boolean isMyAccount = me.hasPermission(AdminPermission.INSTANCE)
                || me.hasPermission(OrganizationCreatePermission.INSTANCE);

        // Clear all first
        if (null == orgOids || 0 == orgOids.length) {
            // An empty list means taking the account out of its organization. A caller who is
            // admin of their own organization gets CONFLICT instead. Otherwise
            // hasPermissionToChangeOrganization with null must allow the account to leave.
            if (me.isAdminOfOwnOrganization()) {
                sendMessageWithStatus(req, resp, t(req, "api.missing_parameters"), StatusCode.CONFLICT);
                return;
            }

            // Make sure if I have permission to unassign this account from org.
            if (!hasPermissionToChangeOrganization(account, null)) {
                sendMessageWithStatus(req, resp, t(req, "api.permission_denied"),
                        StatusCode.FORBIDDEN);
                return;
            }
            account.setOrganizationOID(null);
            changed = true;
        }
        
        // Candidates for the cleanup at the end: the organizations found with the account's OID as
        // admin filter. Each organization named in the request is taken out of this list.
        OrganizationFilterModel orgFilterModel = new OrganizationFilterModel();
        orgFilterModel.setAdminAccountOID(account.getOID());
        List<Organization> allOrganizations = getDAOProvider().getOrganizationDAO().findFiltered(orgFilterModel);
        
        if (null != orgOids) {
            for (int i = 0; i < orgOids.length; i++) {
                if (StringUtils.isNotBlank(orgOids[i])) {
                    // If in en editing form, add new org should have "new" in organizationID
                    Organization org;
                    if (String.valueOf(orgOids[i]).equals(NEW_ORG_ID)) {
                        org = new Organization();
                        org.setName(orgNames[i]);
                        org.setUnlimitedUsers();
                        org.getOSSubscription().setStorageSizeUnlimited();
                        getDAOProvider().getOrganizationDAO().store(org);
                    } else {
                        org = getDAOProvider().getOrganizationDAO().findByOID(orgOids[i]);
                    }
                    if (null == org) {
                        logAPI("An organization oid was not recognized %s", orgOids[i]);
                        sendMessageWithStatus(req, resp, t(req, "api.organization_not_found"),
                                StatusCode.NOT_FOUND);
                        return;
                    }

                    OrganizationAdminPermission permission = new OrganizationAdminPermission(org.getOID());
                    boolean isAdminOfOrganization = account.hasPermission(permission);
                    boolean hasOrganization = org.getOID().equals(account.getOrganizationOID());
                    boolean isAdmin = account.hasPermission(AdminPermission.INSTANCE);
                    boolean restrict = ConfigurationServerEntry.ORGANIZATION_ADMIN_RESTRICT
                            .getValueBoolean(getController());
                    boolean isReseller = account.hasPermission(OrganizationCreatePermission.INSTANCE)
                            && restrict && !isAdmin;
                    boolean newAdminOfOrganization = Boolean.parseBoolean(isOrgAdmin[i]);
                    boolean newMemberOfOrganization = Boolean.parseBoolean(isMember[i]);

                    // Revoking the admin flag from a reseller needs a server admin caller. A
                    // reseller here is an organization creator, not server admin, with
                    // ORGANIZATION_ADMIN_RESTRICT on. Granting the flag has no such limit.
                    if (isMyAccount || me.hasPermission(permission)) {
                        if (isAdminOfOrganization && !newAdminOfOrganization) {
                            if (!isReseller || me.hasPermission(AdminPermission.INSTANCE)) {
                                account.revoke(permission);
                                changed = true;
                            }
                        } else if (!isAdminOfOrganization && newAdminOfOrganization) {
                            account.grant(permission);
                            changed = true;
                        }
                    }

                    // Setting membership to this organization replaces any other one. Clearing it
                    // happens only when the account belongs to this very organization. Both moves
                    // need hasPermissionToChangeOrganization, and a refusal stops the request with
                    // FORBIDDEN.
                    if (newMemberOfOrganization) {
                        if (!hasOrganization) {
                            if (!hasPermissionToChangeOrganization(account, org.getOID())) {
                                sendMessageWithStatus(req, resp, t(req, "api.permission_denied"),
                                        StatusCode.FORBIDDEN);
                                return;
                            }
                            account.setOrganizationOID(org.getOID());
                            changed = true;
                        }
                    } else {
                        // Remove this org if this new account doesn't belong to it anymore.
                        if (hasOrganization) {
                            if (!hasPermissionToChangeOrganization(account, null)) {
                                sendMessageWithStatus(req, resp, t(req, "api.permission_denied"),
                                        StatusCode.FORBIDDEN);
                                return;
                            }
                            account.setOrganizationOID(null);
                            changed = true;
                        }
                    }
                    
                    // Finding the organization in the candidate list marks the request as changed
                    // even if no flag moved, so listing an administered organization always leads
                    // to a store.
                    if (allOrganizations.contains(org)) {
                        allOrganizations.remove(org);
                        changed = true;
                    }
                }
            }
        }

        // For each leftover organization, a held admin permission is revoked and the loop moves
        // on. Only without that permission is the membership cleared, again after the
        // change-permission check.
        if (changed) {
            /*
             * Remove the admin permission or the membership of the account for
             * all organizations that were not in the request.
             */
            for (Organization organization : allOrganizations) {
                // Modify permission
                OrganizationAdminPermission permission = new OrganizationAdminPermission(organization.getOID());
                boolean hasPermission = account.hasPermission(permission);
                boolean hasOrganization = organization.getOID().equals(account.getOrganizationOID());

                if (hasPermission) {
                    account.revoke(permission);
                    continue;
                }
                if (hasOrganization) {
                    // Make sure if I have permission to unassign this account from org.
                    if (!hasPermissionToChangeOrganization(account, null)) {
                        sendMessageWithStatus(req, resp, t(req, "api.permission_denied"),
                                StatusCode.FORBIDDEN);
                        return;
                    }
                    account.setOrganizationOID(null);
                }
            }

            // QuotaExceededException maps to PRECONDITION_FAILED and MaxUsersException to
            // REQUEST_TOO_LONG. In both cases the reason is logged, translated into the caller's
            // language.
            try {
                getDAOProvider().getAccountDAO().store(account);
            } catch (QuotaExceededException e) {
                logInfo(e.getTranslatedMessage(getTranslator(req)));
                sendMessageWithStatus(req, resp, t(req, "api.org.storage_exceeded"),
                        StatusCode.PRECONDITION_FAILED);
                return;
            } catch (MaxUsersException e) {
                logInfo(e.getTranslatedMessage(getTranslator(req)));
                sendMessageWithStatus(req, resp, t(req, API_ORG_MAX_USERS_REACHED),
                        StatusCode.REQUEST_TOO_LONG);
                return;
            }
            sendMessageWithStatus(req, resp, t(req, "api.data_updated"), StatusCode.OK);
        } else {
            sendMessageWithStatus(req, resp, t(req, "api.data_unchanged"), StatusCode.OK);
        }
    }

    /**
     * Only for another account: this action never lets callers add organizations to their own
     * account.
     */
    public boolean addOrganizationToAccountAllowed(HttpServletRequest req, HttpServletResponse resp) {
        Account me = getAccount();
        if (Objects.isNull(me)) {
            return false;
        }
        if (me.isFederatedAccount()) {
            return false;
        }
        Account account = getAccount(req);
        if (!Objects.equals(me, account)) {
            if (hasServerAdminPermission()) {
                return true;
            }
            // The requested account must belong to an organization
            return me.isAdminOfAnyOrganization()
                    && Objects.nonNull(account) && account.isMemberOfOrganization()
                    && me.hasPermission(OrganizationAdminPermission.of(account.getOrganizationOID()));
        }
        return false;
    }

    /**
     * Adds one organization to an account that is neither member nor admin of it yet.
     * isOrgAdmin=true grants the admin permission. isMember=true sets the membership after
     * hasPermissionToChangeOrganization. An account that already is member or admin gets CONFLICT
     * and nothing changes.
     */
    public void addOrganizationToAccount(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Account me = getAccount();
        Account account = getAccount(req);
        if (Objects.isNull(account)) {
            notFound(req, resp, "account");
            return;
        }
        logAPI("AccountsAPI#addOrganizationToAccount - called by [Account: %s @ %s]"
                + " Account : %s", me.getDisplayName(),
                req.getRemoteAddr(), account);

        String organizationID = req.getParameter(ORGANIZATION_ID);
        String isMember = req.getParameter("isMember");
        String isOrgAdmin = req.getParameter("isOrgAdmin");

        if (StringUtils.isBlank(organizationID)) {
            sendMessageWithStatus(req, resp, t(req, "api.missing_parameters"), StatusCode.BAD_REQUEST);
            return;
        }

        Organization org = getDAOProvider().getOrganizationDAO().findByOID(organizationID);
        if (null == org) {
            logAPI("An organization oid was not recognized %s", organizationID);
            sendMessageWithStatus(req, resp, t(req, "api.organization_not_found"), StatusCode.NOT_FOUND);
            return;
        }

        OrganizationAdminPermission permission = new OrganizationAdminPermission(org.getOID());
        boolean isAdminOfOrganization = account.hasPermission(permission);

        if (!org.getOID().equals(account.getOrganizationOID()) && !isAdminOfOrganization) {
            boolean newAdminOfOrganization = Boolean.parseBoolean(isOrgAdmin);
            boolean newMemberOfOrganization = Boolean.parseBoolean(isMember);

            // The admin grant happens in memory before the membership check. If the membership is
            // refused, the method returns before the store, so this call does not persist the
            // grant.
            if (newAdminOfOrganization) {
                account.grant(permission);
            }
            if (newMemberOfOrganization) {
                if (!hasPermissionToChangeOrganization(account, org.getOID())) {
                    sendMessageWithStatus(req, resp, t(req, "api.permission_denied"),
                            StatusCode.FORBIDDEN);
                    return;
                }
                account.setOrganizationOID(org.getOID());
            }

            try {
                getDAOProvider().getAccountDAO().store(account);
            } catch (QuotaExceededException e) {
                logInfo(e.getTranslatedMessage(getTranslator(req)));
                sendMessageWithStatus(req, resp, t(req, "api.org.storage_exceeded"),
                        StatusCode.PRECONDITION_FAILED);
                return;
            } catch (MaxUsersException e) {
                logInfo(e.getTranslatedMessage(getTranslator(req)));
                sendMessageWithStatus(req, resp, t(req, API_ORG_MAX_USERS_REACHED),
                        StatusCode.REQUEST_TOO_LONG);
                return;
            }
            sendMessageWithStatus(req, resp, t(req, "api.data_updated"), StatusCode.OK);
        } else {
            logAPI("organization %s already added to %s", organizationID, account.getDisplayName());
            sendMessageWithStatus(req, resp, t(req, "api.already_exists"), StatusCode.CONFLICT);
        }
    }

    /**
     * Only for another account, as in addOrganizationToAccountAllowed.
     */
    public boolean removeOrganizationFromAccountAllowed(HttpServletRequest req, HttpServletResponse resp) {
        Account me = getAccount();
        if (Objects.isNull(me)) {
            return false;
        }
        if (me.isFederatedAccount()) {
            return false;
        }
        Account account = getAccount(req);
        if (!Objects.equals(me, account)) {
            if (hasServerAdminPermission()) {
                return true;
            }
            // The requested account must belong to an organization
            return me.isAdminOfAnyOrganization()
                    && Objects.nonNull(account) && account.isMemberOfOrganization()
                    && me.hasPermission(OrganizationAdminPermission.of(account.getOrganizationOID()));
        }
        return false;
    }

    /**
     * Takes both the admin permission and the membership of the named organization from the
     * account. Leaving needs hasPermissionToChangeOrganization with null. An account with neither
     * role gets CONFLICT.
     */
    public void removeOrganizationFromAccount(HttpServletRequest req, HttpServletResponse resp)
            throws IOException {
        Account me = getAccount();
        Account account = getAccount(req);
        if (Objects.isNull(account)) {
            notFound(req, resp, "account");
            return;
        }
        logAPI("AccountsAPI#removeOrganizationFromAccount - called by [Account: %s @ %s]"
                + " Account : %s", me.getDisplayName(),
                req.getRemoteAddr(), account);

        String organizationID = req.getParameter(ORGANIZATION_ID);
        if (StringUtils.isBlank(organizationID)) {
            sendMessageWithStatus(req, resp, t(req, "api.missing_parameters"), StatusCode.BAD_REQUEST);
            return;
        }

        Organization org = getDAOProvider().getOrganizationDAO().findByOID(organizationID);
        if (null == org) {
            logAPI("An organization oid was not recognized %s", organizationID);
            sendMessageWithStatus(req, resp, t(req, "api.organization_not_found"), StatusCode.NOT_FOUND);
            return;
        }

        OrganizationAdminPermission permission = new OrganizationAdminPermission(org.getOID());
        boolean isAdminOfOrganization = account.hasPermission(permission);
        boolean isMemberOfOrganization = org.getOID().equals(account.getOrganizationOID());
        if (isMemberOfOrganization || isAdminOfOrganization) {
            if (isAdminOfOrganization) {
                account.revoke(permission);
            }
            if (isMemberOfOrganization) {
                // Make sure if I have permission to unassign this account from org.
                if (!hasPermissionToChangeOrganization(account, null)) {
                    sendMessageWithStatus(req, resp, t(req, "api.permission_denied"),
                            StatusCode.FORBIDDEN);
                    return;
                }
                account.setOrganizationOID(null);
            }

            getDAOProvider().getAccountDAO().store(account);
            sendMessageWithStatus(req, resp, t(req, "api.data_deleted"), StatusCode.OK);
        } else {
            logAPI("account %s  is not member or admin to %s", account.getDisplayName(), organizationID);
            sendMessageWithStatus(req, resp, t(req, "api.already_exists"), StatusCode.CONFLICT);
        }
    }

    /**
     * Unlike the other checks, this one sends 404 itself for an unknown account. Otherwise server
     * admins pass, and other callers pass only when hasPermissionToChangeOrganization allows
     * moving the account to the requested organization ID.
     */
    public boolean updateOrganizationForAccountAllowed(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Account me = getAccount();
        if (Objects.isNull(me)) {
            return false;
        }
        if (me.isFederatedAccount()) {
            return false;
        }
        Account account = getAccount(req);
        if (account == null) {
            notFound(req, resp, "account");
            return false;
        }
        String organizationID = req.getParameter(ORGANIZATION_ID);
        return hasServerAdminPermission() ||
                hasPermissionToChangeOrganization(account, organizationID);
    }

    /**
     * Sets both roles for one organization the account already belongs to or administers.
     * isOrgAdmin grants or revokes the admin permission when the caller may: server admin,
     * organization creator or admin of that organization. isMember joins or leaves after
     * hasPermissionToChangeOrganization. A missing flag parses as false, so omitting isMember
     * removes a membership. Nothing is stored when no role changes.
     */
    public void updateOrganizationForAccount(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Account me = getAccount();
        Account account = getAccount(req);
        if (Objects.isNull(account)) {
            notFound(req, resp, "account");
            return;
        }
        logAPI("AccountsAPI#updateOrganizationForAccount - called by [Account: %s @ %s]"
                + " Account : %s", me.getDisplayName(),
                req.getRemoteAddr(), account);
        boolean changed = false;

        String organizationID = req.getParameter(ORGANIZATION_ID);
        String isMember = req.getParameter("isMember");
        String isOrgAdmin = req.getParameter("isOrgAdmin");

        boolean isMyAccount = me.hasPermission(AdminPermission.INSTANCE)
                || me.hasPermission(OrganizationCreatePermission.INSTANCE);

        if (StringUtils.isBlank(organizationID)) {
            sendMessageWithStatus(req, resp, t(req, "api.missing_parameters"), StatusCode.BAD_REQUEST);
            return;
        }

        Organization org = getDAOProvider().getOrganizationDAO().findByOID(organizationID);
        if (null == org) {
            logAPI("An organization oid was not recognized %s", organizationID);
            sendMessageWithStatus(req, resp, t(req, "api.organization_not_found"), StatusCode.NOT_FOUND);
            return;
        }
        OrganizationAdminPermission permission = new OrganizationAdminPermission(org.getOID());
        boolean isAdminOfOrganization = account.hasPermission(permission);
        boolean isMemberOfOrganization = org.getOID().equals(account.getOrganizationOID());
        if (!isMemberOfOrganization && !isAdminOfOrganization) {
            logAPI("account %s  is not member or admin to %s",
                    account.getDisplayName(), organizationID);
            sendMessageWithStatus(req, resp, t(req, "api.already_exists"), StatusCode.CONFLICT);
            return;
        }
        boolean newAdminOfOrganization = Boolean.parseBoolean(isOrgAdmin);
        boolean newMemberOfOrganization = Boolean.parseBoolean(isMember);

        if (isMyAccount || me.hasPermission(permission)) {
            if (isAdminOfOrganization && !newAdminOfOrganization) {
                account.revoke(permission);
                changed = true;
            } else if (!isAdminOfOrganization && newAdminOfOrganization) {
                account.grant(permission);
                changed = true;
            }
        }

        if (newMemberOfOrganization) {
            if (!isMemberOfOrganization) {
                if (!hasPermissionToChangeOrganization(account, org.getOID())) {
                    sendMessageWithStatus(req, resp, t(req, "api.permission_denied"),
                            StatusCode.FORBIDDEN);
                    return;
                }
                account.setOrganizationOID(org.getOID());
                changed = true;
            }
        } else {
            if (isMemberOfOrganization) {
                // Make sure if I have permission to unassign this account from org.
                if (!hasPermissionToChangeOrganization(account, null)) {
                    sendMessageWithStatus(req, resp, t(req, "api.permission_denied"),
                            StatusCode.FORBIDDEN);
                    return;
                }
                account.setOrganizationOID(null);
                changed = true;
            }
        }

        if (changed) {
            try {
                getDAOProvider().getAccountDAO().store(account);
            } catch (QuotaExceededException e) {
                logInfo(e.getTranslatedMessage(getTranslator(req)));
                sendMessageWithStatus(req, resp, t(req, "api.org.storage_exceeded"),
                        StatusCode.PRECONDITION_FAILED);
                return;
            } catch (MaxUsersException e) {
                logInfo(e.getTranslatedMessage(getTranslator(req)));
                sendMessageWithStatus(req, resp, t(req, API_ORG_MAX_USERS_REACHED),
                        StatusCode.REQUEST_TOO_LONG);
                return;
            }
            sendMessageWithStatus(req, resp, t(req, "api.data_updated"), StatusCode.OK);
        } else {
            sendMessageWithStatus(req, resp, t(req, "api.data_unchanged"), StatusCode.OK);
        }
    }

    /**
     * For another account, server admins pass, and an organization admin qualifying for the
     * target's organization is answered by that check alone. Every other case, including one's own
     * account, falls through to the folder check: the caller must own or administer the folder
     * named by folderID.
     */
    public boolean grantAllowed(HttpServletRequest req, HttpServletResponse resp) {
        Account me = getAccount();
        if (Objects.isNull(me)) {
            return false;
        }
        if (me.isFederatedAccount()) {
            return false;
        }
        Account account = getAccount(req);
        if (!Objects.equals(me, account)) {
            if (hasServerAdminPermission()) {
                return true;
            }
            // The requested account must belong to an organization
            if (me.isAdminOfAnyOrganization()
                    && Objects.nonNull(account) && account.isMemberOfOrganization()) {
                return me.hasPermission(OrganizationAdminPermission.of(account.getOrganizationOID()));
            }
        }
        String folderID = req.getParameter("folderID");
        FolderInfo folderInfo = getDAOProvider().getFolderInfoDAO().findByID(folderID);
        return Objects.nonNull(folderInfo)
                && (me.hasOwnerPermission(folderInfo) || me.hasAdminPermission(folderInfo));
    }

    /**
     * Sets the target's permission on one folder to the requested access mode through the security
     * service. AccessMode.valueOf needs the exact constant name; unlike saveFoldersToAccount, the
     * value is not trimmed or upper-cased. The caller must own or administer the folder. The reply
     * is data_updated with OK when a permission existed before, and data_created with CREATED
     * otherwise.
     */
    public void grant(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Account account = getAccount(req);
        Account me = getAccount();
        if (Objects.isNull(account)) {
            notFound(req, resp, "account");
            return;
        }
        String folderID = req.getParameter("folderID");
        if (StringUtils.isBlank(folderID)) {
            sendMessageWithStatus(req, resp, t(req, API_FOLDER_NOT_FOUND), StatusCode.BAD_REQUEST);
            return;
        }
        String accessMode = req.getParameter(PERMISSION);
        FolderInfo folderInfo = getDAOProvider().getFolderInfoDAO().findByID(folderID);
        if (folderInfo == null) {
            sendMessageWithStatus(req, resp, t(req, API_FOLDER_NOT_FOUND), StatusCode.NOT_FOUND);
            return;
        }
        FolderPermission permission = FolderPermission.get(folderInfo, AccessMode.valueOf(accessMode));
        if (null == permission) {
            sendMessageWithStatus(req, resp, t(req, "api.permission_not_found"), StatusCode.NOT_FOUND);
            return;
        }
        // Nobody may raise his own permission
        if (Objects.equals(me, account) && permission.implies(account.getPermissionFor(folderInfo))) {
            // A caller granting to themselves is refused whenever the new permission implies the
            // one they hold. That blocks raising and re-granting the same level, while lowering
            // passes.
            sendMessageWithStatus(req, resp, t(req, "api.permission_denied"), StatusCode.FORBIDDEN);
            return;
        }
        if (!me.hasPermission(FolderPermission.owner(folderInfo))
                && !me.hasPermission(FolderPermission.admin(folderInfo))) {
            sendMessageWithStatus(req, resp, t(req, "api.permission_denied"), StatusCode.FORBIDDEN);
            return;
        }
        logAPI("AccountsAPI#grant - called by [Account : %s @ %s ] Account : %s, Folder : %s, Permission : %s",
                me.getDisplayName(), req.getRemoteAddr(), account, folderInfo, permission);
        boolean hadPermission = null != account.getPermissionFor(folderInfo);
        securityService.setFolderPermission(account.createInfo(), folderInfo, permission);
        if (hadPermission) {
            sendMessageWithStatus(req, resp, t(req, "api.data_updated"), StatusCode.OK);
        } else {
            sendMessageWithStatus(req, resp, t(req, "api.data_created"), StatusCode.CREATED);
        }
    }

    /**
     * Same rule as grantAllowed, including the fall-through to the folder owner or admin check.
     */
    public boolean revokeAllAllowed(HttpServletRequest req, HttpServletResponse resp) {
        Account me = getAccount();
        if (Objects.isNull(me)) {
            return false;
        }
        if (me.isFederatedAccount()) {
            return false;
        }
        Account account = getAccount(req);
        if (!Objects.equals(me, account)) {
            if (hasServerAdminPermission()) {
                return true;
            }
            // The requested account must belong to an organization
            if (me.isAdminOfAnyOrganization()
                    && Objects.nonNull(account) && account.isMemberOfOrganization()) {
                return me.hasPermission(OrganizationAdminPermission.of(account.getOrganizationOID()));
            }
        }
        String folderID = req.getParameter("folderID");
        FolderInfo folderInfo = getDAOProvider().getFolderInfoDAO().findByID(folderID);
        return Objects.nonNull(folderInfo)
                && (me.hasOwnerPermission(folderInfo) || me.hasAdminPermission(folderInfo));
    }

    /**
     * Clears every permission of the target on the folder by passing null to the security service.
     * The reply is data_deleted even when there was nothing to remove.
     */
    public void revokeAll(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Account account = getAccount(req);
        Account me = getAccount();
        if (Objects.isNull(account)) {
            notFound(req, resp, "account");
            return;
        }
        String folderID = req.getParameter("folderID");
        FolderInfo folderInfo = getDAOProvider().getFolderInfoDAO().findByID(folderID);
        if (folderInfo == null) {
            sendMessageWithStatus(req, resp, t(req, API_FOLDER_NOT_FOUND), StatusCode.NOT_FOUND);
            return;
        }
        logAPI("AccountsAPI#revokeAll - called by [Account : %s @ %s], Account : %s, Folder : %s",
                me.getDisplayName(), req.getRemoteAddr(), account, folderInfo);
        securityService.setFolderPermission(account.createInfo(), folderInfo, null);
        sendMessageWithStatus(req, resp, t(req, "api.data_deleted"), StatusCode.OK);
    }

    /**
     * Server admins may merge any accounts. Organization admins may merge only when each account
     * resolved from mergeID and mergeUsername belongs to an organization they administer. The
     * receiving account itself is not part of this check.
     */
    public boolean mergeAllowed(HttpServletRequest req, HttpServletResponse resp) {
        Account me = getAccount();
        if (Objects.isNull(me)) {
            return false;
        }
        if (me.isFederatedAccount()) {
            return false;
        }
        // allMatch on an empty list is true, so a request naming no resolvable account passes
        // here. merge then rejects it for missing parameters or unknown accounts.
        List<Account> accountsToMerge = getAccountsToMerge(req, resp, me);
        // Organization admins may only merge accounts of their organizations
        return hasServerAdminPermission() || accountsToMerge.stream()
                .allMatch(a -> a.isMemberOfOrganization()
                        && me.hasPermission(OrganizationAdminPermission.of(a.getOrganizationOID())));
    }

    /**
     * Resolves the accounts to fold into the target: mergeID values by OID and mergeUsername
     * values in lower case. Blanks are skipped, and naming the target itself is refused. If any ID
     * or username is unknown, nothing is merged and the missing ones are listed.
     * AccountService.mergeAccounts does the work: null means merging is not allowed at all, and a
     * non-empty list names accounts that could not be merged. On success the reply holds the
     * target ID and the merged IDs.
     */
    public void merge(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Account account = getAccount(req);
        if (Objects.isNull(account)) {
            notFound(req, resp, "account");
            return;
        }
        String[] mergeIDs = req.getParameterValues("mergeID");
        String[] mergeUsernames = req.getParameterValues("mergeUsername");
        if ((mergeIDs == null || mergeIDs.length == 0)
                && (mergeUsernames == null || mergeUsernames.length == 0)) {
            sendError(req, resp, "Please specify account IDs and/or usernames.");
            return;
        }
        int nIDs = mergeIDs != null ? mergeIDs.length : 0;
        int nUsernames = mergeUsernames != null ? mergeUsernames.length : 0;
        List<Account> accountsToMerge = new ArrayList<>(nIDs + nUsernames);
        StringBuilder missing = new StringBuilder();
        if (mergeIDs != null) {
            for (String id : mergeIDs) {
                if (StringUtils.isBlank(id)) {
                    logFine("Skipping empty ID");
                    continue;
                }
                if (account.getOID().equals(id)) {
                    sendError(req, resp, "Cannot merge account with itself!");
                    return;
                }
                Account mergeAccount = accountDao.findByOID(id);
                if (mergeAccount == null) {
                    logInfo("Could not find account with ID '" + id + "' to merge.");
                    missing.append(id).append(",");
                } else {
                    accountsToMerge.add(mergeAccount);
                }
            }
        }
        if (mergeUsernames != null) {
            for (String username : mergeUsernames) {
                if (StringUtils.isBlank(username)) {
                    logFine("Skipping empty ID");
                    continue;
                }
                if (account.getUsername().equals(username)) {
                    sendError(req, resp, "Cannot merge account with itself!");
                    return;
                }
                Account mergeAccount = accountDao.findByUsername(username.toLowerCase());
                if (mergeAccount == null) {
                    logInfo("Could not find account with username '" + username + "' to merge.");
                    missing.append(username + ",");
                } else {
                    accountsToMerge.add(mergeAccount);
                }
            }
        }
        // The trailing comma is cut off, so "a,b," becomes "a,b".
        if (missing.length() > 0) {
            missing.replace(missing.length() - 1, missing.length(), "");
            sendError(req, resp,
                    "Could not find account(s) with ids/usernames " + missing.toString()
                            + ". Did not merge any account");
            return;
        }
        List<String> errorMsgs = getService(AccountService.class)
                .mergeAccounts(account, accountsToMerge.toArray(new Account[0]));
        if (errorMsgs == null) {
            sendError(req, resp, t(req, "admin.account.merge.not_allowed_general"));
            return;
        }
        if (!errorMsgs.isEmpty()) {
            String notMerged = String.join(",", errorMsgs);
            sendError(req, resp,
                    String.format("No accounts were merged because the accounts %s could not be merged.", notMerged));
            return;
        }
        try {
            JSONArray mergedIDs = new JSONArray();
            if (!accountsToMerge.isEmpty()) {
                for (Account mergedAccount : accountsToMerge) {
                    mergedIDs.put(mergedAccount.getOID());
                }
            }
            JSONObject json = new JSONObject();
            json.put("message", "Successfully merged accounts.");
            json.put("ID", account.getOID());
            json.put("mergedIDs", mergedIDs);
            sendSuccess(req, resp, json);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Same resolution as merge, but lenient: blank entries, the account itself and unknown IDs or
     * usernames are dropped instead of reported. Usernames are compared with the account before
     * they are lower-cased; IDs are compared by exact OID.
     */
    public List<Account> getAccountsToMerge(HttpServletRequest req, HttpServletResponse resp, Account account) {
        String[] mergeIDs = req.getParameterValues("mergeID");
        String[] mergeUsernames = req.getParameterValues("mergeUsername");
        if ((mergeIDs == null || mergeIDs.length == 0)
                && (mergeUsernames == null || mergeUsernames.length == 0)) {
            return Collections.emptyList();
        }
        List<Account> accounts = new ArrayList<>();
        if (mergeIDs != null) {
            accounts.addAll(Arrays.stream(mergeIDs)
                    .filter(id -> !StringUtils.isBlank(id) && !account.getOID().equals(id))
                    .map(accountDao::findByOID)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList()));
        }
        if (mergeUsernames != null) {
            accounts.addAll(Arrays.stream(mergeUsernames)
                    .filter(username -> !StringUtils.isBlank(username) && !account.getUsername().equals(username))
                    .map(String::toLowerCase)
                    .map(accountDao::findByUsername)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList()));
        }
        return accounts;
    }

    /**
     * The decision is delegated entirely to AccountServiceImpl.canAccess for the caller and the
     * target.
     */
    public boolean deleteAllowed(HttpServletRequest req, HttpServletResponse resp) {
        Account me = getAccount();
        Account account = getAccount(req);
        return AccountServiceImpl.canAccess(getController(), me, account);
    }

    /**
     * AccountService.deleteAccount removes the account; the tracker event is recorded after the
     * reply has been sent.
     */
    public void delete(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Account account = getAccount(req);
        if (Objects.isNull(account)) {
            notFound(req, resp, "account");
            return;
        }
        logInfo("AccountsAPI#delete - called by [" + getAccount().getDisplayName() + " @ "
                + req.getRemoteAddr() + "] username: " + account.getUsername() + ", ID: " + account.getOID());
        getService(AccountService.class).deleteAccount(account);
        sendMessageWithStatus(req, resp, t(req, "api.data_deleted"), StatusCode.OK);
        AmplitudeTracker.getInstance().track(getAccount(), "account_deleted");
    }

    /**
     * Any logged-in caller without server admin rights may ask to close their own account.
     */
    public boolean requestCloseAllowed(HttpServletRequest req, HttpServletResponse resp) {
        Account me = getAccount();
        return Objects.nonNull(me) && !me.hasPermission(AdminPermission.INSTANCE);
    }

    /**
     * With a two-factor secret set, mfaCode must equal the current TOTP for that secret, else
     * UNAUTHORIZED. Without a secret, no code is needed. Federated accounts get NOT_MODIFIED.
     * Others have AccountService record the close request for the caller and get OK.
     */
    public void requestClose(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Account me = getAccount();
        if (Objects.isNull(me)) {
            notFound(req, resp, "account");
            return;
        }
        // With MFA enabled the current code is required
        if (StringUtils.isNotEmpty(me.getTwoFactorAuthenticationToken())
                && !Objects.equals(req.getParameter("mfaCode"),
                TwoFactorUtil.currentTotp(me.getTwoFactorAuthenticationToken()))) {
            sendMessageWithStatus(req, resp, t(req, ""), StatusCode.UNAUTHORIZED);
            return;
        }
        if (!me.isFederatedAccount()) {
            getService(AccountService.class).requestToCloseOwnAccount();
            sendMessageWithStatus(req, resp, t(req, "api.data_updated"), StatusCode.OK);
        } else {
            sendMessageWithStatus(req, resp, t(req, "api.data_unchanged"), StatusCode.NOT_MODIFIED);
        }
    }

    /**
     * Takes the part of the invite code before the first '-' and returns the first token of the
     * account whose ID contains it, or null. Example: "abc123-x9" searches for "abc123"; a code
     * without '-' is used whole.
     */
    private Token getValidInviteToken(String inviteCode, String accountOID) {
        Collection<Token> tokens = getDAOProvider().getTokenDAO().findByAccount(accountOID);
        String tokenID = inviteCode.split("-")[0];
        for (Token token : tokens) {
            if (token.getId().contains(tokenID)) {
                return token;
            }
        }
        return null;
    }

    /**
     * Like getInfoAllowed, except that one's own account passes without the separate login check.
     */
    public boolean clearArchiveAllowed(HttpServletRequest req, HttpServletResponse resp) {
        Account me = getAccount();
        if (Objects.isNull(me)) {
            return false;
        }
        if (me.isFederatedAccount()) {
            return false;
        }
        Account account = getAccount(req);
        if (!Objects.equals(me, account)) {
            if (hasServerAdminPermission()) {
                return true;
            }
            // The requested account must belong to an organization
            return me.isAdminOfAnyOrganization()
                    && Objects.nonNull(account) && account.isMemberOfOrganization()
                    && me.hasPermission(OrganizationAdminPermission.of(account.getOrganizationOID()));
        }
        return true;
    }

    /**
     * Purges the archive of each folder charged to the account in a background job and answers at
     * once. The session attribute keeps the same session from starting a second purge: while it is
     * true, a new call only returns OK. The job sets it back to FALSE after its loop.
     */
    public void clearArchive(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        HttpSession session = req.getSession();
        Account account = getAccount(req);
        if (Objects.isNull(account)) {
            notFound(req, resp, "account");
            return;
        }
        // Only one purge per session at a time
        Boolean purging = (Boolean) session.getAttribute(SESSION_PURGING_VERSIONS);
        if (purging != null && purging) {
            sendMessageWithStatus(req, resp, t(req, "api.data_updated"), StatusCode.OK);
            return;
        }
        session.setAttribute(SESSION_PURGING_VERSIONS, Boolean.TRUE);
        // The loop runs on the IO provider, wrapped in an AccountBoundRunnable for the target
        // account, and FolderService.purgeArchive handles one folder at a time.
        getController().getIOProvider().startIO(new AccountBoundRunnable(account, () -> {
            for (FolderInfo folderInfo : account.getFoldersCharged()) {
                getService(FolderService.class).purgeArchive(folderInfo);
            }
            session.setAttribute(SESSION_PURGING_VERSIONS, Boolean.FALSE);
        }));
        sendMessageWithStatus(req, resp, t(req, "api.data_updated"), StatusCode.OK);
    }

    /**
     * Organization admin rights are enough for this deprecated action.
     */
    @Deprecated
    public boolean setJSONAllowed(HttpServletRequest req, HttpServletResponse resp) {
        return hasOrganizationAdminPermission();
    }

    /**
     * Copies the request parameters into the account's free-form JSON data through
     * addRequestParameter; a JSON error gives 500.
     */
    public void setJSON(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Account account = getAccount(req);
        if (Objects.isNull(account)) {
            notFound(req, resp, "account");
            return;
        }
        logInfo("AccountsAPI#setJSON - called by [Account : " + getAccount().getDisplayName() + " @ "
                + req.getRemoteAddr() + "]");
        try {
            addRequestParameter(req, account);
            sendMessageWithStatus(req, resp, t(req, "api.data_updated"), StatusCode.OK);
        } catch (JSONException e) {
            sendMessageWithStatus(req, resp, t(req, "api.server_error"), StatusCode.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Organization admin rights are enough for this deprecated action.
     */
    @Deprecated
    public boolean removeJSONAllowed(HttpServletRequest req, HttpServletResponse resp) {
        return hasOrganizationAdminPermission();
    }

    /**
     * Removes from the account's JSON data every key that appears as a request parameter, except
     * action and id.
     */
    public void removeJSON(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Account account = getAccount(req);
        if (Objects.isNull(account)) {
            notFound(req, resp, "account");
            return;
        }
        logInfo("AccountsAPI#removeJSON - called by [Account : " + getAccount().getDisplayName() + " @ "
                + req.getRemoteAddr() + "]");
        removeRequestParameter(req, account);
        sendMessageWithStatus(req, resp, t(req, "api.data_updated"), StatusCode.OK);
    }

    /**
     * Without a resolvable target, or for one's own account, being logged in is enough. A named
     * other account needs server admin, or admin rights for that account's organization.
     */
    public boolean findAccountsAndGroupsAllowed(HttpServletRequest req, HttpServletResponse resp) {
        Account me = getAccount();
        if (Objects.isNull(me)) {
            return false;
        }
        if (me.isFederatedAccount()) {
            return false;
        }
        Account account = getAccount(req);
        if (Objects.nonNull(account) && !Objects.equals(me, account)) {
            if (hasServerAdminPermission()) {
                return true;
            }
            // The requested account must belong to an organization
            return me.isAdminOfAnyOrganization()
                    && Objects.nonNull(account) && account.isMemberOfOrganization()
                    && me.hasPermission(OrganizationAdminPermission.of(account.getOrganizationOID()));
        }
        return isLoggedIn();
    }

    /**
     * Feeds invite auto-completion. The query is escaped for the database, checked against the
     * configured minimum length, and matched against accounts (at most
     * MAX_RESULTS_AUTO_COMPLETE_ACCOUNTS) and groups. Results stream straight into the response as
     * {"ResultSet":{"Result":[...]}}: accounts with isGroup false, groups with isGroup true plus
     * counts. When auto-completion is off or the query is too short, the Result array is empty.
     */
    public void findAccountsAndGroups(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        RequestUtils.throttleRequest(req);
        Account me = getAccount();
        boolean searchAllowed = true;
        String orgOID = me.getOrganizationOID();
        boolean orgOnly = ConfigurationServerEntry.WEB_INVITE_AUTO_COMPLETE_ORG_ONLY_ENABLED
                .getValueBoolean(getController());
        boolean hideServerAdmins = ConfigurationServerEntry.SECURITY_PERMISSIONS_SERVER_ADMIN_FOLDER_ACCESS
                .getValueBoolean(getController());
        boolean hideOrgAdmins = ConfigurationServerEntry.SECURITY_PERMISSIONS_ORG_ADMIN_FOLDER_ACCESS
                .getValueBoolean(getController());
        String query = req.getParameter(QUERY);
        // Backslash-escapes % and _ so they match literally, and removes all spaces. For example,
        // "jo hn_" becomes "john\_".
        if (query != null) {
            // Escape wildcards of the database query
            query = query.replaceAll("%", "\\\\%").replaceAll("_", "\\\\_").replaceAll(" ", "");
        }
        logInfo("AccountsAPI#findAccountsAndGroups - called by [" + getAccount().getDisplayName() + " @ "
                + req.getRemoteAddr() + "] Username : " + me.getUsername() + ", ID : " + me.getOID());
        try {
            JSONWriter writer = new JSONWriter(resp.getWriter());
            writer.object().key("ResultSet").object().key("Result").array();
            boolean queryLongEnough = true;
            int minLength = ConfigurationServerEntry.WEB_INVITE_AUTO_COMPLETE_MINIMUM_INPUT_LENGTH
                    .getValueInt(getController());
            if (minLength > 0) {
                // The length check runs on the escaped query, so "a_" counts as three characters
                // ("a\_"). With minLength zero or below, any query passes, even a missing one.
                queryLongEnough = StringUtils.isNotBlank(query) && query.trim().length() >= minLength;
            }
            if (ConfigurationServerEntry.WEB_INVITE_AUTO_COMPLETE_ENABLED.getValueBoolean(getController())
                    && queryLongEnough) {
                // With org-only completion, a caller outside any organization cannot search unless
                // they are server admin.
                if (orgOnly && me.getOrganizationOID() == null) {
                    searchAllowed = false;
                }
                if (searchAllowed || me.hasPermission(AdminPermission.INSTANCE)) {
                    AccountFilterModel model = new AccountFilterModel();
                    if (StringUtils.isNotBlank(query)) {
                        model.setQueryname(query.trim());
                    }
                    model.setMaxResults(MAX_RESULTS_AUTO_COMPLETE_ACCOUNTS);
                    if (orgOnly && orgOID != null) {
                        model.setMemberOfOrganizationOID(orgOID);
                    }
                    for (Account account : getDAOProvider().getAccountDAO().findByFilter(model)) {
                        // The configuration can hide server admins and admins of their own
                        // organization from the suggestions.
                        if (account.hasPermission(AdminPermission.INSTANCE) && hideServerAdmins
                                || account.isAdminOfOwnOrganization() && hideOrgAdmins) {
                            continue;
                        }
                        writer.object();
                        // Names and addresses are escaped for HTML output with
                        // VelocityTools.escapeXSite; OIDs are written unchanged.
                        writer.key(USERNAME).value(VelocityTools.escapeXSite(account.getUsername()));
                        writer.key(EMAIL).value(VelocityTools.escapeXSite(account.getEmail()));
                        writer.key(DISPLAY_NAME).value(VelocityTools.escapeXSite(account.getDisplayName()));
                        writer.key(OID).value(account.getOID());
                        writer.key(IS_GROUP).value(false);
                        writer.endObject();
                    }
                    // Groups use the escaped query unchanged. They are limited to the caller's
                    // organization whenever the caller has one, whatever the org-only setting
                    // says.
                    GroupFilterModel groupFilterModel = new GroupFilterModel();
                    groupFilterModel.setQueryname(query);
                    if (orgOID != null) {
                        groupFilterModel.setMemberOfOrganizationOID(orgOID);
                    }
                    for (Group group : getDAOProvider().getGroupDAO().getGroups(groupFilterModel)) {
                        writer.object();
                        writer.key(USERNAME).value(VelocityTools.escapeXSite(group.getName()));
                        writer.key(DISPLAY_NAME).value(VelocityTools.escapeXSite(group.getDisplayName()));
                        writer.key(OID).value(group.getOID());
                        writer.key(IS_GROUP).value(true);
                        writer.key("nFolder").value(group.getFolders().size());
                        writer.key("nAccounts").value(group.getPermissions().size());
                        writer.key("nAdmins").value(group.getPermissions().size());
                        writer.endObject();
                    }
                }
            }
            writer.endArray();
            writer.endObject();
            writer.endObject();
        } catch (JSONException e) {
            throw new IOException(e);
        }
        resp.flushBuffer();
    }

    /**
     * Any logged-in caller may check whether a username exists.
     */
    public boolean existsAllowed(HttpServletRequest req, HttpServletResponse resp) {
        return isLoggedIn();
    }

    /**
     * Looks the value up first as a username and then as an email address, and answers {"exists":
     * true} or {"exists": false}. A blank username gives BAD_REQUEST. A JSON error is logged and
     * an empty object sent.
     */
    public void exists(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Account me = getAccount();
        String username = req.getParameter(USERNAME);
        if (StringUtils.isBlank(username)) {
            sendMessageWithStatus(req, resp, t(req, "api.missing_parameters"), StatusCode.BAD_REQUEST);
            return;
        }
        logInfo(String.format("AccountsAPI#exists - called by [Account : %s @ %s], Username : %s",
                me.getDisplayName(), req.getRemoteAddr(), username));
        Account account = getDAOProvider().getAccountDAO().findByUsername(username);
        if (account == null) {
            account = getDAOProvider().getAccountDAO().findByEmail(username);
        }
        JSONObject json = new JSONObject();
        try {
            json.put("exists", account != null);
        } catch (JSONException e) {
            logWarning("AccountsAPI#exists - Error building JSON response");
        }
        sendJSONObject(req, resp, json);
    }

    /**
     * For another account the getInfoAllowed rule applies. For one's own account: a caller who
     * administers some organization and is a member of one passes only with the admin permission
     * of their own organization. Otherwise only server admins pass.
     */
    public boolean getFoldersAllowed(HttpServletRequest req, HttpServletResponse resp) {
        Account me = getAccount();
        if (Objects.isNull(me)) {
            return false;
        }
        if (me.isFederatedAccount()) {
            return false;
        }
        Account account = getAccount(req);
        if (!Objects.equals(me, account)) {
            if (hasServerAdminPermission()) {
                return true;
            }
            // The requested account must belong to an organization
            return me.isAdminOfAnyOrganization()
                    && Objects.nonNull(account) && account.isMemberOfOrganization()
                    && me.hasPermission(OrganizationAdminPermission.of(account.getOrganizationOID()));
        }
        if (me.isAdminOfAnyOrganization() && account.isMemberOfOrganization()) {
            return me.hasPermission(OrganizationAdminPermission.of(account.getOrganizationOID()));
        }
        return hasServerAdminPermission();
    }

    /**
     * converter.getFolderPermissions lists the folders and permissions of the account. The flag
     * tells it whether the caller is server admin.
     */
    public void getFolders(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Account account = getAccount(req);
        if (Objects.isNull(account)) {
            notFound(req, resp, "account");
            return;
        }
        logAPI("AccountsAPI#getFolders - called by [Account %s @ %s] Account : %s", getAccount().getDisplayName(),
                req.getRemoteAddr(), account);
        try {
            sendResultSet(req, resp, converter.getFolderPermissions(account, hasServerAdminPermission()));
        } catch (JSONException e) {
            logAPI("Couldn't get folders for account %s", account);
            sendMessageWithStatus(req, resp, t(req, "api.server_error"), StatusCode.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Only the account itself may start two-factor setup, never an admin on another account's
     * behalf.
     */
    public boolean setup2faAllowed(HttpServletRequest req, HttpServletResponse resp) {
        Account me = getAccount();
        Account account = getAccount(req);
        return Objects.nonNull(me) && Objects.equals(me, account);
    }

    /**
     * Generates a fresh TOTP secret, an otpauth URI labelled with the display name and WEB_TITLE,
     * and a recovery phrase with its words joined by spaces, also returned hashed and salted. The
     * account is not changed here. toggle2fa stores the secret and the encoded phrase that the
     * client sends back with a valid code. A JSON error is logged, and the partly built object is
     * still sent.
     */
    public void setup2fa(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        Account account = getAccount(req);
        if (Objects.isNull(account)) {
            logInfo("Attempted MFA setup for a non-existent account.");
            notFound(req, resp, "account");
            return;
        }
        String secret = TwoFactorUtil.generateSecret();
        JSONObject json = new JSONObject();
        try {
            json.put("secret", secret);
            json.put("OtpAuthUrl", TwoFactorUtil.buildOtpAuthUri(secret, account.getDisplayName(),
                    ConfigurationServerEntry.WEB_TITLE.getValue(getController())));
            List<String> recoveryWords = TwoFactorUtil.generateRecoveryPhrase();
            String recoveryPhrase = String.join(" ", recoveryWords);
            String encodedRecoveryPhrase = LoginUtil.hashAndSalt(recoveryPhrase);
            // Three distinct word positions the user has to confirm
            int[] validationIndices = new SecureRandom().ints(0, recoveryWords.size()).distinct().limit(3L)
                    .sorted().toArray();
            // validationIndices are random word positions taken from a SecureRandom stream, kept
            // distinct, limited to three and sorted. With a twelve-word phrase the result could be
            // [1, 6, 10].
            json.put("recoveryPhrase", recoveryPhrase);
            json.put("validationIndices", validationIndices);
            json.put("encodedRecoveryPhrase", encodedRecoveryPhrase);
            logInfo(account.getUsername() + ": MFA setup successful");
        } catch (JSONException e) {
            logWarning(account.getUsername() + ": Error occurred when building JSON response during MFA setup");
        }
        sendJSONObject(req, resp, json);
    }

    /**
     * Only the account itself may switch two-factor authentication on or off.
     */
    public boolean toggle2faAllowed(HttpServletRequest req, HttpServletResponse resp) {
        Account me = getAccount();
        Account account = getAccount(req);
        return Objects.nonNull(me) && Objects.equals(me, account);
    }

    /**
     * tfaEnabled=true turns two-factor on. secret and encodedRecoveryPhrase must both be present,
     * and totp must equal the current code for that secret. Both values are then stored. Any other
     * value, including a missing one, turns it off and clears both fields.
     */
    public void toggle2fa(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Account account = getAccount(req);
        if (Objects.isNull(account)) {
            logInfo("Attempted MFA toggle for a non-existent account.");
            notFound(req, resp, "account");
            return;
        }
        if (Boolean.parseBoolean(req.getParameter("tfaEnabled"))) {
            String secret = req.getParameter("secret");
            String encodedRecoveryPhrase = req.getParameter("encodedRecoveryPhrase");
            if (StringUtils.isBlank(secret) || StringUtils.isBlank(encodedRecoveryPhrase)) {
                logInfo(account.getUsername() + ": MFA toggle failed. Missing secret or encoded recovery phrase.");
                sendMessageWithStatus(req, resp, t(req, ""), StatusCode.BAD_REQUEST);
                return;
            }
            if (!Objects.equals(req.getParameter("totp"), TwoFactorUtil.currentTotp(secret))) {
                logInfo(account.getUsername() + ": MFA toggle failed. TOTP verification failed.");
                sendMessageWithStatus(req, resp, t(req, ""), StatusCode.NOT_ACCEPTABLE);
                return;
            }
            account.setTwoFactorAuthenticationToken(secret);
            account.setEncodedRecoveryPhrase(encodedRecoveryPhrase);
            logInfo(account.getUsername() + ": MFA successfully enabled for Account.");
        } else {
            account.setTwoFactorAuthenticationToken(null);
            account.setEncodedRecoveryPhrase(null);
            logInfo(account.getUsername() + ": MFA successfully disabled for Account.");
        }
        getDAOProvider().getAccountDAO().store(account);
        sendMessageWithStatus(req, resp, t(req, "api.data_updated"), StatusCode.OK);
    }

    /**
     * Same rule as getInfoAllowed.
     */
    public boolean getGroupsAllowed(HttpServletRequest req, HttpServletResponse resp) {
        Account me = getAccount();
        if (Objects.isNull(me)) {
            return false;
        }
        if (me.isFederatedAccount()) {
            return false;
        }
        Account account = getAccount(req);
        if (!Objects.equals(me, account)) {
            if (hasServerAdminPermission()) {
                return true;
            }
            // The requested account must belong to an organization
            return me.isAdminOfAnyOrganization()
                    && Objects.nonNull(account) && account.isMemberOfOrganization()
                    && me.hasPermission(OrganizationAdminPermission.of(account.getOrganizationOID()));
        }
        return isLoggedIn();
    }

    /**
     * Lists the account's groups, each converted by GroupsAPIServlet.groupToJSON plus whether the
     * account administers it. A non-blank query keeps only groups whose name starts with it,
     * case-sensitively.
     */
    public void getGroups(HttpServletRequest req, HttpServletResponse resp)
            throws IOException {
        Account me = getAccount();
        Account account = getAccount(req);
        if (Objects.isNull(account)) {
            notFound(req, resp, "account");
            return;
        }
        logAPI("AccountsAPI#getGroups - called by [Account : %s @ %s]"
                + " Account : %s", me.getDisplayName(), req.getRemoteAddr(), account);

        String queryname = req.getParameter(QUERY);

        try {
            JSONArray json = new JSONArray();
            for (Group group : account.getGroups()) {
                if (StringUtils.isBlank(queryname)
                        || StringUtils.isNotBlank(queryname)
                        && null != queryname
                        && group.getName()
                        .startsWith(queryname)) {
                    JSONObject jsonOb = GroupsAPIServlet.groupToJSON(group);
                    jsonOb.put("isGroupAdmin", account.hasPermission(new GroupAdminPermission(group)));

                    json.put(jsonOb);
                }
            }

            sendResultSet(req, resp, json);
        } catch (JSONException e) {
            logAPI("Couldn't get groups for account %s", account);
            sendMessageWithStatus(req, resp, t(req, "api.server_error"),
                    StatusCode.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Same rule as getInfoAllowed.
     */
    public boolean getOrganizationsAllowed(HttpServletRequest req, HttpServletResponse resp) {
        Account me = getAccount();
        if (Objects.isNull(me)) {
            return false;
        }
        if (me.isFederatedAccount()) {
            return false;
        }
        Account account = getAccount(req);
        if (!Objects.equals(me, account)) {
            if (hasServerAdminPermission()) {
                return true;
            }
            // The requested account must belong to an organization
            return me.isAdminOfAnyOrganization()
                    && Objects.nonNull(account) && account.isMemberOfOrganization()
                    && me.hasPermission(OrganizationAdminPermission.of(account.getOrganizationOID()));
        }
        return isLoggedIn();
    }

    /**
     * Builds a filter from the account's organization admin permissions plus its membership,
     * optionally narrowed by name. Each organization found is returned through
     * OrganizationsAPIServlet.organizationToJSON with isMember, isOrgAdmin and hasReseller flags.
     */
    public void getOrganizations(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Account me = getAccount();
        Account account = getAccount(req);
        if (Objects.isNull(account)) {
            notFound(req, resp, "account");
            return;
        }
        logAPI("AccountsAPI#getOrganizations - called by [Account %s @ %s],"
                + " Account : %s", me.getDisplayName(),
                req.getRemoteAddr(), account);

        String queryname = req.getParameter(QUERY);

        
        OrganizationFilterModel orgFilterModel = new OrganizationFilterModel();
        if (StringUtils.isNotBlank(queryname)) {
            orgFilterModel.setName(queryname);
        }
        for (Permission permission : account.getPermissions()) {
            if (permission instanceof OrganizationAdminPermission) {
                String orgOID2 = ((OrganizationAdminPermission) permission).getOrganizationOID();
                orgFilterModel.addOrgOID(orgOID2);
            }
        }
        // The membership OID is added even when it is null, for accounts outside any organization.
        orgFilterModel.addOrgOID(account.getOrganizationOID());
        Collection<Organization> allOrganizations = getDAOProvider().getOrganizationDAO().findFiltered(orgFilterModel);
        
        try {
            JSONArray json = new JSONArray();
            for (Organization org : allOrganizations) {
                JSONObject jsonOb = OrganizationsAPIServlet.organizationToJSON(org,
                        getDAOProvider().getOrganizationDAO());

                jsonOb.put("isMember", org.getOID().equals(account.getOrganizationOID()));
                jsonOb.put("isOrgAdmin", account.hasPermission(new OrganizationAdminPermission(org.getOID())));
                jsonOb.put("hasReseller", hasReseller(org));
                json.put(jsonOb);
            }
            sendResultSet(req, resp, json);
        } catch (JSONException e) {
            logAPI("Couldn't get organizations for account %s", account);
            sendMessageWithStatus(req, resp, t(req, "api.server_error"),
                    StatusCode.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * True when any account returned by findAllByOrganization for this organization has it as its
     * organization OID.
     */
    private boolean hasReseller(Organization org) {
        Collection<Account> accountsbelongedToThis = getDAOProvider().getAccountDAO().findAllByOrganization(org);
        if (accountsbelongedToThis.stream().anyMatch(a -> org.getOID().equals(a.getOrganizationOID()))) {
            return true;
        }
        return false;
    }

    /**
     * Only for another account: this action never starts encryption of one's own folders.
     */
    public boolean encryptFoldersAllowed(HttpServletRequest req,
                                         HttpServletResponse resp) {
        Account me = getAccount();
        if (Objects.isNull(me)) {
            return false;
        }
        if (me.isFederatedAccount()) {
            return false;
        }
        Account account = getAccount(req);
        if (!Objects.equals(me, account)) {
            if (hasServerAdminPermission()) {
                return true;
            }
            // The requested account must belong to an organization
            return me.isAdminOfAnyOrganization()
                    && Objects.nonNull(account) && account.isMemberOfOrganization()
                    && me.hasPermission(OrganizationAdminPermission.of(account.getOrganizationOID()));
        }
        return false;
    }

    /**
     * Requires encrypted storage to be active, else METHOD_NOT_ALLOWED. Each folder charged to the
     * account is then encrypted in a background job bound to the caller's account, and OK is sent
     * at once. The cluster registry supplies the FolderService for each folder; a folder without a
     * service ends the job. The number of encrypted folders is only logged.
     */
    public void encryptFolders(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Account account = getAccount(req);
        if (Objects.isNull(account)) {
            notFound(req, resp, "account");
            return;
        }

        if (!EncryptedFileSystemUtils.isEncryptionActivated(getController())) {
            sendMessageWithStatus(req, resp, t(req, "api.accounts.migrate_to_encrypted_not_supported"), StatusCode.METHOD_NOT_ALLOWED);
            return;
        }

        Account me = getAccount();

        getController().getIOProvider().startIO(new AccountBoundRunnable(me, () -> {

            Collection<FolderInfo> foldersCharged = account.getFoldersCharged();
            int foldersConverted = 0;
            for (FolderInfo foInf : foldersCharged) {
                FolderService folderService = RemoteServiceRegistry.getFolderService(getController(), foInf);
                if (folderService != null) {
                    if (folderService.encrypt(foInf, account)) {
                        foldersConverted++;
                    }
                } else {
                    logSevere("Failed to get FolderService for encrypting folder " + foInf.getName() + " / account: " + account.getUsername());
                    return;
                }
            }
            if (foldersConverted > 0) {
                logInfo("Successfully encrypted " + foldersConverted + " folders for account " + account.getUsername());
            } else {
                logInfo("No folders for account " + account.getUsername() + " were found that could be encrypted.");
            }
        }));

        sendMessageWithStatus(req, resp, t(req, "api.accounts.migrate_to_encrypted", account.getUsername()), StatusCode.OK);
    }

    /**
     * Only server admins may rewrite storage paths.
     */
    public boolean correctStoragePathsAllowed(HttpServletRequest req, HttpServletResponse resp) {
        return hasServerAdminPermission();
    }

    /**
     * Runs within the request. For each folder charged to the account, the responsible
     * FolderService corrects its storage path. A folder without a service is logged and skipped,
     * and the reply is OK in any case.
     */
    public void correctStoragePaths(HttpServletRequest req, HttpServletResponse resp) throws IOException {

        Account account = getAccount(req);
        if (Objects.isNull(account)) {
            notFound(req, resp, "account");
            return;
        }

        Collection<FolderInfo> foldersCharged = account.getFoldersCharged();
        for (FolderInfo foInf : foldersCharged) {
            FolderService folderService = RemoteServiceRegistry.getFolderService(getController(), foInf);
            if (folderService != null) {
                folderService.correctStoragePath(foInf, account, true);
            } else {
                logSevere("Failed to get FolderService for correcting storage path of folder " + foInf.getName() + " / account: " + account.getUsername());
            }
        }

        sendMessageWithStatus(req, resp, t(req, "api.data_updated"), StatusCode.OK);
    }

    /**
     * Only server admins may restore deleted folders.
     */
    public boolean restoreAllFoldersAllowed(HttpServletRequest req, HttpServletResponse resp) {
        return hasServerAdminPermission();
    }

    /**
     * For each storage base path, looks inside the deleted-folders directory named by
     * FOLDER_BASEDIR_DELETED_DIR for a directory named after the username, with invalid filename
     * characters removed. Each one found is restored and removed afterwards once empty. Base paths
     * without such a directory are skipped.
     */
    public void restoreAllFolders(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Account accessedAccount = getAccount(req);
        if (Objects.isNull(accessedAccount)) {
            notFound(req, resp, "account");
            return;
        }
        List<StoragePath> basePaths = getDAOProvider().getServerMaintenance().findAll();
        for (StoragePath basePath : basePaths) {
            Path storagePathObj = basePath.getPathObject();
            String deletedDirName = ConfigurationEntry.FOLDER_BASEDIR_DELETED_DIR.getValue(getController());
            Path deleteDir = storagePathObj.resolve(deletedDirName);
            String username = PathUtils.removeInvalidFilenameChars(accessedAccount.getUsername());
            Path deletedAccountDir = deleteDir.resolve(username);

            if (Files.notExists(deletedAccountDir)) {
                continue;
            }

            // Synchronizes on the interned OID string. Two restores of the same account in this
            // JVM run one after the other, while different accounts can restore in parallel.
            synchronized (accessedAccount.getOID().intern()) {
                restoreAllFolders(accessedAccount, deletedAccountDir);
            }

            if (PathUtils.isEmptyDir(deletedAccountDir)) {
                PathUtils.recursiveDelete(deletedAccountDir);
            }
        }

        sendMessageWithStatus(req, resp, t(req, "api.data_updated"), StatusCode.OK);
    }

    /**
     * Restores each subdirectory of basedir as a folder. A subdirectory needs the system metadata
     * subdirectory and a loadable FolderStatistic file, which supplies the FolderInfo, plus a
     * database file unless it holds no user files. It is copied to a location derived from the
     * account, the folder and its encryption suffix. After the database is adjusted, the folder is
     * created in the repository, given the account as owner if it has no permissions at all, and
     * the source is deleted.
     */
    private boolean restoreAllFolders(Account account, Path basedir) {
        if (Files.notExists(basedir)) {
            logWarning(basedir + ": Skipping. Basedir for account not found");
            return false;
        }

        try (DirectoryStream<Path> dirStream = Files.newDirectoryStream(basedir, Files::isDirectory)) {

            for (Path p : dirStream) {
                try {
                    Path metadataDir = p.resolve(Constants.POWERFOLDER_SYSTEM_SUBDIR);
                    if (Files.notExists(metadataDir)) {
                        logWarning(p + ": Skipping. No metadata dir found. Missing: " + metadataDir);
                        continue;
                    }

                    Path folderStatisticDataFile = metadataDir.resolve("FolderStatistic");
                    if (Files.notExists(folderStatisticDataFile)) {
                        logWarning(metadataDir + ": Skipping. No FolderStatistic file found. Missing: " + folderStatisticDataFile);
                        continue;
                    }
                    FolderStatisticInfo folderStatisticInfo = FolderStatisticInfo.load(folderStatisticDataFile);
                    if (folderStatisticInfo == null) {
                        logWarning(folderStatisticDataFile + ": Skipping. FolderStatistic could not be loaded");
                        continue;
                    }

                    FolderInfo folderInfo = folderStatisticInfo.getFolder();

                    Path scanCacheFile = metadataDir.resolve(Constants.DB_FILENAME);
                    if (Files.notExists(scanCacheFile)) {
                        if (!isEmptyRecycledFolder(p)) {
                            logWarning(folderInfo + ": Skipping. Files found but no database: " + scanCacheFile);
                            continue;
                        }
                    }

                    // Reconstruct files
                    boolean encrypted = EncryptedFileSystemUtils.endsWithEncryptionSuffix(p);
                    Path newFolderLocation = ServerFolderService.createEncryptableFolderDir(getController(), account, folderInfo, encrypted);

                    // An existing target holding only metadata is deleted first so the copy starts
                    // clean; a target with user files makes this folder be skipped.
                    if (Files.exists(newFolderLocation)) {
                        if (!isEmptyRecycledFolder(newFolderLocation)) {
                            logWarning(folderInfo + ": Skipping. Target path not empty: " + newFolderLocation);
                            continue;
                        } else {
                            PathUtils.recursiveDelete(newFolderLocation);
                        }
                    }

                    logInfo("Starting to restore " + p + " to " + newFolderLocation);
                    PathUtils.recursiveCopy(p, newFolderLocation);

                    // Create the folder, e.g. on database
                    FolderSettings settings = new FolderSettings(newFolderLocation,
                            SyncProfile.getDefault(getController()),
                            ConfigurationEntry.DEFAULT_ARCHIVE_VERSIONS.getValueInt(getController()));

                    // Only a successful database rewrite registers the folder and deletes the
                    // source. Otherwise the copy stays at the new location and the source stays in
                    // the deleted area.
                    if (updateFolderDBAndFiles(newFolderLocation)) {
                        getController().getFolderRepository().createFolder(folderInfo, settings);
                        logInfo(folderInfo + ": Restored to " + newFolderLocation);

                        // Create permissions if no exists
                        Collection<FolderPermission> permissions = securityService.getFolderPermissions(folderInfo).values();
                        if (permissions.isEmpty()) {
                            securityService.setFolderPermission(account.createInfo(), folderInfo, FolderPermission.owner(folderInfo));
                        }

                        // Delete old files
                        PathUtils.recursiveDelete(p);
                    }

                } catch (IOException e) {
                    // An IOException on one folder ends the whole restore with false; later
                    // folders stay in the deleted area.
                    logWarning("Failed to restore folder at " + p + ". " + e, e);
                    return false;
                }
            }

            return true;

        } catch (IOException e) {
            logWarning("Failed to restore all folders at " + basedir + ". " + e, e);
            return false;
        }
    }

    /**
     * Hands PathUtils.isEmptyDir a filter that returns false for paths containing the system
     * subdirectory name and for names starting with "Members", and true for everything else.
     */
    private boolean isEmptyRecycledFolder(Path p) {
        return PathUtils.isEmptyDir(p, candidate -> {

                    if (candidate.toString().contains(Constants.POWERFOLDER_SYSTEM_SUBDIR)) {
                        return false;
                    }

                    Path fileName = candidate.getFileName();
                    if (fileName.getFileName().toString().startsWith("Members")) {
                        return false;
                    }

                    return true;
                }
        );
    }

    /**
     * Rewrites the serialized folder database in place. It is read in order: FileInfo array,
     * MemberInfo array, ignore list (discarded), last scan date; the last two may be missing. Each
     * non-deleted file gets its version raised by 2 and its disk modification time set from the
     * record; size mismatches and missing files are only logged. The file is written back with an
     * empty ignore list and the old scan date, or the current time. A missing database is
     * acceptable only for an empty folder.
     */
    private boolean updateFolderDBAndFiles(Path newFolderLocation) {
        FileInfo[] files;
        MemberInfo[] members;
        Object lastScan = null;
        Path metadataDir = newFolderLocation.resolve(Constants.POWERFOLDER_SYSTEM_SUBDIR);
        Path databaseFile = metadataDir.resolve(Constants.DB_FILENAME);
        if (Files.notExists(databaseFile)) {
            if (isEmptyRecycledFolder(newFolderLocation)) {
                return true;
            }
            logWarning(this + ": Database file not found: "
                    + databaseFile.toAbsolutePath());
            return false;
        }
        // Read database
        try (ObjectInputStream oin = new ObjectInputStream(new BufferedInputStream(Files.newInputStream(databaseFile)))) {
            // 1) File array
            Object object = oin.readObject();
            // The cast assumes the first object is a FileInfo array; any mismatch lands in the
            // outer catch and returns false.
            files = (FileInfo[]) object;
            for (FileInfo file : files) {
                if (!file.isDeleted()) {
                    file.increaseVersion(2);

                    Path filePath = newFolderLocation.resolve(file.getRelativeName());
                    if (Files.exists(filePath)) {
                        if (Files.isRegularFile(filePath) && Files.size(filePath) != file.getSize()) {
                            logWarning(filePath + ": Size mismatch. on disk: " + Files.size(filePath)
                                    + ". " + file.toDetailString());
                        }
                        Files.setLastModifiedTime(filePath, FileTime.fromMillis(file.getModifiedDate().getTime()));
                    } else {
                        logWarning(filePath + ": Does not exists on disk. " + file.toDetailString());
                    }

                    logInfo("Restoring: " + file.toDetailString());
                }
            }

            // 2) Members
            object = oin.readObject();
            members = (MemberInfo[]) object;
            // 3) Ignore list, discarded
            try {
                // End of stream here means a database without an ignore list. Other read errors
                // are logged and reading continues with the scan date.
                oin.readObject();
            } catch (EOFException ee) {
                logFiner("No ignore list");
            } catch (Exception e) {
                logSevere("read ignore error: " + this + e.getMessage(), e);
            } catch (OutOfMemoryError oome) {
                logWarning("Read ignore error: " + this + " on " + databaseFile + ": " + oome.getMessage());
            }

            // 4) last scan date
            try {
                object = oin.readObject();
                lastScan = object;
            } catch (EOFException ee) {
                logFine("No last scan date");
            } catch (Exception e) {
                logSevere("read ignore error: " + this + e.getMessage(), e);
            }

            logFine("Loaded folder database (" + files.length
                    + " files) from " + databaseFile.toAbsolutePath());
        } catch (Exception e) {
            logWarning(this + ": Unable to read database file: "
                    + databaseFile.toAbsolutePath() + ". " + e);
            logFiner(e);
            return false;
        }

        // Re-save database
        try (ObjectOutputStream oos = new ObjectOutputStream(Files.newOutputStream(databaseFile))) {
            // base data
            oos.writeObject(files);
            // Written in the order the reader above expects: files, members, an empty ignore list,
            // then the scan date.
            oos.writeObject(members);
            // empty ignore list
            oos.writeObject(new ArrayList<FileInfo>());

            if (lastScan == null) {
                if (isFiner()) {
                    logFiner("write default time: " + new Date());
                }
                oos.writeObject(new Date());
            } else {
                if (isFiner()) {
                    logFiner("write lastScan: " + lastScan);
                }
                oos.writeObject(lastScan);
            }
        } catch (Exception e) {
            logWarning(this + ": Unable to write database file: "
                    + databaseFile.toAbsolutePath() + ". " + e);
            logFiner(e);
            return false;
        }

        logInfo(databaseFile + ": Adjusted database and file modification dates");
        return true;
    }


    /**
     * Server admins only, and never a federated caller.
     */
    public boolean syncLDAPAllowed(HttpServletRequest req, HttpServletResponse resp) {
        Account me = getAccount();
        if (Objects.nonNull(me) && me.isFederatedAccount()) {
            return false;
        }
        return hasServerAdminPermission();
    }

    /**
     * Re-reads the account from the directory using its username and stored DN, and the returned
     * account is stored as it is. A null result means the lookup failed; then nothing is stored
     * and an error is sent.
     */
    public void syncLDAP(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Account account = getAccount(req);
        if (Objects.isNull(account)) {
            notFound(req, resp, "account");
            return;
        }

        String username = account.getUsername();
        String ldapDN = account.getLdapDN();

        Account updatedAccount = new LdapAccountSynchronizer(getController()).authenticateViaLdap(username, ldapDN);
        if (updatedAccount == null) {
            sendError(req, resp, t(req, "api.accounts.sync_ldap.fail"));
            return;
        }
        getDAOProvider().getAccountDAO().store(updatedAccount);

        sendMessageWithStatus(req, resp, t(req, "api.data_updated"), StatusCode.OK);
    }

    /**
     * Only server admins may run the federation merge for an account.
     */
    public boolean mergeAccountInFederationAllowed(HttpServletRequest req, HttpServletResponse resp) {
        return hasServerAdminPermission();
    }

    /**
     * FederationMergeTask decides whether the account qualifies. If it does, the merge is applied
     * and OK sent; otherwise the reply is NOT_MODIFIED with the generic server error text.
     */
    public void mergeAccountInFederation(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Account oldAccount = getAccount(req);
        if (Objects.isNull(oldAccount)) {
            notFound(req, resp, "account");
            return;
        }
        FederationMergeTask baseManager = FederationMergeTask.create(getController());
        if (baseManager.isConditionMet(oldAccount)) {
            baseManager.applyCondition(oldAccount);
            sendMessageWithStatus(req, resp, t(req, "api.data_updated"), StatusCode.OK);
        } else {
            sendMessageWithStatus(req, resp, t(req, "api.server_error"), StatusCode.NOT_MODIFIED);
        }
    }


    /**
     * Server admins, or admins of the target's organization, may set its activation date; an
     * unknown target is refused.
     */
    public boolean setActivationDateAllowed(HttpServletRequest req, HttpServletResponse resp) {
        Account me = getAccount();
        if (Objects.nonNull(me) && me.isFederatedAccount()) {
            return false;
        }
        Account account = getAccount(req);
        boolean isOrgAdmin = (account != null) && (account.isMemberOfOrganization() && me.hasPermission(OrganizationAdminPermission.of(account.getOrganizationOID())));
        return Objects.nonNull(account) && (isOrgAdmin || hasServerAdminPermission());
    }

    /**
     * A blank date means now. Otherwise the value must parse with the pattern dd.MM.yyyy, which
     * gives midnight in the server's default time zone, else BAD_REQUEST. A dated note is added to
     * the account before it is stored.
     */
    public void setActivationDate(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Account account = getAccount(req);
        if (Objects.isNull(account)) {
            notFound(req, resp, "account");
            return;
        }
        String date = req.getParameter("date");

        Date activationDate = null;
        if (StringUtils.isBlank(date)) {
            activationDate = new Date();
        }
        else {
            try {
                SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
                activationDate = df.parse(date);
            }
            catch (ParseException e) {
                sendMessageWithStatus(req, resp, t(req, "api.illegal_characters"), StatusCode.BAD_REQUEST);
                return;
            }
        }

        account.setActivationDate(activationDate);
        account.addNotesWithDate("Activation date set by API");
        getDAOProvider().getAccountDAO().store(account);
        sendMessageWithStatus(req, resp, t(req, "api.data_updated"), StatusCode.OK);
    }


    /**
     * Only server admins may activate every account at once.
     */
    public boolean setActivationDateAllAllowed(HttpServletRequest req, HttpServletResponse resp) {
        return hasServerAdminPermission();
    }

    /**
     * Same parsing as setActivationDate, applied to every account from findAll, each with its own
     * note and store, so a failure part way leaves earlier accounts updated. A parse error goes
     * through sendError instead of BAD_REQUEST.
     */
    public void setActivationDateAll(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String date = req.getParameter("date");

        Date activationDate;
        if (StringUtils.isBlank(date)) {
            activationDate = new Date();
        }
        else {
            try {
                SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
                activationDate = df.parse(date);
            }
            catch (ParseException e) {
                sendError(req, resp, t(req, "api.accounts.set_activation_date.error"));
                return;
            }
        }

        Collection<Account> all = getDAOProvider().getAccountDAO().findAll();
        for (Account account : all) {
            account.setActivationDate(activationDate);
            account.addNotesWithDate("Activation date set by API");
            getDAOProvider().getAccountDAO().store(account);
        }

        sendMessageWithStatus(req, resp, t(req, "api.data_updated"), StatusCode.OK);
    }


    /**
     * Server admins and organization admins may import; federated callers never.
     */
    public boolean importAccountCSVAllowed(HttpServletRequest req, HttpServletResponse resp) {
        Account me = getAccount();
        if (Objects.isNull(me) || me.isFederatedAccount()) {
            return false;
        }
        return hasServerAdminPermission() || me.isAdminOfAnyOrganization();
    }

    /**
     * Imports accounts from uploaded files whose names end in "csv". Each row after the header
     * holds username, first name, surname, organization name, storage in GB and up to three custom
     * fields. Existing accounts are found by the username as an email address; others are created.
     * The target organization depends on the caller's role. If a row fails, an error CSV comes
     * back as an attachment with BAD_REQUEST; otherwise CREATED. Upload or IO errors and rows with
     * fewer than five columns are only logged.
     */
    public void importAccountCSV(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // A request that is not multipart is refused unless the caller holds both the server admin
        // permission and an organization admin role; multipart requests go on.
        if (!ServletFileUpload.isMultipartContent(req) &&
                (!getAccount().hasPermission(AdminPermission.INSTANCE)
                        || !getAccount().isAdminOfAnyOrganization())) {
            sendError(req, resp, t(req, "groupsapi.permission_denied", getAccount().getUsername()),
                    HttpServletResponse.SC_FORBIDDEN);
            return;
        }

        // Create ServletFileUpload and set its DiskFileItemFactory
        DiskFileItemFactory factory = new DiskFileItemFactory();
        ServletFileUpload upload = new ServletFileUpload(factory);
        String fileName = null;
        List<String[]> failedUsers = new ArrayList<>();
        try {
            // Parse the request
            List<FileItem> items = RequestUtils.getFileItems(upload.parseRequest(req));
            Iterator<FileItem> it = items.iterator();

            AccountDAO accountDao = getDAOProvider().getAccountDAO();
            OrganizationDAO orgDao = getDAOProvider().getOrganizationDAO();
            Translator translator = getTranslator(req);
            while (it.hasNext()) {
                FileItem item = it.next();
                fileName = item.getName();
                if (fileName.endsWith("csv")) {
                    // Parse the CVS file
                    CSVReader reader = new CSVReader(
                            new InputStreamReader(item.getInputStream(),
                                    "UTF-8"), ',', '"', 1);
                    // The reader above splits on commas, honours double quotes and skips the
                    // header line; readAll loads the remaining rows into memory at once.
                    List<String[]> lines = reader.readAll();


                    // Verify
                    int failed = 0;
                    // CSV file contains following fields:
                    // username, first name, surname, organizationName, storage, tempField1, tempField2, tempField3

                    for (String[] line : lines) {
                        String username = line[0];
                        String firstname = line[1];
                        String surname = line[2];
                        String organizationName = line[3];
                        String storage = line[4];

                        String temp1 = line.length > 5 ? line[5] : null;
                        String temp2 = line.length > 6 ? line[6] : null;
                        String temp3 = line.length > 7 ? line[7] : null;

                        boolean isValidUsername = LoginUtil.isValidUsername(getController(), username);
                        Account a = accountDao.findByEmail(username);
                        if (!isValidUsername) {
                            String msg = translator.get("account.import.error.invalid.email");
                            failedUsers.add(new String[] { username, msg });
                            logWarning("Importing account " + username + " failed. " + msg);
                            failed++;
                        }
                        else {
                            // It's ok to modify an existing account
                            if (a == null) {
                                // Create a new Account
                                a = AccountFactory.createAccountWithDefaults(getController());
                                // New accounts are active at once and get auto-renewal for 999
                                // devices with no end date and the pro flag set, as in store.
                                a.setActivationDate(new Date());
                                a.setAutoRenew(999, null, true);
                            }

                            // User has to check permission of this organizationID
                            String organizationID = null;
                            // Plain organization admins: a named organization must exist and must
                            // be one they administer. With no name, the account goes to the
                            // caller's own organization, which the caller must administer. Each
                            // failure is recorded and that row skipped.
                            if (!getAccount().hasPermission(AdminPermission.INSTANCE) &&
                                    !getAccount().hasPermission(OrganizationCreatePermission.INSTANCE)) {
                                if (getAccount().isAdminOfAnyOrganization()) {
                                    // check permission
                                    if (StringUtils.isNotBlank(organizationName)) {
                                        Organization org = orgDao.findByName(organizationName);
                                        if (org == null) {
                                            String msg = translator.get("account.import.error.organization.not.found", organizationName);
                                            failedUsers.add(new String[] { username, msg });
                                            logWarning("Failed to import user " + username + ". " + msg);
                                            failed++;
                                            continue;
                                        }
                                        if (!getAccount().hasPermission(OrganizationAdminPermission.
                                                of(org.getOID()))) {
                                            String msg = translator.get("account.import.error.organization.permission", organizationName);
                                            failedUsers.add(new String[] { username, msg });
                                            logWarning("Failed to import user " + username + ". " + msg);
                                            failed++;
                                            continue;
                                        }
                                        organizationID = org.getOID();
                                    } else {
                                        if (!getAccount().isAdminOfOwnOrganization()) {
                                            String msg = translator.get("account.import.error.organization.not.main");
                                            failedUsers.add(new String[] { username, msg });
                                            logWarning("Failed to import user " + username + ". " + msg);
                                            failed++;
                                            continue;
                                        }
                                        organizationID = getAccount().getOrganizationOID();
                                    }
                                }
                            } else {
                                // SuperAdmin can assign an organization that
                                // he is not admin of himself.
                                if (StringUtils.isNotBlank(organizationName)) {
                                    // Server admins and organization creators may name any
                                    // organization. An unknown name is reported in the error list,
                                    // but the account is still imported without organization, and
                                    // the row does not count as failed.
                                    Organization org = orgDao.findByName(organizationName);
                                    if (org != null) {
                                        organizationID = org.getOID();
                                    }
                                    else {
                                        String msg = translator.get("account.import.error.organization.not.found.import.ok", organizationName);
                                        failedUsers.add(new String[] { username, msg });
                                        logWarning(msg);
                                    }
                                }
                            }

                            // Checked if operations are allowed
                            if (!hasPermissionToChangeOrganization(a, organizationID)) {
                                // A refused organization change stops the whole import with
                                // FORBIDDEN; rows stored before stay stored.
                                sendMessageWithStatus(req, resp, t(req, "api.permission_denied"), StatusCode.FORBIDDEN);
                                return;
                            }

                            a.setUsername(username);
                            if (firstname != null && !firstname.equals("")) {
                                a.setFirstname(firstname);
                            }
                            if (surname != null && !surname.equals("")) {
                                a.setSurname(surname);
                            }
                            if (organizationID != null) {
                                a.setOrganizationOID(organizationID);
                            }
                            if (storage != null && !storage.equals("")) {
                                // Storage is given in whole gigabytes and parsed with
                                // Integer.parseInt.
                                a.getOSSubscription().setStorageSizeGB(Integer.parseInt(storage));
                            }
                            if (temp1 != null && !temp1.equals("")) {
                                a.setCustom1(temp1);
                            }
                            if (temp2 != null && !temp2.equals("")) {
                                a.setCustom2(temp2);
                            }
                            if (temp3 != null && !temp3.equals("")) {
                                a.setCustom3(temp3);
                            }

                            accountDao.store(a);
                        }
                    }

                    // Rows are counted as failed only through the checks above. The error file
                    // import_errors.csv is written in the process working directory and then
                    // streamed back as an attachment with that name.
                    if (failed > 0) {
                        logWarning("Imported " + (lines.size() - failed) + "/" + lines.size() + " accounts " +
                                "from file '" + fileName + "'.");

                        String fileName2 = "import_errors.csv";
                        File file = new File(fileName2);
                        CSVWriter writer = null;
                        try {
                            writer = new CSVWriter(new FileWriter(file));
                            String[] header = new String[]{
                                    translator.get("account.import.err.csv.header.username"),
                                    translator.get("account.import.err.csv.header.reason") };
                                writer.writeNext(header);
                                for (String[] x : failedUsers) {
                                    writer.writeNext(x);
                                }
                        } finally {
                            if (writer != null) {
                                writer.close();
                            }
                        }

                        resp.setContentType("text/csv");
                        resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                        resp.setHeader("Content-Disposition",
                                "attachment; filename=\"" + fileName2 + "\"");

                        try (InputStream inputStream = new FileInputStream(file)) {
                            IOUtils.copy(inputStream, resp.getOutputStream());
                            resp.flushBuffer();
                        }
                    }
                    else {
                        logInfo("Successfully imported " + lines.size() + "/" + lines.size() + " accounts " +
                                "from file '" + fileName + "'.");
                        sendMessageWithStatus(req, resp, t(req, "api.data_created"), StatusCode.CREATED);
                    }

                    reader.close();
                }
            }
        } catch (FileUploadException | IOException e) {
            logSevere("Failed to import account CSV file '" + fileName + "'." + e, e);
        } catch (ArrayIndexOutOfBoundsException e) {
            logSevere("Failed to import account CSV file '" + fileName + "'. " +
                    "Invalid CSV format. Check lines for correct number of delimiters." + e);
        }
    }

    /**
     * Any logged-in caller may change their own password.
     */
    public boolean changePasswordAllowed(HttpServletRequest req, HttpServletResponse resp) {
        return isLoggedIn();
    }

    /**
     * The caller must give the correct old password and a new one meeting the password policy. On
     * success the new password is stored salted, every token of the account is deleted, and every
     * registered device is removed and its node shut down, ending existing sessions and device
     * connections. A missing or wrong old password gives BAD_REQUEST; a policy mismatch gives
     * NOT_ACCEPTABLE.
     */
    public void changePassword(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Account me = getAccount();
        String oldPassword = req.getParameter("oldPassword");
        String newPassword = req.getParameter("newPassword");

        if (oldPassword != null && me.passwordMatches(Util.toCharArray(oldPassword))) {
            if (!LoginUtil.satisfiesUnixPolicy(newPassword)) {
                sendMessageWithStatus(req, resp, t(req,
                        "api.accounts.password_policy_mismatch"),
                        StatusCode.NOT_ACCEPTABLE);
                return;
            }
            me.setPasswordSalted(newPassword);
            getDAOProvider().getAccountDAO().store(me);

            getDAOProvider().getTokenDAO().deleteByAccount(me.getOID());
            for (MemberInfo memberInfo : me.getDevices()) {
                getDAOProvider().getMemberInfoDAO().delete(memberInfo);
                memberInfo.getNode(getController(), true).shutdown();
            }

            logInfo(MessageFormat.format("AccountsAPI#changePassword - called by [Account : {0} @ {1}]",
                    me.getDisplayName(), req.getRemoteAddr()));

            sendMessageWithStatus(req, resp, t(req, "api.data_updated"), StatusCode.OK);
        }
        else {
            sendMessageWithStatus(req, resp, t(req, "api.missing_parameters"), StatusCode.BAD_REQUEST);
        }
    }

    /**
     * Server admins pass. For an existing target, the caller must hold the admin permission of its
     * organization. For a new account, any organization admin passes, and store itself then
     * decides the organization.
     */
    public boolean storeAllowed(HttpServletRequest req, HttpServletResponse resp) {
        Account me = getAccount();
        if (Objects.nonNull(me) && me.isFederatedAccount()) {
            return false;
        }
        if (hasServerAdminPermission()) {
            return true;
        }
        Account account = getAccount(req);
        if (Objects.nonNull(account)) {
            return me.hasPermission(OrganizationAdminPermission.of(account.getOrganizationOID()));
        } else {
            /*
             * If Account is not found, we pass this check, since we don't know which
             * organization this account will belong to. But this is still protected
             * at store() function by checking organization oid.
             */
            return hasOrganizationAdminPermission();
        }
    }

    /**
     * Creates an account when none resolves from the request, otherwise updates the resolved one;
     * absent parameters leave fields unchanged. First the username, organization, password policy,
     * server and device count are checked; a new account is created; the fields are applied and
     * stored within quota limits. Then a password change ends sessions, the reply carries the ID,
     * the activation mail goes out in the background, and the federation is notified. Login
     * processing reruns after a storage increase, and auto-configuration runs.
     */
    public void store(HttpServletRequest req, HttpServletResponse resp)
            throws IOException {
        Account me = getAccount();

        Account account = getAccount(req);
        String username = req.getParameter(USERNAME);
        if (StringUtils.isNotBlank(username)) {
            // Usernames are kept lower-case and trimmed. A username sent without an id parameter
            // that already exists is refused with CONFLICT.
            username = username.toLowerCase().trim();

            String id = req.getParameter(ACCOUNT_ID);

            if (StringUtils.isBlank(id) && accountDao.findByUsername(username) != null) {
                sendMessageWithStatus(req, resp, t(req, "api.already_exists"),
                        StatusCode.CONFLICT);
                return;
            }
        }

        String orgID = null;
        // The organizationID parameter counts only for server admins or admins of that
        // organization. Otherwise the caller's own organization is used.
        boolean isOrgAdmin = req.getParameter(ORGANIZATION_ID) != null &&
                me.hasPermission(OrganizationAdminPermission.of(req.getParameter(ORGANIZATION_ID)));
        if (me.hasPermission(AdminPermission.INSTANCE) || isOrgAdmin) {
            orgID = req.getParameter(ORGANIZATION_ID);
        }
        if (orgID == null) {
            orgID = me.getOrganizationOID();
        }

        String password = req.getParameter("password");

        // Only a present password parameter is checked against the policy; without one, the
        // password stays as it is.
        if (null != password && !LoginUtil.satisfiesUnixPolicy(password)) {
            sendMessageWithStatus(req, resp, t(req, "api.accounts.password_policy_mismatch"),
                    StatusCode.NOT_ACCEPTABLE);
            return;
        }

        String notes = req.getParameter(NOTES);
        String language = req.getParameter(LANGUAGE);

        String basePath = req.getParameter(BASE_PATH);

        String custom1 = req.getParameter("custom1");
        String custom2 = req.getParameter("custom2");
        String custom3 = req.getParameter("custom3");
        String serverID = req.getParameter("serverID");
        String emailsParam = req.getParameter(EMAILS);
        String[] emails = null;
        // emails is one comma-separated string. When it is given, it replaces every existing
        // address.
        if (emailsParam != null) {
            emails = emailsParam.split(",");
        }

        String firstname = req.getParameter("firstname");
        String surname = req.getParameter("surname");
        String telephone = req.getParameter("telephone");
        String ldapDN = req.getParameter("ldapDN");
        String shibbolethPersistentID = req.getParameter("shibbolethPersistentID");

        logAPI("AccountsAPI#store - called by [Account : %s @ %s]"
                +
                " Username : %s, Firstname : %s, Lastname : %s, Telephone : %s, LDAP DN : %s, Shib PID : %s, Server : %s, Org ID : %s",
                me.getDisplayName(),
                req.getRemoteAddr(), username, firstname, surname, telephone,
                ldapDN, shibbolethPersistentID, serverID, orgID);

        ServerInfo server;
        boolean serverStatic;

        // Without serverID, or with "dynamic", the cluster picks the node for new accounts and the
        // assignment is not static. A named server is looked up by ID and pinned.
        if (StringUtils.isBlank(serverID) || "dynamic".equalsIgnoreCase(serverID)) {
            // Let the cluster choose the server
            ClusterService cs = getService(ClusterService.class);
            server = cs.getNodeForNewAccounts(null);
            serverStatic = false;
        }
        else {
            // Get server definition from param
            server = getDAOProvider().getServerDAO().findByID(serverID);
            serverStatic = true;
        }

        if (server == null) {
            sendMessageWithStatus(req, resp, t(req, "api.server_not_found"), StatusCode.NOT_FOUND);
            return;
        }

        // The device count defaults to 999. devicesAllowed takes precedence over licenseDevices,
        // and a value that is not a number gives BAD_REQUEST.
        int licenseDevices = 999;

        String licenseDevicesStr = req.getParameter("devicesAllowed");
        if (StringUtils.isBlank(licenseDevicesStr)) {
            licenseDevicesStr = req.getParameter("licenseDevices");
        }

        if (StringUtils.isNotBlank(licenseDevicesStr)) {
            try {
                licenseDevices = Integer.valueOf(licenseDevicesStr);
            }
            catch (Exception e) {
                sendMessageWithStatus(
                        req,
                        resp,
                        t(
                                req,
                                "api.accounts.store_unable_to_parse_lisence_devices",
                                licenseDevicesStr, e.toString()),
                        StatusCode.BAD_REQUEST);
                return;
            }
        }

        boolean newAccount = account == null;

        if (newAccount) {
            if (StringUtils.isBlank(username)) {
                sendMessageWithStatus(req, resp, t(req,
                        "api.missing_parameters"),
                        StatusCode.BAD_REQUEST);
                return;
            }

            String id = req.getParameter(ACCOUNT_ID);

            if (null == id && null != getDAOProvider().getAccountDAO().findByUsername(username)) {
                sendMessageWithStatus(req, resp, t(req, "api.already_exists"), StatusCode.CONFLICT);
                return;
            }
            // New accounts get language defaults from the factory. initAccount sets the dates,
            // server, storage and validity from the registration settings.
            account = AccountFactory.createAccountWithLanguage(getController());
            initAccount(username, account, server);
        }

        // Checked if operations are allowed
        if (null != orgID) {
            // Any organization assignment, even to the caller's own organization, must pass
            // hasPermissionToChangeOrganization for this account first.
            if (!hasPermissionToChangeOrganization(account, orgID)) {
                sendMessageWithStatus(req, resp, t(req, "api.permission_denied"), StatusCode.FORBIDDEN);
                return;
            }
            account.setOrganizationOID(orgID);
        }

        if (StringUtils.isNotBlank(username)) {
            account.setUsername(username);
        }
        
        // Federated accounts keep their server assignment; only local accounts are moved to the
        // chosen server.
        if (!account.isFederatedAccount()) {
            account.setServer(server);
            account.setServerStatic(serverStatic);
        }

        boolean changedPassword = false;
        // Only a password that differs from the current one counts as a change. changedPassword
        // later removes the account's tokens and devices.
        if (StringUtils.isNotBlank(password)
                && !account.passwordMatches(password.toCharArray())) {
            account.setPasswordSalted(password);
            changedPassword = true;
        }
        if (Objects.nonNull(notes)) {
            account.setNotes(notes);
        }
        if (custom1 != null) {
            account.setCustom1(custom1);
        }

        if (custom2 != null) {
            account.setCustom2(custom2);
        }

        if (custom3 != null) {
            account.setCustom3(custom3);
        }

        if (emails != null) {
            // Clear existing emails
            for (String email : account.getEmails()) {
                account.removeEmail(email);
            }

            for (String email : emails) {
                account.addEmail(email);
            }
        }

        // An empty basePath clears the custom base path; a missing basePath keeps it.
        if (basePath != null) {
            if (StringUtils.isNotBlank(basePath)) {
                account.setBasePath(basePath);
            } else {
                account.setBasePath(null);
            }
        }

        if (firstname != null) {
            account.setFirstname(firstname);
        }
        if (surname != null) {
            account.setSurname(surname);
        }
        if (telephone != null) {
            account.setTelephone(telephone);
        }
        if (ldapDN != null) {
            account.setLdapDN(ldapDN);
        }
        if (shibbolethPersistentID != null) {
            account.setShibbolethPersistentID(shibbolethPersistentID);
        }

        Date validTill = null;
        // A validTill that fails to parse gives BAD_REQUEST. A caller may not change the expiry of
        // their own account, and LDAP accounts whose directory maps expiration keep it; both cases
        // get METHOD_NOT_ALLOWED.
        if (req.getParameterMap().containsKey("validTill")) {
            try {
                validTill = parseJsonDateParameter(req, "validTill");
            } catch (DateTimeParseException e) {
                sendMessageWithStatus(req, resp, t(req, "api.accounts.store_invalid_validtill_format"),
                        StatusCode.BAD_REQUEST);
                return;
            }
            if (validTill != null
                    && !validTill.equals(account.getOSSubscription()
                    .getValidTill())
                    && me.equals(account)) {
                sendMessageWithStatus(req, resp, t(req, "api.not_allowed"),
                        StatusCode.METHOD_NOT_ALLOWED);
                return;
            }
            if (account.authByLDAP() && null != validTill) {
                LDAPConfiguration ldapConfig = ServerPlugin.findInstance(getController()).findBySearchBase(account.getLdapDN());
                if (ldapConfig != null && ldapConfig.isExpirationMapped()) {
                    sendMessageWithStatus(req, resp, t(req, "api.not_allowed"),
                            StatusCode.METHOD_NOT_ALLOWED);
                    return;
                }
            }
            account.getOSSubscription().setValidTill(validTill);
        }

        if (StringUtils.isNotBlank(language) && Translator.isSupported(language)) {
            account.setLanguage(language.toLowerCase());
        }
        // licenseDevices is 999 or the number given, so every call with a non-negative count
        // resets auto-renewal, using validTill (null when not sent) and the current pro flag.
        if (licenseDevices >= 0) {
            account.setAutoRenew(licenseDevices, validTill, account.isProUser());
        }

        // proUser changes only the pro flag and keeps the devices and end date just set.
        if (req.getParameter("proUser") != null) {
            boolean proUser = Boolean.parseBoolean(
                    req.getParameter("proUser"));
            account.setAutoRenew(account.getAutoRenewDevices(), account.getAutoRenewTill(), proUser);
        }

        String maxFolders = req.getParameter("maxFolders");
        if (StringUtils.isNotBlank(maxFolders)) {
            // maxFolders must be an integer when present, since it goes through Integer.valueOf.
            account.setMaxFolders(Integer.valueOf(maxFolders));
        }

        boolean updateStorage = false;
        if (req.getParameter("spaceAllowed") != null) {
            // spaceAllowed uses the unit of setStorageSize, which initAccount fills as MB × 1024 ×
            // 1024, so bytes. A negative value means 9999 × 1024³ = 10,736,344,498,176. Raising
            // the limit sets updateStorage for the later login processing. A limit below the
            // current folder sizes triggers FolderQuotaHandler at once.
            long space = parseLongParameter(req, "spaceAllowed");
            if (0 > space) {
                // A negative value means the maximum storage size
                space = 9999L * 1024L * 1024L * 1024L;
            }
            long foldersSize = LongStream.of(getService(FolderService.class).calculateSizes(account.getFoldersCharged())).sum();
            if (space > account.getOSSubscription().getStorageSize()) {
                updateStorage = true;
            }
            account.getOSSubscription().setStorageSize(space);
            if (space < foldersSize) {
                FolderQuotaHandler handler = new FolderQuotaHandler(getController());
                handler.handleQuotaExceeded(account);
            }
        }

        boolean sendWelcome = false;
        // active=true sets the activation date if the account had none and triggers the welcome
        // mail; any other value clears the date.
        String active = req.getParameter("active");
        if (active != null) {
            if (active.equalsIgnoreCase("true")) {
                if (account.getActivationDate() == null) {
                    account.setActivationDate(new Date());
                    sendWelcome = true;
                }
            } else {
                account.setActivationDate(null);
            }
        }

        // Only server admins may grant or revoke the server admin and organization creator rights.
        // "true" grants; any other value revokes if the right is held.
        if (me.hasPermission(AdminPermission.INSTANCE)) {
            String adminPermission = req.getParameter("adminPermission");
            if (adminPermission != null) {
                if (adminPermission.equalsIgnoreCase("true")) {
                    account.grant(AdminPermission.INSTANCE);
                }
                else if (account.hasPermission(AdminPermission.INSTANCE)) {
                    account.revoke(AdminPermission.INSTANCE);
                }
            }

            String orgCreatePermission = req.getParameter("orgCreatePermission");
            if (orgCreatePermission != null) {
                if (null != orgCreatePermission && orgCreatePermission.equalsIgnoreCase("true")) {
                    account.grant(OrganizationCreatePermission.INSTANCE);
                }
                else if (account.hasPermission(OrganizationCreatePermission.INSTANCE)) {
                    account.revoke(OrganizationCreatePermission.INSTANCE);
                }
            }
        }

        try {
            // Storing can fail on the quota or the user limit. Both answer with
            // api.quota_exceeded, using PRECONDITION_FAILED or REQUEST_TOO_LONG respectively.
            accountDao.store(account);
        } catch (QuotaExceededException e) {
            logInfo(e.getTranslatedMessage(getTranslator(req)));
            sendMessageWithStatus(req, resp, t(req, "api.quota_exceeded"),
                    StatusCode.PRECONDITION_FAILED);
            return;
        } catch (MaxUsersException e) {
            logInfo(e.getTranslatedMessage(getTranslator(req)));
            sendMessageWithStatus(req, resp, t(req, "api.quota_exceeded"),
                    StatusCode.REQUEST_TOO_LONG);
            return;
        }

        // After a password change, all tokens and devices of the account are removed, ending its
        // other sessions and device connections.
        if (changedPassword) {
            getDAOProvider().getTokenDAO().deleteByAccount(account.getOID());
            for (MemberInfo memberInfo : account.getDevices()) {
                getDAOProvider().getMemberInfoDAO().delete(memberInfo);
                memberInfo.getNode(getController(), true).shutdown();
            }
        }

        // New accounts always get the welcome mail, in addition to accounts activated in this
        // call.
        if (newAccount) {
            sendMessageWithStatusAndID(req, resp, t(req, "api.data_created"),
                    account.getOID(), StatusCode.CREATED);
            sendWelcome = true;
        } else {
            sendMessageWithStatusAndID(req, resp, t(req, "api.data_updated"),
                    account.getOID(), StatusCode.OK);
        }

        if (sendWelcome) {
            Account ac1 = account;
            // ac1 is an effectively final copy of account, which the lambda needs because account
            // is reassigned above. The last mail flag is true for a new account created without a
            // password.
            boolean sendWelcome2 = newAccount && StringUtils.isBlank(password);
            Runnable runnable22 = () -> {
                AccountService as = (AccountService) RemoteServiceRegistry.getService(getController(), AccountService.class);
                ((AccountServiceImpl) as).sendActivationEmail(ac1, false, sendWelcome2);
            };
            getController().getIOProvider().startIO(runnable22);
        }

        sendFederatedAccountDetailsChanged(account);

        // After a storage increase LoginPostWorker reprocesses the account. Config.autoConfigure
        // runs for each store call that gets this far, with the newAccount flag.
        if (updateStorage) {
            LoginPostWorker loginPostWorker = new LoginPostWorker(getController());
            loginPostWorker.process(account);
        }
        Config.autoConfigure(getController(), account, null, newAccount);

        if (newAccount) {
            AmplitudeTracker.getInstance().track(getAccount(), "account_created");
        } else {
            AmplitudeTracker.getInstance().track(getAccount(), "account_updated");
        }
    }


    /**
     * Only server admins may block or unblock an account's folders.
     */
    public boolean blockFoldersAllowed(HttpServletRequest req, HttpServletResponse resp) {
        return hasServerAdminPermission();
    }

    /**
     * Needs dynamic folder mounting; otherwise an error is sent. For each folder the account owns,
     * the folder settings are marked blocked and stored, and a loaded folder is unmounted. Folders
     * that are already blocked or have no settings are skipped.
     */
    public void blockFolders(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Account account = getAccount(req);
        if (Objects.isNull(account)) {
            notFound(req, resp, "account");
            return;
        }

        if (!ConfigurationServerEntry.FOLDERS_MOUNT_DYNAMICALLY.getValueBoolean(getController())) {
            sendError(req, resp, "This call is only supported when folders.mount.dynamic=true is set in config");
            return;
        }

        FolderSettingsDAO fsDAO = getDAOProvider().getFolderSettingsDAO();

        for (FolderInfo folder : getOwnFolders(account)) {
            de.prinonor.powerfolder.domain.FolderSettings foSe = fsDAO.findById(folder.getId());
            if (foSe != null && !foSe.isBlocked()) {
                foSe.block();
                fsDAO.store(foSe);
                Folder folderLoaded = folder.getFolder(getController());
                if (folderLoaded != null) {
                    ServerPlugin plugin = ServerPlugin.findInstance(getController());
                    plugin.getFolderMounter().unmount(folderLoaded);
                }
                logInfo(account + ": Blocked access (" + foSe.getBlocks() + ") to " + foSe.getFolder());
            }
        }
        sendMessageWithStatus(req, resp, t(req, "api.folder_blocked"), StatusCode.OK);
    }

    /**
     * Folders of the account on which it holds the owner permission; shared folders it only has
     * access to are left out.
     */
    private Collection<FolderInfo> getOwnFolders(Account account) {
        return account.getFolders().stream().filter(fi -> {
            return account.hasOwnerPermission(fi);
        }).collect(Collectors.toList());
    }

    /**
     * Only server admins may unblock an account's folders.
     */
    public boolean unblockFoldersAllowed(HttpServletRequest req, HttpServletResponse resp) {
        return hasServerAdminPermission();
    }

    /**
     * Reverses blockFolders for the folders the account owns by unblocking and storing their
     * settings. Folders are not mounted here.
     */
    public void unblockFolders(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        if (!ConfigurationServerEntry.FOLDERS_MOUNT_DYNAMICALLY.getValueBoolean(getController())) {
            sendError(req, resp, "This call is only supported when folders.mount.dynamic=true is set in config");
            return;
        }

        Account account = getAccount(req);
        if (account == null) {
            notFound(req, resp, "account");
            return;
        }

        // unblock every own folder
        FolderSettingsDAO fsDAO = getDAOProvider().getFolderSettingsDAO();

        for (FolderInfo folder : getOwnFolders(account)) {
            de.prinonor.powerfolder.domain.FolderSettings foSe = fsDAO.findById(folder.getId());

            if (foSe != null && foSe.isBlocked()) {
                foSe.unblock();
                fsDAO.store(foSe);
                logInfo(account + ": Unblocked access (" + foSe.getBlocks() + ") to " + foSe.getFolder());
            }
        }

        sendMessageWithStatus(req, resp, t(req, "api.folder_unblocked"), StatusCode.OK);
    }

    /**
     * Server admins pass at once. Other callers need admin rights for the target's organization.
     */
    public boolean reset2faAllowed(HttpServletRequest req, HttpServletResponse resp) {
        if (hasServerAdminPermission()) {
            return true;
        }

        Account me = getAccount();
        Account account = getAccount(req);

        // The requested account must belong to an organization
        return (me.isAdminOfAnyOrganization()
                && Objects.nonNull(account) && account.isMemberOfOrganization()
                && me.hasPermission(OrganizationAdminPermission.of(account.getOrganizationOID())));
    }

    /**
     * Clears the account's two-factor secret if one is set; the reply is OK either way.
     */
    public void reset2fa(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Account account = getAccount(req);

        if (StringUtils.isNotBlank(account.getTwoFactorAuthenticationToken())) {
            account.setTwoFactorAuthenticationToken(null);
            getDAOProvider().getAccountDAO().store(account);

            logInfo(MessageFormat.format("{0}: MFA token successfully reset for Account.", account.getUsername()));
        } else {
            logInfo(MessageFormat.format("{0}: No MFA token found for account.", account.getUsername()));
        }

        sendMessageWithStatus(req, resp, t(req, "api.data_updated"), StatusCode.OK);
    }

    /**
     * Copies each request parameter except action and id (case-insensitive) into the account's
     * JSON data, using its first value. The JSON is written back as text and the account stored.
     * Example: action=setJSON&id=7&color=red adds "color":"red".
     */
    @SuppressWarnings({"unchecked"})
    private JSONObject addRequestParameter(HttpServletRequest req, Account account)
            throws JSONException {
        Map<String, String[]> params = req.getParameterMap();
        JSONObject json = account.getJSONObject();

        for (final String key : params.keySet()) {
            if (!"action".equalsIgnoreCase(key) && !ACCOUNT_ID.equalsIgnoreCase(key)) {
                String[] v = params.get(key);
                if (v.length >= 1) {
                    json.put(key, v[0]);
                }
            }
        }
        account.setJSONData(json.toString());
        accountDao.store(account);
        return json;
    }

    /**
     * Counterpart of addRequestParameter: each parameter name other than action and id is removed
     * as a key, and the result is written back and stored.
     */
    @SuppressWarnings({"unchecked"})
    @Deprecated
    private JSONObject removeRequestParameter(HttpServletRequest req,
                                              Account account) {
        Map<String, String[]> params = req.getParameterMap();
        JSONObject json = account.getJSONObject();

        for (final String key : params.keySet()) {
            if (!"action".equalsIgnoreCase(key) && !ACCOUNT_ID.equalsIgnoreCase(key)) {
                json.remove(key);
            }
        }
        account.setJSONData(json.toString());
        accountDao.store(account);
        return json;
    }

    /**
     * Sets registration and activation to now, plus username and server. Storage comes from
     * REGISTER_ACCOUNT_OS_MB × 1024 × 1024, and expiry is REGISTER_ACCOUNT_OS_DAYS days ahead; 30
     * days add 2,592,000,000 ms. Zero or fewer days means no expiry. Auto-renewal is set to 999
     * devices with no end and the pro flag.
     */
    private void initAccount(String username, Account account, ServerInfo server) {
        account.setRegisterDate(new Date());
        account.setActivationDate(new Date());
        account.setUsername(username);
        account.setServer(server);
        Integer accountOSMB = ConfigurationServerEntry.REGISTER_ACCOUNT_OS_MB
                .getValueInt(getController());
        Integer accountOSDays = ConfigurationServerEntry.REGISTER_ACCOUNT_OS_DAYS
                .getValueInt(getController());
        Date validTill;
        if (accountOSDays > 0) {
            validTill = new Date(System.currentTimeMillis() + 24L * 3600000L
                    * accountOSDays);
        } else {
            validTill = null;
        }
        account.getOSSubscription().setStorageSize(accountOSMB * 1024L * 1024);
        account.getOSSubscription().setValidTill(validTill);
        account.setAutoRenew(999, null, true);
    }

    /**
     * Only server admins may scan the federation for duplicates.
     */
    public boolean findDuplicateAccountsInFederationAllowed(HttpServletRequest req, HttpServletResponse resp) {
        return hasServerAdminPermission();
    }

    /**
     * With federation enabled, asks AccountDiscovery for each local, non-federated account whether
     * its username (when it is a valid email) or any of its addresses exists on other federation
     * servers. The reply maps each such address to an array of those servers' web URLs. An address
     * already in the result is neither queried again nor counted twice. A JSON error ends the scan
     * with 500.
     */
    public void findDuplicateAccountsInFederation(HttpServletRequest req, HttpServletResponse resp)
            throws IOException {
        if (! ConfigurationEntry.SERVER_FEDERATION_ENABLED.getValueBoolean(getController())) {
            sendError(req, resp, t(req, "api.accounts.federation_not_enabled"));
            return;
        }
        logInfo("AccountsAPI#findDuplicateAccountsInFederation - start");

        AccountDiscovery discovery = new AccountDiscovery(getController());
        Collection<Account> all = getDAOProvider().getAccountDAO().findAll();

        JSONObject json = new JSONObject();
        int duplicateCount = 0;
        for (Account account : all) {
            if (account.isFederatedAccount()) {
                continue;
            }
            try {
                boolean validUsername = MailSender.isValidEmail(account.getUsername());
                if (validUsername) {
                    Collection<AccountDiscovery.DiscoveryResult> discoveryResult = discovery.discover(account.getUsername());
                    if (discoveryResult != null && !discoveryResult.isEmpty()) {
                        if (!json.has(account.getUsername())) {
                            JSONArray array = new JSONArray();
                            discoveryResult.forEach(dr -> array.put(dr.server.getWebUrl()));
                            json.put(account.getUsername(), array);
                            duplicateCount++;
                        }
                    }
                }
                if (! account.getEmails().isEmpty()) {
                    for (String email : account.getEmails()) {
                        if (! json.has(email)) {
                            Collection<AccountDiscovery.DiscoveryResult> discoveryResult = discovery.discover(email);
                            if (discoveryResult != null && !discoveryResult.isEmpty()) {
                                JSONArray array = new JSONArray();
                                discoveryResult.forEach(dr -> array.put(dr.server.getWebUrl()));
                                json.put(email, array);
                                duplicateCount++;
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                sendMessageWithStatus(req, resp, t(req, "api.server_error"), StatusCode.INTERNAL_SERVER_ERROR);
                return;
            }
        }
        logInfo("AccountsAPI#findDuplicateAccountsInFederation - end. " +
                "Checked " + all.size() + " accounts. " +
                duplicateCount + " duplicates found in federation.");

        sendJSONObject(req, resp, json);
    }

    /**
     * Pushes account changes to the federation, but only for local accounts and only when
     * federation is enabled.
     */
    private void sendFederatedAccountDetailsChanged(Account account) {
        if (account.isFederatedAccount()) {
            return;
        }
        if (!ConfigurationEntry.SERVER_FEDERATION_ENABLED
                .getValueBoolean(getController())) {
            return;
        }
        FederatedAccountService federatedAccountService = new FederatedAccountService(
                getController());
        federatedAccountService.sendAccountDetailsChange(account);
    }

    /**
     * Static summary of an account: ID, username, title, names, display name, notes and
     * organization ID. Unlike the converter output, it needs no servlet instance.
     */
    public static JSONObject accountToJSON(Account account) throws JSONException {
        JSONObject object = new JSONObject();
        object.put("ID", account.getOID());
        object.put(USERNAME, account.getUsername());
        object.put("title", account.getTitle());
        object.put("firstname", account.getFirstname());
        object.put("surname", account.getSurname());
        object.put(DISPLAY_NAME, account.getDisplayName());
        object.put(NOTES, account.getNotes());
        object.put(ORGANIZATION_ID, account.getOrganizationOID());
        return object;
    }
}
