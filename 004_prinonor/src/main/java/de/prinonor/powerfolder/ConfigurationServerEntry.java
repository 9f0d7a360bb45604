/*
 * Defines every server setting as an enum constant that pairs a property key with a string default
 * and a flag that getters expose as "restart required". Values are read from and written to the
 * Properties object returned by Controller.getConfig(). An unset key falls back to the default,
 * and the int and boolean getters parse that string form. A few constants override getValue,
 * setValue, removeValue or getDefaultValue to read a second key or to compute their default. A
 * static index maps each config key back to its constant.
 */
package de.prinonor.powerfolder;

import com.google.common.collect.Maps;
import com.jgoodies.binding.value.ValueHolder;
import com.jgoodies.binding.value.ValueModel;

import de.prinonor.powerfolder.security.AccessMode;
import de.prinonor.powerfolder.server.directory.RadiusSettings;
import de.prinonor.powerfolder.server.cluster.ClusterBalancer;
import de.prinonor.powerfolder.server.cluster.StoragePathService;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Util;

import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public enum ConfigurationServerEntry {

    /**
     * The single boolean here is the default value "true", not the restart flag, which stays
     * false. Only the three-argument forms set that flag, as on the next line, where 8080 becomes
     * the default "8080" and true is the flag.
     */
    CONFIG_CLUSTER("config.cluster", true),
    WEBINTERFACE_PORT("plugin.webinterface.port", 8080, true),
    SSL_WEBINTERFACE_PORT("ssl.port", 8443, true),
    WEBINTERFACE_USERNAME("plugin.webinterface.username"),
    WEBINTERFACE_PASSWORD("plugin.webinterface.password"),
    WEBINTERFACE_SKIN("plugin.webinterface.skin", "Bluberry"),

    HTTP_TUNNEL_SERVICE_ENABLED("http.tunnel.service.enabled", true),
    HTTP_TUNNEL_SERVICE_RESTRICT_TO_SERVERS("http.tunnel.service.restricted", true),

    HTTP_REVERSE_PROXY_USE_RPC_URL("http.proxy.use_rpc_url", false),
    HTTP_REVERSE_PROXY_CONNECTED_SERVER_IPS_ONLY("http.proxy.connected_server_ips_only", false),
    HTTP_REVERSE_PROXY_TO_SELF("http.proxy.to_self", false),
    HTTP_REVERSE_PROXY_CONNECT_TIMEOUT_SECONDS("http.proxy.connect.timeout.seconds"),
    HTTP_REVERSE_PROXY_READ_TIMEOUT_SECONDS("http.proxy.read.timeout.seconds"),
    HTTP_REVERSE_PROXY_THREADS("http.proxy.threadpool.max", 200),

    WEB_THREADPOOL_MIN("web.threadpool.min", 0),
    WEB_THREADPOOL_MAX("web.threadpool.max", 0xFE), // = 254
    WEB_ACCEPTORS("web.acceptors", 2),
    /**
     * An empty-string default differs from a null one: getValue returns "" when the key is unset,
     * while hasValue still reports false.
     */
    WEB_INDEX_URI("web.index.uri", ""),
    WEB_BASE_URL("web.base.url", ""),
    WEB_COOKIE_DOMAIN("web.cookie.domain"),
    WEB_ZIP_COMPRESSION("web.zip.compression", true),
    WEB_SECURITY_ANTIXSS_SYSTEM("web.security.antixss.system", true),
    WEB_IMPRINT_URL("web.imprint.url"),
    WEB_PRIVACY_POLICY_URL("web.privacy_policy.url"),
    WEB_RESELLER_PRICES_URL("web.reseller_prices.url"),
    
    
    WINGMAN_ENABLED("wingman.enabled", false),
    WEB_START_CLIENT_URL("web.start.client.url", "client_deployment/webstart.jnlp"),
    WEB_DOWNLOAD_CLIENT_URL("web.download.client.url", "client_deployment/PowerFolder_Latest_Installer.exe"),
    WEB_DOWNLOAD_X64_MSI_CLIENT_URL("web.download.client.x64.msi.url", "client_deployment/PowerFolder_Latest_Installer_x64.msi"),
    WEB_MAC_CLIENT_URL("web.mac.client.url", "client_deployment/PowerFolder_Latest_Mac.dmg"),
    WEB_LINUX_CLIENT_URL("web.linux.client.url", "client_deployment/PowerFolder_Latest_Linux.tar.gz"),
    WEB_LINUX_CLIENT_DEB_32_URL("web.linux.client.deb32.url", "client_deployment/PowerFolder_Latest_i386.deb"),
    WEB_LINUX_CLIENT_DEB_64_URL("web.linux.client.deb64.url", "client_deployment/PowerFolder_Latest_amd64.deb"),
    WEB_LINUX_CLIENT_RPM_32_URL("web.linux.client.rpm32.url", "client_deployment/PowerFolder_Latest.i386.rpm"),
    WEB_LINUX_CLIENT_RPM_64_URL("web.linux.client.rpm64.url", "client_deployment/PowerFolder_Latest.x86_64.rpm"),
    WEB_IOS_CLIENT_URL("web.ios.client.url", "https://itunes.apple.com/app/YOUR_APP_NAME/idYOUR_APP_ID"),
    WEB_ANDROID_CLIENT_URL("web.android.client.url", "https://market.android.com/details?id=YOUR_APP_ID"),
    WEB_OUTLOOK_ADDIN_URL("web.outlook.addin.url", "https://downloads.example/dl/outlook/Outlook_Addin_Latest.msi"),
    WEB_THUNDERBIRD_ADDON_URL("web.thunderbird.addon.url", "https://addons.thunderbird.net/de/thunderbird/addon/power-folder/"),
    WEB_CHECKVERSION_CLIENT_URL("web.checkversion.client.url"),

    WEB_FALLBACK_CLIENT_TO_POWERFOLDER("web.fallback.client.pf", true),
    WEB_TITLE("web.title", "PowerFolder"),
    WEB_DOWNLOAD_APP_ENABLED("web.download_app.enabled", true),
    WEB_LINKS_DOCUMENT_EDITING_ENABLED("web.links.document.editing.enabled", true),
    WEB_NEWS_ENABLED("web.news.enabled", true),
    WEB_SHOW_POWERED_BY("web.link_powerfolder.enabled", true),
    WEB_PUBLIC_ACCESS_ALLOWED("web.public.allowed", true),
    WEB_DUMP_REQUESTS("web.dump.requests", false, true),
    WEB_TELEPHONE_ENABLED("web.telephone.enabled", true),

    WEB_LOCATION_ENABLED("web.location.enabled", false),

    WEB_INVITE_AUTO_COMPLETE_ENABLED("web.invite.auto_complete", true),
    WEB_INVITE_AUTO_COMPLETE_ORG_ONLY_ENABLED("web.invite.auto_complete.org.only", false),
    WEB_INVITE_AUTO_COMPLETE_MINIMUM_INPUT_LENGTH("web.invite.auto_complete.minimum_input_length", 0),
    WEB_ORG_CREATE_BY_USER("web.org.create_by_user", false),

    YAMMER_ENABLED("social.yammer", false),

    SOCIAL_NETWORKS_ENABLED("social.networks.enabled", true),

    WEB_OAUTH_ENABLED("web.login.oauth", true),

    WEB_GOOGLE_ADS_CONVERSION_TRACKING_ID("web.google.ads.conversion.tracking.id"),

    /**
     * Passing null keeps the default null, so getValue returns null while the key is unset, and
     * getValueInt or getValueBoolean return null too.
     */
    AMPLITUDE_API_KEY("amplitude.api.key", null, true),
    AMPLITUDE_WEB_TRACKING("amplitude.web_tracking", false, true),
    AMPLITUDE_ANONYMIZE("amplitude.anonymize", true, true),

    WEB_ORGANIZATION_BRANDING_ENABLED("web.organization.branding.enabled", true),
    WEB_COLOR_PRIMARY("web.color.primary", "#12222f"),
    WEB_COLOR_SECONDARY("web.color.secondary", "#12222f"),
    WEB_COLOR_BACKGROUND("web.color.background", "#ffffff"),
    WEB_COLOR_BORDER("web.color.border", "#12222f"),
    WEB_COLOR_TEXT("web.color.text", "#000000"),

    /**
     * Each inline-view key is joined from the "web.inline_view" prefix, the provider's enum name
     * in lower case and a key part supplied by the entry type. Renaming a provider constant
     * therefore changes the property key that is read.
     */
    WEB_INLINE_VIEW_BROWSER_EXTENSIONS(StringUtils.join(".", "web.inline_view",
            InlineViewProvider.BROWSER.name().toLowerCase(), InlineViewProvider.ConfigEntryType.EXTENSIONS.getConfigKeyPart())),
    WEB_INLINE_VIEW_GALLERY_EXTENSIONS(StringUtils.join(".", "web.inline_view",
            InlineViewProvider.GALLERY.name().toLowerCase(), InlineViewProvider.ConfigEntryType.EXTENSIONS.getConfigKeyPart())),
    WEB_INLINE_VIEW_PLAYER_EXTENSIONS(StringUtils.join(".", "web.inline_view",
            InlineViewProvider.PLAYER.name().toLowerCase(), InlineViewProvider.ConfigEntryType.EXTENSIONS.getConfigKeyPart())),
    WEB_INLINE_VIEW_GOOGLE_DOCS_URL(StringUtils.join(".", "web.inline_view",
            InlineViewProvider.GOOGLE_DOCS.name().toLowerCase(), InlineViewProvider.ConfigEntryType.URL.getConfigKeyPart())),
    WEB_INLINE_VIEW_GOOGLE_DOCS_EXTENSIONS(StringUtils.join(".", "web.inline_view",
            InlineViewProvider.GOOGLE_DOCS.name().toLowerCase(), InlineViewProvider.ConfigEntryType.EXTENSIONS.getConfigKeyPart())),
    WEB_INLINE_VIEW_MS_OFFICE_URL(StringUtils.join(".", "web.inline_view",
            InlineViewProvider.MS_OFFICE.name().toLowerCase(), InlineViewProvider.ConfigEntryType.URL.getConfigKeyPart())),
    WEB_INLINE_VIEW_MS_OFFICE_EXTENSIONS(StringUtils.join(".", "web.inline_view",
            InlineViewProvider.MS_OFFICE.name().toLowerCase(), InlineViewProvider.ConfigEntryType.EXTENSIONS.getConfigKeyPart())),
    WEB_INLINE_VIEW_ONLYOFFICE_URL(StringUtils.join(".", "web.inline_view",
            InlineViewProvider.ONLYOFFICE.name().toLowerCase(), InlineViewProvider.ConfigEntryType.URL.getConfigKeyPart())),
    WEB_INLINE_VIEW_ONLYOFFICE_EXTENSIONS(StringUtils.join(".", "web.inline_view",
            InlineViewProvider.ONLYOFFICE.name().toLowerCase(), InlineViewProvider.ConfigEntryType.EXTENSIONS.getConfigKeyPart())),
    WEB_INLINE_VIEW_ONLYOFFICE_SESSION_TIMEOUT_SECONDS(StringUtils.join(".", "web.inline_view",
            InlineViewProvider.ONLYOFFICE.name().toLowerCase(), InlineViewProvider.ConfigEntryType.SESSION_TIMEOUT_SECONDS.getConfigKeyPart())),
    WEB_INLINE_VIEW_WOPI_URL(StringUtils.join(".", "web.inline_view",
            InlineViewProvider.WOPI.name().toLowerCase(), InlineViewProvider.ConfigEntryType.URL.getConfigKeyPart())),
    WEB_INLINE_VIEW_WOPI_EXTENSIONS(StringUtils.join(".", "web.inline_view",
            InlineViewProvider.WOPI.name().toLowerCase(), InlineViewProvider.ConfigEntryType.EXTENSIONS.getConfigKeyPart())),
    WEB_INLINE_VIEW_WOPI_SESSION_TIMEOUT_SECONDS(StringUtils.join(".", "web.inline_view",
            InlineViewProvider.WOPI.name().toLowerCase(), InlineViewProvider.ConfigEntryType.SESSION_TIMEOUT_SECONDS.getConfigKeyPart())),
    /**
     * Unlike the inline-view keys above, this key is a literal and is not composed from
     * InlineViewProvider.
     */
    WEB_INLINE_VIEW_ONLYOFFICE_JWT("web.inline_view.onlyoffice.jwt"),

    SSL_COMMON_NAME("ssl.common_name"), SSL_DEPARTMENT("ssl.department"),
    SSL_ORGANIZATION("ssl.organization"), SSL_CITY("ssl.city"),
    SSL_STATE("ssl.state"), SSL_COUNTRY("ssl.country"),
    @Deprecated
    SSL_PASSWORD_OBF("ssl.passwordobf"),

    /**
     * The default is the AccessMode constant name, here "NO_ACCESS". Readers must map it back with
     * the enum's name, not with a lowercase form.
     */
    SECURITY_FOLDER_DEFAULT_PERMISSION("security.folder.default.permission", AccessMode.NO_ACCESS.name()),
    SECURITY_FOLDER_SHARED_PERMISSION("security.folder.shared.permission", AccessMode.READ_WRITE.name(), true),
    SECURITY_FOLDER_DELETE_PERMISSION("security.folder.delete.permission", AccessMode.ADMIN.name(), true),
    SECURITY_FOLDER_LIMITED_USER_PERMISSION("security.folder.limited_user.permission", AccessMode.ADMIN.name(), true),

    SECURITY_DEFAULT_PERMISSIONS("security.default.permissions"),
    SECURITY_PERMISSIONS_SERVER_ADMIN_FOLDER_ACCESS("security.permissions.server_admin_folder_access", true),
    SECURITY_PERMISSIONS_ORG_ADMIN_FOLDER_ACCESS("security.permissions.org_admin_folder_access", true),

    SECURITY_TOKENS_ENABLED("security.tokens.enabled", true),
    @Deprecated
    SECURITY_TOKENS_DEFAULT_VALID_TIME_SECONDS("security.tokens.valid.time.seconds", 31536000), // 1 year
    /**
     * The lifetime comes from this entry's own key if that key is set, or if the general token
     * lifetime still equals its default "31536000". Otherwise the general value wins. Example:
     * general key set to 86400 and this key unset gives "86400". Adding this key as 3600 gives
     * "3600". With neither set, the result is this entry's default "2592000".
     */
    SECURITY_TOKENS_WEB_VALID_TIME_SECONDS("security.tokens.web.valid.time.seconds", 2592000) { // 30 days
        @Override
        public String getValue(Controller controller) {
            boolean defaultModified = !SECURITY_TOKENS_DEFAULT_VALID_TIME_SECONDS.getValue(controller).equals(SECURITY_TOKENS_DEFAULT_VALID_TIME_SECONDS.getDefaultValue());
            return hasValue(controller) || !defaultModified ? super.getValue(controller) : SECURITY_TOKENS_DEFAULT_VALID_TIME_SECONDS.getValue(controller);
        }
    },
    /**
     * Uses the same precedence as the web token lifetime, but its own default is "31536000". That
     * matches the general default, so the result is the same number until either key is set.
     */
    SECURITY_TOKENS_CLIENT_VALID_TIME_SECONDS("security.tokens.client.valid.time.seconds", 31536000) { // 1 year
        @Override
        public String getValue(Controller controller) {
            boolean defaultModified = !SECURITY_TOKENS_DEFAULT_VALID_TIME_SECONDS.getValue(controller).equals(SECURITY_TOKENS_DEFAULT_VALID_TIME_SECONDS.getDefaultValue());
            return hasValue(controller) || !defaultModified ? super.getValue(controller) : SECURITY_TOKENS_DEFAULT_VALID_TIME_SECONDS.getValue(controller);
        }
    },
    /**
     * Uses the same precedence as the web token lifetime, with its own default "2592000".
     */
    SECURITY_TOKENS_APPS_VALID_TIME_SECONDS("security.tokens.apps.valid.time.seconds", 2592000) { // 30 days
        @Override
        public String getValue(Controller controller) {
            boolean defaultModified = !SECURITY_TOKENS_DEFAULT_VALID_TIME_SECONDS.getValue(controller).equals(SECURITY_TOKENS_DEFAULT_VALID_TIME_SECONDS.getDefaultValue());
            return hasValue(controller) || !defaultModified ? super.getValue(controller) : SECURITY_TOKENS_DEFAULT_VALID_TIME_SECONDS.getValue(controller);
        }
    },

    SECURITY_DOS_WHILTELIST("security.dos.whitelist"),

    SECURITY_HOSTHEADER_CHECK_ENABLED("security.hostheader.check.enabled", true),


    GROUP_ADMIN_ENABLED("security.permissions.group_admin.enabled", true),

    SERVER_TOS_VERSION("server.tos.version"),
    SERVER_TOS_SKIP_LDAP("server.tos.skip.ldap", false),
    LOGIN_ADMIN_IP_LIST("login.admin.iplist", ""),
    LOGIN_SCRIPT("login.script"),
    LOGIN_SCRIPT_WAIT("login.script.wait", false),

    /**
     * The empty default makes getValue return "" rather than null, and the restart flag is set.
     */
    AUTHENTICATOR_CHAIN("security.auth.order", "", true),

    AUTH_DISABLED_LDAP_AFTER_SAML("security.disable.ldap.after.saml", false),

    ACL_IMPORT_ENABLED("import.acl_permissions.enabled", false),

    @Deprecated
    LDAP_ENABLED("ldap.enabled", false),
    @Deprecated
    LDAP_ALLOW_DB_USERS("ldap.dbusers.allow", false),

    RADIUS_SERVER("radius.server", null, true),
    RADIUS_SHARED_SECRECT("radius.sharedsecret", null, true),
    /**
     * The default is the RadiusMethod constant name "PEAP".
     */
    RADIUS_METHOD("radius.auth", RadiusSettings.RadiusMethod.PEAP.name(), true),
    RADIUS_TIMEOUT_SECONDS("radius.timeout.seconds", 30),
    RADIUS_RETRIES("radius.retries", 1),

    MFA_ENABLED("mfa.enabled", true),

    LOGIN_MESSAGE("login.message", ""),
    LOGIN_POPUP_MESSAGE("login.popup.message", ""),
    LOGIN_POPUP_RESELLER_MESSAGE("login.popup.reseller.message", ""),
    REGISTER_MESSAGE("register.message", ""),

    SHIBBOLETH_ENABLED("shibboleth.enabled"),
    SHIBBOLETH_METADATA_URL("shibboleth.metadata.url", null, true),
    SHIBBOLETH_REENCODE_HEADER("shibboleth.headers.reencode", true),
    SHIBBOLETH_ACCOUNT_MATCH_EMAIL("shibboleth.accounts.match_email", true, true),

    SHIBBOLETH_ATTRIBUTE_SESSIONID("shibboleth.attribute.sessionid", "Shib-Session-ID"),
    SHIBBOLETH_ATTRIBUTE_EXPIRATION("shibboleth.attribute.expiration"),
    SHIBBOLETH_ATTRIBUTE_PERSISTENTID("shibboleth.attribute.persistentid", "pairwise-id,persistent-id,uniqueID"),
    SHIBBOLETH_ATTRIBUTE_USERNAME("shibboleth.attribute.username", "eppn,EPPN,eduPersonPrincipalName"),
    SHIBBOLETH_ATTRIBUTE_MAIL("shibboleth.attribute.mail", "mail,email"),
    SHIBBOLETH_ATTRIBUTE_GIVENNAME("shibboleth.attribute.givenname", "givenName"),
    SHIBBOLETH_ATTRIBUTE_SURNAME("shibboleth.attribute.surname", "surname,sn"),
    SHIBBOLETH_ATTRIBUTE_CUSTOM1("shibboleth.attribute.custom1", "affiliation,eduPersonScopedAffiliation"),
    SHIBBOLETH_ATTRIBUTE_CUSTOM2("shibboleth.attribute.custom2"),
    SHIBBOLETH_ATTRIBUTE_CUSTOM3("shibboleth.attribute.custom3"),
    SHIBBOLETH_CREATE_ORGANIZATIONS("shibboleth.create.organizations", true, true),
    /**
     * Reads this entry's key first and consults the second attribute key only when the inherited
     * lookup yields null.
     */
    SHIBBOLETH_ATTRIBUTE_ORGANIZATION("shibboleth.attribute.organization", "o,organizationName") {
        @Override
        public String getValue(Controller controller) {
            String previousValue = super.getValue(controller);
            if (previousValue == null) {
                previousValue = controller.getConfig().getProperty("shibboleth.organizations.attribute");
            }
            return previousValue;
        }

        // Clears the second key as well, so a removed value cannot reappear through the lookup in
        // getValue.
        @Override
        public void removeValue(Controller controller) {
            super.removeValue(controller);
            controller.getConfig().remove("shibboleth.organizations.attribute");
        }

        // Writing this key also deletes the second key, so only one source holds the attribute
        // list. A null value goes through removeValue, which is overridden above.
        @Override
        public void setValue(Controller controller, String value) {
            super.setValue(controller, value);
            controller.getConfig().remove("shibboleth.organizations.attribute");
        }
    },

    MAIL_SMTP_HOST("mail.smtp.host"),
    MAIL_SMTP_USER("mail.smtp.user"),
    MAIL_SMTP_PASSWORD("mail.smtp.password"),
    MAIL_SMTP_PASSWORD_OBF("mail.smtp.passwordobf"),
    MAIL_SMTP_STARTTLS_ENABLED("mail.smtp.starttls.enable", false),
    MAIL_SMTP_EXCHANGE_WORKAROUND("mail.smtp.exchange", false),
    MAIL_SMTP_SSL_ENABLED("mail.smtp.ssl.enabled", false),
    MAIL_ADMIN_EMAIL("mail.admin.email"),
    /**
     * String.valueOf(false) stores the default as "false", so getValueBoolean returns false until
     * the key is set.
     */
    MAIL_ADMIN_CC("mail.admin.cc", String.valueOf(false)),
    MAIL_DEFAULT_FROM_EMAIL("mail.defaultfrom.email"),
    MAIL_DEFAULT_FROM_NAME("mail.defaultfrom.name", "PowerFolder"),
    MAIL_DEFAULT_REPLYTO_EMAIL("mail.defaultreplyto.email"),
    MAIL_DEFAULT_REPLYTO_NAME("mail.defaultreplyto.name"),
    MAIL_FROM_USE_SENDER_EMAIL("mail.from.use_sender", false),
    MAIL_SEND_REGISTRATION("mail.send.registration", true),

    HIBERNATE_SERVER_PORT("database.port", -1),
    /**
     * The default is recomputed from Controller.getMiscFilesLocation() on every call. Because the
     * passed default is null, the constructor also calls this override once during enum
     * initialization and stores that result in the defaultValue field.
     */
    DATABASE_URL("database.url") {
        @Override
        public String getDefaultValue() {
            return "jdbc:h2:" + Controller.getMiscFilesLocation()
                + "/Accounts;LOCK_TIMEOUT=30000";
        }
    },
    /**
     * Builds the same JDBC default as DATABASE_URL but under a different key. The two entries are
     * read and written independently.
     */
    HIBERNATE_URL("hibernate.connection.url") {
        @Override
        public String getDefaultValue() {
            return "jdbc:h2:" + Controller.getMiscFilesLocation()
                + "/Accounts;LOCK_TIMEOUT=30000";
        }
    },
    @Deprecated
    HIBERNATE_DIALECT("database.dialect"),
    @Deprecated
    HIBERNATE_USERNAME("database.username", "sa"),
    @Deprecated
    HIBERNATE_PASSWORD("database.password", ""),
    @Deprecated
    HIBERNATE_SHOW_SQL("database.show.sql", false),
    HIBERNATE_LOG_STATISTICS("database.log.statistics.enabled", false),
    @Deprecated
    HIBERNATE_CONNECTIONS_MAX("database.connections.max", 500), 
    
    REPORT_FOLDER_ADMIN("report.folder.admin", false),
    REPORT_FOLDER_OWNER("report.folder.owner", false),
    ALERT_FOLDER_ADMIN("alert.folder.admin", false),
    ALERT_FOLDER_OWNER("alert.folder.owner", false),
    ALERT_ACCOUNT_OFFLINE("alert.account.offline.days", -1),
    AUTO_REMOVE_FOLDERS("plugin.server.folders.auto_remove", false, true),
    BACKUP_TO_CLOUD_AVAILABLE("server.cloud_backup.available", true),
    AUTO_REPLICATE_FOLDERS("server.folders.auto_replicate", false),
    FOLDERS_DELETE_CONTENTS("server.folders.delete_data", true, true),
    MAINTENANCE_FOLDER_ID("plugin.server.maintenancefolderid", null, true),

    FOLDER_CREATE_ALLOW_ALLCHARS("create.folder.allow.allchars", false),
    @Deprecated
    FOLDER_CREATE_PATH_USERNAME("create.folder.path.username", true),
    FOLDER_CREATE_PATH_PATTERN("create.folder.path.pattern", "$username/$foldername"),
    FOLDERS_MOUNT_DYNAMICALLY("folders.mount.dynamic", false, true),
    FOLDERS_MOUNT_KEEP_SECONDS("folders.mount.keep.seconds", 3600),
    FOLDERS_MOUNT_ON_FOLDERLIST("folders.mount.on.folderlist", false),

    CLIENTS_AUTO_UPDATE("client.auto.update", true),

    TRANSLATION_FILES_COPY("translation.files.copy", true),
    MAIL_TEMPLATES_COPY("mail.templates.copy", true),

    ACCOUNT_CHECKS_ENABLED("server.accountchecks.enabled", true),
    REGISTER_ACCOUNT_LICENSE_COMPUTERS("server.register.license.computers", 999),
    REGISTER_ACCOUNT_LICENSE_MB("server.register.license.size", -1),
    REGISTER_ACCOUNT_LICENSE_DAYS("server.register.license.days", 31),
    REGISTER_ACCOUNT_OS_MB("server.register.os.size", 10238976),
    REGISTER_ACCOUNT_ORG_MAX_USERS("server.register.org.max_users", 999),
    REGISTER_ACCOUNT_MAX_FOLDERS("server.register.account.max_folders"),
    REGISTER_ACCOUNT_OS_DAYS("server.register.os.days", -1),
    REGISTER_ACCOUNT_INHERIT_ORGANIZATION("server.register.org.inherit", true),
    REGISTER_ACCOUNT_LANGUAGE("server.register.language"),
    REGISTER_ACCOUNT_DOMAINS_ALLOWED("server.register.domains_allowed"),
    REGISTER_ACCOUNT_DOMAINS_MAIL_ACTIVATION("server.register.domains_mail_activate", "*"),
    REGISTER_ACCOUNT_SHOW_NAME_FIELDS("server.register.show_name_fields", true),
    REGISTER_ACCOUNT_SHOW_ORGANIZATION_FIELD("server.register.show_organization_field", false),
    REGISTER_ACCOUNT_SHOW_PHONE_FIELD("server.register.show_phone_field", false),
    REGISTER_ACCOUNT_SHOW_ADDRESS_FIELDS("server.register.show_address_fields", false),
    
    SERVER_REGISTER_RECAPTCHA_SITE_KEY("server.recaptcha.site.key"),
    SERVER_REGISTER_RECAPTCHA_SECRET_KEY("server.recaptcha.secret.key"),

    /**
     * The default is whatever key the FEWEST_FOLDERS strategy reports through getKey, not its enum
     * name.
     */
    CLUSTER_NEW_CONNECTS_POLICY("cluster.newconnects.policy", ClusterBalancer.SelectionStrategy.FEWEST_FOLDERS.getKey()),
    CLUSTER_NEW_CONNECTS_SWITCH_DELAY("cluster.newconnects.switch_delay.seconds", 60),
    CLUSTER_FOLDER_MAX_REPLICAS("cluster.folders.max_replicas", -1),
    CLUSTER_FOLDER_INCREAE_REPLICAS_ENABLED("cluster.folders.replicas.increase", false),
    CLUSTER_FOLDER_REMOVE_LOCAL_ENABLED("cluster.folders.replicas.remove_local", false),
    /**
     * 24 * 60 * 60 is stored as the string "86400".
     */
    CLUSTER_FOLDER_MAX_DISCONNECTED_SECONDS("cluster.folders.replicas.max_disconnected.seconds", 24 * 60 * 60),

    /**
     * The default is the lowercased policy name, giving "most_free_space".
     */
    STORAGE_SELECT_POLICY("storage.select.policy", StoragePathService.StoragePolicy.MOST_FREE_SPACE.name().toLowerCase()),
    STORAGE_STICKYNESS_ACCOUNTS("storage.stickyness.accounts", true),
    STORAGE_LIMIT_LOGICAL("storage.limit.gb"),

    LICENSE_FILES_SUBDIRS_BY_DATE("license.keystore.subdirs.by.date", false),

    REGISTER_ACCOUNT_EXPIRED_MESSAGE("server.register.account_expired", "Your account is invalid"),
    REGISTER_ACCOUNT_NOT_YET_VALID_MESSAGE("server.register.account_not_yet_valid", "Your account is not valid yet"),
    
    MERGE_ACCOUNTS_ENABLED("server.merge_accounts.enabled", false),
    MERGE_LDAP_ACCOUNTS_ALLOWED("server.merge_accounts.ldap.allowed", true),
    MERGE_SHIBBOLETH_ACCOUNTS_ALLOWED("server.merge_accounts.shibboleth.allowed", false),

    /**
     * The boolean is turned into the string "false" through the two-argument String constructor,
     * so the restart flag stays false.
     */
    ECOMMERCE_ENABLED("server.ecommerce.enabled", String.valueOf(Boolean.FALSE)),
    ECOMMERCE_CREATE_SAMPLE_PRODUCTS("server.ecommerce.exampleproducts", false),
    ECOMMERCE_PAYPAL_RECEIVER("server.paypal.email"),

    SERVER_SHOW_POWERFOLDER_LINKS("server.show.powerfolder.links", true),

    REFERRAL_ENABLED("referral.enabled", false),

    MAIL_SEND_EXCEEDED_QUOTA_MEMBER("mail.send.exceeded.quota.member", true),

    AVG_SECRECT_KEY("avangate.secrect.key"),
    STRIPE_API_SECRET_KEY("stripe.secret.key", "", true),
    /** Another address of the Stripe API than Stripe's own (e.g. the stand-in on this machine) */
    STRIPE_API_BASE("stripe.api.base", "", true),
    STRIPE_WEBHOOK_ENDPOINT_SECRET("stripe.webhook.endpoint.secret", "", true),
    /**
     * The explicit false leaves the restart flag unset. The default is a single comma-and-space
     * separated string, and it is not split here.
     */
    STRIPE_DEFAULT_PAYMENT_TYPES("stripe.default.payment.types", "card, link, sepa_debit, customer_balance, paypal", false),

    STRIPE_WEBHOOK_FAILURE_EMAIL_ENABLED("stripe.webhook.failure.email.enabled", true),

    SUGAR_URL("sugar.crm.url"),
    SUGAR_USERNAME("sugar.crm.username"),
    SUGAR_PASSWORD("sugar.crm.password"),

    AVIRA_SAVAPI_PRODUCT("avira.savapi.product"),
    AVIRA_SAVAPI_PORT("avira.savapi.port", 3452),
    AVIRA_SAVAPI_SDK_PATH("avira.savapi.sdk_path"),
    AVIRA_SAVAPI_REMOVE_MALWARE("avira.savapi.remove_malware", true),
    /**
     * 10 * 60 is stored as "600".
     */
    AVIRA_SAVAPI_UPDATE_PERDIOD_SECONDS("avira.savapi.update_seconds", 10 * 60),

    FILE_LINK_RANDOM_ID_ENABLED("file_link.random_ids.enabled", true),
    FILE_LINK_VALIDITY_DEFAULT("file_link.validity.default"),
    FILE_LINK_VALIDITY_MAXIMUM("file_link.validity.maximum"),
    FILE_LINK_MAX_DOWNLOADS_DEFAULT("file_link.max_downloads.default"),
    FILE_LINK_MAX_DOWNLOADS_MAXIMUM("file_link.max_downloads.maximum"),
    /**
     * The default is the constant name "OPTIONAL".
     */
    FILE_LINK_PASSWORD_POLICY("file_link.password_policy", FileLinkPasswordPolicy.OPTIONAL.name()),
    FILE_LINK_ALLOW_UPLOADS("file_link.allow_uploads", false),
    FOLDER_UPLOAD_FORM_ENABLED("file_link.upload_landing_page", true),
    FOLDER_UPLOAD_NOTIFICATION_MAILS("file_link.upload_mails", ""),
    FILE_LINK_DISPLAY_CONTEXT_MENU("file_link.display.context.menu", false),

    /**
     * The value is taken from this entry's key, then from a second enabled key, then from the
     * default "false". The first non-null result is returned.
     */
    ORGANIZATION_ADMIN_RESTRICT("organization.admin.restrict", false) {
        @Override
        public String getValue(Controller controller) {
            Properties config = controller.getConfig();
            // This override reads the Properties object directly instead of delegating to
            // getValue(Properties), so it repeats the null check itself.
            Reject.ifNull(config, "Config is null");
            String value = config.getProperty(getConfigKey());
            if (value == null) {
                value = controller.getConfig().getProperty("PFS-2175.enabled");
            }
            if (value == null) {
                value = getDefaultValue();
            }
            return value;
        }

        // Removes the second key too, so the fallback in getValue cannot revive an old value.
        @Override
        public void removeValue(Controller controller) {
            super.removeValue(controller);
            controller.getConfig().remove("PFS-2175.enabled");
        }

        // Setting a value drops the second key, so this entry's key becomes the only source
        // afterwards.
        @Override
        public void setValue(Controller controller, String value) {
            super.setValue(controller, value);
            controller.getConfig().remove("PFS-2175.enabled");
        }
    },
    ORGANIZATION_CHANGES_SEND_MAIL("organization.change.sendmail", false),

    IKARUS_SCANSERVER_URL("ikarus.scanserver.url"),
    IKARUS_REMOVE_MALWARE("ikarus.scanserver.remove_malware", true),

    CMP_ALWAYS_ON("cmp.always_on", false),

    FOLDER_STORAGE_PATH_CHECK("folder.storage.path.check", false),
    FOLDER_STORAGE_PATH_REPORT("folder.storage.path.report", false),

    ENCRYPTED_FOLDER_CHECK("encrypted_storage.check_folders", false),

    SUPPORT_PACKAGE_LIFETIME_DAYS("support_package.lifetime.days", 90, true),

    SERVICE_MIGRATION_COPY_FOLDERS_ENABLED("service_migration.copy_folders.enabled", true),

    ACTIVITY_STREAM_ENABLED("server.activity_stream.enabled", false, true),

    WEB_CSP_ENABLE("web.csp.enable", true),
    WEB_CSP_REPORT_ONLY("web.csp.report_only", false),

    WEB_RESTORE_FOLDER_USERS_ENABLED("web.restore_folder.users.enabled", true);

    /**
     * Used only by the int and boolean getters to report values they cannot parse.
     */
    private static final Logger LOG = Logger
        .getLogger(ConfigurationServerEntry.class.getName());

    /**
     * The key, default and flag are assigned only by the constructor and never changed afterwards.
     */
    private String configKey;
    private String defaultValue;
    private boolean restartRequired;

    /**
     * Has no default and no restart flag. The default ends up null, or the result of an overridden
     * getDefaultValue.
     */
    ConfigurationServerEntry(String configKey) {
        this(configKey, null);
    }

    ConfigurationServerEntry(String configKey,
                             String defaultValue)
    {
        // The restart flag defaults to false for all one- and two-argument constructors.
        this(configKey, defaultValue, false);
    }

    ConfigurationServerEntry(String configKey,
                             String defaultValue,
                             boolean restartRequired)
    {
        // The key is checked before anything is stored, so an entry with a blank key fails during
        // enum class initialization.
        Reject.ifBlank(configKey, "Config key is blank");
        this.configKey = configKey;
        this.restartRequired = restartRequired;
        if (defaultValue != null) {
            this.defaultValue = defaultValue;
        } else {
            // A null default is replaced by getDefaultValue(). For plain constants this returns
            // the still-unset field, so the field stays null. For constants that override
            // getDefaultValue, the override runs here and its result is stored.
            this.defaultValue = getDefaultValue();
        }
    }

    ConfigurationServerEntry(String configKey,
                             int defaultValue)
    {
        // Numeric defaults are kept only as their decimal strings, for example 8080 becomes
        // "8080".
        this(configKey, String.valueOf(defaultValue));
    }

    ConfigurationServerEntry(String configKey,
                             int defaultValue,
                             boolean restartRequired)
    {
        this(configKey, String.valueOf(defaultValue), restartRequired);
    }

    ConfigurationServerEntry(String configKey,
                             boolean defaultValue)
    {
        // Boolean defaults are kept as "true" or "false".
        this(configKey, String.valueOf(defaultValue));
    }

    ConfigurationServerEntry(String configKey,
                             boolean defaultValue,
                             boolean restartRequired)
    {
        this(configKey, String.valueOf(defaultValue), restartRequired);
    }

    public String getConfigKey() {
        return configKey;
    }

    /**
     * Returns a ValueHolder filled with the current effective value, including any fallback from
     * an override. Each change on the model is written back through setValue, and a null new value
     * removes the key. The model is a snapshot: later edits made directly to the config are not
     * pushed into it.
     */
    public ValueModel getModel(Controller controller) {
        Reject.ifNull(controller, "Controller is null");
        ValueModel model = new ValueHolder(getValue(controller), false);
        model.addValueChangeListener(e -> setValue(controller,
                (String) e.getNewValue())
        );
        return model;
    }

    /**
     * Constants that override this method add their fallback keys here. The Properties overload
     * below does not see those overrides.
     */
    public String getValue(Controller controller) {
        Reject.ifNull(controller, "Controller is null");
        return getValue(controller.getConfig());
    }

    /**
     * Returns the stored string unchanged, even if it is blank. Only a missing key falls back to
     * getDefaultValue().
     */
    public String getValue(Properties config) {
        Reject.ifNull(config, "Config is null");
        String value = config.getProperty(configKey);
        if (value == null) {
            value = getDefaultValue();
        }
        return value;
    }

    /**
     * A null or blank value falls back to the defaultValue field, not to getDefaultValue().
     * Example: " 42 " parses to 42. "abc" with default "8080" logs a warning and returns 8080. If
     * the default is null or not a number, the method logs a severe message and returns 0.
     */
    public Integer getValueInt(Controller controller) {
        String value = this.getValue(controller);
        // Entries with an empty-string default reach this point with "", then fail both parses and
        // return 0.
        if (value == null || StringUtils.isBlank(value)) {
            value = this.defaultValue;
        }
        if (value == null) {
            return null;
        }
        Integer integer = null;
        try {
            integer = Integer.valueOf(value.trim());
        } catch (NumberFormatException e) {
            LOG.log(Level.WARNING,
                    "Unable to parse configuration entry '" + this.configKey
                            + "' into a int. Value: " + value, e);
            try {
                // Try with default now.
                integer = Integer.valueOf(this.defaultValue);
            } catch (NumberFormatException e1) {
                LOG.log(Level.SEVERE,
                        "Unable to parse default value for configuration entry"
                                + " '" + this.configKey + "' into a int."
                                + " Default value: " + this.defaultValue, e1);
                return 0;
            }
        }
        return integer;
    }

    /**
     * Only a case-insensitive "true" after trimming gives true, so "TRUE " is true while "yes" or
     * "1" is false. A blank value with a null default gives null.
     */
    public Boolean getValueBoolean(Controller controller) {
        String value = this.getValue(controller);
        if (value == null || StringUtils.isBlank(value)) {
            value = this.defaultValue;
        }
        if (value == null) {
            return null;
        }

        Boolean bool = null;
        try {
            bool = value.trim().equalsIgnoreCase("true");
        } catch (NumberFormatException e) {
            LOG.log(Level.WARNING,
                    "Unable to parse configuration entry '" + this.configKey
                            + "' into a boolean. Value: " + value, e);
            return this.defaultValue.equalsIgnoreCase("true");
        }

        return bool;
    }

    /**
     * A null value deletes the key through removeValue, so constants that override removeValue
     * also clear their extra keys here.
     */
    public void setValue(Controller controller, String value) {
        Reject.ifNull(controller, "Controller is null");
        if (value != null) {
            controller.getConfig().setProperty(configKey, value);
        } else {
            removeValue(controller);
        }
    }

    /**
     * Writes the decimal string directly and does not pass through setValue(Controller, String).
     * Constant-specific overrides of that method are not invoked for int values.
     */
    public void setValue(Controller controller, int value) {
        Reject.ifNull(controller, "Controller is null");
        controller.getConfig().setProperty(configKey, "" + value);
    }

    /**
     * Writes "true" or "false" directly. Like the int overload, it bypasses any override of the
     * String setter.
     */
    public void setValue(Controller controller, boolean value) {
        Reject.ifNull(controller, "Controller is null");
        controller.getConfig().setProperty(configKey, "" + value);
    }

    /**
     * Only this entry's own key is removed. Defaults remain visible through getValue afterwards.
     */
    public void removeValue(Controller controller) {
        Reject.ifNull(controller, "Controller is null");
        controller.getConfig().remove(configKey);
    }

    public void removeValue(Properties config) {
        Reject.ifNull(config, "config is null");
        config.remove(configKey);
    }

    /**
     * Manages a companion property named after the key plus ".overwrite". For example "web.title"
     * gets "web.title.overwrite" set to "true" or "false". A null argument removes the companion
     * property.
     */
    public void setOverwrite(Properties config, Boolean overwrite) {
        if (overwrite != null) {
            config.setProperty(getConfigKey() + ".overwrite",
                    String.valueOf(overwrite));
        } else {
            config.remove(getConfigKey() + ".overwrite");
        }
    }

    /**
     * Copies the effective value, so a default or an override's fallback is written into the
     * target as an explicit key. A null effective value removes the key from the target instead.
     */
    public void copy(Controller controller, Properties targetConfig) {
        String value = getValue(controller);
        if (value != null) {
            targetConfig.setProperty(getConfigKey(), value);
        } else {
            targetConfig.remove(getConfigKey());
        }
    }

    public void copyIfNotDefault(Controller controller,
                                        Properties targetConfig) {
        // Only copy when not equal to defaults.
        if (!Util.equals(getValue(controller), getDefaultValue())) {
            // The effective value differs from the default, so it is written as an explicit key.
            copy(controller, targetConfig);
        } else {
            // Removing instead of copying lets the target fall back to the same default. For
            // example an unset WEB_TITLE yields "PowerFolder", which equals the default, so the
            // key is dropped from the target.
            removeValue(targetConfig);
        }
    }

    /**
     * True only when this entry's own key is present in the config. Defaults and the fallback keys
     * read by overrides are not counted.
     */
    public boolean hasValue(Controller controller) {
        Reject.ifNull(controller, "Controller is null");
        return hasValue(controller.getConfig());
    }

    public boolean hasValue(Properties config) {
        Reject.ifNull(config, "Config is null");
        return config.getProperty(configKey) != null;
    }

    public boolean hasNonBlankValue(Controller controller) {
        Reject.ifNull(controller, "Controller is null");
        return hasNonBlankValue(controller.getConfig());
    }

    /**
     * Requires an explicit key, then checks the value read through the Properties path. A key set
     * to spaces counts as absent here, although hasValue reports it as present.
     */
    public boolean hasNonBlankValue(Properties config) {
        return hasValue(config) && StringUtils.isNotBlank(getValue(config));
    }

    /**
     * Constants may override this to compute their default on demand. The int and boolean getters
     * read the stored field directly instead.
     */
    public String getDefaultValue() {
        return defaultValue;
    }

    // Entries indexed by their config key
    private static final Map<String, ConfigurationServerEntry> LOOKUP = Maps.uniqueIndex(Arrays.asList(values()), ConfigurationServerEntry::getConfigKey);

    /**
     * Looks up by property key such as "web.title", not by constant name. It returns null for a
     * key that no entry declares.
     */
    public static ConfigurationServerEntry getEnum(String name) {
        return LOOKUP.get(name);
    }

    /**
     * Only the three-argument constructors set this flag. Every other entry reports false.
     */
    public boolean isRestartRequired() {
        return restartRequired;
    }
}
