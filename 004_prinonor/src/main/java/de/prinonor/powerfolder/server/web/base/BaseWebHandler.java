/*
 * Renders web pages with Velocity templates: each GET or POST goes through doRequest0, which sets
 * the response content type, builds a fresh VelocityContext of account, permission, configuration
 * and skin values, and then calls the subclass's doRequest. The context sits in a thread-local
 * while doRequest runs, so getContext() and the protected put helpers only work during that call.
 * After doRequest returns, a few late values are added and the template under templateBase is
 * merged into the response writer, unless the response is already committed or no template name is
 * given.
 */
package de.prinonor.powerfolder.server.web.base;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.DocumentType;
import de.prinonor.powerfolder.Feature;
import de.prinonor.powerfolder.InlineViewProvider;
import de.prinonor.powerfolder.clientserver.OrganizationFilterModel;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.pro.mime.MimeTypes;
import de.prinonor.powerfolder.pro.loader.LicenseKey;
import de.prinonor.powerfolder.pro.loader.LicenseManagerFactory;
import de.prinonor.powerfolder.security.AccessMode;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.security.ChangeTransferModePermission;
import de.prinonor.powerfolder.security.ComputersAppPermission;
import de.prinonor.powerfolder.security.ConfigAppPermission;
import de.prinonor.powerfolder.security.FolderCreatePermission;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.security.Group;
import de.prinonor.powerfolder.security.OnlineStorageSubscription;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.security.OrganizationCreatePermission;
import de.prinonor.powerfolder.security.Permission;
import de.prinonor.powerfolder.security.SystemSettingsPermission;
import de.prinonor.powerfolder.server.crm.CustomerGateway;
import de.prinonor.powerfolder.server.billing.stripe.StripePortal;
import de.prinonor.powerfolder.server.quota.FolderQuotaHandler;
import de.prinonor.powerfolder.server.cluster.ServerPlugin;
import de.prinonor.powerfolder.server.core.RequestUtils;
import de.prinonor.powerfolder.server.cache.LicenseGrantor;
import de.prinonor.powerfolder.server.web.security.CspFilter;
import de.prinonor.powerfolder.server.web.auth.XssEscapeHandler;
import de.prinonor.powerfolder.server.web.configuration.DeploymentMessages;
import de.prinonor.powerfolder.util.AmplitudeTracker;
import de.prinonor.powerfolder.util.LoginUtil;
import de.prinonor.powerfolder.util.OnlyOfficeUtils;
import de.prinonor.powerfolder.util.SocialNetwork;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Translator;
import de.prinonor.powerfolder.util.VelocityTools;
import de.prinonor.powerfolder.util.WOPIUtils;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.eclipse.jetty.io.EofException;

public abstract class BaseWebHandler extends BaseServlet {
    /**
     * Template root folders; the chosen one becomes templateBase and is joined directly to
     * getTemplateFilename(), so each keeps its trailing slash.
     */
    protected static final String DEFAULT_WEB_RESOURCES_TEMPLATES = "web-resources/templates/";
    protected static final String ADMIN_WEB_RESOURCES_TEMPLATES = "web-resources/admin/templates/";
    protected static final String MOBILE_WEB_RESOURCES_TEMPLATES = "web-resources/m/templates/";

    /**
     * Context key for the request's first path segment, shared so subclasses can read the same
     * entry.
     */
    protected static final String CTX_FIRST_URI_PART = "firstURIPart";
    /**
     * Prefix joined to getTemplateFilename() when merging, e.g. "web-resources/templates/" plus
     * "index.html".
     */
    private final String templateBase;

    /**
     * One servlet instance serves many threads at once, so the context for the current request is
     * kept per thread rather than in a plain field; it is non-null only while doRequest runs.
     */
    private final ThreadLocal<VelocityContext> contextHolder = new ThreadLocal<>();

    public BaseWebHandler(Controller controller, String templateBase) {
        super(controller);
        this.templateBase = templateBase;
    }

    /**
     * Uses the default template root.
     */
    public BaseWebHandler(Controller controller) {
        this(controller, DEFAULT_WEB_RESOURCES_TEMPLATES);
    }

    /**
     * Relative to templateBase; it also picks the MIME type, and returning null skips rendering
     * and falls back to text/html.
     */
    public abstract String getTemplateFilename();

    /**
     * Runs with the fully prepared context available through getContext(); it may write the
     * response itself, since a committed response is not rendered over.
     */
    public abstract void doRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException;

    protected VelocityContext getContext() {
        return contextHolder.get();
    }

    @Override
    protected void doGet(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException {
        doRequest0(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException {
        doRequest0(request, response);
    }

    /**
     * Order matters: the context is registered before any put helper runs, because those helpers
     * write through getContext(), and the template is merged only after doRequest so subclass
     * values are in place.
     */
    protected void doRequest0(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException {

        // Try to resolve mime-type by template
        String mimeType = getTemplateFilename() != null ? MimeTypes
                .getMimeType(getTemplateFilename()) : null;
        // Falls back to text/html when there is no template name or its extension has no known
        // type.
        if (mimeType != null) {
            response.setContentType(mimeType);
        } else {
            response.setContentType("text/html");
        }
        response.setCharacterEncoding("UTF-8");

        Account account = getAccount();
        String skin = skinManager.getSkinName(request, getAccount());
        
        // A new context per request keeps values from one request out of another on the same
        // thread.
        VelocityContext vctx = new VelocityContext();
        contextHolder.set(vctx);
        vctx.put("vt", VelocityTools.getInstance());
        vctx.put("skinTitle", skinManager.getSkinTitle(skin));
        vctx.put("currentSkin", skin);
        vctx.put("internalDistribution", Feature.INTERNAL_USE.isEnabled());
        vctx.put("showPoweredBy", ConfigurationServerEntry.WEB_SHOW_POWERED_BY.getValueBoolean(getController()));
        vctx.put("showPowerFolderLinks", ConfigurationServerEntry.SERVER_SHOW_POWERFOLDER_LINKS.getValueBoolean(getController()));
        // Set only for non-enterprise licenses, so templates can test for the key's presence.
        if (!LicenseManagerFactory.getInstance(getController()).isEnterprise()) {
            vctx.put("enterpriseMessage", "enterpriseMessage");
        }

        vctx.put("account", account);
        // Per-account details and the pro flag are left out for anonymous requests, so templates
        // must allow for them being absent.
        if (account != null) {
            vctx.put("accountDetails", collectAccountDetails(account));
            vctx.put("isProUser", account.isProUser());
        }
        vctx.put("request", request);
        vctx.put("response", response);
        vctx.put("requestURL", getURL(request.getRequestURI()));
        vctx.put("requestURI", request.getRequestURI());
        vctx.put("maintenanceFolderID", getDAOProvider().getServerFolder().getMaintenanceFolder().getId());

        // Passed through exactly as received from the request parameters.
        vctx.put("logInfo", request.getParameter("logInfo"));
        vctx.put("logError", request.getParameter("logError"));

        vctx.put("showFolderAdmin", ConfigurationEntry.SECURITY_PERMISSIONS_SHOW_FOLDER_ADMIN.getValueBoolean(getController()));

        vctx.put("shareSubfolder", ConfigurationEntry.FOLDER_SHARE_SUBFOLDER_ENABLED.getValueBoolean(getController()));

        vctx.put("FolderDeletePermission", ConfigurationServerEntry.SECURITY_FOLDER_DELETE_PERMISSION.getValue(getController()));

        // getSession(false) never creates a session, so anonymous visitors without one get no
        // CSRFToken entry.
        if (request.getSession(false) != null) {
            vctx.put("CSRFToken", request.getSession(false).getAttribute("AuthFilter.CSRFToken"));
        }

        CspFilter.attachNonce(vctx, request);
        // True only when CSP is enabled and also set to report-only; if CSP is off this is false
        // whatever the report-only setting.
        vctx.put("web_csp_report_only",
                ConfigurationServerEntry.WEB_CSP_ENABLE.getValueBoolean(getController()) &&
                        ConfigurationServerEntry.WEB_CSP_REPORT_ONLY.getValueBoolean(getController()));

        // Picks the HTML input type for the login field and whether the client checks it as an
        // e-mail address.
        if (LoginUtil.isUsernameEmailOnly(getController())) {
            vctx.put("usernameFieldType", "email");
            vctx.put("validateUsernameEmail", true);
        } else {
            vctx.put("usernameFieldType", "text");
            vctx.put("validateUsernameEmail", false);
        }

        if (ConfigurationEntry.SERVER_INVITE_VALIDATE_EMAIL_ENABLED.getValueBoolean(getController())) {
            vctx.put("validateInviteEmail", true);
            vctx.put("inviteFieldType", "email");
        } else {
            vctx.put("validateInviteEmail", false);
            vctx.put("inviteFieldType", "text");
        }

        vctx.put("t", Translator.findOrCreate(request,
                getDAOProvider().getServerFolder().createWebInterfaceClassLoader(), account));
        vctx.put("language", Translator.getLanguage(request));

        // Anti-malware counts as enabled when either of two optional plugin classes is loaded and
        // registered; if a class is not on the classpath, Class.forName throws, the exception is
        // ignored and the flag stays false.
        boolean antiMalwareEnabled = false;
        try {
            Class<?> savapiClass = Class.forName("de.prinonor.savapi.SAVAPIPlugin");
            antiMalwareEnabled |= getController().getPluginManager().findPluginByClass(savapiClass) != null;
        } catch (Exception e) {
            // ignore
        }
        // The second plugin is looked up only when the first was not found.
        if (!antiMalwareEnabled) {
            try {
                Class<?> savapiClass = Class.forName("de.prinonor.ikarus.IKARUSPlugin");
                antiMalwareEnabled |= getController().getPluginManager().findPluginByClass(savapiClass) != null;
            } catch (Exception e) {
                // ignore
            }
        }
        vctx.put("antiMalwareEnabled", antiMalwareEnabled);

        // The popup text is added only when the login popup setting has a value.
        if (ConfigurationServerEntry.LOGIN_POPUP_MESSAGE.getValue(getController()) != null) {
            vctx.put("messageLoginPopup",
                    new DeploymentMessages(getController()).getMessage(ConfigurationServerEntry.LOGIN_POPUP_MESSAGE.getConfigKey()));
        }

        putServerConfigFlag("ecommerceEnabled", ConfigurationServerEntry.ECOMMERCE_ENABLED);
        putServerConfigFlag("referralEnabled", ConfigurationServerEntry.REFERRAL_ENABLED);
        getContext().put("clusterEnabled", ServerPlugin.findInstance(getController()).getUserDirectory().isClusterEnabled());
        putConfigFlag("webDAVEnabled", ConfigurationEntry.WEB_DAV_ENABLED);
        vctx.put("galleryEnabled", InlineViewProvider.GALLERY.isUsed(getController()));
        vctx.put("musicplayerEnabled", InlineViewProvider.PLAYER.isUsed(getController()));
        vctx.put("inlineEditEnabled", InlineViewProvider.ONLYOFFICE.isUsed(getController()));
        vctx.put("docEditorEnabled", WOPIUtils.isEnabled(getController()) || OnlyOfficeUtils.isEnabled(getController()));
        vctx.put("downloadAppEnabled", ConfigurationServerEntry.WEB_DOWNLOAD_APP_ENABLED.getValueBoolean(getController()));
        putServerConfigFlag("newsEnabled", ConfigurationServerEntry.WEB_NEWS_ENABLED);
        putServerConfigFlag("telephoneEnabled", ConfigurationServerEntry.WEB_TELEPHONE_ENABLED);
        putConfigFlag("membersEnabled", ConfigurationEntry.MEMBERS_ENABLED);
        putConfigFlag("settingsEnabled", ConfigurationEntry.SETTINGS_ENABLED);
        putConfigFlag("myAccountEnabled", ConfigurationEntry.MY_ACCOUNT_ENABLED);
        putConfigFlag("folderInvitationEnabled",
                ConfigurationEntry.FOLDER_AGREE_INVITATION_ENABLED);
        // An anonymous request, or a subscription with a storage size of 0, gives false.
        vctx.put("hasQuota", account != null && account.getOSSubscription()
                .getStorageSize() > 0L);
        vctx.put("web_privacy_policy_url", ConfigurationServerEntry.WEB_PRIVACY_POLICY_URL.getValue(getController()));

        getContext().put("supportedLanguages", Translator.getLanguagesList());

        getContext().put("supportedStripeCountries", CustomerGateway.SUPPORTED_COUNTRIES);

        getContext().put("mfaEnabled", ConfigurationServerEntry.MFA_ENABLED.getValueBoolean(getController()));
        getContext().put("serverAllowsFileLinkUploads",
                ConfigurationServerEntry.FILE_LINK_ALLOW_UPLOADS.getValueBoolean(getController()));
        getContext().put("documentPublicEditingEnabled",
                ConfigurationServerEntry.WEB_LINKS_DOCUMENT_EDITING_ENABLED.getValueBoolean(getController()));

        getContext().put("fileLinkDefaultValidity",
                ConfigurationServerEntry.FILE_LINK_VALIDITY_DEFAULT.getValueInt(getController()));
        getContext().put("fileLinkMaximumValidity",
                ConfigurationServerEntry.FILE_LINK_VALIDITY_MAXIMUM.getValueInt(getController()));

        getContext().put("wingmanEnabled", ConfigurationServerEntry.WINGMAN_ENABLED.getValueBoolean(getController()));

        // Pending folder invitations are listed only for logged-in accounts.
        if (getAccount() != null) {
            getContext().put("unacceptedFolderInvitations", getDAOProvider().getInvitationDAO().findByAccount(getAccount()));
        }

        // An organization OID that is missing or unknown leaves orgName unset.
        if (getAccount() != null && StringUtils.isNotBlank(getAccount().getOrganizationOID())) {
            Organization org = getDAOProvider().getOrganizationDAO().findByOID(getAccount().getOrganizationOID());
            if (org != null) {
                vctx.put("orgName", org.getName());
            }
        }

        vctx.put("organizationBrandingEnabled", ConfigurationServerEntry.WEB_ORGANIZATION_BRANDING_ENABLED.getValueBoolean(getController()));

        getContext().put("publicAccessAllowed", ConfigurationServerEntry.WEB_PUBLIC_ACCESS_ALLOWED.getValueBoolean(getController()));
        getContext().put("socialNetworksEnabled",
                ConfigurationServerEntry.SOCIAL_NETWORKS_ENABLED.getValueBoolean(getController()));
        putConfigFlag("inviteEnabled",
                ConfigurationEntry.SERVER_INVITE_ENABLED);
        putConfigFlag("changeOwnerEnabled", ConfigurationEntry.FOLDER_OWNERSHIP_CHANGEABLE);
        putServerConfigFlag("groupAdminEnabled", ConfigurationServerEntry.GROUP_ADMIN_ENABLED);

        String baseURL = getURL("/");
        if (baseURL != null && baseURL.endsWith("/")) {
            baseURL = baseURL.substring(0, baseURL.length() - 1);
        }
        vctx.put("baseURL", baseURL);

        vctx.put(CTX_FIRST_URI_PART, RequestUtils.getFirstPathSegment(request));

        vctx.put("documentPublicEditingEnabled",
                ConfigurationServerEntry.WEB_LINKS_DOCUMENT_EDITING_ENABLED.getValueBoolean(getController()));

        putPermissionFlag("pAdmin", AdminPermission.INSTANCE);
        putPermissionFlag("pOrgCreate", OrganizationCreatePermission.INSTANCE);
        putPermissionFlag("pSystemSettings", SystemSettingsPermission.INSTANCE);
        // Unlike the other flags, this goes through the security manager and passes the account
        // even when it is null.
        vctx.put("pFolderCreate", getController().getSecurityManager().hasPermission(account,
                FolderCreatePermission.INSTANCE));
        putPermissionFlag("pComputersApp", ComputersAppPermission.INSTANCE);
        putPermissionFlag("pConfigApp", ConfigAppPermission.INSTANCE);
        // These booleans are combined below into the derived roles; each is false for anonymous
        // requests.
        boolean isAdmin = account != null && account.hasPermission(AdminPermission.INSTANCE);
        boolean isOrgAdmin = account != null && account.isAdminOfAnyOrganization();
        boolean isOrgMember = account != null && StringUtils.isNotBlank(account.getOrganizationOID());
        boolean isOrgCreate = account != null && account.hasPermission(OrganizationCreatePermission.INSTANCE);
        boolean isRestricted = ConfigurationServerEntry.ORGANIZATION_ADMIN_RESTRICT.getValueBoolean(getController());
        getContext().put("pOrgAdmin", isOrgAdmin);
        getContext().put("isOrgMember", isOrgMember);
        getContext().put("isRestricted", isRestricted);
        // A restricted organization admin is an org admin under the restriction setting who has
        // neither global admin nor organization-create permission.
        getContext().put("pRestrictedOrgAdmin", isOrgAdmin && isRestricted && !isAdmin && !isOrgCreate);
        // A reseller may create organizations while the restriction is on but is not a global
        // admin, e.g. an account with organization-create permission and no admin permission, with
        // restriction enabled, gives true.
        boolean isReseller = isOrgCreate && isRestricted && !isAdmin;
        getContext().put("pReseller", isReseller);
        // The reseller price link and reseller login popup are added only for resellers, and only
        // when the matching settings have values.
        if (isReseller && StringUtils.isNotBlank(ConfigurationServerEntry.WEB_RESELLER_PRICES_URL.getValue(getController()))) {
            getContext().put("web_reseller_prices_url", ConfigurationServerEntry.WEB_RESELLER_PRICES_URL.getValue(getController()));
        }
        if (isReseller && ConfigurationServerEntry.LOGIN_POPUP_RESELLER_MESSAGE.getValue(getController()) != null) {
            vctx.put("messageLoginResellerPopup",
                    new DeploymentMessages(getController()).getMessage(ConfigurationServerEntry.LOGIN_POPUP_RESELLER_MESSAGE.getConfigKey()));
        }

        vctx.put("wopiEnabled", WOPIUtils.isEnabled(getController()));

        // Counts organizations whose admin is this account; the org switcher is shown only when
        // there is more than one.
        if (account != null) {
            OrganizationFilterModel model = new OrganizationFilterModel();
            model.setAdminAccountOID(account.getOID());
            int nOrganizations = getDAOProvider().getOrganizationDAO().findFiltered(model).size();
            getContext().put("shouldDisplay", nOrganizations > 1);

            // Templates get group OIDs only, and an empty list for anonymous requests so they can
            // iterate without a null check.
            getContext().put("groups", account.getGroups().stream().map(Group::getOID).collect(Collectors.toList()));
        } else {
            getContext().put("groups", Collections.emptyList());
        }
        getContext().put("groupAdminEnabled", ConfigurationServerEntry.GROUP_ADMIN_ENABLED.getValueBoolean(getController()));
        getContext().put("isEncrypted", ConfigurationEntry.ENCRYPTED_STORAGE.getValueBoolean(getController()));
        getContext().put("isEncryptedDefault", ConfigurationEntry.ENCRYPTED_STORAGE_DEFAULT.getValueBoolean(getController()));
        getContext().put("federationEnabled", ConfigurationEntry.SERVER_FEDERATION_ENABLED.getValueBoolean(getController()));

        // Applies the skin after all other values are in place.
        skinManager.applySkin(vctx, skin);
        skinManager.populateSkinContext(vctx, skin);


        // The subclass fills in its own values here and may answer the request itself.
        doRequest(request, response);

        // Clears the thread-local so the next request on this thread starts empty; the lines below
        // write through vctx directly because getContext() now returns null.
        contextHolder.set(null);

        // stripe
        boolean stripeEnabled = StripePortal.isConfigured(getController());
        vctx.put("stripeEnabled", stripeEnabled);
        // The customer lookup runs only when the billing portal is configured; hasStripeCustomer
        // reads the account, not the context.
        vctx.put("stripCustomerExists", stripeEnabled && hasStripeCustomer());

        if (ConfigurationServerEntry.WEB_GOOGLE_ADS_CONVERSION_TRACKING_ID.hasNonBlankValue(getController())) {
            vctx.put("googleAdsConversionTrackingID",
                    ConfigurationServerEntry.WEB_GOOGLE_ADS_CONVERSION_TRACKING_ID.getValue(getController()));
        }

        AmplitudeTracker.getInstance().populateContext(vctx, getAccount());

        // A committed response means doRequest already answered, and a null template means nothing
        // is to be rendered; in both cases the writer is not touched.
        if (response.isCommitted() || getTemplateFilename() == null) {
            return;
        }
		final Writer writer = response.getWriter();
		// Attached just before merging, after every value has been put in the context.
		XssEscapeHandler.attachTo(getController(), vctx);
		try {
			Velocity.mergeTemplate(templateBase + getTemplateFilename(), "UTF-8", vctx, writer);
		} catch (Exception e) {
			// Client closed the connection
			if (e.getCause() instanceof EofException) {
				return;
			}
			// Other template or write failures are logged with the client's address and then
			// swallowed, so the request ends without an error being passed up.
			logWarning("Problem completing web request from "
					+ request.getRemoteAddr() + ": " + e);
			logFine(e);
		} finally {
			try {
				writer.close();
			} catch (Exception e) {
				logFine("Unable to close request: " + e);
				logFiner(e);
			}
		}
    }

    /**
     * False for anonymous requests or when no customer gateway is available; otherwise the gateway
     * decides.
     */
    private boolean hasStripeCustomer() {
        Account account = getAccount();
        if (account == null) {
            return false;
        }
        CustomerGateway gateway = getDAOProvider().getCustomerGateway();
        if (gateway == null) {
            return false;
        }
        return gateway.hasCustomer(account);
    }


    /**
     * Writes false for anonymous requests instead of leaving the key unset.
     */
    private void putPermissionFlag(String name, Permission permission) {
        Account account = getAccount();
        getContext().put(name, account != null && account.hasPermission(permission));
    }

    /**
     * These two helpers differ only in which settings class they read; the value is put as a
     * boolean under the given name.
     */
    private void putServerConfigFlag(String name, ConfigurationServerEntry entry) {
        getContext().put(name, entry.getValueBoolean(getController()));
    }

    private void putConfigFlag(String name, ConfigurationEntry entry) {
        getContext().put(name, entry.getValueBoolean(getController()));
    }

    /**
     * Both overloads call methods on getAccount() directly, so they need a logged-in account and
     * must run inside doRequest.
     */
    protected void putPermissions(Folder folder) {
        putPermissions(folder.getInfo());
    }

    protected void putPermissions(FolderInfo folderInfo) {
        getContext().put("pFolderRead", getAccount().hasReadPermissions(folderInfo));
        getContext().put("pFolderReadWrite", getAccount().hasReadWritePermissions(folderInfo));
        getContext().put("pFolderAdmin", getAccount().hasAdminPermission(folderInfo));
        getContext().put("pFolderOwner", getAccount().hasOwnerPermission(folderInfo));
        getContext().put("pChangeTransferMode", getController().getSecurityManager().hasPermission(getAccount(),
                ChangeTransferModePermission.INSTANCE));
        // Archiving is tied to read-write access on the folder rather than to a separate
        // permission.
        getContext().put("pFolderArchive", getAccount().hasPermission(
                FolderPermission.get(folderInfo, AccessMode.READ_WRITE)));
    }

    /**
     * Puts the folder object and its ID, then the same link values as the FolderInfo version.
     */
    protected void putLinks(Folder folder) {
        getContext().put("folder", folder);
        getContext().put("folderID", folder.getId());
        putLinks(folder.getInfo());
    }

    protected void putLinks(FolderInfo folderInfo) {
        // The folder ID is Base64-encoded into the "files/" path of the link.
        String folderUrl = getURL("files/" + VelocityTools.base64Encode(folderInfo.getId()));
        getContext().put("folderURL", folderUrl);
        // Share links are built only when public access is allowed, so for private servers the
        // social URL keys are missing.
        if (ConfigurationServerEntry.WEB_PUBLIC_ACCESS_ALLOWED.getValueBoolean(getController())) {
            putSocialLinks(folderUrl, folderInfo.getName());
        }
    }

    /**
     * Each network builds its own share link from the same URL and title.
     */
    protected void putSocialLinks(String url, String name) {
        getContext().put("facebookURL", SocialNetwork.FACEBOOK.shareLink(url, name));
        getContext().put("twitterURL", SocialNetwork.TWITTER.shareLink(url, name));
        getContext().put("linkedinURL", SocialNetwork.LINKEDIN.shareLink(url, name));
        getContext().put("yammerURL", SocialNetwork.YAMMER.shareLink(url, name));
    }

    /**
     * Must run inside doRequest, since it writes through getContext(); image, OnlyOffice and
     * inline extensions go in as configured, while audio, video and text are kept only when the
     * built-in document types know them.
     */
    protected void populateFileTypeExtensionsFromConfig() {

        String galleryExtensions = InlineViewProvider.GALLERY.getConfigValue(getController(), InlineViewProvider.ConfigEntryType.EXTENSIONS);
        String audioVideoConfig = InlineViewProvider.PLAYER.getConfigValue(getController(), InlineViewProvider.ConfigEntryType.EXTENSIONS);
        String onlyofficeExtensions = InlineViewProvider.ONLYOFFICE.getConfigValue(getController(), InlineViewProvider.ConfigEntryType.EXTENSIONS);
        String textExtensions = InlineViewProvider.BROWSER.getConfigValue(getController(), InlineViewProvider.ConfigEntryType.EXTENSIONS);

        Set<String> videoExt = new HashSet<>(DocumentType.VIDEO.getExtensions());
        Set<String> audioExt = new HashSet<>(DocumentType.AUDIO.getExtensions());
        Set<String> textExt = new HashSet<>(DocumentType.TEXT.getExtensions());

        List<String> videoFromConfig = new ArrayList<>();
        List<String> audioFromConfig = new ArrayList<>();
        List<String> textFromConfig = new ArrayList<>();

        // AUDIO & VIDEO (from config, only known ones)
        if (audioVideoConfig != null && !audioVideoConfig.isEmpty()) {
            for (String ext : audioVideoConfig.split("\\|")) {
                ext = ext.trim().toLowerCase();
                if (ext.isEmpty()) continue;

                // Video is checked first, so an extension known to both types is listed as video
                // only.
                if (videoExt.contains(ext)) {
                    videoFromConfig.add(ext);
                } else if (audioExt.contains(ext)) {
                    audioFromConfig.add(ext);
                }
            }
        }

        // TEXT (from config, only known ones)
        if (textExtensions != null && !textExtensions.isEmpty()) {
            for (String ext : textExtensions.split("\\|")) {
                ext = ext.trim().toLowerCase();
                if (!ext.isEmpty() && textExt.contains(ext)) { // must be known
                    textFromConfig.add(ext);
                }
            }
        }

        // Missing settings become empty strings, and filtered lists with no matches also join to
        // "", so templates always get a string.
        getContext().put("fileTypeIMAGEExtensions", galleryExtensions != null ? galleryExtensions : "");
        getContext().put("fileTypeVIDEOExtensions", String.join("|", videoFromConfig));
        getContext().put("fileTypeAUDIOExtensions", String.join("|", audioFromConfig));
        getContext().put("fileTypeTEXTExtensions", String.join("|", textFromConfig));
        getContext().put("ooFileExtensions", onlyofficeExtensions != null ? onlyofficeExtensions : "");
        // This is the raw text setting, unlike fileTypeTEXTExtensions, which keeps only known text
        // extensions.
        getContext().put("inlineFileExtensions", textExtensions != null ? textExtensions : "");
    }

    /**
     * Must run inside doRequest; it picks one popup warning for the account, and because later
     * checks overwrite earlier ones the precedence runs from lowest to highest: license expiry,
     * free-edition limit, no license, quota, then subscription expiry.
     */
    protected void putPopupInfo(Account account, String popupHTML) {
        getContext().put("adminEmail", ConfigurationServerEntry.MAIL_ADMIN_EMAIL.getValue(getController()));
        String mobileURL = getURL("/m");
        getContext().put("mobileURL", mobileURL);
        getContext().put("mobileName", mobileURL.replace("http://", "").replace("https://", ""));

        // Anonymous requests get only the admin e-mail and mobile link, with no warning or popup
        // choice.
        if (account == null) {
            return;
        }
        String warning = null;
        OnlineStorageSubscription sub = account.getOSSubscription();
        String subString = sub.getDescription();

        boolean autoRenew = account.willAutoRenew();

        boolean serverLicensedFound = false;
        boolean licensed = false;
        // Non-admins are checked against their own license keys, while admins see the server
        // license state.
        if (!account.hasPermission(AdminPermission.INSTANCE)) {

            for (LicenseKey licenseKey : new LicenseGrantor(getController()).loadLicenseKeys(account)) {
                // The first server key found resets the result, so from then on only server keys
                // count; e.g. an active non-server key with 3 days left sets a warning, then an
                // active server key with 30 days left clears it, marks the account licensed and
                // ends the loop.
                if (!serverLicensedFound && licenseKey.getType() == LicenseKey.Type.SERVERCL) {
                    serverLicensedFound = true;
                    licensed = false;
                    warning = null;
                }
                if ((!serverLicensedFound || licenseKey.getType() == LicenseKey.Type.SERVERCL) && licenseKey.isActive()) {
                    licensed = true;
                    // A key with 1 to 5 days left and no auto-renewal leaves a warning and keeps
                    // looking; any other active key ends the search.
                    if (licenseKey.getDaysLeft() > 0 && licenseKey.getDaysLeft() <= 5 && !autoRenew) {
                        warning = "Your license is about to expire in " + licenseKey.getDaysLeft() + " days";
                    } else {
                        break;
                    }
                }
            }
        } else {
            licensed = LicenseManagerFactory.getInstance(getController()).isValid();
            if (!licensed) {
                warning = "Server license key not valid. Please check in admin console.";
            }
        }

        // Free accounts that already use space or have charged folders see the storage limit note,
        // replacing any license warning.
        if (!account.isProUser() && (collectAccountDetails(account).getSpaceUsed() > 0
                || !account.getFoldersCharged().isEmpty())) {
            warning = "With this free edition you can store up to " + sub.getDescription()
                    + " in the cloud.<br/>The client app can sync up to 5 GB data";
        }

        // Auto-renewal suppresses the missing-license warning.
        if (!licensed && !autoRenew) {
            warning = "No valid license found";
        }

        FolderQuotaHandler folderQuotaHandler = new FolderQuotaHandler(getController());
        // Over quota wins over near quota, since only one branch runs.
        if (folderQuotaHandler.isOverQuota(account)) {
            warning = "Your " + subString + " cloud space is exceeded.";
        } else if (folderQuotaHandler.isNearQuota(account)) {
            warning = "More than 90% of your " + subString + " cloud space in use.";
        }

        // Subscription state is checked last, so an expired or soon-expiring subscription replaces
        // every earlier warning; "soon" means 0 to 4 days left, e.g. 4 days gives "4 days left"
        // and 5 gives no warning here.
        if (sub.isDisabledExpiration() || sub.isExpired()) {
            String subDescription = "Your " + subString + " cloud space expired";
            if (sub.getValidTill() != null) {
                // The date is appended only when the subscription has an end date.
                subDescription += " on " + VelocityTools.formatDateCanonical(sub.getValidTill());
            }
            warning = (subDescription + ".");
        } else {
            if (sub.getDaysLeft() >= 0 && sub.getDaysLeft() < 5) {
                warning = "Your " + subString + " cloud space is about to expire. " + sub.getDaysLeft() + " days left.";
            }
        }

        getContext().put("popupWarningText", warning);

        // An explicit popup template wins; otherwise a warning selects the warning popup and no
        // warning the info popup.
        if (StringUtils.isNotBlank(popupHTML)) {
            getContext().put("popupHTML", popupHTML);
        } else if (StringUtils.isNotBlank(warning)) {
            getContext().put("popupHTML", "popup_warning.html");
        } else {
            getContext().put("popupHTML", "popup_info.html");
        }

        // A product is offered only when there is a warning and e-commerce is on; after sorting by
        // natural order, the first product is shown.
        if (StringUtils.isNotBlank(warning) && ConfigurationServerEntry.ECOMMERCE_ENABLED.getValueBoolean(getController())) {
            // Put product
            List products = getDAOProvider().getProductStore().findAll();
            if (!products.isEmpty()) {
                Collections.sort(products);
                getContext().put("popupProduct", products.get(0));
            }
        }
    }
}
