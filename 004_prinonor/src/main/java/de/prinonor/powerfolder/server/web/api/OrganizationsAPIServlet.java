package de.prinonor.powerfolder.server.web.api;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.clientserver.AccountFilterModel;
import de.prinonor.powerfolder.clientserver.AccountService;
import de.prinonor.powerfolder.clientserver.OrganizationFilterModel;
import de.prinonor.powerfolder.clientserver.OrganizationService;
import de.prinonor.powerfolder.domain.FolderSettings;
import de.prinonor.powerfolder.domain.FolderSettingsFilterModel;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.message.clientserver.OrganizationDetails;
import de.prinonor.powerfolder.pro.mime.MimeTypes;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.security.Group;
import de.prinonor.powerfolder.security.OnlineStorageSubscription;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.security.OrganizationAdminPermission;
import de.prinonor.powerfolder.security.OrganizationCreatePermission;
import de.prinonor.powerfolder.security.Permission;
import de.prinonor.powerfolder.server.exception.account.QuotaExceededException;
import de.prinonor.powerfolder.server.cluster.license.LicenseLimitException;
import de.prinonor.powerfolder.server.exception.account.AccountNotInDomainException;
import de.prinonor.powerfolder.server.exception.account.MaxUsersException;
import de.prinonor.powerfolder.server.cluster.ServiceMigrator;
import de.prinonor.powerfolder.server.cluster.ServiceMigrator.MigrationStatus;
import de.prinonor.powerfolder.server.core.PageList;
import de.prinonor.powerfolder.server.core.OrganizationCsvExport;
import de.prinonor.powerfolder.server.cache.OrganizationDAO;
import de.prinonor.powerfolder.util.Format;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StreamUtils;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Util;
import de.prinonor.powerfolder.util.json.FolderInfoJSONConverter;
import de.prinonor.powerfolder.util.json.JSONConverter;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides organization-related operations for the Web API.
 * <p>
 * This servlet handles the following API actions:
 * <ul>
 * <li>{@code store} - Create or update organization details</li>
 * <li>{@code delete} - Delete an organization</li>
 * <li>{@code changeMaxUsers} - Change maximum user limit</li>
 * <li>{@code changeValidTill} - Change subscription expiry date</li>
 * <li>{@code changeValidFrom} - Change subscription start date</li>
 * <li>{@code changeSize} - Change storage size allocation</li>
 * <li>{@code changeNotes} - Update organization notes</li>
 * <li>{@code rename} - Rename an organization</li>
 * <li>{@code getAll} - List organizations with filtering</li>
 * <li>{@code getInfo} - Get organization details</li>
 * <li>{@code getAccounts} - List organization accounts</li>
 * <li>{@code getGroups} - List organization groups</li>
 * <li>{@code migrationCopy} - Copy an organization from the migration source</li>
 * <li>{@code migrationSetActive} - Activate migrated organization</li>
 * </ul>
 *
 * @see AbstractAPIServlet
 */
public class OrganizationsAPIServlet extends AbstractAPIServlet {

    public static final String PAGE = "page";
    private static final long serialVersionUID = 100L;

    private static final String ORGANIZATION_ID = "id";
    private static final String ACCOUNT_TARGET_ID = "accountId";
    private static final String API_PERMISSION_DENIED = "api.permission_denied";
    private static final String API_ORGANIZATIONS_FEDERATED_ACCOUNT_ADD_FORBIDDEN = "api.organizations.federated_account.add.forbidden";
    private static final String API_ORG_QUOTA_EXCEEDED = "api.org.storage_exceeded";
    private static final String API_ORG_MAX_USERS_REACHED = "api.org.max_users_reached";
    private static final String API_QUOTA_EXCEEDED = "api.storage_exceeded";
    public static final String NOTES = "notes";
    public static final String COLOR_1 = "color1";
    public static final String COLOR_2 = "color2";
    public static final String COLOR_3 = "color3";
    public static final String MAX_USERS = "maxUsers";
    public static final String BASE_PATH = "basePath";
    public static final String LDAP_DN = "ldapDN";
    public static final String CUSTOM_3 = "custom3";
    public static final String CUSTOM_2 = "custom2";
    public static final String CUSTOM_1 = "custom1";
    public static final String SPACE_ALLOWED = "spaceAllowed";
    public static final String VALID_FROM = "validFrom";
    public static final String VALID_TILL = "validTill";
    public static final String VALID_TILL_MS = "validTillMS";
    public static final String API_ILLEGAL_CHARACTERS = "api.illegal_characters";
    public static final String OS_VALID_TILL = "OSValidTill";
    public static final String NAME = "name";
    public static final String QUERY = "query";
    public static final String ADMIN_ACCOUNT_OID = "adminAccountOID";
    public static final String ADMIN_ACCOUNT_USERNAME = "adminAccountUsername";
    public static final String SIZE = "size";
    public static final String N_USERS = "nUsers";
    public static final String OWN_ORGANIZATION = "ownOrganization";
    public static final String STORAGE_ASSIGNED = "storageAssigned";
    public static final String STORAGE_SIZE = "storageSize";
    public static final String IS_MEMBER = "isMember";
    public static final String IS_ORG_ADMIN = "isOrgAdmin";
    public static final String API_PARAMETER_MISSING = "api.parameter_missing";
    public static final String RESTRICT_TO_DOMAIN = "restrictToDomain";
    public static final String API_ACCOUNT_NOT_NOT_FOUND = "api.account_not_not_found";
    public static final String API_GROUP_NOT_FOUND = "api.group_not_found";
    public static final String API_ACCOUNT_NOT_IN_DOMAIN = "api.account_not_in_domain";
    public static final String API_ACCOUNT_NOT_FOUND = "api.account_not_found";
    public static final String RESTRICT_TO_DOMAINS = "restrictToDomains";
    
    /**
     * Page size used by copyAll when the default page size was requested.
     */
    private static final int COPYALL_MAX_SIZE = 500;

    private final OrganizationService organizationService;
    
    private final OrganizationDAO odao = getDAOProvider().getOrganizationDAO();

    private final ServiceMigrator migrator;

    public OrganizationsAPIServlet(Controller controller, ServiceMigrator migrator) {
        super(controller);
        Reject.ifNull(migrator, "ServiceMigrator");
        this.migrator = migrator;
        this.organizationService = getService(OrganizationService.class);
    }
    
    // GET and POST requests are dispatched to the same actions
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        callActionMethod(req, resp);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        callActionMethod(req, resp);
    }
    
    /**
     * Checks for downloadReport.
     *
     * @param req
     *            the servlet request.
     * @param resp
     *            the servlet response.
     * @return true if downloadReport is allowed.
     */
    public boolean downloadReportAllowed(HttpServletRequest req, HttpServletResponse resp) {
        return hasOrganizationAdminPermissions();
    }

    /**
     * Get all organizations and download as CSV report.
     *
     * @param req
     *            the servlet request.
     * @param resp
     *            the servlet response.
     */
    public void downloadReport(HttpServletRequest req, HttpServletResponse resp)
        throws IOException {

        Account account = getAccount();

        // build a list of org details
        List<OrganizationDetails> od = new ArrayList<>();
        OrganizationFilterModel ofm = new OrganizationFilterModel();
        // if not admin then only use permitted orgs
        if(!account.hasPermission(AdminPermission.INSTANCE)) {
            ofm.setAdminAccountOID(account.getOID());
        }
        // also, if org create permission and not admin then get individual
        // permissions and only use those
        if(account
            .hasPermission(OrganizationCreatePermission.INSTANCE) && !account
            .hasPermission(AdminPermission.INSTANCE)) {
            Stream.of(account.getPermissions())
                .filter(p -> p instanceof OrganizationAdminPermission)
                .map(p -> ((OrganizationAdminPermission) p).getOrganizationOID())
                .forEach(ofm::addOrgOID);
        }
        for (Organization organization : odao.findFiltered(ofm)) {
            long countAccounts = odao.countMembers(organization.getOID());
            long countFolders = odao.countFolders(organization.getOID());
            Collection<Account> admins = getDAOProvider().getAccountDAO().findOrganizationAdmins(organization);
            // any of the admins is also a member of the organization
            boolean isAdmin = admins.stream()
                .anyMatch(a -> Util.equals(a.getOrganizationOID(), organization.getOID()));
            // admin accounts with organization create permission
            List<Account> adminAccounts = admins.stream()
                .filter(a -> a.hasPermission(OrganizationCreatePermission.INSTANCE))
                .collect(Collectors.toList());
            OrganizationDetails orgDetails = new OrganizationDetails(organization, countAccounts, countFolders,
                isAdmin, adminAccounts);
            od.add(orgDetails);
        }
        logInfo("Serving " + od.size() + " org details as CSV");
        // Export the data
        Path csvFile = Files.createTempFile("reports", ".csv");
        OrganizationCsvExport.export(csvFile, od,"Organization report file for " + getController().getMySelf().getNick());
        // Serve to client
        resp.setContentType(MimeTypes.getMimeType(csvFile.getFileName().toString()));
        resp.setHeader("Content-Disposition", "attachment;filename=organizations-report-"
            + LocalDate.now() + ".csv");
        resp.setCharacterEncoding("UTF-8");
        resp.setContentLength((int) Files.size(csvFile));

        OutputStream outputStream = resp.getOutputStream();
        try {
            StreamUtils.copyToStream(csvFile, outputStream);
        } catch (IOException e) {
            logWarning("Unable to serve organisations report csv file "
                + csvFile.toAbsolutePath() + ": " + e);
            logFiner(e);
        } finally {
            try {
                outputStream.close();
            } catch (Exception e) {
            }
            try {
                Files.delete(csvFile);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Checks for storing organizations.
     * @param request
     * @param response
     * @return true if storing organizations is allowed.
     */
    public boolean storeAllowed(HttpServletRequest request, HttpServletResponse response) {
        return isOrganizationAdminOrHasCreatePermission(request);
    }

    /**
     * Stores organization details with change tracking.
     * Creates a new organization (if id doesn't exist) or updates existing one.
     * Only updates fields that have changed. Tracks modifications and saves
     * to database if any changes were detected. For new organizations, grants
     * admin permission to the creating account unless it already has it.
     * @param request
     * @param response
     */
    public void store(HttpServletRequest request, HttpServletResponse response) throws IOException {
        boolean changed = false;
        boolean createdNewOrganization = false;
        Account account = getAccount();
        Organization organization = findOrganization(request);
        if(!isStore(request) && Objects.isNull(organization)) {
            notFound(request, response, "Organization");
            return;
        }
        boolean isAdmin = account.hasPermission(AdminPermission.INSTANCE);
        boolean hasOrgRole = account.isAdminOfAnyOrganization();
        boolean hasCreate = account.hasPermission(OrganizationCreatePermission.INSTANCE);
        boolean orgAdminRestricted = ConfigurationServerEntry.ORGANIZATION_ADMIN_RESTRICT.getValueBoolean(getController());
        // if admin policy is set to restricted, organization admins may only update existing organizations, no new ones
        if(hasOrgRole && orgAdminRestricted && !isAdmin && !hasCreate) {
            if(null == organization) {
                if(StringUtils.isNotBlank(request.getParameter(NAME))) {
                    sendMessageWithStatus(request, response, t(request, API_PERMISSION_DENIED), StatusCode.FORBIDDEN);
                } else {
                    sendMessageWithStatus(request, response, t(request, "api.missing_parameters"), StatusCode.BAD_REQUEST);
                }
                return;
            } 
            // only update visual settings
            String n = request.getParameter(NOTES);
            if(null != n && !n.equals(organization.getNotes())) {
                organization.setNotes(n);
                changed = true;
            }
            String c = request.getParameter(COLOR_1);
            if(null == c || !c.equals(organization.getColor1())) {
                if(c != null && c.length() > 10) {
                    sendMessageWithStatus(request, response, t(request, API_ILLEGAL_CHARACTERS), StatusCode.BAD_REQUEST);
                    return;
                }
                organization.setColor1(c);
                changed = true;
            }
            c = request.getParameter(COLOR_2);
            if(null == c || !c.equals(organization.getColor2())) {
                if(c != null && c.length() > 10) {
                    sendMessageWithStatus(request, response, t(request, API_ILLEGAL_CHARACTERS), StatusCode.BAD_REQUEST);
                    return;
                }
                organization.setColor2(c);
                changed = true;
            }
            c = request.getParameter(COLOR_3);
            if(null == c || !c.equals(organization.getColor3())) {
                if(c != null && c.length() > 10) {
                    sendMessageWithStatus(request, response, t(request, API_ILLEGAL_CHARACTERS), StatusCode.BAD_REQUEST);
                    return;
                }
                organization.setColor3(c);
                changed = true;
            }

            logAPI("OrganizationAPI#store - called by [ %s @ %s ] Organization : %s, Max Users : %d, Storage : %d, Notes : %s, LdapDN : %s, BasePath : %s",
                account.getDisplayName(), request.getRemoteAddr(), organization,
                organization.getMaxUsers(), organization.getOSSubscription().getStorageSize(),
                organization.getNotes(), organization.getNotes(), organization.getLdapDN());

            if(changed) {
                try {
                    odao.store(organization);
                } catch(QuotaExceededException e) {
                    logInfo(e.getTranslatedMessage(getTranslator(request)));
                    sendMessageWithStatus(request, response, t(request, API_ORG_QUOTA_EXCEEDED), StatusCode.PRECONDITION_FAILED);
                    return;
                } catch(MaxUsersException e) {
                    logInfo(e.getTranslatedMessage(getTranslator(request)));
                    sendMessageWithStatus(request, response, t(request, API_ORG_MAX_USERS_REACHED), StatusCode.REQUEST_TOO_LONG);
                    return;
                } catch(LicenseLimitException e) {
                    logInfo(e.getTranslatedMessage(getTranslator(request)));
                    sendMessageWithStatus(request, response, t(request, "api.server_error"), StatusCode.INTERNAL_SERVER_ERROR);
                    return;
                }
                sendMessageWithStatus(request, response, t(request, "api.data_updated"), StatusCode.OK);
            } else {
                sendMessageWithStatus(request, response, t(request, "api.data_unchanged"), StatusCode.OK);
            }
            return;
        }
        String parameterId = request.getParameter(ORGANIZATION_ID);
        String parameterName = request.getParameter(NAME);
        if(null == organization) {
            if(!StringUtils.isNotBlank(parameterName)) {
                sendMessageWithStatus(request, response, t(request, "api.missing_parameters"), StatusCode.BAD_REQUEST);
                return;
            }
            if(StringUtils.isNotBlank(parameterId)) {
                organization = new Organization(parameterId);
            } else {
                organization = new Organization();
            }
            createdNewOrganization = true;
        }
        if(null != parameterName && !parameterName.equals(organization.getName())) {
            organization.setName(parameterName.trim());
            changed = true;
        }
        String parameterNotes = request.getParameter(NOTES);
        if(null != parameterNotes && !parameterNotes.equals(organization.getNotes())) {
            organization.setNotes(parameterNotes);
            changed = true;
        }
        String parameterColor1 = request.getParameter(COLOR_1);
        if(null == parameterColor1 || !parameterColor1.equals(organization.getColor1())) {
            organization.setColor1(parameterColor1);
            changed = true;
        }
        String parameterColor2 = request.getParameter(COLOR_2);
        if(null == parameterColor2 || !parameterColor2.equals(organization.getColor2())) {
            organization.setColor2(parameterColor2);
            changed = true;
        }
        String parameterColor3 = request.getParameter(COLOR_3);
        if(null == parameterColor3 || !parameterColor3.equals(organization.getColor3())) {
            organization.setColor3(parameterColor3);
            changed = true;
        }
        String parameterCustom1 = request.getParameter(CUSTOM_1);
        if(null != parameterCustom1 && !parameterCustom1.equals(organization.getCustomFields().getCustom1())) {
            organization.getCustomFields().setCustom1(parameterCustom1);
            changed = true;
        }
        String parameterCustom2 = request.getParameter(CUSTOM_2);
        if(null != parameterCustom2 && !parameterCustom2.equals(organization.getCustomFields().getCustom2())) {
            organization.getCustomFields().setCustom2(parameterCustom2);
            changed = true;
        }
        String parameterCustom3 = request.getParameter(CUSTOM_3);
        if(null != parameterCustom3 && !parameterCustom3.equals(organization.getCustomFields().getCustom3())) {
            organization.getCustomFields().setCustom3(parameterCustom3);
            changed = true;
        }
        String parameterLdapDN = request.getParameter(LDAP_DN);
        if(null != parameterLdapDN && !parameterLdapDN.equals(organization.getLdapDN())) {
            organization.setLdapDN(parameterLdapDN);
            changed = true;
        }
        String parameterBasePath = request.getParameter(BASE_PATH);
        if(null != parameterBasePath && !parameterBasePath.equals(organization.getBasePath())) {
            organization.setBasePath(parameterBasePath);
            changed = true;
        }
        long parameterMaxUsers = parseLongParameter(request, MAX_USERS);
        int oldMaxUsers = organization.getMaxUsers();
        if(0 <= parameterMaxUsers) {
            organization.setMaxUsers((int) parameterMaxUsers);
            changed = true;
        }
        long parameterStorageSize = parseLongParameter(request, SPACE_ALLOWED);
        long oldStorageSize = organization.getOSSubscription().getStorageSize();
        if(0 <= parameterStorageSize) {
            organization.getOSSubscription().setStorageSize(parameterStorageSize);
            changed = true;
        }
        if(request.getParameterMap().containsKey(VALID_FROM)) {
            Date parsedDate = parseJsonDateParameter(request, VALID_FROM);
            organization.getOSSubscription().setValidFrom(parsedDate);
            changed = true;
        }
        if(request.getParameterMap().containsKey(VALID_TILL)) {
            Date parsedDate = parseJsonDateParameter(request, VALID_TILL);
            organization.getOSSubscription().setValidTill(parsedDate);
            changed = true;
        }

        logAPI("OrganizationAPI#store - called by [ %s @ %s ] Organization : %s, Max Users : %d, Storage : %d, Notes : %s, LdapDN : %s, BasePath : %s",
            account.getDisplayName(), request.getRemoteAddr(), organization,
            organization.getMaxUsers(), organization.getOSSubscription().getStorageSize(),
            organization.getNotes(), organization.getNotes(), organization.getLdapDN());

        // only put to db when having changes
        if(changed) {
            try {
                odao.store(organization);
                if(!createdNewOrganization) {
                    if(organization.getMaxUsers() != oldMaxUsers) {
                        organizationService.changeMaxUsers(organization.getOID(), oldMaxUsers, organization.getMaxUsers());
                    }
                    long newStorageSize = organization.getOSSubscription().getStorageSize();
                    if(newStorageSize != oldStorageSize) {
                        organizationService.changeSpaceAllowed(organization.getOID(), oldStorageSize, newStorageSize);
                    }
                }
            } catch(QuotaExceededException e) {
                logInfo(e.getTranslatedMessage(getTranslator(request)));
                sendMessageWithStatus(request, response, t(request, API_ORG_QUOTA_EXCEEDED), StatusCode.PRECONDITION_FAILED);
                return;
            } catch(MaxUsersException e) {
                logInfo(e.getTranslatedMessage(getTranslator(request)));
                sendMessageWithStatus(request, response, t(request, API_ORG_MAX_USERS_REACHED), StatusCode.REQUEST_TOO_LONG);
                return;
            } catch(LicenseLimitException e) {
                logInfo(e.getTranslatedMessage(getTranslator(request)));
                sendMessageWithStatus(request, response, t(request, "api.server_error"), StatusCode.INTERNAL_SERVER_ERROR);
                return;
            }
            if(createdNewOrganization) {
                // create and grant organization admin permission on created only
                if(!account.hasPermission(OrganizationAdminPermission.of(organization.getOID()))) {
                    // add admin permission to current account
                    account.grant(OrganizationAdminPermission.of(organization.getOID()));
                    getDAOProvider().getAccountDAO().store(account);
                }
                sendMessageWithStatus(request, response, t(request, "api.data_created"), StatusCode.CREATED);
            } else {
                sendMessageWithStatus(request, response, t(request, "api.data_updated"), StatusCode.OK);
            }
        } else {
            sendMessageWithStatus(request, response, t(request, "api.data_unchanged"), StatusCode.OK);
        }
    }

    /**
     * Checks for deleting organizations.
     * @param request
     * @param response
     * @return true if deleting organizations is allowed.
     */
    public boolean deleteAllowed(HttpServletRequest request, HttpServletResponse response) {
        Account account = getAccount();
        if(account == null) {
            return false;
        }
        Organization organization = findOrganization(request);
        if(Objects.isNull(organization)) {
            return false;
        }
        return account.hasPermission(new OrganizationAdminPermission(organization));
    }

    /**
     * Deletes an organization.
     * Removes the organization from the database. Requires organization admin permission
     * for the specific organization.
     * @param request
     * @param response
     */
    public void delete(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Organization organization = findOrganization(request);
        if(Objects.isNull(organization)) {
            notFound(request, response, "Organization");
            return;
        }
        AccountService accountService = getService(AccountService.class);
        accountService.deleteOrganization(organization.getOID());
        sendMessageWithStatus(request, response, t(request, "api.data_deleted"), StatusCode.OK);
    }

    /**
     * Checks for changing max users.
     * @param request
     * @param response
     * @return true if changing max users is allowed.
     */
    public boolean changeMaxUsersAllowed(HttpServletRequest request, HttpServletResponse response) {
        return isAtLeastReseller();
    }

    /**
     * Changes the maximum number of users for an organization.
     * Updates the user limit for the organization.
     * @param request
     * @param response
     */
    public void changeMaxUsers(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String maxUsers = request.getParameter(MAX_USERS);
        Organization organization = findOrganization(request);
        if(Objects.isNull(organization)) {
            notFound(request, response, "Organization");
            return;
        }
        try {
            int maxAccountsInt = Integer.valueOf(maxUsers);
            if(maxAccountsInt != organization.getMaxUsers()) {
                logInfo(organization + ": " + "Change of max accounts from "
                    + organization.getMaxUsers() + " to " + maxAccountsInt);
            }
            organizationService.changeMaxUsers(organization.getOID(), organization.getMaxUsers(), maxAccountsInt);
        } catch(NumberFormatException e) {
            sendMessageWithStatus(request, response, t(request, API_ILLEGAL_CHARACTERS), StatusCode.BAD_REQUEST);
            return;
        }

        logAPI("OrganizationAPI#changeMaxUsers - called by [ %s @ %s ] Organization : %s, Max Users : %d",
            getAccount().getDisplayName(), request.getRemoteAddr(), organization,
            organization.getMaxUsers());

        sendMessageWithStatus(request, response, t(request, "api.data_updated"), StatusCode.OK);
    }

    /**
     * Checks for changing valid till.
     * @param request
     * @param response
     * @return true if changing valid till is allowed.
     */
    public boolean changeValidTillAllowed(HttpServletRequest request, HttpServletResponse response) {
        return isAtLeastReseller();
    }

    /**
     * Changes the subscription expiry date for an organization.
     * Updates the valid-till date in the online storage subscription.
     * @param request
     * @param response
     */
    public void changeValidTill(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Date validTill = parseDateParameter(request, OS_VALID_TILL);
        Organization organization = findOrganization(request);
        if(Objects.isNull(organization)) {
            notFound(request, response, "Organization");
            return;
        }
        organization.getOSSubscription().setValidTill(validTill);
        logAPI("OrganizationAPI#changeValidTill - called by [ %s @ %s ] Organization : %s, ValidTill : %s",
            getAccount().getDisplayName(), request.getRemoteAddr(), organization,
            organization.getOSSubscription().getValidTill());
        odao.store(organization);
        sendMessageWithStatus(request, response, t(request, "api.data_updated"), StatusCode.OK);
    }

    /**
     * Checks for changing valid from.
     * @param request
     * @param response
     * @return true if changing valid from is allowed.
     */
    public boolean changeValidFromAllowed(HttpServletRequest request, HttpServletResponse response) {
        return isAtLeastReseller();
    }

    /**
     * Changes the subscription start date for an organization.
     * Updates the valid-from date in the online storage subscription.
     * @param request
     * @param response
     */
    public void changeValidFrom(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Organization organization = findOrganization(request);
        if(Objects.isNull(organization)) {
            notFound(request, response, "Organization");
            return;
        }
        Date validFrom;
        try {
            String validFromStr = request.getParameter("OSValidFrom");
            validFrom = StringUtils.isNotBlank(validFromStr)
                ? Format.parseDateCanonical(validFromStr) : null;
        } catch(ParseException e) {
            sendMessageWithStatus(request, response, t(request, API_ILLEGAL_CHARACTERS), StatusCode.BAD_REQUEST);
            return;
        }
        organization.getOSSubscription().setValidFrom(validFrom);
        logAPI("OrganizationAPI#changeValidFrom - called by [ %s @ %s ] Organization : %s, ValidFrom : %s",
            getAccount().getDisplayName(), request.getRemoteAddr(), organization,
            organization.getOSSubscription().getValidFrom());
        odao.store(organization);
        sendMessageWithStatus(request, response, t(request, "api.data_updated"), StatusCode.OK);
    }

    /**
     * Checks for changing size.
     * @param request
     * @param response
     * @return true if changing size is allowed.
     */
    public boolean changeSizeAllowed(HttpServletRequest request, HttpServletResponse response) {
        return isAtLeastReseller();
    }

    /**
     * Changes the storage size limit for an organization.
     * Validates that the new size is not less than total assigned storage
     * to all organization accounts.
     * @param request
     * @param response
     */
    public void changeSize(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String newStorage = request.getParameter("storageSizeGB");
        Organization organization = findOrganization(request);
        if(Objects.isNull(organization)) {
            notFound(request, response, "Organization");
            return;
        }
        long newStorageLong = 0;
        if(StringUtils.isNotBlank(newStorage)) {
            try {
                BigDecimal decimalValue = new BigDecimal(newStorage);
                BigDecimal factor = new BigDecimal(1024 * 1024 * 1024);
                newStorageLong = decimalValue.multiply(factor).longValue();
            } catch(NumberFormatException e) {
                sendMessageWithStatus(request, response, t(request, API_ILLEGAL_CHARACTERS), StatusCode.BAD_REQUEST);
                return;
            }
        }
        // Check that target space allowed is greater than sum of all user's
        // assigned space
        AccountFilterModel filterModel = new AccountFilterModel();
        filterModel.setMemberOfOrganizationOID(organization.getOID());
        List<Account> as = getDAOProvider().getAccountDAO().findByFilter(filterModel);
        long sumUserStorage = 0;
        for(Account a : as) {
            sumUserStorage += a.getOSSubscription().getStorageSize();
        }
        if(newStorageLong < sumUserStorage) {
            sendMessageWithStatus(request, response, t(request, API_QUOTA_EXCEEDED), StatusCode.PRECONDITION_FAILED);
            return;
        }
        if(organization.getOSSubscription().getStorageSize() != newStorageLong) {
            logInfo(organization + ": "
                + "Change of storage size from "
                + Format.formatBytesShort(organization.getOSSubscription().getStorageSize())
                + " to "
                + Format.formatBytesShort(newStorageLong));
            long oldValue = organization.getOSSubscription().getStorageSize();
            logAPI("OrganizationAPI#changeSize - called by [ %s @ %s ] Organization : %s, Storagesize GB : %d",
                getAccount().getDisplayName(), request.getRemoteAddr(), organization,
                organization.getOSSubscription().getStorageSizeGB());
            organizationService.changeSpaceAllowed(organization.getOID(), oldValue, newStorageLong);
            sendMessageWithStatus(request, response, t(request, "api.data_updated"), StatusCode.OK);
        } else {
            sendMessageWithStatus(request, response, t(request, "api.data_unchanged"), StatusCode.OK);
        }
    }

    /**
     * Checks for changing notes.
     * @param request
     * @param response
     * @return true if changing notes is allowed.
     */
    public boolean changeNotesAllowed(HttpServletRequest request, HttpServletResponse response) {
        return isOrganizationAdminOrHasCreatePermission(request);
    }

    /**
     * Changes the notes for an organization.
     * Updates the administrative notes associated with the organization.
     * Records change in server log with API call details.
     * @param request
     * @param response
     */
    public void changeNotes(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String notes = request.getParameter(NOTES);
        Organization organization = findOrganization(request);
        if(Objects.isNull(organization)) {
            notFound(request, response, "Organization");
            return;
        }
        if(null != notes && !notes.equals(organization.getNotes())) {
            organization.setNotes(notes);
            logAPI("OrganizationAPI#changeSize - called by [ %s @ %s ] Organization : %s, Notes : %s",
                getAccount().getDisplayName(), request.getRemoteAddr(), organization,
                organization.getNotes());
            odao.store(organization);
            sendMessageWithStatus(request, response, t(request, "api.data_updated"), StatusCode.OK);
        } else {
            sendMessageWithStatus(request, response, t(request, "api.data_unchanged"), StatusCode.OK);
        }
    }

    /**
     * Checks for renaming an organization.
     * 
     * @param req
     * @param resp
     * @return true if renaming the organization is allowed.
     */
    public boolean renameAllowed(HttpServletRequest req, HttpServletResponse resp) {
        return isAtLeastReseller();
    }

    /**
     * Changes organization name.
     * Updates the display name of an existing organization.
     * @param req
     * @param resp
     */
    public void rename(HttpServletRequest req, HttpServletResponse resp)
            throws IOException {
        String name = req.getParameter(NAME);
        Organization organization = findOrganization(req);
        if(Objects.isNull(organization)) {
            notFound(req, resp, "Organization");
            return;
        }
        if(StringUtils.isBlank(name)) {
            sendMessageWithStatus(req, resp, t(req, "api.missing_parameters"), StatusCode.BAD_REQUEST);
            return;
        }
        if(!organization.getName().equals(name)) {
            organization.setName(name);
            logAPI("OrganizationAPI#rename - called by [ %s @ %s ] Organization : %s, Name : %s",
                getAccount().getDisplayName(), req.getRemoteAddr(), organization, organization.getName());
            odao.store(organization);
            sendMessageWithStatus(req, resp, t(req, "api.data_updated"), StatusCode.OK);
        } else {
            sendMessageWithStatus(req, resp, t(req, "api.data_unchanged"), StatusCode.OK);
        }
    }

    /**
     * Checks for getting all organizations.
     * @param request
     * @param response
     * @return true if getting all organizations is allowed.
     */
    public boolean getAllAllowed(HttpServletRequest request, HttpServletResponse response) {
        return hasOrganizationAdminPermissions();
    }

    /**
     * Lists organizations with paging support.
     * Filters organizations by:
     * <ul>
     *   <li>Organization name pattern (query parameter)</li>
     *   <li>Admin account OID</li>
     *   <li>Admin account username</li>
     *   <li>Admin account permissions</li>
     *   <li>Migration status</li>
     * </ul>
     * <p>
     * If not an admin, only shows the organizations administered by the account
     * and organizations they have explicit admin permission for.
     * @param request
     * @param response
     */
    public void getAll(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Account account = getAccount();
        OrganizationFilterModel filterModel = new OrganizationFilterModel();
        String query = request.getParameter(QUERY);
        if(StringUtils.isNotBlank(query)) {
            filterModel.setName(query.trim());
        }
        if(StringUtils.isNotBlank(request.getParameter(ADMIN_ACCOUNT_OID))) {
            filterModel.setAdminAccountOID(request.getParameter(ADMIN_ACCOUNT_OID));
        } else if(StringUtils.isNotBlank(request.getParameter(ADMIN_ACCOUNT_USERNAME))) {
            filterModel.setAdminAccountUsername(request.getParameter(ADMIN_ACCOUNT_USERNAME).trim().toLowerCase());
        } else if(!account.hasPermission(AdminPermission.INSTANCE)) {
            // show only the organizations administered by this account
            filterModel.setAdminAccountOID(account.getOID());
        }
        // also allow if org create permission, get the individual organization permissions
        if(account
            .hasPermission(OrganizationCreatePermission.INSTANCE) && !account
            .hasPermission(AdminPermission.INSTANCE)) {
            for(Permission permission : account.getPermissions()) {
                if(permission instanceof OrganizationAdminPermission) {
                    filterModel.addOrgOID(((OrganizationAdminPermission) permission).getOrganizationOID());
                }
            }
            // or cannot see any organisation
            if(filterModel.getOrgOIDs() == null) {
                filterModel.addOrgOID("");
            }
        }

        logAPI("OrganizationAPI#getAll - called by [Account : %s @ %s ]", getAccount().getDisplayName(),
            request.getRemoteAddr());

        List<Organization> al = odao.findFiltered(filterModel);
        PageList<Organization> organizationPageList = new PageList<>(al);

        // Migration status filter
        String migrationStatusParam = request.getParameter("migrationStatus");
        if (StringUtils.isNotBlank(migrationStatusParam)) {
            MigrationStatus migrationStatus = null;
            if (migrationStatusParam.startsWith("-")) {
                migrationStatus = MigrationStatus.PLACEHOLDER;
            }
            for (MigrationStatus mStatus : MigrationStatus.values()) {
                if (mStatus.name().startsWith(migrationStatusParam.toUpperCase())) {
                    migrationStatus = mStatus;
                    break;
                }
            }
            List<Organization> filtered = new ArrayList<>(al.size());
            for (Organization organization : al) {
                if (ServiceMigrator.getMigrationStatus(organization) == migrationStatus) {
                    filtered.add(organization);
                }
            }
            organizationPageList = new PageList<>(filtered);
        }

        organizationPageList.applyPaging(request.getParameter(PAGE),
            request.getParameter(SIZE));
        try {
            JSONArray organizations = new JSONArray();
            for (Organization organization : organizationPageList.getPageItems()) {
                JSONObject Organi = organizationToJSON(organization, odao);
                Organi.put(N_USERS, odao.countMembers(organization.getOID()));
                Organi.put("hasReseller", hasReseller(organization));
                Organi.put(OWN_ORGANIZATION, account.isMemberOfOrganization()
                    && account.getOrganizationOID().equals(organization.getOID()));
                if (account.hasPermission(AdminPermission.INSTANCE)) {
                    MigrationStatus migrationStatus = ServiceMigrator.getMigrationStatus(organization);
                    if (migrationStatus != MigrationStatus.UNKNOWN && migrator.isSourceConnected()) {
                        Organi.put("migrationPercentage", migrator.getMigrationPercentage(organization));
                        Organi.put("migrationStatus", migrationStatus.name());
                    }
                }
                organizations.put(Organi);
            }
            sendResultSetWithPageable(request, response, organizations, organizationPageList);
        } catch (JSONException e) {
            logAPI("Couldn't get organizations");
            sendMessageWithStatus(request, response, t(request, "api.server_error"), StatusCode.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Checks for migration copy methods.
     * @param request
     * @param response
     * @return true if migration copy is allowed.
     */
    public boolean migrationCopyAllowed(HttpServletRequest request, HttpServletResponse response) {
        return hasServerAdminPermission();
    }

    /**
     * Copies an organization from the migration source.
     * Checks connection to source before starting migration.
     * @param request
     * @param response
     */
    public void migrationCopy(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String id = request.getParameter(ORGANIZATION_ID);

        String connected = migrator.checkSourceConnection();
        if (StringUtils.isNotBlank(connected)) {
            sendMessageWithStatus(request, response, connected, StatusCode.PRECONDITION_FAILED);
            return;
        }

        OrganizationFilterModel fm = new OrganizationFilterModel();
        fm.addOrgOID(id);
        List<Organization> organizations = migrator.getSourceOrganizations(fm);
        if (organizations.isEmpty()) {
            sendMessageWithStatus(request, response, t(request, "api.data_unchanged"), StatusCode.NOT_FOUND);
            return;
        }
        String failureMessage = "";
        for (Organization organization : organizations) {
            if (!migrator.copyOrganization(organization, false)) {
                failureMessage += organization + ": Failed to copy. Check logs. ";
            }
        }
        logAPI(Level.INFO, "OrganizationAPI#migrationCopy - called by [ %s @ %s ] %s.",
            getAccount().getDisplayName(), request.getRemoteAddr(), organizations);
        if (StringUtils.isNotBlank(failureMessage)) {
            sendMessageWithStatus(request, response, failureMessage, StatusCode.PRECONDITION_FAILED);
        } else {
            sendMessageWithStatus(request, response, t(request, "api.data_created"), StatusCode.OK);
        }
    }

    /**
     * Checks for migration set active methods.
     * @param request
     * @param response
     * @return true if migration set active is allowed.
     */
    public boolean migrationSetActiveAllowed(HttpServletRequest request, HttpServletResponse response) {
        return hasServerAdminPermission();
    }

    /**
     * Activates a fully migrated organization.
     * Only works for organizations with status STARTED that
     * are 100% copied and synced. Performs final copy and updates organization
     * and account statuses to ACTIVE. Sends migration completion emails.
     * @param request
     * @param response
     */
    public void migrationSetActive(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Organization organization = findOrganization(request);
        if (Objects.isNull(organization)) {
            notFound(request, response, "Organization");
            return;
        }

        String connected = migrator.checkSourceConnection();
        if (StringUtils.isNotBlank(connected)) {
            sendMessageWithStatus(request, response, connected, StatusCode.PRECONDITION_FAILED);
            return;
        }

        final MigrationStatus orgMigrationStatus = ServiceMigrator.getMigrationStatus(organization);
        if (orgMigrationStatus == MigrationStatus.ACTIVE
            || orgMigrationStatus == MigrationStatus.FINISHED) {
            // Already active
            String failureMessage = organization.getName() + ": Not required to set to ACTIVE. Already: " + orgMigrationStatus;
            logInfo(failureMessage);
            sendMessageWithStatus(request, response, failureMessage, StatusCode.PRECONDITION_FAILED);
            return;
        }
        if (orgMigrationStatus != MigrationStatus.STARTED) {
            // Started is required for sure
            String failureMessage = organization.getName() + ": Wrong migration status. Required: STARTED. Found: " + orgMigrationStatus;
            logWarning(failureMessage);
            sendMessageWithStatus(request, response, failureMessage, StatusCode.PRECONDITION_FAILED);
            return;
        }

        // Maybe it's 100%, now
        boolean hundredPercent = migrator.getMigrationPercentage(organization) >= 100;
        if (!hundredPercent) {
            String failureMessage = organization.getName()
                + ": Unable to set to ACTIVE. Not fully synced: "
                + migrator.calculateMigrationPercentage(organization,
                true) + "%";
            logWarning(failureMessage);
            sendMessageWithStatus(request, response, failureMessage,
                StatusCode.PRECONDITION_FAILED);
            return;
        }

        // Do the final copy
        if (!migrator.copyOrganization(organization, false)) {
            final MigrationStatus migrationStatus = ServiceMigrator.getMigrationStatus(organization);
            String failureMessage = organization.getName() + ": Final migration copy failed (Status: "
                + migrationStatus + "). Check logs for more details";
            logWarning(failureMessage);
            sendMessageWithStatus(request, response, failureMessage, StatusCode.PRECONDITION_FAILED);
            return;
        }

        // Perform sync check to be sure
        hundredPercent = migrator.getMigrationPercentage(organization) >= 100;
        if (migrator.getMigrationPercentage(organization) > 100) {
            // recalculate the percentage
            migrator.calculateMigrationPercentage(organization, true);
        }
        if (!hundredPercent) {
            String failureMessage = organization.getName()
                + ": Unable to set to ACTIVE. Not fully synced: "
                + migrator.calculateMigrationPercentage(organization,
                true) + "%";
            logWarning(failureMessage);
            sendMessageWithStatus(request, response, failureMessage,
                StatusCode.PRECONDITION_FAILED);
            return;
        }

        // All copied?
        if (!migrator.copyOrganization(organization, true)) {
            // Set organization and its active accounts back to STARTED
            ServiceMigrator.setMigrationStatus(organization, MigrationStatus.STARTED);
            getDAOProvider().getOrganizationDAO().store(organization);
            AccountFilterModel accountFilterModel = new AccountFilterModel();
            accountFilterModel.setMemberOfOrganizationOID(organization.getOID());
            for (Account account : getDAOProvider().getAccountDAO().findByFilter(
                accountFilterModel)) {
                if (ServiceMigrator.getAccountMigrationStatus(account) == MigrationStatus.ACTIVE) {
                    ServiceMigrator.setAccountMigrationStatus(account, MigrationStatus.STARTED);
                    getDAOProvider().getAccountDAO().store(account);
                }
            }
            // Copy again without the final sync
            migrator.copyOrganization(organization, false);

            final MigrationStatus migrationStatus = ServiceMigrator.getMigrationStatus(organization);
            String failureMessage = organization.getName()
                + ": Final migration sync failed (Status: " + migrationStatus
                + "). Check logs for more details";
            logWarning(failureMessage);
            sendMessageWithStatus(request, response, failureMessage,
                StatusCode.PRECONDITION_FAILED);
            return;
        }

        migrator.sendMigrationEmails(organization);

        logAPI(Level.INFO, "OrganizationAPI#migrationSetActive - called by [ %s @ %s ] %s.",
            getAccount().getDisplayName(), request.getRemoteAddr(), organization);
        sendMessageWithStatus(request, response, t(request, "api.data_created"), StatusCode.OK);
    }

    /**
     * Checks for copy all organizations.
     * @param request
     * @param response
     * @return true if copy all organizations is allowed.
     */
    public boolean copyAllAllowed(HttpServletRequest request, HttpServletResponse response) {
        return hasServerAdminPermission();
    }

    /**
     * Lists organizations from the migration source for migration.
     * Shows only organizations that haven't been migrated yet (PLACEHOLDER or UNKNOWN status).
     * Increases the default page size to 500.
     * Includes migration status in the response.
     * @param request
     * @param response
     */
    public void copyAll(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Account account = getAccount();

        String connected = migrator.checkSourceConnection();
        if (StringUtils.isNotBlank(connected)) {
            sendMessageWithStatus(request, response, connected, StatusCode.PRECONDITION_FAILED);
            return;
        }

        OrganizationFilterModel filterModel = new OrganizationFilterModel();
        String query = request.getParameter(QUERY);
        if (StringUtils.isNotBlank(query)) {
            filterModel.setName(query.trim());
        }
        if (StringUtils.isNotBlank(request.getParameter(ADMIN_ACCOUNT_OID))) {
            filterModel.setAdminAccountOID(request.getParameter(ADMIN_ACCOUNT_OID));
        } else if (StringUtils.isNotBlank(request.getParameter(ADMIN_ACCOUNT_USERNAME))) {
            filterModel.setAdminAccountUsername(request.getParameter(ADMIN_ACCOUNT_USERNAME).trim().toLowerCase());
        } else if (!account.hasPermission(AdminPermission.INSTANCE)) {
            // show only the organizations administered by this account
            filterModel.setAdminAccountOID(account.getOID());
        }
        // also allow if org create permission, get the individual organization permissions
        if (account.hasPermission(OrganizationCreatePermission.INSTANCE)
            && !account.hasPermission(AdminPermission.INSTANCE)) {
            for (Permission permission : account.getPermissions()) {
                if (permission instanceof OrganizationAdminPermission) {
                    filterModel.addOrgOID(((OrganizationAdminPermission) permission).getOrganizationOID());
                }
            }
            // or cannot see any organisation
            if (filterModel.getOrgOIDs() == null) {
                filterModel.addOrgOID("");
            }
        }

        logAPI("OrganizationAPI#copyAll - called by [Account : %s @ %s ]", getAccount().getDisplayName(),
            request.getRemoteAddr());

        List<Organization> organizations = migrator.getSourceOrganizations(filterModel);
        if (organizations == null) {
            sendMessageWithStatus(request, response, "Failed please check sever logs for more information",
                StatusCode.PRECONDITION_FAILED);
            return;
        }

        // Filter already migrated organizations
        List<Organization> toMigrate = new ArrayList<>(organizations.size());
        for (Organization o : organizations) {
            Organization organization = odao.findByOID(o.getOID());
            MigrationStatus migrationStatus = ServiceMigrator.getMigrationStatus(organization);
            if (migrationStatus == MigrationStatus.PLACEHOLDER || migrationStatus == MigrationStatus.UNKNOWN) {
                toMigrate.add(o);
            }
        }
        PageList<Organization> organizationPageList = new PageList<>(toMigrate);

        // Use larger pages when the default page size is requested
        organizationPageList.applyPaging(request.getParameter(PAGE), request.getParameter(SIZE));
        if (organizationPageList.getPageSize() == 50) {
            organizationPageList.setPageSize(COPYALL_MAX_SIZE);
        }

        try {
            JSONArray organizationsJSON = new JSONArray();
            for (Organization organization : organizationPageList.getPageItems()) {
                Organization local = odao.findByOID(organization.getOID());
                MigrationStatus migrationStatus = ServiceMigrator.getMigrationStatus(local);
                JSONObject orgJSON = organizationToJSON(organization, null);
                orgJSON.put("nUsers", odao.countMembers(organization.getOID()));
                orgJSON.put("migrationPercentage", -1);
                orgJSON.put("migrationStatus", migrationStatus.name());
                organizationsJSON.put(orgJSON);
            }
            sendResultSetWithPageable(request, response, organizationsJSON, organizationPageList);
        } catch (JSONException e) {
            logAPI("Couldn't get organizations");
            sendMessageWithStatus(request, response, t(request, "api.server_error"), StatusCode.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Checks if org info can be retrieved.
     * 
     * @param req
     * @param resp
     * @return true if retrieving info is allowed.
     */
    public boolean getInfoAllowed(HttpServletRequest req, HttpServletResponse resp) {
        return isOrganizationAdminOrHasCreatePermission(req);
    }

    /**
     * Gets detailed information about an organization.
     * Returns organization details including user count, storage assigned,
     * and whether the current account belongs to this organization.
     * @param request
     * @param response
     */
    public void getInfo(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Account account = getAccount();
        Organization organization = findOrganization(request);
        if(Objects.isNull(organization)) {
            notFound(request, response, "Organization");
            return;
        }

        logAPI("OrganizationAPI#getInfo - called by [Account : %s @ %s ] Organization : %s", getAccount()
            .getDisplayName(), request.getRemoteAddr(), organization);
        try {
            JSONObject organizationJSONObject = organizationToJSON(organization, odao);
            long countAccounts = odao.countMembers(organization.getOID());
            organizationJSONObject.put(N_USERS, countAccounts);
            organizationJSONObject.put(STORAGE_ASSIGNED, odao.countFolders(organization.getOID()));
            organizationJSONObject.put(OWN_ORGANIZATION, account != null && account.isMemberOfOrganization()
                && account.getOrganizationOID().equals(organization.getOID()));
            sendResultSet(request, response, organizationJSONObject);
        } catch (JSONException e) {
            logAPI("Couldn't get info for %s", organization);
            sendMessageWithStatus(request, response, t(request, "api.server_error"), StatusCode.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Checks if organization domains can be retrieved.
     *
     * @param req
     * @param resp
     * @return true if retrieving domains is allowed.
     */
    public boolean getDomainsAllowed(HttpServletRequest req, HttpServletResponse resp) {
        return isOrganizationAdminOrHasCreatePermission(req);
    }

    /**
     * Lists the domains associated with an organization.
     * Returns all domains that are linked to the specified organization.
     * @param request
     * @param response
     */
    public void getDomains(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Account account = getAccount();
        Organization organization = findOrganization(request);
        if(Objects.isNull(organization)) {
            notFound(request, response, "Organization");
            return;
        }

        logAPI("OrganizationAPI#getdomains - called by [Account : %s @ %s ] Organization : %s", account
            .getDisplayName(), request.getRemoteAddr(), organization);
        JSONArray organizationDomains = new JSONArray();
        Collection<String> domains = organization.getDomains();
        for(String domain : domains) {
            organizationDomains.put(domain);
        }
        sendResultSet(request, response, organizationDomains);
    }

    /**
     * Checks if organization folders can be retrieved.
     *
     * @param req
     * @param resp
     * @return true if retrieving folders is allowed.
     */
    public boolean getFoldersAllowed(HttpServletRequest req, HttpServletResponse resp) {
        return isOrganizationAdminOrHasCreatePermission(req);
    }

    /**
     * Lists folders of an organization.
     * Returns at most 500 folders of the organization.
     * Supports query filtering for folder names.
     * @param request
     * @param response
     */
    public void getFolders(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Account account = getAccount();
        Organization organization = findOrganization(request);
        if(Objects.isNull(organization)) {
            notFound(request, response, "Organization");
            return;
        }

        logAPI("OrganizationAPI#getFolders - called by [Account : %s @ %s ] Organization : %s", account
            .getDisplayName(), request.getRemoteAddr(), organization);
        String query = request.getParameter(QUERY);
        FolderSettingsFilterModel filterModel;
        if(null == query) {
            filterModel = FolderSettingsFilterModel.all(COPYALL_MAX_SIZE);
        } else {
            filterModel = FolderSettingsFilterModel.byKeyword(query.trim(), COPYALL_MAX_SIZE);
        }
        filterModel.setMemberOfOrganizationOID(organization.getOID());
        Collection<FolderSettings> folders = getDAOProvider().getFolderSettingsDAO().findByFilter(filterModel);

        Collection<FolderInfo> folderInfos = new ArrayList<>(folders.size());
        for(FolderSettings folderSettings : folders) {
            folderInfos.add(folderSettings.getFolder());
        }

        JSONArray organizationFolders = new JSONArray();
        JSONConverter converter = new FolderInfoJSONConverter(getController());
        for(FolderInfo folderInfo : folderInfos) {
            JSONObject jsono = converter.convert(folderInfo);
            organizationFolders.put(jsono);
        }
        sendResultSet(request, response, organizationFolders);
    }

    /**
     * Checks if organization accounts can be retrieved.
     *
     * @param req
     * @param resp
     * @return true if retrieving accounts is allowed.
     */
    public boolean getAccountsAllowed(HttpServletRequest req, HttpServletResponse resp) {
        return isOrganizationAdminOrHasCreatePermission(req);
    }

    /**
     * Lists all accounts of an organization.
     * Returns both organization admins and regular members.
     * Each account includes storage information and membership status.
     * @param request
     * @param response
     */
    public void getAccounts(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Account account = getAccount();
        Organization organization = findOrganization(request);
        if(Objects.isNull(organization)) {
            notFound(request, response, "Organization");
            return;
        }

        logAPI("OrganizationAPI#getAccounts - called by [Account : %s @ %s ] Organization : %s", account.getDisplayName(),
            request.getRemoteAddr(), organization);
        OrganizationAdminPermission adminPermission = new OrganizationAdminPermission(organization.getOID());

        boolean isLoggedInAccountAdmin = account.hasPermission(OrganizationCreatePermission.INSTANCE);
        // query to find members of the org
        Collection<Account> members = getDAOProvider().getAccountDAO().findByOrganizationOID(organization.getOID());
        // query to find admin members of the org
        Collection<Account> admins = getDAOProvider().getAccountDAO().findAllByPermission(adminPermission);
        try {
            JSONArray orgAccounts = new JSONArray();
            for(Account member : members) {
                // members list will also contain admin accounts so remove admins
                if(member.hasPermission(adminPermission)) {
                    continue;
                }
                // if logged in account has no create permission then dont send organization create admins
                if(!isLoggedInAccountAdmin && member.hasPermission(OrganizationCreatePermission.INSTANCE)) {
                    continue;
                }
                JSONObject acc = AccountsAPIServlet.accountToJSON(member);
                acc.put(STORAGE_SIZE, member.getOSSubscription().getStorageSize());
                acc.put(IS_MEMBER, true);
                acc.put(IS_ORG_ADMIN, false);
                acc.put("organizationID",member.getOrganizationOID());
                orgAccounts.put(acc);
            }
            for(Account admin : admins) {
                // if logged in account has no create permission then dont send organization
                // create admins
                if(!isLoggedInAccountAdmin
                    && admin.hasPermission(OrganizationCreatePermission.INSTANCE)) {
                    continue;
                }
                JSONObject acc = AccountsAPIServlet.accountToJSON(admin);
                acc.put(STORAGE_SIZE, admin.getOSSubscription().getStorageSize());
                acc.put(IS_MEMBER, organization.getOID().equals(admin.getOrganizationOID()));
                acc.put(IS_ORG_ADMIN, true);
                acc.put("organizationID",admin.getOrganizationOID());
                orgAccounts.put(acc);
            }
            sendResultSet(request, response, orgAccounts);
        } catch (JSONException e) {
            logAPI("Couldn't get accounts for %s", organization);
            sendMessageWithStatus(request, response, t(request, "api.server_error"), StatusCode.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Checks if organization groups can be retrieved.
     *
     * @param req
     * @param resp
     * @return true if retrieving groups is allowed.
     */
    public boolean getGroupsAllowed(HttpServletRequest req, HttpServletResponse resp) {
        return isOrganizationAdminOrHasCreatePermission(req);
    }

    /**
     * Lists Groups owned by an organization.
     * Returns all user groups that belong to the organization.
     * @param request
     * @param response
     */
    public void getGroups(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Organization organization = findOrganization(request);
        if(Objects.isNull(organization)) {
            notFound(request, response, "Organization");
            return;
        }

        logAPI("OrganizationAPI#getGroups - called by [Account : %s @ %s ] Organization : %s", getAccount()
            .getDisplayName(), request.getRemoteAddr(), organization);
        Collection<Group> groups = getDAOProvider().getGroupDAO().findByOrgID(organization.getOID());
        try {
            JSONArray orgGroups = new JSONArray();
            for(Group group : groups) {
                JSONObject grp = GroupsAPIServlet.groupToJSON(group);
                orgGroups.put(grp);
            }
            sendResultSet(request, response, orgGroups);
        } catch (JSONException e) {
            logAPI("Couldn't get groups for %s", organization);
            sendMessageWithStatus(request, response, t(request, "api.server_error"), StatusCode.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Checks if save domains to organisation can be retrieved.
     * 
     * @param req
     * @param resp
     * @return true if saving domains is allowed.
     */
    public boolean saveDomainsToOrganizationAllowed(HttpServletRequest req, HttpServletResponse resp) {
        return isOrganizationAdminOrHasCreatePermission(req);
    }

    /**
     * Replaces the set of domains associated with an organization.
     * This operation completely replaces the existing domain list with
     * the provided domains. Checks for domain conflicts before saving.
     * @param request
     * @param response
     */
    public void saveDomainsToOrganization(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Account account = getAccount();
        Organization organizationToUpdate = findOrganization(request);
        if(Objects.isNull(organizationToUpdate)) {
            notFound(request, response, "Organization");
            return;
        }

        logAPI("OrganizationAPI#saveDomainsToOrganization - called by [Account : %s @ %s ] Organization : %s",
            account.getDisplayName(), request.getRemoteAddr(), organizationToUpdate);
        List<String> domains = new ArrayList<>();
        String[] parameterDomains = request.getParameterValues("domains[]");
        if(null != parameterDomains) {
            for(String domain : parameterDomains) {
                if(odao.isOwnedBy(organizationToUpdate, domain)) {
                    sendMessageWithStatus(request, response, t(request, "api.already_exists"), StatusCode.CONFLICT);
                    return;
                }
                domains.add(domain);
            }
        }
        organizationToUpdate.setDomains(domains);
        odao.store(organizationToUpdate);
        sendMessageWithStatus(request, response, t(request, "api.data_updated"), StatusCode.OK);
    }

    /**
     * Checks if save accounts to organisation can be retrieved.
     * 
     * @param req
     * @param resp
     * @return true if saving accounts is allowed.
     */
    public boolean saveAccountsToOrganizationAllowed(HttpServletRequest req, HttpServletResponse resp) {
        return isOrganizationAdminOrHasCreatePermission(req);
    }

    /**
     * Updates the accounts that belong to an organization.
     * Accepts parallel arrays of account IDs and names along with membership flags.
     * Only allows organization admins or system admins to modify admin permissions.
     * Automatically removes accounts not included in the provided lists.
     * @param request
     * @param response
     */
    public void saveAccountsToOrganization(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Account account = getAccount();
        Organization organization = findOrganization(request);
        if(Objects.isNull(organization)) {
            notFound(request, response, "Organization");
            return;
        }

        logAPI("OrganizationAPI#saveAccountsToOrganization - called by [Account : %s @ %s ] Organization : %s",
            account.getDisplayName(), request.getRemoteAddr(), organization);
        String[] accountIDs = request.getParameterValues("accountID[]");
        String[] accountNames = request.getParameterValues("accountName[]");
        String[] isMembers = request.getParameterValues(IS_MEMBER+"[]");
        String[] isOrgAdmins = request.getParameterValues(IS_ORG_ADMIN+"[]");
        OrganizationAdminPermission adminPermission = new OrganizationAdminPermission(organization.getOID());
        // query to find members of the org
        Collection<Account> members = getDAOProvider().getAccountDAO().findByOrganizationOID(organization.getOID());
        // query to find admin members of the org
        Collection<Account> admins = getDAOProvider().getAccountDAO().findAllByPermission(adminPermission);

        // store organization accounts in list
        HashSet<Account> orgAccounts = new HashSet<>();
        orgAccounts.addAll(members);
        orgAccounts.addAll(admins);

        // is admin user updating or is organization create permission admin updating
        // is restricted org admin user updating
        boolean isAdminUser = account.hasPermission(AdminPermission.INSTANCE) || account
            .hasPermission(OrganizationCreatePermission.INSTANCE) || account
            .hasPermission(adminPermission);

        if(null != accountIDs) {
            for(int i = 0; i < accountIDs.length; i++) {
                if(StringUtils.isNotBlank(accountIDs[i])) {
                    boolean needSave = false;
                    Account memberAccount = getDAOProvider().getAccountDAO().findByOID(accountIDs[i]);
                    if(null == memberAccount) {
                        logAPI("Could not find account with ID %s", accountIDs[i]);
                        sendMessageWithStatus(request, response, t(request, API_ACCOUNT_NOT_FOUND), StatusCode.NOT_FOUND);
                        return;
                    }
                    boolean isOrgAdmin = Boolean.parseBoolean(isOrgAdmins[i]);
                    boolean isMember = Boolean.parseBoolean(isMembers[i]);
                    // Step 1: Admin permissions
                    boolean accountAdmin = memberAccount.hasPermission(adminPermission);
                    boolean accountMember = organization.getOID().equals(memberAccount.getOrganizationOID());
                    boolean accountServerAdmin = memberAccount.hasPermission(AdminPermission.INSTANCE);
                    boolean orgAdminRestricted = ConfigurationServerEntry.ORGANIZATION_ADMIN_RESTRICT
                        .getValueBoolean(getController());
                    boolean accountOrgAdmin = memberAccount.hasPermission(OrganizationCreatePermission.INSTANCE)
                        && orgAdminRestricted && !accountServerAdmin;
                    if(isAdminUser) {
                        if(isOrgAdmin) {
                            if(!accountAdmin) {
                                memberAccount.grant(adminPermission);
                                needSave = true;
                            }
                            orgAccounts.remove(memberAccount);
                        } else { // !isOrgAdmin
                            if(accountAdmin) {
                                // dont revoke the role of a restricted org admin,
                                // unless a server admin is updating
                                if(!accountOrgAdmin || account.hasPermission(AdminPermission.INSTANCE)) {
                                    memberAccount.revoke(adminPermission);
                                }
                                orgAccounts.remove(memberAccount);
                                needSave = true;
                            }
                        }
                    }
                    // Step 2: Member permissions
                    if(isMember) {
                        if(!accountMember) {
                            if(!hasPermissionToChangeOrganization(memberAccount, organization.getOID())) {
                                sendMessageWithStatus(request, response, t(request, API_PERMISSION_DENIED), StatusCode.FORBIDDEN);
                                return;
                            }
                            memberAccount.setOrganizationOID(organization.getOID());
                            needSave = true;
                        }
                        orgAccounts.remove(memberAccount);
                    } else { // !isMember
                        if(accountMember) {
                            if(!hasPermissionToChangeOrganization(memberAccount, null)) {
                                sendMessageWithStatus(request, response, t(request, API_PERMISSION_DENIED), StatusCode.FORBIDDEN);
                                return;
                            }
                            memberAccount.setOrganizationOID(null);
                            needSave = true;
                        }
                    }
                    // Step 3: Store if something has changed
                    if(needSave) {
                        try {
                            getDAOProvider().getAccountDAO().store(memberAccount);
                        } catch(QuotaExceededException e) {
                            logInfo(e.getTranslatedMessage(getTranslator(request)));
                            sendMessageWithStatus(request, response, t(request, API_QUOTA_EXCEEDED), StatusCode.PRECONDITION_FAILED);
                            return;
                        } catch(MaxUsersException e) {
                            logInfo(e.getTranslatedMessage(getTranslator(request)));
                            sendMessageWithStatus(request, response, t(request, API_QUOTA_EXCEEDED), StatusCode.REQUEST_TOO_LONG);
                            return;
                        } catch(AccountNotInDomainException e) {
                            logInfo(e.getTranslatedMessage(getTranslator(request)));
                            sendMessageWithStatus(request, response, t(request, API_ACCOUNT_NOT_IN_DOMAIN), StatusCode.CONFLICT);
                            return;
                        }
                    }
                }
            }
        }
        if(null != accountNames) {
            // flags of the named accounts follow those of the account IDs
            int nextVar = null != accountIDs ? accountIDs.length : 0;
            for(int i = 0; i < accountNames.length; i++) {
                if(StringUtils.isNotBlank(accountNames[i])) {
                    boolean needSave = false;
                    Account memberAccount = getDAOProvider().getAccountDAO().findByUsername(accountNames[i]);
                    if(null == memberAccount) {
                        logAPI("An account name was not recognized %s", accountNames[i]);
                        sendMessageWithStatus(request, response, t(request, API_ACCOUNT_NOT_FOUND), StatusCode.NOT_FOUND);
                        return;
                    }
                    boolean isOrgAdmin = Boolean.parseBoolean(isOrgAdmins[i + nextVar]);
                    boolean isMember = Boolean.parseBoolean(isMembers[i + nextVar]);
                    // Step 1: Admin permissions
                    boolean accountAdmin = memberAccount.hasPermission(adminPermission);
                    boolean accountMember = organization.getOID().equals(memberAccount.getOrganizationOID());
                    boolean accountServerAdmin = memberAccount.hasPermission(AdminPermission.INSTANCE);
                    boolean orgAdminRestricted = ConfigurationServerEntry.ORGANIZATION_ADMIN_RESTRICT.getValueBoolean(getController());
                    boolean accountOrgAdmin = memberAccount.hasPermission(OrganizationCreatePermission.INSTANCE)
                        && orgAdminRestricted && !accountServerAdmin;
                    if(isAdminUser) {
                        if(isOrgAdmin) {
                            if(!accountAdmin) {
                                memberAccount.grant(adminPermission);
                                needSave = true;
                            }
                            orgAccounts.remove(memberAccount);
                        } else { // !isOrgAdmin
                            if(accountAdmin) {
                                // dont revoke the role of a restricted org admin,
                                // unless a server admin is updating
                                if(!accountOrgAdmin || account.hasPermission(AdminPermission.INSTANCE)) {
                                    memberAccount.revoke(adminPermission);
                                }
                                orgAccounts.remove(memberAccount);
                                needSave = true;
                            }
                        }
                    }
                    // Step 2: Member permissions
                    if(isMember) {
                        if(!accountMember) {
                            if(!hasPermissionToChangeOrganization(memberAccount, organization.getOID())) {
                                sendMessageWithStatus(request, response, t(request, API_PERMISSION_DENIED), StatusCode.FORBIDDEN);
                                return;
                            }
                            memberAccount.setOrganizationOID(organization.getOID());
                            needSave = true;
                        }
                        orgAccounts.remove(memberAccount);
                    } else { // !isMember
                        if(accountMember) {
                            if(!hasPermissionToChangeOrganization(memberAccount, null)) {
                                sendMessageWithStatus(request, response, t(request, API_PERMISSION_DENIED), StatusCode.FORBIDDEN);
                                return;
                            }
                            memberAccount.setOrganizationOID(null);
                            needSave = true;
                        }
                    }
                    // Step 3: Store if something has changed
                    if(needSave) {
                        try {
                            getDAOProvider().getAccountDAO().store(memberAccount);
                        } catch(QuotaExceededException e) {
                            logInfo(e.getTranslatedMessage(getTranslator(request)));
                            sendMessageWithStatus(request, response, t(request, API_QUOTA_EXCEEDED), StatusCode.PRECONDITION_FAILED);
                            return;
                        } catch(MaxUsersException e) {
                            logInfo(e.getTranslatedMessage(getTranslator(request)));
                            sendMessageWithStatus(request, response, t(request, API_QUOTA_EXCEEDED), StatusCode.REQUEST_TOO_LONG);
                            return;
                        } catch(AccountNotInDomainException e) {
                            logInfo(e.getTranslatedMessage(getTranslator(request)));
                            sendMessageWithStatus(request, response, t(request, API_ACCOUNT_NOT_IN_DOMAIN), StatusCode.CONFLICT);
                            return;
                        }
                    }
                }
            }
        }

        // remove accounts from the org that has left the organization (accounts not found from above)
        for(Account a : orgAccounts) {
            // do not remove organization create admins accounts if account
            // removing has no create permission
            if(a.hasPermission(OrganizationCreatePermission.INSTANCE)
                && !account.hasPermission(OrganizationCreatePermission.INSTANCE)) {
                continue;
            }
            // skip accounts that are still members of the organization
            if(StringUtils.isNotBlank(a.getOrganizationOID()) && a.getOrganizationOID().equals(organization.getOID())) {
                continue;
            }

            // A server admin may revoke membership from any account
            // including restricted org admins.
            if(account.hasPermission(AdminPermission.INSTANCE)) {
                a.setOrganizationOID(null);
            }
            
            // is org admin restricted
            boolean isAdmin = a.hasPermission(AdminPermission.INSTANCE);
            boolean orgAdminRestricted = ConfigurationServerEntry.ORGANIZATION_ADMIN_RESTRICT
                .getValueBoolean(getController());
            boolean canRemoveOrgAdminOfClub = a.hasPermission(OrganizationCreatePermission.INSTANCE)
                && orgAdminRestricted && !isAdmin;
            // dont revoke the role of a restricted org admin,
            // unless a server admin is updating
            if(!canRemoveOrgAdminOfClub || account.hasPermission(AdminPermission.INSTANCE)) {
                a.revoke(adminPermission);
            }
            
            getDAOProvider().getAccountDAO().store(a);
        }
        sendMessageWithStatus(request, response, t(request, "api.data_updated"), StatusCode.OK);
    }

    /**
     * Checks if save groups to organisation can be retrieved.
     * 
     * @param req
     * @param resp
     * @return true if saving groups is allowed.
     */
    public boolean saveGroupsToOrganizationAllowed(HttpServletRequest req, HttpServletResponse resp) {
        return isOrganizationAdminOrHasCreatePermission(req);
    }

    /**
     * Updates the groups that belong to an organization.
     * Accepts group IDs/names and admin status flags.
     * Creates new groups for the given names.
     * Groups not included in the lists are removed from the organization.
     * @param request
     * @param response
     */
    public void saveGroupsToOrganization(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        Account account = getAccount();
        Organization organizationToUpdate = findOrganization(request);
        if(Objects.isNull(organizationToUpdate)) {
            notFound(request, response, "Organization");
            return;
        }

        logAPI("OrganizationAPI#saveGroupsToOrganization - called by [Account : %s @ %s ] Organization : %s",
            account.getDisplayName(), request.getRemoteAddr(), organizationToUpdate);
        String[] groupIDs = request.getParameterValues("groupID[]");
        String[] groupNames = request.getParameterValues("groupName[]");
        String[] isOrgAdmins = request.getParameterValues(IS_ORG_ADMIN+"[]");
        Collection<Group> groups = getDAOProvider().getGroupDAO().findByOrgID(organizationToUpdate.getOID());
        OrganizationAdminPermission adminPermission = new OrganizationAdminPermission(organizationToUpdate.getOID());
        // is admin user updating or is organization create permission admin updating
        boolean isAdminUser = account.hasPermission(AdminPermission.INSTANCE) || account
            .hasPermission(OrganizationCreatePermission.INSTANCE) 
            || account.hasPermission(adminPermission);

        if(null != groupIDs && null != isOrgAdmins) {
            for(int i = 0; i < groupIDs.length; i++) {
                if(StringUtils.isNotBlank(groupIDs[i])) {
                    boolean needSave = false;
                    Group group = getDAOProvider().getGroupDAO().findByOID(groupIDs[i]);
                    if(null == group) {
                        logAPI("Could not find group with ID %s", groupIDs[i]);
                        sendMessageWithStatus(request, response, t(request, API_GROUP_NOT_FOUND), StatusCode.NOT_FOUND);
                        return;
                    }
                    if(!groups.contains(group)) {
                        group.setOrganizationOID(organizationToUpdate.getOID());
                        needSave = true;
                    }
                    boolean isOrgAdmin = Boolean.parseBoolean(isOrgAdmins[i]);
                    if(isAdminUser) {
                        if(isOrgAdmin) {
                            if(!group.hasPermission(adminPermission)) {
                                group.grant(adminPermission);
                                needSave = true;
                            }
                        } else {
                            if(group.hasPermission(adminPermission)) {
                                group.revoke(adminPermission);
                                needSave = true;
                            }
                        }
                    }
                    if(needSave) {
                        getDAOProvider().getGroupDAO().store(group);
                    }
                    groups.remove(group);
                }
            }
        }

        if(null != groupNames) {
            for(int i = 0; i < groupNames.length; i++) {
                if(StringUtils.isNotBlank(groupNames[i])) {
                    Group group;
                    group = new Group(groupNames[i]);
                    group.setOrganizationOID(organizationToUpdate.getOID());
                    getDAOProvider().getGroupDAO().store(group);
                }
            }
        }

        for(Group g : groups) {
            g.setOrganizationOID(null);
            getDAOProvider().getGroupDAO().store(g);
        }

        sendMessageWithStatus(request, response, t(request, "api.data_updated"), StatusCode.OK);
    }

    /**
     * Checks if add admin can be retrieved.
     * 
     * @param req
     * @param resp
     * @return true if adding admin is allowed.
     */
    public boolean addAdminAllowed(HttpServletRequest req, HttpServletResponse resp) {
        return isOrganizationAdminOrHasCreatePermission(req);
    }

    /**
     * Grants organization admin permission to a specific account.
     * @param request
     * @param response
     */
    public void addAdmin(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String accountOID = request.getParameter(ACCOUNT_TARGET_ID);
        Organization organization = findOrganization(request);
        if(Objects.isNull(organization)) {
            notFound(request, response, "Organization");
            return;
        }

        if(StringUtils.isBlank(accountOID)) {
            sendMessageWithStatus(request, response, t(request, API_PARAMETER_MISSING, ACCOUNT_TARGET_ID), StatusCode.BAD_REQUEST);
            return;
        }
        Account user = getDAOProvider().getAccountDAO().findByOID(accountOID);
        if(null == user) {
            sendMessageWithStatus(request, response, t(request, API_ACCOUNT_NOT_NOT_FOUND, accountOID), StatusCode.NOT_FOUND);
            return;
        }

        logAPI("OrganizationAPI#addAdmin - called by [Account : %s @ %s ] Organization : %s, Target Account : %s",
            getAccount().getDisplayName(), request.getRemoteAddr(), organization.getName(), user);
        user.grant(new OrganizationAdminPermission(organization.getOID()));
        getDAOProvider().getAccountDAO().store(user);
        sendMessageWithStatus(request, response, t(request, "api.data_created"), StatusCode.OK);
    }

    /**
     * Checks if remove admin can be retrieved.
     * 
     * @param req
     * @param resp
     * @return true if removing admin is allowed.
     */
    public boolean removeAdminAllowed(HttpServletRequest req, HttpServletResponse resp) {
        return isOrganizationAdminOrHasCreatePermission(req);
    }

    /**
     * Revokes organization admin permission from an account.
     * @param request
     * @param response
     */
    public void removeAdmin(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String accountOID = request.getParameter(ACCOUNT_TARGET_ID);
        Account account = getDAOProvider().getAccountDAO().findByOID(accountOID);
        Organization organization = findOrganization(request);
        if(Objects.isNull(organization)) {
            notFound(request, response, "Organization");
            return;
        }

        if(null == account) {
            sendMessageWithStatus(request, response, t(request, API_ACCOUNT_NOT_NOT_FOUND), StatusCode.NOT_FOUND);
            return;
        }

        logAPI("OrganizationAPI#removeAdmin - called by [Account : %s @ %s ] Organization : %s, Target Account : %s",
            getAccount().getDisplayName(), request.getRemoteAddr(), organization.getName(), account);
        account.revoke(new OrganizationAdminPermission(organization.getOID()));
        getDAOProvider().getAccountDAO().store(account);
        sendMessageWithStatus(request, response, t(request, "api.data_deleted"), StatusCode.OK);
    }

    /**
     * Checks if set JSON can be retrieved.
     * 
     * @param req
     * @param resp
     * @return true if setting JSON is allowed.
     */
    public boolean setJSONAllowed(HttpServletRequest req, HttpServletResponse resp) {
        return isAtLeastReseller();
    }

    /**
     * Sets or updates custom JSON data for an organization.
     * <p>
     * Any parameters (other than action and id) are added to the JSON.
     * Allows storing arbitrary key-value data for the organization.
     * @param request
     * @param response
     */
    public void setJSON(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Organization organization = findOrganization(request);
        if(Objects.isNull(organization)) {
            notFound(request, response, "Organization");
            return;
        }

        logAPI("OrganizationAPI#setJSON - called by [Account : %s @ %s ] Organization : %s", getAccount().getDisplayName(),
            request.getRemoteAddr(), organization);
        Map<String, String[]> parameterMap = request.getParameterMap();
        try {
            boolean needStore = false;
            JSONObject orgJSON = organization.getJSONObject();
            for(String parameterName : parameterMap.keySet()) {
                if("action".equalsIgnoreCase(parameterName) || "id".equalsIgnoreCase(parameterName)) {
                    // skip
                } else {
                    String[] parameterValues = parameterMap.get(parameterName);
                    if(1 == parameterValues.length) {
                        orgJSON.put(parameterName, parameterValues[0]);
                        needStore = true;
                    }
                }
            }
            organization.setJSONObject(orgJSON);
            if(needStore) {
                odao.store(organization);
                sendMessageWithStatus(request, response, t(request, "api.data_updated"), StatusCode.OK);
            } else {
                sendMessageWithStatus(request, response, t(request, "api.data_unchanged"), StatusCode.OK);
            }
        } catch (JSONException e) {
            logAPI("Couldn't set JSON for %s", organization);
            sendMessageWithStatus(request, response, t(request, "api.server_error"), StatusCode.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Checks if remove JSON can be retrieved.
     * 
     * @param req
     * @param resp
     * @return true if removing JSON is allowed.
     */
    public boolean removeJSONAllowed(HttpServletRequest req, HttpServletResponse resp) {
        return isAtLeastReseller();
    }

    /**
     * Removes custom JSON data fields for an organization.
     * The parameter names (other than action and id) are removed from the organization's JSON data.
     * Reports unchanged data if none of the given keys existed.
     * @param request
     * @param response
     */
    public void removeJSON(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Organization organization = findOrganization(request);
        if(Objects.isNull(organization)) {
            notFound(request, response, "Organization");
            return;
        }

        logAPI("OrganizationAPI#removeJSON - called by [Account : %s @ %s ] Organization : %s", getAccount()
            .getDisplayName(), request.getRemoteAddr(), organization);

        boolean needStore = false;
        Map<String, String[]> parameterMap = request.getParameterMap();
        JSONObject orgJSON = organization.getJSONObject();
        for(String parameterName : parameterMap.keySet()) {
            if("action".equalsIgnoreCase(parameterName) || "id".equalsIgnoreCase(parameterName)) {
                // skip
            } else {
                if(null != orgJSON.remove(parameterName)) {
                    needStore = true;
                }
            }
        }
        organization.setJSONObject(orgJSON);
        if(needStore) {
            odao.store(organization);
            sendMessageWithStatus(request, response, t(request, "api.data_updated"), StatusCode.OK);
        } else {
            sendMessageWithStatus(request, response, t(request, "api.data_unchanged"), StatusCode.OK);
        }
    }

    /**
     * Checks if restrict org to domain can be retrieved.
     * 
     * @param req
     * @param resp
     * @return true if restricting org to domain is allowed.
     */
    public boolean restrictOrgToDomainAllowed(HttpServletRequest req, HttpServletResponse resp) {
        return isOrganizationAdminOrHasCreatePermission(req);
    }

    /**
     * Sets whether the organization is restricted to its own domains.
     * Accepts a boolean value in the {@value #RESTRICT_TO_DOMAIN} parameter.
     * @param request
     * @param response
     */
    public void restrictOrgToDomain(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String restrictToDomainparamter = request.getParameter(RESTRICT_TO_DOMAIN);
        Organization organization = findOrganization(request);
        if(Objects.isNull(organization)) {
            notFound(request, response, "Organization");
            return;
        }

        if(StringUtils.isBlank(restrictToDomainparamter)) {
            sendMessageWithStatus(request, response, t(request, API_PARAMETER_MISSING, RESTRICT_TO_DOMAIN), StatusCode.BAD_REQUEST);
            return;
        }

        boolean restrictToDomain = Boolean.parseBoolean(restrictToDomainparamter);
        organization.setRestrictedToDomain(restrictToDomain);
        logAPI("OrganizationAPI#restrictOrgToDomain - called by [Account : %s @ %s ] Organization : %s, restrictToDomain: %b",
            getAccount().getDisplayName(), request.getRemoteAddr(), organization, restrictToDomain);
        odao.store(organization);
        sendMessageWithStatus(request, response, t(request, "api.data_updated"), StatusCode.OK);
    }
    
    /**
     * Checks if simplified create can be retrieved.
     * 
     * @param req
     * @param resp
     * @return true if simplified create is allowed.
     */
    public boolean simplifiedCreateAllowed(HttpServletRequest req, HttpServletResponse resp) {
        Account currentAccount = getAccount();
        return Objects.nonNull(currentAccount) && (currentAccount.hasPermission(AdminPermission.INSTANCE)
                || currentAccount.hasPermission(OrganizationCreatePermission.INSTANCE));
    }
    
    /**
     * Creates an organization with minimal details.
     * Requires only the organization name to be provided.
     * @param request
     * @param response
     */
    public void simplifiedCreate(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Account account = getAccount();
        String name = request.getParameter(NAME);
        
        logAPI("OrganizationAPI#simplifiedCreate - called by [ %s @ %s ] Organization : %s",
                account.getDisplayName(), request.getRemoteAddr(), name);
        
        try {
            organizationService.simplifiedCreate(name);
        } catch (LicenseLimitException e) {
            logInfo(e.getTranslatedMessage(getTranslator(request)));
            sendMessageWithStatus(request, response, t(request, "api.server_error"), StatusCode.INTERNAL_SERVER_ERROR);
            return;
        }
        sendMessageWithStatus(request, response, t(request, "api.data_created"), StatusCode.CREATED);
    }
    
    /**
     * Checks if cancel subscription can be retrieved.
     * 
     * @param req
     * @param resp
     * @return true if canceling subscription is allowed.
     */
    public boolean cancelSubscriptionAllowed(HttpServletRequest req, HttpServletResponse resp) {
        return isOrganizationAdminOrHasCreatePermission(req);
    }
    
    /**
     * Cancels the subscription for an organization.
     * @param request
     * @param response
     */
    public void cancelSubscription(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Account account = getAccount();
        String id = request.getParameter(ORGANIZATION_ID);
        
        logAPI("OrganizationAPI#cancelSubscription - called by [ %s @ %s ] Organization : %s",
                account.getDisplayName(), request.getRemoteAddr(), id);
        
        organizationService.cancelSubscription(id);
        
        sendMessageWithStatus(request, response, t(request, "api.data_updated"), StatusCode.OK);
    }
    
    /**
     * Checks if renew subscription can be retrieved.
     * 
     * @param req
     * @param resp
     * @return true if renewing subscription is allowed.
     */
    public boolean renewSubscriptionAllowed(HttpServletRequest req, HttpServletResponse resp) {
        return isOrganizationAdminOrHasCreatePermission(req);
    }
    
    /**
     * Renews the subscription for an organization.
     * @param request
     * @param response
     */
    public void renewSubscription(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Account account = getAccount();
        String id = request.getParameter(ORGANIZATION_ID);
        
        logAPI("OrganizationAPI#renewSubscription - called by [ %s @ %s ] Organization : %s",
                account.getDisplayName(), request.getRemoteAddr(), id);
        
        organizationService.renewSubscription(id);
        
        sendMessageWithStatus(request, response, t(request, "api.data_updated"), StatusCode.OK);
    }
    
    // helper methods
    /**
     * Creates a JSON object representing an organization.
     * Includes all organization fields, custom attributes, and optionally
     * assigned storage size if DAO is provided.
     * @param organization
     * @param odao
     * @return JSON representation
     * @throws JSONException
     */
    public static JSONObject organizationToJSON(Organization organization, OrganizationDAO odao) throws JSONException {
        JSONObject item = new JSONObject();
        item.put("ID", organization.getOID());
        item.put(NAME, organization.getName());
        item.put("skin", organization.getSkin());
        item.put(NOTES, organization.getNotes());
        item.put(CUSTOM_1, organization.getCustomFields().getCustom1());
        item.put(CUSTOM_2, organization.getCustomFields().getCustom2());
        item.put(CUSTOM_3, organization.getCustomFields().getCustom3());
        item.put(COLOR_1, organization.getColor1());
        item.put(COLOR_2, organization.getColor2());
        item.put(COLOR_3, organization.getColor3());
        item.put(MAX_USERS, organization.getMaxUsers());
        item.put(LDAP_DN, organization.getLdapDN());
        item.put(BASE_PATH, organization.getBasePath());
        item.put(STORAGE_SIZE, organization.getOSSubscription().getStorageSize());
        if (null != odao) {
        	item.put(STORAGE_ASSIGNED, odao.countFolders(organization.getOID()));
        }
        item.put(RESTRICT_TO_DOMAINS, organization.isRestrictedToDomain());
        if(null != organization.getOSSubscription().getValidFrom()) {
            item.put(VALID_FROM, organization.getOSSubscription().getValidFrom());
        }
        if(null != organization.getOSSubscription().getValidTill()) {
            item.put(VALID_TILL, organization.getOSSubscription().getValidTill());
            item.put(VALID_TILL_MS, organization.getOSSubscription().getValidTill().getTime());
        }
        if(StringUtils.isNotBlank(organization.getJSONData())) {
            item.put("jsonData", organization.getJSONObject());
        }
        return item;
    }

    // Helper
    private Organization findOrganization(HttpServletRequest request) {
        return getOrganization(request.getParameter(ORGANIZATION_ID));
    }
    
    // Helper
    private Organization getOrganization(String id) {
        Organization org = null;
        if(StringUtils.isNotBlank(id)) {
            org = odao.findByOID(id);
        }
        return org;
    }

    //Helper
    private boolean isOrganizationAdminOrHasCreatePermission(HttpServletRequest req)
    {
        Account currentAccount = getAccount();
        if(currentAccount == null) {
            return false;
        }
        Organization organization = findOrganization(req);
        if(organization == null) {
            return isStore(req) && currentAccount.hasPermission(OrganizationCreatePermission.INSTANCE);
        }
        return currentAccount.hasPermission(new OrganizationAdminPermission(organization));
    }

    private boolean isStore(HttpServletRequest req) {
        String action = req.getParameter("action");
        return Objects.equals(action, "store");
    }

    private boolean isAtLeastReseller() {
        boolean orgAdminRestricted = ConfigurationServerEntry.ORGANIZATION_ADMIN_RESTRICT
            .getValueBoolean(getController());
        Account currentAccount = getAccount();
        return Objects.nonNull(currentAccount) && (currentAccount.hasPermission(AdminPermission.INSTANCE)
            || (currentAccount.hasPermission(OrganizationCreatePermission.INSTANCE)
            && !orgAdminRestricted));
    }

    // Helper
    private boolean hasReseller(Organization o) {
        Collection<Account> collection = getDAOProvider().getAccountDAO().findOrganizationCreators(o);
        for(Account a : collection) {
            if(o.getOID().equals(a.getOrganizationOID())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check authorization for reporting organizations with expired subscriptions.
     *
     * @param request the HTTP request
     * @param response the HTTP response
     * @return true if the user has admin permission
     */
    public boolean reportExpiredBeforeAllowed(HttpServletRequest request, HttpServletResponse response) {
        return hasServerAdminPermission();
    }

    /**
     * Generate a JSON report of organizations that have expired before a specified number of days ago.
     *
     * This report includes:
     * - Organizations with valid_till date before the cutoff date
     * - Count of all and expired accounts per organization
     * - Details of valid accounts (username, valid_till date)
     *
     * Parameters:
     * - days: (required) Number of days ago to check for expiration
     *
     * Example: ?days=30 - finds organizations that expired more than 30 days ago
     *
     * @param request the HTTP request with days parameter
     * @param response the HTTP response
     */
    public void reportExpiredBefore(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Get and validate days parameter
        String daysParam = request.getParameter("days");
        if (StringUtils.isBlank(daysParam)) {
            sendMessageWithStatus(request, response, t(request, "api.missing_parameters", "days"), StatusCode.BAD_REQUEST);
            return;
        }

        int days;
        try {
            days = Integer.parseInt(daysParam);
        } catch (NumberFormatException e) {
            sendMessageWithStatus(request, response, t(request, "api.invalid_parameter", "days"), StatusCode.BAD_REQUEST);
            return;
        }

        // Calculate cutoff date
        LocalDate cutoffDate = LocalDate.now().minusDays(days);

        // Fetch all organizations
        List<Organization> allOrganizations = odao.findAllOrganizations();

        // Build the report
        JSONArray report = new JSONArray();

        for (Organization org : allOrganizations) {
            // Check if organization has valid_till and if it's expired before the cutoff
            OnlineStorageSubscription subscription = org.getOSSubscription();
            Date validTill = subscription != null ? subscription.getValidTill() : null;

            if (validTill == null) {
                continue; // Skip organizations without expiration date
            }

            LocalDate orgExpirationDate = toLocalDate(validTill);

            if (orgExpirationDate.isBefore(cutoffDate)) {
                try {
                    JSONObject orgReport = new JSONObject();
                    orgReport.put("organizationOID", org.getOID());
                    orgReport.put("organizationName", org.getName());
                    orgReport.put("organizationExpiredDate", Format.formatDateShort(validTill));

                    // Fetch all accounts for this organization
                    Collection<Account> accounts = getDAOProvider().getAccountDAO().findByOrganizationOID(org.getOID());

                    int expiredCount = 0;
                    JSONArray validAccounts = new JSONArray();

                    for (Account account : accounts) {
                        OnlineStorageSubscription accountSubscription = account.getOSSubscription();
                        Date accountValidTill = accountSubscription != null ? accountSubscription.getValidTill() : null;

                        if (accountValidTill == null) {
                            // Account never expires - count as valid
                            JSONObject accountInfo = new JSONObject();
                            accountInfo.put("username", account.getUsername());
                            accountInfo.put("validTill", "never expires");
                            validAccounts.put(accountInfo);
                        } else {
                            LocalDate accountExpirationDate = toLocalDate(accountValidTill);
                            if (accountExpirationDate.isBefore(cutoffDate)) {
                                expiredCount++;
                            } else {
                                JSONObject accountInfo = new JSONObject();
                                accountInfo.put("username", account.getUsername());
                                accountInfo.put("validTill", Format.formatDateShort(accountValidTill));
                                validAccounts.put(accountInfo);
                            }
                        }
                    }

                    orgReport.put("totalAccounts", accounts.size());
                    orgReport.put("expiredAccounts", expiredCount);
                    orgReport.put("validAccounts", validAccounts);

                    report.put(orgReport);
                } catch (JSONException e) {
                    logWarning("Failed to create JSON report for organization " + org.getOID() + ": " + e.getMessage());
                }
            }
        }

        // Prepare final response
        try {
            JSONObject response1 = new JSONObject();
            response1.put("expiredBefore", cutoffDate.toString());
            response1.put("organizationsFound", report.length());
            response1.put("organizations", report);

            sendJSONObject(request, response, response1);
        } catch (JSONException e) {
            sendMessageWithStatus(request, response, t(request, "api.server_error"), StatusCode.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Check authorization for deleting organizations with expired subscriptions.
     *
     * @param request the HTTP request
     * @param response the HTTP response
     * @return true if the user has admin permission
     */
    public boolean deleteExpiredBeforeAllowed(HttpServletRequest request, HttpServletResponse response) {
        return hasServerAdminPermission();
    }

    /**
     * Delete organizations that have expired before a specified number of days ago.
     *
     * This action:
     * - Identifies organizations with valid_till date before the cutoff date
     * - Deletes only organizations where ALL accounts have also expired
     * - Organizations with unexpired accounts are NOT deleted
     *
     * Parameters:
     * - days: (required) Number of days ago to check for expiration
     * - limit: (optional) Maximum number of organizations to delete per request
     * - strict: (optional, default: true) If true, fail if any organization has unexpired accounts
     *
     * Example: ?days=30 would delete organizations that expired more than 30 days ago
     *
     * @param request the HTTP request with days, limit, and strict parameters
     * @param response the HTTP response
     */
    public void deleteExpiredBefore(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Get and validate parameters
        String daysParam = request.getParameter("days");
        String limitParam = request.getParameter("limit");
        String strictParam = request.getParameter("strict");

        if (StringUtils.isBlank(daysParam)) {
            sendMessageWithStatus(request, response, t(request, "api.missing_parameters", "days"), StatusCode.BAD_REQUEST);
            return;
        }

        int days;
        int limit = Integer.MAX_VALUE; // No limit by default
        boolean strict = true; // Strict by default - abort if any organization has unexpired accounts

        try {
            days = Integer.parseInt(daysParam);
            if (StringUtils.isNotBlank(limitParam)) {
                limit = Integer.parseInt(limitParam);
            }
            if (StringUtils.isNotBlank(strictParam)) {
                strict = Boolean.parseBoolean(strictParam);
            }
        } catch (NumberFormatException e) {
            sendMessageWithStatus(request, response, t(request, "api.invalid_parameter"), StatusCode.BAD_REQUEST);
            return;
        }

        // Calculate cutoff date
        LocalDate cutoffDate = LocalDate.now().minusDays(days);

        // Fetch all organizations
        List<Organization> allOrganizations = odao.findAllOrganizations();

        // Find organizations that have expired before the cutoff date
        List<Organization> expiredOrgs = new ArrayList<>();
        List<String> skippedOrgs = new ArrayList<>(); // Organizations with unexpired accounts
        List<String> warnings = new ArrayList<>(); // Warnings about unexpired accounts

        for (Organization org : allOrganizations) {
            OnlineStorageSubscription subscription = org.getOSSubscription();
            Date validTill = subscription != null ? subscription.getValidTill() : null;

            if (validTill == null) {
                // Skip organizations without expiration date - we don't delete/modify them
                continue;
            }

            LocalDate orgExpirationDate = toLocalDate(validTill);

            if (orgExpirationDate.isBefore(cutoffDate)) {
                // Check if all accounts of this organization have also expired
                Collection<Account> accounts = getDAOProvider().getAccountDAO().findByOrganizationOID(org.getOID());

                boolean hasUnexpiredAccounts = false;
                int unexpiredAccountCount = 0;

                for (Account account : accounts) {
                    OnlineStorageSubscription accountSubscription = account.getOSSubscription();
                    Date accountValidTill = accountSubscription != null ? accountSubscription.getValidTill() : null;

                    // If account never expires (null) or hasn't expired yet
                    if (accountValidTill == null || !toLocalDate(accountValidTill).isBefore(cutoffDate)) {
                        hasUnexpiredAccounts = true;
                        unexpiredAccountCount++;

                        if (strict) {
                            // Add specific warning about this account
                            warnings.add(String.format(
                                "Organization '%s' (OID: %s) has unexpired account: %s (valid till: %s)",
                                org.getName(),
                                org.getOID(),
                                account.getUsername(),
                                accountValidTill != null ? Format.formatDateShort(accountValidTill) : "never expires"
                            ));
                        }
                    }
                }

                if (hasUnexpiredAccounts) {
                    // Organization cannot be deleted - has accounts with valid subscriptions
                    skippedOrgs.add(String.format("%s (OID: %s) - has %d unexpired account%s",
                        org.getName(), org.getOID(), unexpiredAccountCount, unexpiredAccountCount > 1 ? "s" : ""));
                    logWarning("Skipping deletion of organization " + org.getName() + " (" + org.getOID() +
                        ") - contains " + unexpiredAccountCount + " unexpired accounts");
                } else {
                    // All accounts have expired, safe to delete organization
                    expiredOrgs.add(org);

                    // Apply limit if specified
                    if (expiredOrgs.size() >= limit) {
                        break;
                    }
                }
            }
        }

        // If strict mode and we have unexpired accounts, return error with warnings
        if (strict && !warnings.isEmpty()) {
            try {
                JSONObject errorResponse = new JSONObject();
                errorResponse.put("error", "Organizations with unexpired accounts found - deletion aborted");
                JSONArray warningsArray = new JSONArray();
                for (String warning : warnings) {
                    warningsArray.put(warning);
                }
                errorResponse.put("warnings", warningsArray);
                errorResponse.put("aborted", true);

                sendJSONObject(request, response, errorResponse, 409); // 409 Conflict
                return;
            } catch (JSONException e) {
                sendMessageWithStatus(request, response, "Organizations with unexpired accounts found - deletion aborted", StatusCode.CONFLICT);
                return;
            }
        }

        // Delete organizations using AccountService
        int deletedCount = 0;
        List<String> deletedOrgNames = new ArrayList<>();

        for (Organization org : expiredOrgs) {
            try {
                getService(AccountService.class).deleteOrganization(org.getOID());
                deletedOrgNames.add(org.getName() + " (OID: " + org.getOID() + ")");
                deletedCount++;
                logInfo("Deleted expired organization: " + org.getName() + " (OID: " + org.getOID() + ")");
            } catch (Exception e) {
                logWarning("Failed to delete organization " + org.getName() + " (OID: " + org.getOID() + "): " + e.getMessage());
            }
        }

        // Prepare final response
        try {
            JSONObject response1 = new JSONObject();
            response1.put("deleted", deletedCount);
            response1.put("skipped", skippedOrgs.size());
            response1.put("expiredBefore", cutoffDate.toString());
            response1.put("organizations", new JSONArray(deletedOrgNames));

            if (!skippedOrgs.isEmpty()) {
                response1.put("skippedOrganizations", new JSONArray(skippedOrgs));
            }

            sendJSONObject(request, response, response1);
        } catch (JSONException e) {
            sendMessageWithStatus(request, response, t(request, "api.deleted_count", String.valueOf(deletedCount)), StatusCode.OK);
        }
    }

    /**
     * Convert java.util.Date to java.time.LocalDate
     */
    private LocalDate toLocalDate(Date date) {
        return date
            .toInstant()
            .atZone(ZoneId.systemDefault())
            .toLocalDate();
    }
}
