/*
 * Logs users in through the SAML/Shibboleth attributes that the web server places on each request,
 * and keeps their local accounts in step with those attributes. authenticateRequest reads the
 * configured attributes through getAttributeValue and lookupAttribute. authenticateUser then
 * requires a session ID, EPPN, mail and persistent ID before syncAccount finds or registers the
 * account, copies names, mails, custom fields, expiry and organization onto it, and stores it.
 * Each sync also writes a fresh short-lived token as the account password, and authenticate later
 * accepts that token as the credential until it expires. The account and organization stores are
 * fetched lazily by initStores, which each entry point calls before using them.
 */
package de.prinonor.powerfolder.server.directory;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.clientserver.AccountService;
import de.prinonor.powerfolder.domain.Config;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.security.OnlineStorageSubscription;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.security.SecurityException;
import de.prinonor.powerfolder.server.accounts.AccountDAO;
import de.prinonor.powerfolder.server.cache.OrganizationDAO;
import de.prinonor.powerfolder.server.cache.ServerServices;
import de.prinonor.powerfolder.server.cluster.RemoteServiceRegistry;
import de.prinonor.powerfolder.server.core.MailSender;
import de.prinonor.powerfolder.server.web.base.WebUrls;
import de.prinonor.powerfolder.util.Base58;
import de.prinonor.powerfolder.util.Convert;
import de.prinonor.powerfolder.util.DateUtil;
import de.prinonor.powerfolder.util.IdGenerator;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Authentication support for SAML/Shibboleth.
 */
public class ShibbolethAuthenticator extends PFComponent implements
    AuthenticationProvider
{

    /**
     * Prefix put in front of an attribute name to form the HTTP header checked in lookupAttribute,
     * e.g. attribute "mail" is read from header "SAMLmail".
     */
    public static final String SAML_PREFIX = "SAML";
    /**
     * Marks an account password as a Shibboleth login token; authenticate rejects any account
     * whose password does not start with it.
     */
    public static final String SHIBBOLETH_TOKEN_PREFIX = "SHIBBOLETH-TOKEN:";
    /**
     * 1000 * 60 * 5 = 300000 ms, so each token issued by createPasswordToken is valid for five
     * minutes.
     */
    public static final long TOKEN_VALIDITY_MILLIS = 1000L * 60 * 5;
    /**
     * Prepended to the organization attribute to build the OID of organizations created from it,
     * e.g. "Physics" becomes "SHIBBOLETH:Physics".
     */
    public static final String ORGANIZATION_OID_PREFIX = "SHIBBOLETH:";

    /**
     * Static, so find-or-create of organizations is serialized across all instances; without it,
     * two concurrent first logins for one organization could each create it.
     */
    private final static Object ORGANIZATION_LOCK = new Object();

    private static final String DISCO_FEED_PATH = "Shibboleth.sso/DiscoFeed";
    private static final String LOGIN_PATH = "Shibboleth.sso/Login";

    /**
     * Filled lazily by initStores and null until the first authenticate or sync call.
     */
    private AccountDAO accountStore;
    private OrganizationDAO organizationStore;

    public ShibbolethAuthenticator(Controller controller) {
        super(controller);
    }

    /**
     * @return true if Shibboleth is enabled in the authenticator chain.
     */
    public boolean isShibbolethEnabled() {
        // A plain substring test on the configured chain value, so any entry containing "shib"
        // enables it.
        return ConfigurationServerEntry.AUTHENTICATOR_CHAIN.getValue(
            getController()).contains("shib");
    }

    /**
     * This URL is providing a list of all known identity providers (=providing
     * authentication services).
     * 
     * @return the URL where to find the Identity Provider (idP) discovery feed
     *         for SAML/Shibboleth.
     */
    public String getDiscoFeedUrl() {
        // An explicitly configured feed URL wins; otherwise the fixed path is resolved against
        // this server's own web URL.
        if (ConfigurationEntry.SERVER_IDP_DISCO_FEED_URL
            .hasValue(getController()))
        {
            return ConfigurationEntry.SERVER_IDP_DISCO_FEED_URL
                .getValue(getController());
        }
        return WebUrls.resolveUrl(getController(),
            DISCO_FEED_PATH);
    }

    public String getLoginUrl() {
        return WebUrls.resolveUrl(getController(), LOGIN_PATH);
    }

    /**
     * Synchronized so that concurrent first requests assign each store only once; the organization
     * store is taken from the session cache.
     */
    private synchronized void initStores() {
        if (accountStore == null) {
            accountStore = ServerServices.getInstance(getController())
                .getAccountCache();
        }
        if (organizationStore == null) {
            organizationStore = ServerServices.getInstance(getController())
                .getSessionCache();
        }
    }

    @Override
    public Account authenticate(String username, Object credentials)
        throws SecurityException
    {
        // Only char[] credentials are accepted; any other type is treated as a caller error rather
        // than a failed login.
        if (!(credentials instanceof char[])) {
            throw new IllegalArgumentException("Password in wrong format.");
        }
        initStores();
        try {
            // Find user, when not yet connected.
            Account account = accountStore.findByUsername(username);
            // The given name is tried as a username, then as an account OID, then as a Shibboleth
            // persistent ID; the login is refused only when all three lookups miss.
            if (account == null) {
                account = accountStore.findByOID(username);
                if (account == null) {
                    account = accountStore.findByShibbolethId(username);
                    if (account == null) {
                        logWarning("Unable to authenticate " + username
                            + ". Account not found");
                        throw new SecurityException("Unable to authenticate");
                    }
                }
            }
            if (account.getPassword() == null
                || !account.getPassword().startsWith(
                    ShibbolethAuthenticator.SHIBBOLETH_TOKEN_PREFIX))
            {
                logFine("Unable to authenticate " + username
                    + ". Account has no Shibboleth token.");
                throw new SecurityException("Unable to authenticate");
            }
            // Removing the prefix leaves "<random>:<validTo>", the exact string
            // createPasswordToken produced, and the client must send this whole string as the
            // credential.
            String token = account.getPassword().replace(
                ShibbolethAuthenticator.SHIBBOLETH_TOKEN_PREFIX, "");
            // The expiry is everything after the first colon, e.g. "abc:300000" gives 300000 ms
            // since the epoch. A malformed number throws NumberFormatException, which the generic
            // catch below turns into a SecurityException.
            long validTo = Long.valueOf(token.substring(token.indexOf(":") + 1));
            if (System.currentTimeMillis() > validTo) {
                logFine("Unable to authenticate " + username
                    + ". Shibboleth token expired (" + new Date(validTo) + ").");
                throw new SecurityException("Unable to authenticate");
            }
            char[] tokenChar = (char[]) credentials;
            // The whole token, including its ":validTo" suffix, must equal the supplied
            // characters.
            if (!Util.toString(tokenChar).equals(token)) {
                logFine("Unable to authenticate " + username
                    + ". Shibboleth token mismatch.");
                throw new SecurityException("Unable to authenticate");
            }
            if (isFine()) {
                logFine("Login of SAML user " + username + " by token");
            }
            return account;
        } catch (SecurityException e) {
            // SecurityExceptions pass through unchanged, so callers see the generic "Unable to
            // authenticate" text; any other failure is wrapped with the username.
            throw e;
        } catch (Exception e) {
            throw new SecurityException("Shibboleth login failed for user="
                + username + ": " + e.getMessage(), e);
        }
    }

    @Override
    public boolean isPasswordChangeAllowed(String userName) {
        // Not allowed to change password for a SAML user
        return false;
    }

    /**
     * Returns null when Shibboleth is off or a required attribute is missing, otherwise the synced
     * account; a SecurityException from authenticateUser propagates. Each value is read through
     * its configured name mapping, so an unmapped entry yields null.
     */
    public Account authenticateRequest(HttpServletRequest req) {
        if (!isShibbolethEnabled()) {
            return null;
        }
        String sessionID = getSessionId(req);
        String email = getMail(req);
        String eppn = getUsername(req);
        String givenName = getAttributeValue(req,
            ConfigurationServerEntry.SHIBBOLETH_ATTRIBUTE_GIVENNAME);
        String surName = getAttributeValue(req,
            ConfigurationServerEntry.SHIBBOLETH_ATTRIBUTE_SURNAME);
        String organization = getAttributeValue(req,
            ConfigurationServerEntry.SHIBBOLETH_ATTRIBUTE_ORGANIZATION);
        String spid = getPersistentId(req);
        String custom1 = getAttributeValue(req,
            ConfigurationServerEntry.SHIBBOLETH_ATTRIBUTE_CUSTOM1);
        String custom2 = getAttributeValue(req,
            ConfigurationServerEntry.SHIBBOLETH_ATTRIBUTE_CUSTOM2);
        String custom3 = getAttributeValue(req,
            ConfigurationServerEntry.SHIBBOLETH_ATTRIBUTE_CUSTOM3);
        String expiration = getAttributeValue(req,
            ConfigurationServerEntry.SHIBBOLETH_ATTRIBUTE_EXPIRATION);

        // Intended to identify account
        String alternativeUsername = req.getRemoteUser();

        if (isFiner()) {
            logFiner("Request to " + req.getRequestURI() + " from "
                + req.getRemoteAddr() + ", remoteUser: "
                + alternativeUsername);
        }
        // Each attribute is logged together with the attribute names it is mapped to, which
        // exposes a wrong mapping in the log.
        logAttribute("Shibboleth SessionID", sessionID,
            ConfigurationServerEntry.SHIBBOLETH_ATTRIBUTE_SESSIONID);
        logAttribute("mail", email,
            ConfigurationServerEntry.SHIBBOLETH_ATTRIBUTE_MAIL);
        logAttribute("givenName", givenName,
            ConfigurationServerEntry.SHIBBOLETH_ATTRIBUTE_GIVENNAME);
        logAttribute("surName", surName,
            ConfigurationServerEntry.SHIBBOLETH_ATTRIBUTE_SURNAME);
        logAttribute("username", eppn,
            ConfigurationServerEntry.SHIBBOLETH_ATTRIBUTE_USERNAME);
        logAttribute("persistentId", spid,
            ConfigurationServerEntry.SHIBBOLETH_ATTRIBUTE_PERSISTENTID);
        logAttribute("custom1", custom1,
            ConfigurationServerEntry.SHIBBOLETH_ATTRIBUTE_CUSTOM1);
        logAttribute("custom2", custom2,
            ConfigurationServerEntry.SHIBBOLETH_ATTRIBUTE_CUSTOM2);
        logAttribute("custom3", custom3,
            ConfigurationServerEntry.SHIBBOLETH_ATTRIBUTE_CUSTOM3);
        logAttribute("expiration", expiration,
            ConfigurationServerEntry.SHIBBOLETH_ATTRIBUTE_EXPIRATION);
        logAttribute("organization", organization,
            ConfigurationServerEntry.SHIBBOLETH_ATTRIBUTE_ORGANIZATION);

        // The request URI is used by authenticateUser only to choose the log level of a failure.
        return authenticateUser(alternativeUsername, sessionID, email, spid,
            eppn, givenName, surName, organization, custom1, custom2, custom3,
            expiration, req.getRequestURI());
    }

    private void logAttribute(String displayname, String value,
        ConfigurationServerEntry entry)
    {
        // Blank values are logged at FINER and present ones at FINE, so the FINE log shows only
        // attributes that arrived.
        Level logLevel = StringUtils.isBlank(value) ? Level.FINER : Level.FINE;
        if (isLog(logLevel)) {
            if (StringUtils.isNotBlank(entry.getValue(getController()))) {
                logIt(logLevel, " " + displayname + " ("
                    + entry.getValue(getController()) + "): " + value, null);
            } else {
                logIt(logLevel, " " + displayname + " (-not mapped-): " + value,
                    null);
            }
        }
    }

    public Account authenticateUser(String alternativeUsername,
        String sessionID, String email, String spid, String eppn,
        String givenName, String surName, String organization, String custom1,
        String custom2, String custom3, String expiration, String requestURI)
    {
        initStores();

        // All four of session ID, EPPN, mail and persistent ID must be non-blank; if any is blank,
        // no account is looked up or created and null is returned.
        if (StringUtils.isNotBlank(sessionID) && StringUtils.isNotBlank(eppn)
            && StringUtils.isNotBlank(email) && StringUtils.isNotBlank(spid))
        {
            Account acc = syncAccount(email, spid, eppn, givenName, surName, organization,
                    custom1, custom2, custom3, expiration, alternativeUsername);

            // Admins skip the subscription window. For everyone else the login is refused before
            // validFrom or after validTill, with the configured message as the exception text; a
            // null bound leaves that side open.
            if (!acc.hasPermission(AdminPermission.INSTANCE)) {
                OnlineStorageSubscription sub = acc.getOSSubscription();
                Date today = new Date();
                Date validFrom = sub.getValidFrom();
                Date validTill = sub.getValidTill();
                if (validFrom != null && today.before(validFrom)) {
                    throw new SecurityException(
                        ConfigurationServerEntry.REGISTER_ACCOUNT_NOT_YET_VALID_MESSAGE
                            .getValue(getController()));
                } else if (validTill != null && today.after(validTill)) {
                    throw new SecurityException(
                        ConfigurationServerEntry.REGISTER_ACCOUNT_EXPIRED_MESSAGE
                            .getValue(getController()));
                }
            }

            if (isFine()) {
                logFine("Authenticated user " + acc.getUsername() + ", eppn: "
                    + eppn + ", Email: " + email + ", persistentID: " + spid
                    + ", Account: " + acc);
            }

            return acc;
        }

        // Failed
        Level logLevel =
            StringUtils.isEmpty(eppn) || requestURI.endsWith(".js")
                || requestURI.endsWith(".css") || requestURI.endsWith(".json")
                || requestURI.endsWith(".jpeg") || requestURI.endsWith(".png")
                ? Level.FINER : Level.FINE;

        // Failures without an EPPN or for .js, .css, .json, .jpeg and .png requests are logged at
        // FINER and all others at FINE, so repeated asset requests stay out of the FINE log.
        if (isLog(logLevel)) {
            logIt(logLevel,
                requestURI + " Authentication failed" + " for remoteUser: "
                    + alternativeUsername + ", principalName/EPPN: " + eppn
                    + ", Email: " + email + ", persistentID: " + spid, null);
        }

        return null;
    }

    /**
     * Each of these getters reads one attribute through its configured comma-separated name list
     * and returns null when the entry is unmapped or no listed attribute has a value.
     */
    public String getUsername(HttpServletRequest req) {
        return getAttributeValue(req,
            ConfigurationServerEntry.SHIBBOLETH_ATTRIBUTE_USERNAME);
    }

    public String getPersistentId(HttpServletRequest request) {
        return getAttributeValue(request,
            ConfigurationServerEntry.SHIBBOLETH_ATTRIBUTE_PERSISTENTID);
    }

    public String getMail(HttpServletRequest req) {
        return getAttributeValue(req,
            ConfigurationServerEntry.SHIBBOLETH_ATTRIBUTE_MAIL);
    }

    public String getSessionId(HttpServletRequest req) {
        return getAttributeValue(req,
            ConfigurationServerEntry.SHIBBOLETH_ATTRIBUTE_SESSIONID);
    }

    /**
     * Resolves the account in a fixed order (persistent ID, EPPN, remote user, then mail if
     * enabled), registers one when nothing matches, copies each present attribute onto it and
     * stores it. Blank attributes leave the existing values as they are.
     */
    private Account syncAccount(String emails, String localSamlPersistentID,
        String eppn, String givenName, String surName, String organization,
        String custom1, String custom2, String custom3, String expiration,
        String alternativeUsername)
    {
        initStores();
        List<String> emailList = new LinkedList<String>();
        if (emails != null) {
            for (String email : emails.split(";")) {
                if (StringUtils.isNotBlank(email) && MailSender.isValidEmail(email)) {
                    emailList.add(email.trim().toLowerCase());
                }
            }
        }

        Account acc = null;
        String primaryUsername = null;
        if (StringUtils.isNotBlank(localSamlPersistentID)) {
            // Find user via localSamlPersistentID
            acc = accountStore.findByShibbolethId(localSamlPersistentID);
            if (isFine()) {
                logFine("find by shibbolethPersistentID = "
                    + localSamlPersistentID + ": " + acc);
            }
        }

        // The EPPN becomes the primary username whenever it is present, even if the account was
        // already found by persistent ID.
        if (StringUtils.isNotBlank(eppn)) {
            // Find user via eppn
            if (acc == null) {
                acc = accountStore.findByUsername(eppn);
                if (isFine()) {
                    logFine("find by eppn = " + eppn + ": " + acc);
                }
            }
            primaryUsername = eppn;
        }

        if (StringUtils.isNotBlank(alternativeUsername)) {
            // Use alternativeUsername as fallback for primary identification
            if (primaryUsername == null) {
                primaryUsername = alternativeUsername;
            }
            // Find user via alternativeUsername
            if (acc == null) {
                acc = accountStore.findByUsername(alternativeUsername);
                if (isFine()) {
                    logFine("find by alternative username = "
                        + alternativeUsername + ": " + acc);
                }
            }
        }

        // The primary username is the EPPN, then the remote user, then the found account's own
        // name. With none of these the sync fails before the mail lookup runs, so mail matching
        // alone never identifies an account.
        if (primaryUsername == null) {
            if (acc != null) {
                primaryUsername = acc.getUsername();
            } else {
                throw new SecurityException("No valid username found");
            }
        }

        if (isFine()) {
            logFine("Choosen primary username = " + primaryUsername + " of "
                + acc);
        }

        // Mail matching runs only when configured; the first address, in attribute order, that
        // belongs to an account wins.
        if (acc == null
            && ConfigurationServerEntry.SHIBBOLETH_ACCOUNT_MATCH_EMAIL
                .getValueBoolean(getController()))
        {
            for (String email : emailList) {
                // Find user via email
                acc = accountStore.findByEmail(email);
                if (isFine()) {
                    logFine("find by email = " + email + ": " + acc);
                }
                if (acc != null) {
                    // Use first account
                    break;
                }
            }
        }

        // Register new pseudo account and synchronize
        boolean changed = false;
        boolean created = false;
        if (acc == null) {
            AccountService accountService = RemoteServiceRegistry
                .getService(getController(), AccountService.class);
            if (MailSender.isValidEmail(primaryUsername)
                || emailList.isEmpty())
            {
                // Principal Name can be used as username
                acc = accountService.register(primaryUsername, "$BL4NK.P4SSW0RD$",
                    false, null, null, false);
            } else {
                // Use first email as principal name is not an
                // email
                acc = accountService.register(emailList.get(0), "$BL4NK.P4SSW0RD$",
                    false, null, null, false);
            }
            // Both -1 and 0 leave the subscription end untouched. For example, 30 sets validTill
            // to now plus 86400000 * 30 = 2592000000 ms, and the long literal keeps that product
            // from overflowing int.
            int expireDays = ConfigurationServerEntry.REGISTER_ACCOUNT_OS_DAYS.getValueInt(getController());
            // set expiry date or allow unlimited =>-1
            if (expireDays != -1 && expireDays != 0) {
                Date expireDay = new Date(new Date().getTime() + (86400000L * expireDays));
                acc.getOSSubscription().setValidTill(expireDay);
            }

            acc.addNotesWithDate("Auto created on first Shibboleth login");
            changed = true;
            created = true;
        } else {
            boolean firstLogin = acc.getLastLoginDate() == null;
            // Existing accounts for which authByShibboleth() is false get the default deployment
            // config applied, if one exists.
            if (!acc.authByShibboleth()) {
                // Apply the deployment config to accounts not yet using Shibboleth
                Config config = ServerServices.getInstance(getController())
                    .getDeploymentStore().findDefault();
                if (config != null) {
                    config.apply(getController(), acc, true);
                }
            }
        }

        // synchronize persistent ID
        if (localSamlPersistentID != null
            && !localSamlPersistentID.equals(acc.getShibbolethPersistentID()))
        {
            acc.setShibbolethPersistentID(localSamlPersistentID);
            changed = true;
            if (isFine()) {
                logFine("Changed shibbolethPersistentId to "
                    + localSamlPersistentID + " of account " + acc);
            }
        }

        // synchronize username
        if (!acc.getUsername().equals(primaryUsername)) {
            acc.setUsername(primaryUsername);
            changed = true;
            if (isFine()) {
                logFine("Changed primaryUsername to " + primaryUsername
                    + " of account " + acc);
            }
        }

        // synchronize Email
        for (String email : emailList) {
            // Only a true result from addEmailAsFirst marks the account as changed.
            if (acc.addEmailAsFirst(email)) {
                if (isFine()) {
                    logFine("Added email " + email + " to account " + acc);
                }
                changed = true;
            }
        }

        // synchronize givenName
        if (StringUtils.isNotBlank(givenName)
            && !givenName.equals(acc.getFirstname()))
        {
            acc.setFirstname(givenName);
            changed = true;
            if (isFine()) {
                logFine("Changed givenname to " + givenName + " of account "
                    + acc);
            }
        }
        // synchronize surName
        if (StringUtils.isNotBlank(surName)
            && !surName.equals(acc.getSurname()))
        {
            acc.setSurname(surName);
            changed = true;
            if (isFine()) {
                logFine("Changed surName to " + surName + " of account " + acc);
            }
        }

        // synchronize custom1
        if (StringUtils.isNotBlank(custom1) && !custom1.equals(acc.getCustom1()))
        {
            acc.setCustom1(custom1);
            changed = true;
            if (isFine()) {
                logFine("Changed custom1 to " + custom1 + " of account " + acc);
            }
        }
        // synchronize custom2
        if (StringUtils.isNotBlank(custom2) && !custom2.equals(acc.getCustom2()))
        {
            acc.setCustom2(custom2);
            changed = true;
            if (isFine()) {
                logFine("Changed custom2 to " + custom2 + " of account " + acc);
            }
        }
        // synchronize custom3
        if (StringUtils.isNotBlank(custom3) && !custom3.equals(acc.getCustom3()))
        {
            acc.setCustom3(custom3);
            changed = true;
            if (isFine()) {
                logFine("Changed custom3 to " + custom3 + " of account " + acc);
            }
        }

        // synchronize expiration date
        if (StringUtils.isNotBlank(expiration)) {
            // An unparseable expiration is logged and leaves newExpirationDate null, which then
            // clears an existing validTill because null differs from it.
            Date expirationDate = acc.getOSSubscription().getValidTill();
            Date newExpirationDate = null;
            try {
                newExpirationDate = DateUtil.parseDate(expiration);
            } catch (RuntimeException | ParseException e1) {
                logInfo("Could not parse the expiration date '"
                        + expiration + "' for account " + acc);
            }
            if (!Util.equals(newExpirationDate, expirationDate)) {
                acc.getOSSubscription().setValidTill(newExpirationDate);
                changed = true;
            }
        }

        // synchronize organization column
        if (StringUtils.isNotBlank(organization)) {
            // The organization name is copied into custom2 only when the request carried no
            // custom2 attribute, so a mapped custom2 value takes precedence.
            if (!organization.equals(acc.getCustom2()) && StringUtils.isBlank(custom2)) { // only import when custom2 is empty
                acc.setCustom2(organization);
                changed = true;
                if (isFine()) {
                    logFine("Changed organization/custom2 to " + organization
                        + " of account " + acc);
                }
            }

            // synchronize organization
            if (ConfigurationServerEntry.SHIBBOLETH_CREATE_ORGANIZATIONS
                .getValueBoolean(getController()))
            {
                try {
                    // A missing organization is created with unlimited users and unlimited
                    // storage, and its name is the raw attribute value.
                    String organizationOID = ORGANIZATION_OID_PREFIX
                        + organization;
                    if (acc.getOrganizationOID() == null
                        || !organizationOID.equals(acc.getOrganizationOID()))
                    {
                        // Lookup and store happen under the shared lock, so a given organization
                        // is created by only one request.
                        synchronized (ORGANIZATION_LOCK) {
                            Organization org = organizationStore
                                .findByOID(organizationOID);
                            if (org == null) {
                                org = new Organization(organizationOID);
                                org.setName(organization);
                                org.setNotes(
                                    "Automatically created by Shibboleth module");
                                org.setUnlimitedUsers();
                                org.getOSSubscription().setStorageSizeUnlimited();
                                organizationStore.store(org);
                            }
                        }
                        acc.setOrganizationOID(organizationOID);
                        changed = true;
                        if (isFine()) {
                            logFine("Changed organization to " + organization
                                + " of account " + acc);
                        }
                    }
                } catch (Exception e) {
                    // Any failure while linking is logged, and the sync continues without changing
                    // the account's organization.
                    logWarning("Unable to link account " + acc.getUsername()
                        + " to organization " + organization + ". " + e);
                }
            }
        }

        // Always update password token when successful
        acc.setPasswordPlain(ShibbolethAuthenticator.SHIBBOLETH_TOKEN_PREFIX,
            createPasswordToken());
        // A new token replaces the old one on every sync, so changed is always true from here on
        // and the account is stored after each successful sync.
        changed = true;

        // Only the first successful sync sets the activation date.
        if (acc.getActivationDate() == null) {
            acc.setActivationDate(new Date());
            changed = true;
        }
        if (changed) {
            accountStore.store(acc);
        }
        return acc;
    }

    /**
     * Builds "<Base58 of 128 ID bytes>:<expiry ms>", where the expiry is the current time plus
     * 300000 ms.
     */
    private static String createPasswordToken() {
        long validTo = System.currentTimeMillis()
            + ShibbolethAuthenticator.TOKEN_VALIDITY_MILLIS;
        byte[] passwordBytes = new byte[128];
        // Eight blocks of 16 bytes fill the 128-byte buffer, each from a fresh makeIdBytes call;
        // that call must return at least 16 bytes, or arraycopy throws.
        for (int i = 0; i < 8; i++) {
            System.arraycopy(IdGenerator.makeIdBytes(), 0, passwordBytes,
                i * 16, 16);
        }
        // The ":" separator is what authenticate splits on to read the expiry back.
        String token = Base58.encode(passwordBytes) + ":";
        return token + String.valueOf(validTo);
    }

    private String getAttributeValue(HttpServletRequest req,
        ConfigurationServerEntry confEntry)
    {
        if (StringUtils.isBlank(confEntry.getValue(getController()))) {
            return null;
        }
        // The config value is a comma-separated list of attribute names, e.g. "mail,email" tries
        // "mail" and then "email".
        String[] retList = confEntry.getValue(getController()).split(",");
        return getFirstAttribute(req, retList);
    }

    private String getFirstAttribute(HttpServletRequest req,
        String... attributeList)
    {
        // Blank names are skipped and each name is trimmed; the first non-blank value wins, and
        // null is returned when none has one.
        for (String attributeName : attributeList) {
            if (StringUtils.isBlank(attributeName)) {
                continue;
            }
            String value = lookupAttribute(req, attributeName.trim());
            if (StringUtils.isNotBlank(value)) {
                return value;
            }
        }
        return null;
    }

    /**
     * Looks up an attribute in the Request, the SAMLattribute in the HTTP
     * Header, and in uppercase and lowercase in request attributes.
     */
    private String lookupAttribute(HttpServletRequest req, String attributeName)
    {
        // The cast assumes a String attribute, so a value of any other type throws
        // ClassCastException.
        String retVal = (String) req.getAttribute(attributeName);
        // Get SAML Attribute
        if (StringUtils.isBlank(retVal)) {
            // When re-encoding is enabled, the header's bytes taken as ISO-8859-1 are decoded as
            // UTF-8, e.g. a header read as "Ã©" becomes "é".
            retVal = req.getHeader(ShibbolethAuthenticator.SAML_PREFIX
                + attributeName);
            // Some SAML module don't set UTF-8 char encoding (accent chars)
            if (ConfigurationServerEntry.SHIBBOLETH_REENCODE_HEADER
                .getValueBoolean(getController())
                && StringUtils.isNotBlank(retVal))
            {
                try {
                    retVal = new String(retVal.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                } catch (Exception e) {
                    logWarning("Unable to convert shibboleth attribute value"
                        + " for " + attributeName + ". Using: " + retVal + ". "
                        + e);
                }
            }
        }
        // The upper- and lower-case variants are tried only after both the request attribute and
        // the header came back blank.
        if (StringUtils.isBlank(retVal)) {
            // Check in uppercase
            retVal = (String) req.getAttribute(attributeName.toUpperCase());
        }
        if (StringUtils.isBlank(retVal)) {
            // Check in lowercase
            retVal = (String) req.getAttribute(attributeName.toLowerCase());
        }
        // Some servers set this as value for missing attributes
        if ("(null)".equalsIgnoreCase(retVal)) {
            retVal = null;
        }
        return retVal;
    }

    public String getServiceProviderUrl() {
        // The path is resolved against this server's web URL.
        return WebUrls.resolveUrl(getController(), "/login/shibboleth");
    }

    public JSONArray fetchDiscoFeed() throws IOException, JSONException {
        // Unlike getDiscoFeedUrl, this has no fallback to the local feed path; a blank configured
        // URL yields an empty array after a warning.
        if (!ConfigurationEntry.SERVER_IDP_DISCO_FEED_URL
            .hasNonBlankValue(getController()))
        {
            logWarning("SAML/Shibboleth disco feed URL blank. Please set in config: " + ConfigurationEntry.SERVER_IDP_DISCO_FEED_URL.getConfigKey());
            return new JSONArray();
        }
        URL u = new URL(
            ConfigurationEntry.SERVER_IDP_DISCO_FEED_URL.getValue(getController()));
        URLConnection c = u.openConnection();
        BufferedReader in = new BufferedReader(
            new InputStreamReader(c.getInputStream(), Convert.UTF8.toString()));
        String inputLine = in.readLine();
        StringBuilder buf = new StringBuilder();
        // Lines are joined without line breaks, and the whole body is then parsed as one JSON
        // array.
        while (inputLine != null) {
            buf.append(inputLine);
            inputLine = in.readLine();
        }
        return new JSONArray(buf.toString());
    }

    @Override
    public String toString() {
        // Shows the service provider URL this instance resolves.
        return "Shibboleth(SP=" + getServiceProviderUrl() + ")";
    }
}
