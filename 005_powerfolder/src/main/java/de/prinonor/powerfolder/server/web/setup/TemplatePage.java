/*
 * Base class for servlet pages that are rendered from Velocity templates. GET and POST both go to
 * doRequest0, which sets the content type and builds a VelocityContext. It fills the context with
 * flags from configuration, licensing, permissions, the skin and the current account, then
 * publishes it through a per-thread holder and calls the subclass doRequest. Last, it merges the
 * template named by getTemplateFilename, under templatesPath, into the response. Subclass code and
 * the protected put helpers reach the context only through getContext, so they must run inside
 * doRequest, because the holder is cleared right after it. putPopupInfo picks one warning text for
 * an account, letting later checks overwrite earlier ones.
 */
package de.prinonor.powerfolder.server.web.setup;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Constants;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Feature;
import de.prinonor.powerfolder.InlineViewProvider;
import de.prinonor.powerfolder.clientserver.OrganizationFilterModel;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.pro.loader.LicenseKey;
import de.prinonor.powerfolder.pro.loader.LicensePlugin;
import de.prinonor.powerfolder.pro.web.ContentTypes;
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
import de.prinonor.powerfolder.server.billing.CustomerRepository;
import de.prinonor.powerfolder.server.accountcheck.StorageQuotaNotifier;
import de.prinonor.powerfolder.server.folderstats.ControllerServices;
import de.prinonor.powerfolder.server.folderstats.LicenseFileManager;
import de.prinonor.powerfolder.server.http.JsonRequests;
import de.prinonor.powerfolder.server.mount.LdapConfigManager;
import de.prinonor.powerfolder.server.web.licenses.admin.config.ConfigTextResolver;
import de.prinonor.powerfolder.util.LoginUtil;
import de.prinonor.powerfolder.util.OnlyOfficeUtils;
import de.prinonor.powerfolder.util.SocialNetwork;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Translator;
import de.prinonor.powerfolder.util.VelocityTools;
import de.prinonor.powerfolder.util.WOPIUtils;

import java.io.IOException;
import java.io.Writer;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.apache.velocity.context.Context;
import org.eclipse.jetty.io.EofException;

public abstract class TemplatePage extends AbstractAdminServlet {
    /**
     * Template root folders. Each ends with '/' because templatesPath is joined directly to the
     * template file name when merging.
     */
    protected static final String DEFAULT_WEB_RESOURCES_TEMPLATES = "web-resources/templates/";
    protected static final String ADMIN_WEB_RESOURCES_TEMPLATES = "web-resources/admin/templates/";
    protected static final String MOBILE_WEB_RESOURCES_TEMPLATES = "web-resources/m/templates/";
    protected static final String CTX_FIRST_URI_PART = "firstURIPart";
    private static final String DEFAULT_LANGUAGE = "en";

    /**
     * The root folder prefix for getTemplateFilename. It is fixed for the life of the servlet
     * instance.
     */
    private final String templatesPath;

    /**
     * One servlet instance serves many requests at once, so each thread keeps its own context. It
     * is set in doRequest0 before any put helper runs, and set back to null once doRequest
     * returns.
     */
    private final ThreadLocal<VelocityContext> contextHolder = new ThreadLocal<>();

    public TemplatePage(Controller controller, String templatesPath) {
        super(controller);
        this.templatesPath = templatesPath;
    }


    /**
     * Pages that don't pass a folder use the general templates root.
     */
    public TemplatePage(Controller controller) {
        this(controller, DEFAULT_WEB_RESOURCES_TEMPLATES);
    }

    /**
     * Returning null means no template is merged. The content type then falls back to text/html,
     * and the subclass must write the response itself.
     */
    public abstract String getTemplateFilename();

    protected VelocityContext getContext() {
        return contextHolder.get();
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        doRequest0(req, res);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        doRequest0(req, res);
    }

    protected void doRequest0(HttpServletRequest req, HttpServletResponse res)
        throws ServletException, IOException {
        // The content type comes from the template file's extension through ContentTypes. When
        // there is no template, or the extension gives no type, text/html is used.
        final String templateContentType = getTemplateFilename() != null ? ContentTypes.forFilename(getTemplateFilename()) : null;
        if (templateContentType != null) {
            res.setContentType(templateContentType);
        } else {
            res.setContentType("text/html");
        }
        res.setCharacterEncoding("UTF-8");

        Account account = getAccount();
        // The skin depends on both the request and the logged-in account. Its name is used below
        // for the title, the properties and the variables.
        String skinName = skinManager.resolveSkin(req, getAccount());

        VelocityContext context = new VelocityContext();
        // The context must be published here, before the first putXxxFlag call, because those
        // helpers read it through getContext.
        contextHolder.set(context);
        context.put("PowerFolderVersion",
            "22.1.102.57");

        // VelocityTools
        context.put("vt", VelocityTools.getInstance());

        context.put("skinTitle", skinManager.getSkinTitle(skinName));
        context.put("currentSkin", skinName);

        // Controller specific info
        context.put("internalDistribution",
            Feature.INTERNAL_USE.isEnabled());
        context.put("showPoweredBy", ConfigurationServerEntry.WEB_SHOW_POWERED_BY.getValueBoolean(getController()));
        context.put("showPowerFolderLinks", ConfigurationServerEntry.SERVER_SHOW_POWERFOLDER_LINKS.getValueBoolean(getController()));
        // The enterpriseMessage key is present only when the license is not multi-user, so
        // templates can test whether it is defined.
        if (!LicensePlugin.getPlugin(getController()).isMultiUserLicense()) {
            context.put("enterpriseMessage", "enterpriseMessage");
        }

        // Account and request info
        context.put("account", account);
        if (account != null) {
            context.put("accountDetails", collectAccountDetails(account));
        }
        context.put("request", req);
        context.put("response", res);
        context.put("requestURL", getURL(req.getRequestURI()));
        context.put("requestURI", req.getRequestURI());
        // The maintenance folder's ID is read from the server DAO on every request.
        context.put("maintenanceFolderID", getDAOProvider().getServerDAO().getMaintenanceFolder().getId());
        context.put("logInfo", req.getParameter("logInfo"));
        context.put("logError", req.getParameter("logError"));
        context.put("showFolderAdmin", ConfigurationEntry.SECURITY_PERMISSIONS_SHOW_FOLDER_ADMIN.getValueBoolean(getController()));
        context.put("shareSubfolder", ConfigurationEntry.FOLDER_SHARE_SUBFOLDER_ENABLED.getValueBoolean(getController()));
        context.put("FolderDeletePermission", ConfigurationServerEntry.SECURITY_FOLDER_DELETE_PERMISSION.getValue(getController()));

        // getSession(false) never creates a session, so anonymous first requests get no CSRFToken
        // key instead of a fresh session.
        if (req.getSession(false) != null) {
            context.put("CSRFToken", req.getSession(false).getAttribute("AuthFilter.CSRFToken"));
        }
        // The username input type and its validation switch together. When logins are email-only,
        // the field becomes an email field with validation turned on.
        if (LoginUtil.isUsernameEmailOnly(getController())) {
            context.put("usernameFieldType", "email");
            context.put("validateUsernameEmail", true);
        } else {
            context.put("usernameFieldType", "text");
            context.put("validateUsernameEmail", false);
        }
        if (ConfigurationEntry.SERVER_INVITE_VALIDATE_EMAIL_ENABLED.getValueBoolean(getController())) {
            context.put("validateInviteEmail", true);
            context.put("inviteFieldType", "email");
        } else {
            context.put("validateInviteEmail", false);
            context.put("inviteFieldType", "text");
        }

        // Translator
        Translator translator = Translator.findOrCreate(req, getDAOProvider().getServerDAO().getLanguageSettings(), getAccount());
        context.put("t", translator);

        // This value is only provisional: the "language" key is replaced two lines below by
        // resolveLanguage. Templates therefore see the account's language, or the configured or
        // default one, rather than the translator's locale.
        context.put("language", translator.getLocale().getLanguage());
        String language = resolveLanguage(account);

        getContext().put("language", language);

        // Detect an installed anti-malware plugin
        boolean antiMalware = false;
        // Each plugin class is looked up by name, and any failure, such as the class not being on
        // the classpath, counts as not installed. The second plugin is checked only when the first
        // was not found, so the flag is true if either one is registered.
        try {
            Class<?> pluginClass = Class.forName("de.prinonor.savapi.SAVAPIPlugin");
            antiMalware = getController().getPluginManager()
                    .findPluginByClass(pluginClass) != null;
        } catch (Exception e) {
            // No savapi
        }

        if (!antiMalware) {
            try {
                Class<?> pluginClass = Class.forName("de.prinonor.ikarus.IKARUSPlugin");
                antiMalware = getController().getPluginManager()
                        .findPluginByClass(pluginClass) != null;
            } catch (Exception e) {
                // No IKARUS
            }
        }
        context.put("antiMalwareEnabled", antiMalware);
        // The login popup text is resolved through ConfigTextResolver only when the entry has a
        // value. Otherwise messageLoginPopup stays undefined.
        if (ConfigurationServerEntry.LOGIN_POPUP_MESSAGE
            .getValue(getController()) != null) {
        context.put("messageLoginPopup", new ConfigTextResolver(getController()).getText(
            ConfigurationServerEntry.LOGIN_POPUP_MESSAGE.getConfigKey()));
        }
        putServerEntryFlag("ecommerceEnabled", ConfigurationServerEntry.ECOMMERCE_ENABLED);
        putServerEntryFlag("referralEnabled", ConfigurationServerEntry.REFERRAL_ENABLED);
        getContext().put("clusterEnabled", LdapConfigManager.getInstance(getController()).getClusterManager().isEnabled());
        putConfigEntryFlag("webDAVEnabled", ConfigurationEntry.WEB_DAV_ENABLED);
        context.put("galleryEnabled", InlineViewProvider.GALLERY.isUsed(getController()));
        context.put("musicplayerEnabled", InlineViewProvider.PLAYER.isUsed(getController()));
        context.put("inlineEditEnabled", InlineViewProvider.ONLYOFFICE.isUsed(getController()));
        context.put("docEditorEnabled", WOPIUtils.isEnabled(getController()) || OnlyOfficeUtils.isEnabled(getController()));
        context.put("downloadAppEnabled", ConfigurationServerEntry.WEB_DOWNLOAD_APP_ENABLED.getValueBoolean(getController()));
        putServerEntryFlag("newsEnabled", ConfigurationServerEntry.WEB_NEWS_ENABLED);
        putServerEntryFlag("telephoneEnabled", ConfigurationServerEntry.WEB_TELEPHONE_ENABLED);
        putConfigEntryFlag("membersEnabled", ConfigurationEntry.MEMBERS_ENABLED);
        putConfigEntryFlag("settingsEnabled", ConfigurationEntry.SETTINGS_ENABLED);
        putConfigEntryFlag("myAccountEnabled", ConfigurationEntry.MY_ACCOUNT_ENABLED);
        putConfigEntryFlag("folderInvitationEnabled", ConfigurationEntry.FOLDER_AGREE_INVITATION_ENABLED);
        // hasQuota is false for anonymous requests, and also when the subscription's storage size
        // is zero or less.
        context.put("hasQuota", account != null && account.getOSSubscription().getStorageSize() > 0);
        context.put("web_privacy_policy_url", ConfigurationServerEntry.WEB_PRIVACY_POLICY_URL.getValue(getController()));
        getContext().put("supportedLanguages", Constants.SUPPORTED_LANGUAGES);
        getContext().put("supportedStripeCountries", CustomerRepository.STRIPE_COUNTRIES);

        getContext().put("mfaEnabled", ConfigurationServerEntry.MFA_ENABLED.getValueBoolean(getController()));

        getContext().put("serverAllowsFileLinkUploads", ConfigurationServerEntry.FILE_LINK_ALLOW_UPLOADS.getValueBoolean(getController()));
        getContext().put("documentPublicEditingEnabled", ConfigurationServerEntry.WEB_LINKS_DOCUMENT_EDITING_ENABLED.getValueBoolean(getController()));

        if (getAccount() != null) {
            getContext().put("unacceptedFolderInvitations", getDAOProvider().getInvitationDAO().getUnacceptedInvitations(getAccount()));
        }

        // orgName is set only when the account has a non-blank organization OID and the DAO finds
        // that organization.
        if (getAccount() != null && StringUtils.isNotBlank(getAccount().getOrganizationOID())) {
            Organization organization = ControllerServices.getInstance(getController()).getOrganizationDAO().findByOID(getAccount().getOrganizationOID());
            if (organization != null) {
                context.put("orgName", organization.getName());
            }
        }
        context.put("organizationBrandingEnabled", ConfigurationServerEntry.WEB_ORGANIZATION_BRANDING_ENABLED.getValueBoolean(getController()));
        getContext().put("publicAccessAllowed", ConfigurationServerEntry.WEB_PUBLIC_ACCESS_ALLOWED.getValueBoolean(getController()));
        getContext().put("socialNetworksEnabled", ConfigurationServerEntry.SOCIAL_NETWORKS_ENABLED.getValueBoolean(getController()));
        putConfigEntryFlag("inviteEnabled", ConfigurationEntry.SERVER_INVITE_ENABLED);
        putConfigEntryFlag("changeOwnerEnabled", ConfigurationEntry.FOLDER_OWNERSHIP_CHANGEABLE);
        putServerEntryFlag("groupAdminEnabled", ConfigurationServerEntry.GROUP_ADMIN_ENABLED);

        // Base URL: check for trailing slash
        String url = getURL("/");
        if (url != null && url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        context.put("baseURL", url);
        context.put(CTX_FIRST_URI_PART, JsonRequests.getFirstURIPart(req));
        context.put("documentPublicEditingEnabled", ConfigurationServerEntry.WEB_LINKS_DOCUMENT_EDITING_ENABLED.getValueBoolean(getController()));

        // All of these flags are false for anonymous requests. pFolderCreate is the exception: it
        // asks the security manager with the possibly null account instead of the account itself.
        putPermissionFlag("pAdmin", AdminPermission.INSTANCE);
        putPermissionFlag("pOrgCreate", OrganizationCreatePermission.INSTANCE);
        putPermissionFlag("pSystemSettings", SystemSettingsPermission.INSTANCE);
        context.put("pFolderCreate", getController().getSecurityManager().hasPermission(account, FolderCreatePermission.INSTANCE));
        putPermissionFlag("pComputersApp", ComputersAppPermission.INSTANCE);
        putPermissionFlag("pConfigApp", ConfigAppPermission.INSTANCE);

        // These role booleans combine into the derived flags below. Each one is false when there
        // is no account.
        boolean isAdmin = account != null && account.hasPermission(AdminPermission.INSTANCE);
        boolean isOrgAdmin = account != null && account.isAdminOfAnyOrganization();
        boolean isOrgMember = account != null && StringUtils.isNotBlank(account.getOrganizationOID());
        boolean isOrgCreate = account != null && account.hasPermission(OrganizationCreatePermission.INSTANCE);
        boolean isRestricted = ConfigurationServerEntry.ORGANIZATION_ADMIN_RESTRICT.getValueBoolean(getController());
        getContext().put("pOrgAdmin", isOrgAdmin);
        getContext().put("isOrgMember", isOrgMember);
        getContext().put("isRestricted", isRestricted);
        // A restricted org admin is an organization admin who is not a system admin and lacks
        // org-create permission, while restriction is on. For example, isOrgAdmin=true,
        // isRestricted=true, isAdmin=false and isOrgCreate=false give true.
        getContext().put("pRestrictedOrgAdmin", isOrgAdmin && isRestricted && !isAdmin && !isOrgCreate);
        // A reseller can create organizations under restriction but is not a system admin. Only
        // resellers get the price URL and the reseller popup message below.
        boolean isReseller = isOrgCreate && isRestricted && !isAdmin;
        getContext().put("pReseller", isReseller);
        if (isReseller && StringUtils.isNotBlank(ConfigurationServerEntry.WEB_RESELLER_PRICES_URL.getValue(getController()))) {
            getContext().put("web_reseller_prices_url", ConfigurationServerEntry.WEB_RESELLER_PRICES_URL.getValue(getController()));
        }

        if (isReseller && ConfigurationServerEntry.LOGIN_POPUP_RESELLER_MESSAGE.getValue(getController()) != null) {
            context.put("messageLoginResellerPopup", new ConfigTextResolver(getController()).getText(
                    ConfigurationServerEntry.LOGIN_POPUP_RESELLER_MESSAGE.getConfigKey()));
        }

        context.put("wopiEnabled", WOPIUtils.isEnabled(getController()));

        if (account != null) {
            OrganizationFilterModel filterModel = new OrganizationFilterModel();
            filterModel.setAdminAccountOID(account.getOID());
            // Counts the organizations whose admin is this account. shouldDisplay is true only for
            // two or more: one gives false, two give true. Anonymous requests never get the key.
            int adminOrganizations = getDAOProvider().getOrganizationDAO().findByFilter(filterModel).size();
            getContext().put("shouldDisplay", adminOrganizations > 1);
            getContext().put("groups", account.getGroups().stream().map(Group::getOID).collect(Collectors.toList()));
        } else {
            getContext().put("groups", Collections.emptyList());
        }
        getContext().put("groupAdminEnabled", ConfigurationServerEntry.GROUP_ADMIN_ENABLED.getValueBoolean(getController()));
        getContext().put("isEncrypted", ConfigurationEntry.ENCRYPTED_STORAGE.getValueBoolean(getController()));
        getContext().put("isEncryptedDefault", ConfigurationEntry.ENCRYPTED_STORAGE_DEFAULT.getValueBoolean(getController()));
        getContext().put("federationEnabled", ConfigurationEntry.SERVER_FEDERATION_ENABLED.getValueBoolean(getController()));

        // Skin properties and variables are added after all the flags, so if a key matches, the
        // skin value replaces the flag.
        skinManager.putSkinProperties(context, skinName);

        skinManager.putSkinVariables((Context) context, skinName);

        // The subclass adds its own keys here. It may also commit the response, for example with a
        // redirect or by writing it directly, which stops the template merge below.
        doRequest(req, res);

        // After this point getContext returns null on this thread. Later additions use the local
        // context variable, which is why stripeEnabled is put directly.
        contextHolder.set(null);
        context.put("stripeEnabled", ConfigurationServerEntry.STRIPE_API_SECRET_KEY.hasNonBlankValue(getController()));


        // Nothing is rendered if doRequest already committed the response or if the page has no
        // template.
        if (!res.isCommitted() && getTemplateFilename() != null) {
            Writer writer = res.getWriter();
            de.prinonor.powerfolder.server.web.auth.TemplateContextHelper.prepare(getController(), context);
            try {
                Velocity.mergeTemplate(templatesPath + getTemplateFilename(),
                    "UTF-8", context, writer);
            } catch (Exception e) {
                // A failure caused by Jetty's EofException, which signals an early end of the
                // connection, is not logged. Every other merge failure is logged as a warning,
                // with the stack trace at fine level.
                if (!(e.getCause() instanceof EofException)) {
                    logWarning("Problem completing web request from "
                        + req.getRemoteAddr() + ": " + e);
                    logFine(e);
                }
            } finally {
                try {
                    // The writer is closed even after a failed merge. A failure to close is only
                    // logged at fine and finer levels, so it never reaches the caller.
                    writer.close();
                } catch (Exception e) {
                    logFine("Unable to close request: " + e);
                    logFiner(e);
                }
            }
        }
    }

    /**
     * A logged-in account always uses its own language, even a blank one. For anonymous requests,
     * the configured registration language is used when it is non-blank, and "en" otherwise.
     */
    private String resolveLanguage(Account account) {

        if (account != null) {
            return account.getLanguage();
        } else {
            // For not logged in, check for the configured default language
            return StringUtils.isNotBlank(ConfigurationServerEntry.REGISTER_ACCOUNT_LANGUAGE.getValue(getController()))?ConfigurationServerEntry.REGISTER_ACCOUNT_LANGUAGE.getValue(getController()): DEFAULT_LANGUAGE;
        }
    }

    /**
     * Called by doRequest0 after the shared keys are filled and while getContext returns this
     * request's context. Work on the context must be done inside this call.
     */
    public abstract void doRequest(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException;

    /**
     * Puts false when no one is logged in. Otherwise it asks the account directly, not the
     * security manager.
     */
    private void putPermissionFlag(String flag, Permission permission) {
        Account account = getAccount();
        getContext().put(flag, account != null && account.hasPermission(permission));
    }

    private void putServerEntryFlag(String flag, ConfigurationServerEntry entry) {
        getContext().put(flag, entry.getValueBoolean(getController()));
    }

    private void putConfigEntryFlag(String flag, ConfigurationEntry entry) {
        getContext().put(flag, entry.getValueBoolean(getController()));
    }

    protected void putPermissions(Folder folder) {
        putPermissions(folder.getInfo());
    }

    /**
     * Expects a logged-in account, because getAccount() is used without a null check.
     * pFolderArchive is true when the account holds read-write permission on this folder.
     */
    protected void putPermissions(FolderInfo folder) {
        getContext().put("pFolderRead", getAccount().hasReadPermissions(folder));
        getContext().put("pFolderReadWrite", getAccount().hasReadWritePermissions(folder));
        getContext().put("pFolderAdmin", getAccount().hasAdminPermission(folder));
        getContext().put("pFolderOwner", getAccount().hasOwnerPermission(folder));
        getContext().put("pChangeTransferMode", getController().getSecurityManager().hasPermission(getAccount(), ChangeTransferModePermission.INSTANCE));
        getContext().put("pFolderArchive", getAccount().hasPermission(FolderPermission.get(folder, AccessMode.READ_WRITE)));
    }

    /**
     * Adds the Folder object and its ID, then the URL and social keys that come from its
     * FolderInfo.
     */
    protected void putLinks(Folder folder) {
        getContext().put("folder", folder);
        getContext().put("folderID", folder.getId());
        putLinks(folder.getInfo());
    }

    protected void putLinks(FolderInfo foInfo) {
        // The folder link is "files/" followed by the Base64 form of the folder ID, which keeps
        // the ID safe to use as one path segment.
        String folderURL = getURL("files/" + VelocityTools.base64Encode(foInfo.getId()));
        getContext().put("folderURL", folderURL);
        // Share links for the four social networks are added only when public web access is
        // allowed, so templates must handle the keys being absent.
        if (ConfigurationServerEntry.WEB_PUBLIC_ACCESS_ALLOWED.getValueBoolean(getController())) {
            putSocialLinks(folderURL, foInfo.getName());
        }
    }

    protected void putSocialLinks(String folderURL, String name) {
        getContext().put("facebookURL", SocialNetwork.FACEBOOK.shareLink(folderURL, name));
        getContext().put("twitterURL", SocialNetwork.TWITTER.shareLink(folderURL, name));
        getContext().put("linkedinURL", SocialNetwork.LINKEDIN.shareLink(folderURL, name));
        getContext().put("yammerURL", SocialNetwork.YAMMER.shareLink(folderURL, name));
    }

    /**
     * Fills the keys for the popup shown after login. Anonymous requests get only the admin email
     * and the mobile URL and name. For an account, each check below may replace popupWarningText,
     * so the last matching check wins. In order they are: license, free edition, missing license,
     * storage quota, then expiry. popupHTML is then chosen from the file given, the warning, or
     * the info page.
     */
    protected void putPopupInfo(Account account, String popupHTMLFile) {
        getContext().put("adminEmail",
            ConfigurationServerEntry.MAIL_ADMIN_EMAIL.getValue(getController()));
        String mobileURL = getURL("/m");
        getContext().put("mobileURL", mobileURL);
        getContext()
            .put(
                "mobileName",
                mobileURL.replace("http://", "").replace("https://", ""));

        // An anonymous account gets no popupHTML or popupWarningText key.
        if (account == null) {
            return;
        }

        String popupWarningText = null;

        // Show expiration info?
        OnlineStorageSubscription os = account.getOSSubscription();
        String usedPerc = os.getDescription();
        boolean autoRenew = account.willAutoRenew();
        boolean licensed = false;
        boolean serverclFound = false;
        if (!account.hasPermission(AdminPermission.INSTANCE)) {
            LicenseFileManager licenseFileManager = new LicenseFileManager(getController());

            // Once a SERVERCL key is seen, earlier results are reset and only SERVERCL keys count
            // from then on. For example, take keys [A valid with 3 days left, B SERVERCL valid
            // with 100 days] and no auto-renew. A sets licensed and the expiry warning. B resets
            // both, then sets licensed and breaks, leaving no warning.
            for (LicenseKey licenseKey : licenseFileManager.getLicenseKeys(account)) {
                if (!serverclFound && licenseKey.getType() == LicenseKey.Type.SERVERCL) {
                    serverclFound = true;
                    licensed = false;
                    popupWarningText = null;
                }
                if (!(serverclFound && licenseKey.getType() != LicenseKey.Type.SERVERCL)) {
                    if (licenseKey.isValid()) {
                        licensed = true;
                        // A valid key with 1 to 5 days left, and no auto-renew, sets the warning
                        // and the search goes on to later keys. Any other valid key ends the loop,
                        // with licensed set to true.
                        if (licenseKey.getDaysLeft() > 0 && licenseKey.getDaysLeft() <= 5 && !autoRenew) {
                            popupWarningText = "Your license is about to expire in " + licenseKey.getDaysLeft() + " " + "days";
                        } else {
                            // this is the best case
                            break;
                        }
                    }
                }
            }
        } else {
            // Admin accounts are checked against the server's own license, not against per-account
            // license keys.
            licensed = LicensePlugin.getPlugin(getController()).isLicensedToRun();
            if (!licensed) {
                popupWarningText = "Server license key not valid. Please check in admin console.";
            }
        }
        // Free-edition users are told their storage limits only once they store data or have
        // charged folders. This replaces any license message set above.
        if (!account.isProUser()) {
            if (collectAccountDetails(account).getSpaceUsed() > 0 || !account.getFoldersCharged().isEmpty()) {
                popupWarningText = "With this free edition you can store up to " + os.getDescription() + " in the cloud.<br/>"
                        + "The client app can sync up to 5 GB data";
            }
        }

        // Without a valid license, this message replaces everything above unless the account will
        // auto-renew.
        if (!licensed && !autoRenew) {
            popupWarningText = "No valid license found";
        }

        StorageQuotaNotifier storageQuotaNotifier = new StorageQuotaNotifier(getController());
        // An exceeded quota takes priority over the near-quota warning, and both replace all the
        // license messages.
        if (storageQuotaNotifier.isConditionMet(account)) {
            popupWarningText = "Your " + usedPerc + " cloud space is exceeded.";
        }
        else if (storageQuotaNotifier.isConditionNear(account)) {
            popupWarningText = "More than 90% of your " + usedPerc + " cloud space in use.";
        }

        // Expiry messages are checked last, so they win over every other warning. The expiry date
        // is appended only when the subscription has one.
        if (os.isDisabledExpiration() || os.isExpired()) {
            String expiredMsg = "Your " + usedPerc + " cloud space expired";
            if (os.getValidTill() != null) {
                expiredMsg += " on " + VelocityTools.formatDateCanonical(os.getValidTill());
            }
            popupWarningText = expiredMsg + ".";
        }
        else if (os.getDaysLeft() >= 0) {
            // Only 0 to 4 days left trigger the warning. For example, 3 days give "... is about to
            // expire. 3 days left.", while 5 days give no expiry message.
            if (os.getDaysLeft() < 5) {
                popupWarningText = "Your " + usedPerc + " cloud space is about to expire. "
                        + os.getDaysLeft() + " days left.";
            }
        }

        getContext().put("popupWarningText", popupWarningText);

        // An explicit popup file always wins. Otherwise the warning page is used if there is
        // warning text, and the info page if not.
        if (StringUtils.isNotBlank(popupHTMLFile)) {
            getContext().put("popupHTML", popupHTMLFile);
        } else if (StringUtils.isNotBlank(popupWarningText)) {
            getContext().put("popupHTML", "popup_warning.html");
        } else {
            getContext().put("popupHTML", "popup_info.html");
        }

        // A product offer is added only with a warning and with e-commerce turned on. The DAO's
        // product list is sorted in place by natural order, and its first element is used.
        if (StringUtils.isNotBlank(popupWarningText) && ConfigurationServerEntry.ECOMMERCE_ENABLED.getValueBoolean(getController())) {
            List products = getDAOProvider().getProductDAO().findAll();
            if (!products.isEmpty()) {
                Collections.sort(products);
                getContext().put("popupProduct", products.get(0));
            }
        }
    }
}
