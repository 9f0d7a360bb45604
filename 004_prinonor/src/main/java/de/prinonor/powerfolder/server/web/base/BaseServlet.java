package de.prinonor.powerfolder.server.web.base;

import de.prinonor.powerfolder.server.web.setup.RequestContext;
import com.gdssecurity.utils.AntiXSS;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.clientserver.FolderService;
import de.prinonor.powerfolder.clientserver.RemoteServiceStubFactory;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.domain.FileLink;
import de.prinonor.powerfolder.domain.FolderSettings;
import de.prinonor.powerfolder.domain.FolderSettingsFilterModel;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.message.clientserver.AccountDetails;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.security.NotLoggedInException;
import de.prinonor.powerfolder.security.OrganizationAdminPermission;
import de.prinonor.powerfolder.security.Permission;
import de.prinonor.powerfolder.security.SecurityException;
import de.prinonor.powerfolder.server.cluster.RemoteServiceRegistry;
import de.prinonor.powerfolder.server.cache.ServerServices;
import de.prinonor.powerfolder.server.core.AccountDetailsFactory;
import de.prinonor.powerfolder.server.core.PageList;
import de.prinonor.powerfolder.server.core.RequestUtils;
import de.prinonor.powerfolder.server.web.security.SessionAuth;
import de.prinonor.powerfolder.server.web.skin.AccountContextBuilder;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Translator;
import de.prinonor.powerfolder.util.VelocityTools;
import de.prinonor.powerfolder.util.compare.FolderInfoIdComparator;

import java.io.IOException;
import java.util.Collection;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseServlet extends HttpServlet {
    /**
     * Result cap available to subclasses; note that getFolders treats any maxResults of zero or
     * less as no limit at all.
     */
    protected final static int DEFAULT_MAX_RESULTS = 500;

    /**
     * Created lazily in log() and named after the runtime subclass, so each concrete servlet logs
     * under its own class name.
     */
    private Logger logger;
    private final Controller controller;
    /**
     * Built once per servlet instance from the same controller passed to the constructor.
     */
    protected final AccountContextBuilder skinManager;
    public static final String ACTION = "action";

    protected BaseServlet(final Controller controller) {
        super();
        // Rejecting null here lets every later getController() caller assume a non-null
        // controller.
        Reject.ifNull(controller, "Controller is null");
        this.controller = controller;
        this.skinManager = new AccountContextBuilder(controller);
    }

    protected final Controller getController() {
        return controller;
    }

    protected final ServerServices getDAOProvider() {
        // Resolved on each call through getInstance rather than held in a field.
        return ServerServices.getInstance(controller);
    }

    protected final <T> T getService(Class<T> serviceInterface) {
        return RemoteServiceRegistry
            .getService(getController(), serviceInterface);
    }

    /**
     * Chooses between a remote and a local service. If the folder's hosting server resolves to a
     * member other than this node, calls go through a remote stub to that member. If no hosting
     * server or node is recorded, or the member is this node itself, the locally registered
     * FolderService is returned.
     */
    public FolderService getFolderService(FolderInfo folderInfo) {
        Member node = findFolderMember(folderInfo);
        if (node != null && !node.isMySelf()) {
            return RemoteServiceStubFactory.createRemoteStub(getController(),
                FolderService.class, node, null);
        } else {
            return getService(FolderService.class);
        }
    }
    
    private Member findFolderMember(FolderInfo folderInfo) {
        Reject.ifNull(folderInfo, "FolderInfo");
        // Looks up the hosting server by folder id; a null result or a server without a node makes
        // the caller fall back to the local service.
        ServerInfo owner = getDAOProvider().getFolderSettingsDAO().findHostingServer(folderInfo.id);
        if (owner == null || owner.getNode() == null) {
            return null;
        }
        return owner.getNode().getNode(getController(), true);
    }

    protected final Logger log() {
        if (logger == null) {
            logger = Logger.getLogger(getClass().getName());
        }
        return logger;
    }

    protected final void logFiner(String msg) {
        log().finer(msg);
    }

    protected final void logFiner(Throwable t) {
        log().log(Level.FINER, t.toString(), t);
    }

    protected final void logFine(String msg) {
        log().fine(msg);
    }

    protected final void logFine(Throwable t) {
        log().log(Level.FINE, t.toString(), t);
    }

    protected final void logWarning(String msg) {
        log().warning(msg);
    }

    /**
     * The message is formatted with String.format before the level is checked, so formatting runs
     * even when FINE is disabled, and a format string that doesn't match its arguments throws
     * IllegalFormatException.
     */
    protected final void logAPI(String msg, Object... msgargs) {
        logAPI(Level.FINE, msg, msgargs);
    }

    protected final void logAPI(Level level, String msg, Object... msgargs) {
        log().log(level, String.format(msg, msgargs));
    }

    protected final void logWarning(String msg, Throwable throwable) {
        log().log(Level.WARNING, msg, throwable);
    }

    protected final void logInfo(String msg) {
        log().info(msg);
    }

    protected final void logSevere(String msg) {
        log().severe(msg);
    }

    protected final void logSevere(Throwable t) {
        log().log(Level.SEVERE, t.toString(), t);
    }

    protected final void logSevere(String msg, Throwable t) {
        log().log(Level.SEVERE, msg, t);
    }

    /**
     * These level checks let callers skip building costly messages, as sendSuccess and sendError
     * do before dumping the request.
     */
    protected final boolean isSevere() {
        return isLoggable2(Level.SEVERE);
    }

    protected final boolean isWarning() {
        return isLoggable2(Level.WARNING);
    }

    protected final boolean isInfo() {
        return isLoggable2(Level.INFO);
    }

    protected final boolean isFine() {
        return isLoggable2(Level.FINE);
    }

    protected final boolean isFiner() {
        return isLoggable2(Level.FINER);
    }

    private final boolean isLoggable2(Level level) {
        return log().isLoggable(level);
    }
    
    // Security ***************************************************************

    /**
     * Requires a logged in account. If not logged in, throws
     * {@link NotLoggedInException}.
     * 
     * @throws NotLoggedInException
     *             if not logged in.
     */
    @Deprecated
    protected final Account requiresLogin() {
        Account account = getAccount();
        if (account == null) {
            throw new NotLoggedInException();
        }
        return account;
    }

    /**
     * Requires that the logged in user has a certain permission.
     * 
     * @param permission
     *            the permission to check.
     */
    protected final Account requiresPermission(Permission permission) {
        // Login is checked first, so an anonymous caller gets NotLoggedInException rather than
        // SecurityException.
        Account account = requiresLogin();
        if (!account.hasPermission(permission)) {
            throw new SecurityException("Permission denied for "
                + getAccount().getUsername());
        }
        return account;
    }

    /**
     * Returns false instead of throwing when nobody is logged in.
     */
    protected final boolean hasServerAdminPermission() {
        Account account = getAccount();
        return account != null
            && account.hasPermission(AdminPermission.INSTANCE);
    }

    /**
     * Gives the same result as hasOrganizationAdminPermission: true for an admin of any
     * organization and also for a server admin.
     */
    protected final boolean hasOrganizationAdminPermissions() {
        Account account = getAccount();
        return account != null && (account.isAdminOfAnyOrganization() ||
                account.hasPermission(AdminPermission.INSTANCE));
    }

    protected final boolean isLoggedIn() {
        Account account = getAccount();
        return Objects.nonNull(account);
    }

    protected final boolean hasOrganizationAdminPermission() {
        Account account = getAccount();
        return account != null && (account.isAdminOfAnyOrganization() ||
                account.hasPermission(AdminPermission.INSTANCE));
    }
    
    /**
     * Requires that the logged in user has admin permission.
     */
    protected final Account requiredAdminPermission() {
        // Login is checked first, as in requiresPermission, so the two failure cases throw
        // different exceptions.
        Account account = requiresLogin();
        if (!account.hasPermission(AdminPermission.INSTANCE)) {
            throw new SecurityException("Permission denied for "
                                            + getAccount().getUsername());
        }
        return account;
    }

    /**
     * Requires that the logged in user has admin permission for any organization.
     */
    protected final Account requiredOrganizationAdminPermission() {
        // Server admins pass this check even if they administer no organization.
        Account account = requiresLogin();
        if (!account.isAdminOfAnyOrganization() &&
            !account.hasPermission(AdminPermission.INSTANCE)) {
            throw new SecurityException("Permission denied for "
                                            + getAccount().getUsername());
        }
        return account;
    }

    /**
     * @return the currently logged in account.
     */
    protected final Account getAccount() {
        // Null when the session has no logged-in account, which the null checks in the helpers
        // above rely on.
        return SessionAuth.getAccount();
    }

    /**
     * Checks the currently logged in account for permissions.
     * 
     * @param permission
     *            the permission to check.
     * @return true if the account has the permission
     */
    protected final boolean hasPermission(Permission permission) {
        // Delegates to the controller's security manager, passing the session account as is, even
        // when it is null.
        return getController().getSecurityManager().hasPermission(getAccount(), permission);
    }

    // Accounts, Folders, Files ***********************************************

    /**
     * Determines if an organization is being changed on an account in accordance with the permissions
     * of a given admin.
     *
     * @param account
     *            the account that is being edited.
     * @param organizationOID
     *            the new organization for the account or <code>null</code> to
     *            remove from an organization.
     * @return if the admin may do it<br>
     */
    protected boolean hasPermissionToChangeOrganization(Account account, String organizationOID) {

        // An unchanged organization is always allowed, whatever the admin's rights.
        if (StringUtils.isEqual(account.getOrganizationOID(), organizationOID)) {
            // No change required
            return true;
        }

        // The admin is the session account and is used without a null check, so callers must
        // ensure someone is logged in.
        Account admin = getAccount();

        // Accounts outside any organization skip all checks below and may be assigned to any
        // organization by this method.
        if (account.isMemberOfOrganization()) {

            // User can only edit users for organizations they admin.
            if (!admin.hasPermission(new OrganizationAdminPermission(account.getOrganizationOID()))) {
                return false;
            }

            // If giving another organization, must be admin of new org
            // If removing from an org, must be a system admin.
            if (organizationOID != null) {
                if (!admin.hasPermission(new OrganizationAdminPermission(organizationOID))) {
                    return false;
                }
            } else {
                if (!admin.hasPermission(AdminPermission.INSTANCE)) {
                    return false;
                }
            }
        }
        return true;
    }
    /**
     * Gets the folder by the given ID. Does NOT enforce permissions.
     * 
     * @param folderId
     *            the ID of the folder to retrieve.
     * @return the folder or <code>null</code> if folder is not found.
     */
    protected final Folder getFolderByID(String folderId) {
        // A blank id returns null without querying the folder repository.
        if (StringUtils.isBlank(folderId)) {
            return null;
        }
        return getController().getFolderRepository().getFolder(folderId);
    }

    protected final Folder getFolder(HttpServletRequest request) {
        // Reads the folder that RequestContext derives from the request.
        return RequestContext.fromRequest(request).getFolder2();
    }

    protected final String getFolderID(HttpServletRequest request) {
        return RequestContext.fromRequest(request).getFolderId();
    }

    /**
     * Returns the request's file only if the session account can read its folder, or else if a
     * file link on the request grants read access; otherwise null.
     */
    protected final FileInfo getFileInfo(HttpServletRequest request) {
        FileInfo fileInfo = RequestContext.fromRequest(request).getFile2();
        if (fileInfo == null) {
            return null;
        }
        boolean hasPermission = hasPermission(FolderPermission
            .read(fileInfo.getFolderInfo()));
        RequestContext context = RequestContext.fromRequest(request);
        FileLink link = context.getFileLink();
        // The link is consulted only when the folder permission failed; it is checked against the
        // request's folder id, the file's relative name and the link password sent with the
        // request.
        if (link != null && !hasPermission) {
            String password = RequestUtils.getLinkPassword(request);
            hasPermission = link.hasReadPermissions(getController(), context
                .getFolderId(), fileInfo.getRelativeName(), password);
        }
        return hasPermission ? fileInfo : null;
    }

    protected final Collection<FolderInfo> getFolders(Account account,
        boolean onlyMountedFolders, int maxResults)
    {
        return getFolders(getController(), account, onlyMountedFolders,
            maxResults);
    }

    /**
     * Builds the set of folders the account may see. The account must be non-null, since it is
     * used without a check.
     */
    public final static Collection<FolderInfo> getFolders(
        Controller controller, Account account, boolean onlyMountedFolders,
        int maxResults) {

        // The TreeSet with the id comparator sorts folders by id and drops duplicates, so a folder
        // found both in the account's list and through the admin query is counted once against the
        // cap.
        Set<FolderInfo> folders = new TreeSet<>(FolderInfoIdComparator.INSTANCE);
        // Example: maxResults 0 becomes Integer.MAX_VALUE, so every matching folder is returned.
        if (maxResults <= 0) {
            maxResults = Integer.MAX_VALUE;
        }
        ServerServices pvd = ServerServices.getInstance(controller);
        // The account's own folders are skipped only when strict permissions are on and its
        // subscription is not valid.
        if (!ConfigurationEntry.SECURITY_PERMISSIONS_STRICT.getValueBoolean(controller)
            || account.getOSSubscription().isValid())
        {
            for (FolderInfo fi : account.getFolders()) {
                if (onlyMountedFolders) {
                    // With onlyMountedFolders, a folder counts if this node has joined it or the
                    // folder-settings DAO reports it as hosted.
                    if (controller.getFolderRepository().hasJoinedFolder(fi)
                        || pvd.getFolderSettingsDAO().isHosted(fi))
                    {
                        // The size is checked before each add, so the set never grows past
                        // maxResults; a duplicate add leaves the size unchanged.
                        if (folders.size() < maxResults) {
                            folders.add(fi);
                        }
                    }
                } else {
                    if (folders.size() < maxResults) {
                        folders.add(fi);
                    }
                }
            }
        }

        Boolean serverAdminAccess = ConfigurationServerEntry.SECURITY_PERMISSIONS_SERVER_ADMIN_FOLDER_ACCESS.getValueBoolean(controller);
        Boolean organizationAdminAccess = ConfigurationServerEntry.SECURITY_PERMISSIONS_ORG_ADMIN_FOLDER_ACCESS.getValueBoolean(controller);
        // Admin folder access applies to server admins when server-admin access is configured, and
        // to organization admins when organization-admin access is configured.
        if ((account.hasPermission(AdminPermission.INSTANCE) && serverAdminAccess) ||
             (account.isAdminOfAnyOrganization() && organizationAdminAccess)) {

            FolderSettingsFilterModel fsfm;
            // The DAO filter carries the same cap, so the query itself is limited as well.
            if (onlyMountedFolders) {
                fsfm = FolderSettingsFilterModel.mountedInCloud(maxResults);
            } else {
                fsfm = FolderSettingsFilterModel.all(maxResults);
            }
            // All folders for system admin.
            if (!account.hasPermission(AdminPermission.INSTANCE) && account.isAdminOfAnyOrganization()) {
                if (account.isMemberOfOrganization()) {
                    fsfm.setMemberOfOrganizationOID(account.getOrganizationOID());
                }
                for (Permission permission : account.getPermissions()) {
                    if (permission instanceof OrganizationAdminPermission) {
                        OrganizationAdminPermission oap = (OrganizationAdminPermission) permission;
                        fsfm.addAdminOfOrganizationOIDs(oap.getOrganizationOID());
                    }
                    if (fsfm.getAdminOfOrganizationOIDs() == null) {
                        //  Match something that always evaluates to false when not a sys admin.
                        fsfm.addAdminOfOrganizationOIDs("");
                    }
                }
            }

            // Folders found by the filter are added until the cap is reached.
            for (FolderSettings fs : pvd.getFolderSettingsDAO().findByFilter(fsfm)) {
                if (folders.size() < maxResults) {
                    folders.add(fs.getFolder());
                }
            }
            // Add active folders
            for (Folder f : controller.getFolderRepository().getFolders()) {
                if (folders.size() < maxResults && account.hasReadPermissions(f.getInfo())) {
                    folders.add(f.getInfo());
                }
            }
        }

        // When server-admin folder access is off, a server admin still gets the maintenance
        // folder, if the cap leaves room.
        if (!serverAdminAccess) {
            if (account.hasPermission(AdminPermission.INSTANCE)
                && folders.size() < maxResults)
            {
                folders
                    .add(pvd.getServerFolder().getMaintenanceFolder().getInfo());
            }
        }
        return folders;
    }

    protected final AccountDetails collectAccountDetails(Account account) {
        Reject.ifNull(account, "Account");
        // A logged-in session is required even though the details are built for the given account,
        // which may be a different one.
        requiresLogin();
        return AccountDetailsFactory.create(getController(), account);
    }

    // Dealing with results ***************************************************

    @Deprecated
    protected final void sendSuccess(HttpServletRequest request,
        HttpServletResponse response, String msg) throws IOException {
        // Sends with no redirect URL, so the response depends on the request type and the Referer
        // header.
        sendSuccess(request, response, msg, null);
    }

    @Deprecated
    protected final void sendSuccess(HttpServletRequest request,
        HttpServletResponse response, String msg, String redirectURL)
        throws IOException
    {
        // Answer JSON
        boolean sendJSON = RequestUtils.isJsonRequest(request)
            || RequestUtils.isJsonResponse(response);
        // A message starting with '{' is treated as ready-made JSON and written raw, whatever the
        // request type. A null msg throws here, because startsWith is called on it.
        if (msg.startsWith("{")) {
            RequestUtils.setJsonResponseHeaders(response);
            response.getWriter().write(msg);
            response.flushBuffer();
        } else if (sendJSON) {
            try {
                sendSuccess(request, response,
                    new JSONObject().put("message", msg));
            } catch (JSONException e) {
                throw new IOException();
            }
        } else {
            // With a redirect URL, the message is appended as logInfo. Example: "/folders" becomes
            // "/folders?logInfo=Saved" and "/f?x=1" becomes "/f?x=1&logInfo=Saved"; newlines are
            // stripped before encoding.
            if (StringUtils.isNotBlank(redirectURL)) {
                String redirect = redirectURL;
                // with message
                // check url already has parameters
                if (redirect.indexOf('?') >= 0) {
                    redirect += "&";
                } else {
                    redirect += "?";
                }
                redirect += "logInfo=";
                redirect += VelocityTools.URLEncode(msg.replace("\n", ""));
                response.sendRedirect(redirect);
            } else {
                // Without a redirect URL, the user is sent back to the referring page.
                String referrer = request.getHeader("Referer");
                if (StringUtils.isNotBlank(referrer)) {
                    // Remove existing logInfo
                    int startIndex = referrer.indexOf("logInfo=");
                    if (startIndex >= 0) {
                        int endIndex = referrer.indexOf('&', startIndex + 1);
                        if (endIndex < 0) {
                            endIndex = referrer.length();
                        }
                        referrer = referrer.substring(0, startIndex - 1)
                            + referrer.substring(endIndex, referrer.length());
                    }

                    // Remove existing logError
                    startIndex = referrer.indexOf("logError=");
                    if (startIndex >= 0) {
                        int endIndex = referrer.indexOf('&', startIndex + 1);
                        if (endIndex < 0) {
                            endIndex = referrer.length();
                        }
                        referrer = referrer.substring(0, startIndex - 1)
                            + referrer.substring(endIndex, referrer.length());
                    }

                    // A blank message sends the cleaned referrer back without a logInfo parameter.
                    if (StringUtils.isNotBlank(msg)) {
                        referrer += referrer.indexOf('?') >= 0 ? '&' : '?';
                        referrer += "logInfo=";
                        referrer += VelocityTools.URLEncode(msg.replace("\n",
                            ""));
                    }
                    response.sendRedirect(referrer);
                } else {
                    // With no referrer, a small HTML page shows the escaped message and goes back
                    // in history through the script after 4 seconds, with the meta refresh after 5
                    // seconds as a fallback.
                    String refresh = "<html><head>"
                        + "<meta http-equiv=\"Refresh\" content=\"5;url=javascript:history.go(-1)\">";
                    refresh += "<script type='text/javascript'>";
                    refresh += "setTimeout('javascript:history.go(-1)', 4000 );";
                    refresh += "</script>";
                    refresh += "</head><body>";
                    refresh += "<h3>";
                    refresh += escapeHtml(msg);
                    refresh += "</h3>";
                    refresh += "<br><a href='javascript:history.go(-1)'>going back in 4 seconds...</a>";
                    refresh += "</body></html>";

                    response.setContentType("text/html");
                    response.getWriter().write(refresh);
                    response.flushBuffer();
                    // The FINE check keeps the request dump from being built when that level is
                    // off.
                    if (isFine()) {
                        logFine("No referrer found for "
                            + request.getRequestURI() + ". msg: " + msg
                            + " Request: " + RequestUtils.dumpRequest(request));
                    }
                }
            }
        }
    }

    @Deprecated
    protected final void sendSuccess(HttpServletRequest request,
        HttpServletResponse response, JSONObject jsonObject)
        throws IOException {
        // Writes the object as the whole body with JSON headers; a JSONException is rethrown as an
        // IOException wrapping it.
        RequestUtils.setJsonResponseHeaders(response);
        try {
            jsonObject.write(response.getWriter());
            response.flushBuffer();
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    @Deprecated
    protected final void sendMessageWithStatus(HttpServletRequest request,
        HttpServletResponse response, String msg, int errorNum)
        throws IOException {
        // The body is {"message": msg, "statusCode": errorNum}, and the same number becomes the
        // HTTP status.
        RequestUtils.setJsonResponseHeaders(response);
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("message", msg);
            jsonObject.put("statusCode", errorNum);
            jsonObject.write(response.getWriter());
            // The status is set before flushBuffer, which commits the response; after that the
            // status can no longer change.
            response.setStatus(errorNum);
            response.flushBuffer();

        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Like the int version, but also adds "statusName" from the enum constant's name; for example
     * StatusCode.NOT_FOUND gives "NOT_FOUND" next to its numeric code.
     */
    protected final void sendMessageWithStatus(HttpServletRequest request,
        HttpServletResponse response, String msg, @NotNull StatusCode code)
        throws IOException {

        RequestUtils.setJsonResponseHeaders(response);
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("message", msg);
            jsonObject.put("statusCode", code.getCode());
            jsonObject.put("statusName", code.name());
            jsonObject.write(response.getWriter());
            response.setStatus(code.getCode());
            response.flushBuffer();

        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Same body as sendMessageWithStatus plus an "id" field, for example so the client learns
     * which item the message refers to.
     */
    protected final void sendMessageWithStatusAndID(HttpServletRequest request,
        HttpServletResponse response, String msg, String id,
        @NotNull StatusCode code) throws IOException {

        RequestUtils.setJsonResponseHeaders(response);
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("message", msg);
            jsonObject.put("id", id);
            jsonObject.put("statusCode", code.getCode());
            jsonObject.put("statusName", code.name());
            jsonObject.write(response.getWriter());
            response.setStatus(code.getCode());
            response.flushBuffer();

        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    protected final void sendResultSet(HttpServletRequest request,
        HttpServletResponse response, JSONObject jsonObject)
        throws IOException {
        // An empty object leads to an empty array, so the reply becomes 204 No Content rather than
        // a result set holding {}.
        JSONArray array = new JSONArray();
        if (0 < jsonObject.length()) {
            array.put(jsonObject);
        }
        this.sendResultSetWithPageable(request, response, array, null);
    }

    protected final void sendResultSet(HttpServletRequest request,
        HttpServletResponse response, JSONArray array)
        throws IOException {
        this.sendResultSetWithPageable(request, response, array, null);
    }

    /**
     * Wraps the array as {"ResultSet": {"Result": [...], "Pageable": ...}}, where Pageable appears
     * only when a PageList is given.
     */
    protected final void sendResultSetWithPageable(
        HttpServletRequest request, HttpServletResponse response,
        JSONArray array, PageList l) throws IOException {
        RequestUtils.setJsonResponseHeaders(response);
        if (0 < array.length()) {
            try {
                JSONObject jsonObject = new JSONObject();
                JSONObject resultSet = new JSONObject();
                resultSet.put("Result", array);
                jsonObject.put("ResultSet", resultSet);
                if (null != l) {
                    resultSet.put("Pageable", l.toJSON());
                }
                jsonObject.write(response.getWriter());
                response.flushBuffer();
            } catch (JSONException e) {
                throw new IOException(e);
            }
        } else {
            // No Content
            response.setStatus(HttpServletResponse.SC_NO_CONTENT);
            response.flushBuffer();
        }
    }

    /**
     * Same envelope as the PageList version, but Pageable is built from the given numbers under
     * curPage, maxPages, pageSize and totalSize.
     */
    protected final void sendResultSetWithPageable(
        HttpServletRequest request, HttpServletResponse response,
            JSONArray array, int cp, int mp, int ps, int ts) throws IOException {
        RequestUtils.setJsonResponseHeaders(response);
        if (0 < array.length()) {
            try {
                JSONObject jsonObject = new JSONObject();
                JSONObject resultSet = new JSONObject();
                resultSet.put("Result", array);
                jsonObject.put("ResultSet", resultSet);
                JSONObject p = new JSONObject();
                p.put("curPage", cp);
                p.put("maxPages", mp);
                p.put("pageSize", ps);
                p.put("totalSize", ts);
                resultSet.put("Pageable", p);
                jsonObject.write(response.getWriter());
                response.flushBuffer();
            } catch (JSONException e) {
                throw new IOException(e);
            }
        } else {
            // No Content
            response.setStatus(HttpServletResponse.SC_NO_CONTENT);
            response.flushBuffer();
        }
    }

    /**
     * The status is set before the body is written. A null object sends only the headers and the
     * status, with an empty body.
     */
    protected final void sendJSONObject(HttpServletRequest request,
           HttpServletResponse response, @Nullable JSONObject object, int statusCode)
           throws IOException {
       RequestUtils.setJsonResponseHeaders(response);
       response.setStatus(statusCode);
       try {
            if (null != object) {
                object.write(response.getWriter());
            }
       } catch (JSONException e) {
           throw new IOException(e);
       }

       response.flushBuffer();
    }

    protected final void sendJSONObject(HttpServletRequest request,
        HttpServletResponse response, JSONObject object)
        throws IOException {
        // Sends with the OK status code.
        sendJSONObject(request, response, object, StatusCode.OK.getCode());
    }

    protected final void notFound(HttpServletRequest request, HttpServletResponse response, String msg)
            throws IOException {
        // Script tags are removed from the message before it goes into the JSON body with the
        // NOT_FOUND status.
        sendMessageWithStatus(request, response, AntiXSS.removeScriptTags(msg), StatusCode.NOT_FOUND);
    }

    @Deprecated
    protected final void sendError(HttpServletRequest request,
           HttpServletResponse response, String msg) throws IOException {
        // Defaults to HTTP 400.
        sendError(request, response, msg, 400);
    }

    @Deprecated
    protected final void sendError(HttpServletRequest request,
           HttpServletResponse response, String msg, int errorCode) throws IOException {

        // Answer JSON
        boolean sendJSON = RequestUtils.isJsonRequest(request)
            || RequestUtils.isJsonResponse(response);
        // A message starting with '{' goes to the container's sendError as the status message and
        // is also stored under the errorMessage request attribute.
        if (msg.startsWith("{")) {
            RequestUtils.setJsonResponseHeaders(response);
            request.setAttribute("errorMessage", msg);
            response.sendError(errorCode, msg);
        } else if (sendJSON) {
            try {
                // JSON requests get {"error": msg}, passed on to the JSONObject overload together
                // with the plain message.
                sendError(request, response, errorCode,
                    new JSONObject().put("error", msg), msg);
            } catch (JSONException e) {
                throw new IOException();
            }
        } else {
            // For other requests this mirrors sendSuccess, but it appends logError instead of
            // logInfo after removing any earlier logInfo and logError.
            String referrer = request.getHeader("Referer");
            if (StringUtils.isNotBlank(referrer)) {
                // Remove existing logInfo
                int startIndex = referrer.indexOf("logInfo=");
                if (startIndex >= 0) {
                    int endIndex = referrer.indexOf('&', startIndex + 1);
                    if (endIndex < 0) {
                        endIndex = referrer.length();
                    }
                    referrer = referrer.substring(0, startIndex - 1)
                        + referrer.substring(endIndex, referrer.length());
                }

                // Remove existing logError
                startIndex = referrer.indexOf("logError=");
                if (startIndex >= 0) {
                    int endIndex = referrer.indexOf('&', startIndex + 1);
                    if (endIndex < 0) {
                        endIndex = referrer.length();
                    }
                    referrer = referrer.substring(0, startIndex - 1)
                        + referrer
                            .substring(endIndex, referrer.length());
                }

                if (StringUtils.isNotBlank(msg)) {
                    referrer += referrer.indexOf('?') >= 0 ? '&' : '?';
                    referrer += "logError=";
                    referrer += VelocityTools.URLEncode(msg.replace(
                        "\n", ""));
                }
                response.sendRedirect(referrer);
            } else {
                String refresh = "<html><head>"
                    + "<meta http-equiv=\"Refresh\" content=\"5;url=javascript:history.go(-1)\">";
                refresh += "<script type='text/javascript'>";
                refresh += "setTimeout('javascript:history.go(-1)', 4000 );";
                refresh += "</script>";
                refresh += "</head><body>";
                refresh += "<h3>";
                // Unlike the success page, this one prefixes "Error: " and sets errorCode as the
                // HTTP status before writing.
                refresh += "Error: ";
                refresh += escapeHtml(msg);
                refresh += "</h3>";
                refresh += "<br><a href='javascript:history.go(-1)'>going back in 4 seconds...</a>";
                refresh += "</body></html>";

                response.setStatus(errorCode);
                response.setContentType("text/html");
                response.getWriter().write(refresh);
                response.flushBuffer();
                if (isFine()) {
                    logFine("No referrer found for "
                        + request.getRequestURI() + ". msg: " + msg
                        + " Request: "
                        + RequestUtils.dumpRequest(request));
                }
            }
        }
    }

    /**
     * Replaces the five HTML special characters &, <, >, " and ' with entities; for example, <b>
     * becomes &lt;b&gt;. A null text throws, so callers must pass a message.
     */
    private static String escapeHtml(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&' :
                    sb.append("&amp;");
                    break;
                case '<' :
                    sb.append("&lt;");
                    break;
                case '>' :
                    sb.append("&gt;");
                    break;
                case '"' :
                    sb.append("&quot;");
                    break;
                case '\'' :
                    sb.append("&#39;");
                    break;
                default :
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    @Deprecated
    protected final void sendError(HttpServletRequest request,
        HttpServletResponse response, int errorCode, JSONObject jsonObject,
        String msg) throws IOException {
        // The JSON object is stored under the errorMessage request attribute before sendError
        // hands the response to the container's error handling.
        RequestUtils.setJsonResponseHeaders(response);
        request.setAttribute("errorMessage", jsonObject);
        // A blank message calls sendError without a status message.
        if (StringUtils.isNotBlank(msg)) {
            response.sendError(errorCode, msg);
        } else {
            response.sendError(errorCode);
        }

    }

    // URIs and links *********************************************************

    protected final String changeURIStart(HttpServletRequest request,
        String newStart)
    {
        // Delegates to RequestUtils, which swaps the first path segment of the request URI for
        // newStart.
        return RequestUtils.replaceFirstPathSegment(request, newStart);
    }

    protected final String getURL(String uri) {
        // Resolves the URI against the controller's configuration through WebUrls.
        return WebUrls.resolveUrl(
            getController(), uri);
    }

    // I18N *******************************************************************

    /**
     * Translates a key for the given request.
     * 
     * @param request
     *            the current request.
     * @param key
     *            the translation key.
     * @return the translated key.
     */
    protected final String t(HttpServletRequest request, String key) {
        // Each translation first ensures that the maintenance folder exists, then asks the
        // request's translator.
        getDAOProvider().getServerFolder().ensureMaintenanceFolder();
        return getTranslator(request).get(key);
    }

    /**
     * Delegate to
     * {@link Translator#get(String, String...)}
     */
    protected final String t(HttpServletRequest request, String key,
        String... args) {
        getDAOProvider().getServerFolder().ensureMaintenanceFolder();
        return getTranslator(request).get(key, args);
    }

    protected final Translator getTranslator(HttpServletRequest request) {
        // The translator is found or created from the request, a class loader for the web
        // interface taken from the server folder, and the session account, which may be null.
        return Translator.findOrCreate(request, getDAOProvider()
            .getServerFolder().createWebInterfaceClassLoader(), getAccount());
    }
    
    // support for re-captcha
    
    protected boolean isRecaptchaEnabled() {
         // Recaptcha counts as enabled only when both the secret key and the site key have
         // non-blank values; if either is missing, it is off.
         return ConfigurationServerEntry.SERVER_REGISTER_RECAPTCHA_SECRET_KEY
                                        .hasNonBlankValue(getController())
                 && ConfigurationServerEntry.SERVER_REGISTER_RECAPTCHA_SITE_KEY
                                           .hasNonBlankValue(getController());
    }

    protected String getRegisterRecaptchaSiteKeyValue() {
        return ConfigurationServerEntry.SERVER_REGISTER_RECAPTCHA_SITE_KEY
                .getValue(getController());
    }

    protected String getServerRegisterRecaptchaSecretKeyValue() {
        return ConfigurationServerEntry.SERVER_REGISTER_RECAPTCHA_SECRET_KEY
                .getValue(getController());
    }
}
