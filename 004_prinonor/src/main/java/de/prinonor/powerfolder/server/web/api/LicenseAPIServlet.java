/*
 * Serves an admin JSON API for reading the installed license and for activating a license fetched
 * from the license web service. Requests enter through doPost and are dispatched on the action
 * parameter to getInfo or activateLicense. Activation first checks the request parameters. Then
 * tryToActivate calls getLicenseKeyContents to download and decode candidate keys and installs the
 * first one that passes every check. Installing a key changes shared state: the LicenseKeyManager
 * singleton, the static activeLicenseManager snapshot and several configuration entries.
 * Afterwards activateLicense picks the HTTP status from the state it finds.
 */
package de.prinonor.powerfolder.server.web.api;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationProEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.pro.loader.LicenseKey;
import de.prinonor.powerfolder.pro.loader.LicenseKeyManager;
import de.prinonor.powerfolder.pro.loader.LicenseManagerFactory;
import de.prinonor.powerfolder.pro.ui.loader.ActivationModel;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.license.LicenseService;
import de.prinonor.powerfolder.server.license.LicenseServiceClient;
import de.prinonor.powerfolder.server.core.RequestUtils;
import de.prinonor.powerfolder.util.Base64;
import de.prinonor.powerfolder.util.Format;
import de.prinonor.powerfolder.util.LoginUtil;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Util;
import de.prinonor.powerfolder.util.logging.LoggingManager;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * API access to get info about the license and to activate license keys.
 * 
 */
public class LicenseAPIServlet extends AbstractAPIServlet {

    private static final long serialVersionUID = 100L;
    /**
     * Built once at class load from the default value of the web URL entry, not from its
     * configured value, so changing that entry at runtime does not move the activation endpoint.
     */
    private static final String ACTIVATE_URL = ConfigurationEntry.SERVER_WEB_URL
        .getDefaultValue() + "/activate";

    public LicenseAPIServlet(Controller controller) {
        super(controller);
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException
    {
        // GET is handled exactly like POST, so the action and its parameters may also come as
        // query parameters.
        doPost(req, resp);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException
    {
        RequestUtils.setJsonResponseHeaders(resp);

        final String action = req.getParameter("action");

        // Matching ignores case. A missing action is null, for which equalsIgnoreCase is false, so
        // it ends in the 404 branch.
        if ("getInfo".equalsIgnoreCase(action)) {
            getInfo(req, resp);
        } else if ("activateKey".equalsIgnoreCase(action)) {
            activateLicense(req, resp);
        } else {
            sendMessageWithStatus(req, resp, t(req, "api.action_not_found"), 404);
        }
    }

    private void getInfo(HttpServletRequest req, HttpServletResponse resp) throws IOException {

        // The returned account is used only for the log line below.
        Account account = requiredAdminPermission();

        // Defaults sent when no key is installed: users stays -1 (also used when the key has no
        // user limit), expires stays null and is then left out of the JSON, and email is an empty
        // string.
        long users = -1;
        Date expires = null;
        String email = "";
        LicenseManagerFactory licenseManagerFactory = LicenseManagerFactory
            .getInstance(getController());
        if (licenseManagerFactory.hasLicenseKey()) {
            LicenseKey licenseKey = licenseManagerFactory.getLicenseKey();
            if (licenseKey.hasUserLimit()) {
                users = licenseManagerFactory.getLicenseKey().getUserLimit();
            }
        expires = licenseKey.getExpiryDate();

        email = licenseKey.getEmail();
        }

        logAPI("LicenseAPI#getInfo - called by [Account : %s @ %s]", account.getDisplayName(), req.getRemoteAddr());
        try {
            JSONObject license = new JSONObject();
            license.put("users", users);
            if (null != expires) {
                // Only written when the key has an expiry date, so clients must treat a missing
                // "expires" field as no date.
                license.put("expires", Format.formatDateCanonical(expires));
            }
            license.put("email", email);

            sendResultSet(req, resp, license);
        } catch (JSONException e) {
            logAPI("Cannot load license information");
            // Any failure while building the JSON object answers 500 instead of a partial result.
            sendMessageWithStatus(req, resp, t(req, "api.server_error"), 500);
        }
    }

    /**
     * Checks parameters in order: username and password must be present, the password must have at
     * least six characters, and the proxy host and port must be given together or not at all.
     * Every rejected check answers 400 with the same missing-parameters message, so the client
     * cannot tell which rule failed.
     */
    private void activateLicense(HttpServletRequest req, HttpServletResponse resp) throws IOException {    
        LicenseManagerFactory licenseManagerFactory = LicenseManagerFactory
        .getInstance(getController());
        final boolean modified = licenseManagerFactory.isModified();
        if (!modified) {
        }

        // Proxy settings.
        final String proxyHost = req.getParameter("proxyHost");
        final String proxyPortS = req.getParameter("proxyPort");
        final String proxyUser = req.getParameter("proxyUser");
        final String proxyPassword = req.getParameter("proxyPassword");

        // License service credentials.
        final String username = req.getParameter("username");
        final String password = req.getParameter("password");
        // LicenseKey ID from frontend
        final String licenseID = req.getParameter("id");

        LicenseKey newLicenseKey;

        // Credentials are required
        if (StringUtils.isBlank(username)
            || StringUtils.isBlank(password)) {
            sendMessageWithStatus(req, resp, t(req, "api.missing_parameters"), 400);
            return;
        }

        if (password.length() < 6) {
            sendMessageWithStatus(req, resp, t(req, "api.missing_parameters"), 400);
            return;
        }

        // Example: a host with a blank port, or a port with a blank host, gives 400. Both blank
        // passes, and the download then runs without a proxy.
        if ((!StringUtils.isBlank(proxyHost) && StringUtils.isBlank(proxyPortS))
            || (StringUtils.isBlank(proxyHost) && !StringUtils
                .isBlank(proxyPortS))) {
            sendMessageWithStatus(req, resp, t(req, "api.missing_parameters"), 400);
            return;
        }

        Integer proxyPort = null;
        try {
            // Without a port parameter, Integer.valueOf(null) throws NumberFormatException, so
            // proxyPort stays null. A non-numeric port also leaves it null, and
            // getLicenseKeyContents then connects directly because it needs a non-null port to use
            // the proxy.
            proxyPort = Integer.valueOf(proxyPortS);
        } catch (NumberFormatException e) {
            // No worries.
        }

        try {
            // Any exception from the download or install steps is logged and reported as 404
            // license-not-found, the same answer as finding no usable key.
            newLicenseKey = tryToActivate(licenseID, username, password, proxyHost,
                    proxyPort, proxyUser, proxyPassword);
        } catch (Exception e) {
            // If exception, let the user know.
            logWarning("Problem while trying to activate license with "
                    + username + ": " + e, e);
            sendMessageWithStatus(req, resp, t(req, "api.license_not_found"), 404);
            return;
        }
        if (null != newLicenseKey) {
            final LicenseManagerFactory newLicenseManagerFactory = LicenseManagerFactory.getInstance(getController());
            newLicenseManagerFactory.getLicenseKey();

            // Status rules: 201 when an account named admin exists and its password still matches
            // the fixed literal checked here. Otherwise 200 when the factory reports itself
            // modified, and otherwise 404.
            Account adminAccount = getDAOProvider().getAccountDAO().findByUsername("admin");
            // If new admin account was created
            if (adminAccount != null && adminAccount.passwordMatches("password".toCharArray())) {
                sendMessageWithStatus(req, resp, t(req, "api.data_created"), 201);
            } else if (newLicenseManagerFactory.isModified()) {
                sendMessageWithStatus(req, resp, t(req, "api.data_updated"), 200);
            } else {
                sendMessageWithStatus(req, resp, t(req, "api.license_not_found"), 404);
            }
        } else {
            sendMessageWithStatus(req, resp, t(req, "api.license_not_found"), 404);
        }
    }

    /**
     * Returns the parsed key that was installed, or null when the download failed or no downloaded
     * key passed all checks. On success it also persists license storage, license service
     * credentials and mail defaults.
     */
    private LicenseKey tryToActivate(String licenseKeyId, String username, String password, String proxyHost,
                                     Integer proxyPort, String proxyUser, String proxyPassword)
    {
        ActivationModel activationModel = LicenseManagerFactory
                .getInstance(getController()).getActivationModel();
        LicenseManagerFactory licenseManagerFactory = activationModel
                .getLicenseManager();

        List<String> licenseKeys = getLicenseKeyContents(username, password,
                proxyHost, proxyPort, proxyUser, proxyPassword);
        // Null means the download failed. An empty list still reaches the loop and ends in the
        // null return at the bottom.
        if (licenseKeys == null) {
            return null;
        }
        // Reverses the list in place, so keys that came last in the response are tried first. The
        // first key that passes every condition wins and later keys are never examined.
        Collections.reverse(licenseKeys);
        for (String licenseKeyContent : licenseKeys) {
            LicenseKey licenseKey = LicenseKeyManager.getInstance().parse(licenseKeyContent);
            // The four conditions: the factory must accept the parsed key, its status must be
            // valid, and the activation model must accept the raw content. Also, licenseKeyId must
            // be null or equal one of the downloaded content strings.
            if (licenseManagerFactory.isAcceptable(licenseKey)
                    && licenseKey.getStatus().isValid()
                    && (licenseKeyId == null || licenseKeys.contains(licenseKeyId))
                    && activationModel.isActivatable(licenseKeyContent))
            {
                logInfo("Successfully activated license key: "
                        + licenseKey);
                LoggingManager.clearBuffer();

                // The key is installed first, then the key the factory now reports is registered.
                // The factory's storage is saved before the reload, so the reload reads the new
                // key.
                LicenseKeyManager.getInstance().install(licenseKey, getController());

                LicenseKey newLockey = licenseManagerFactory.getLicenseKey();
                LicenseKeyManager.getInstance().register(newLockey, getController());

                licenseManagerFactory.getStorage().save();

                // Reload license manager
                licenseManagerFactory.reload();
                // Publishes a fresh snapshot of the reloaded factory in the static
                // activeLicenseManager field, which is shared by the whole process.
                LicenseManagerFactory.activeLicenseManager = licenseManagerFactory.snapshot();

                // Reconnect to Cloud
                if (getController().getOSClient().isPowerFolderCloud()) {
                    // Scheduled with zero delay on the controller, so the HTTP request does not
                    // wait for the cloud login. The lambda keeps the plain password until it runs.
                    getController().schedule(() -> {
                        getController().getOSClient().login(username, password.toCharArray());
                    }, 0L);
                }

                // Save the username and password in settings to enable the
                // LicenseServiceClient to work.
                if (StringUtils.isBlank(ConfigurationProEntry.LICENSE_SERVICE_USERNAME.getValue(getController()))
                        || !username.equalsIgnoreCase(
                        ConfigurationProEntry.LICENSE_SERVICE_USERNAME
                                .getValue(getController())))
                {
                    // Reached only when no license service username is stored yet, or when the
                    // stored one differs from this username ignoring case. A repeat activation
                    // with the same user leaves credentials and the singleton unchanged.
                    logInfo("Setting license service username to " + username);
                    ConfigurationProEntry.LICENSE_SERVICE_USERNAME.setValue(
                            getController(), username);
                    final char[] ps = Util.toCharArray(password);
                    ConfigurationProEntry.LICENSE_SERVICE_PASSWORD_OBF
                            .setValue(getController(), LoginUtil.obfuscate(ps));

                    // When license service username was blank and is not
                    // email instance is the faked license service. Replace
                    // with synchronizing instance.
                    LicenseKeyManager instance = LicenseKeyManager.getInstance();
                    // An existing LicenseService singleton is kept and given the new credentials.
                    // Any other singleton is replaced by a new LicenseServiceClient built with
                    // these credentials.
                    if (LicenseKeyManager.getInstance() instanceof LicenseService) {
                        LicenseService fake = (LicenseService) instance;
                        fake.setCredentials(username, Util.toCharArray(password));
                    } else {
                        instance = new LicenseServiceClient(username, password.toCharArray());
                    }

                    LicenseKeyManager.setInstance(instance);
                }

                // Also save in mail settings to enable remote sending.
                if (StringUtils.isBlank(ConfigurationServerEntry.MAIL_ADMIN_EMAIL.getValue(getController()))) {
                    logInfo("Setting mail admin email to "
                            + username);
                    // Both mail entries are filled with the username only while blank, so existing
                    // administrator settings are never overwritten.
                    ConfigurationServerEntry.MAIL_ADMIN_EMAIL.setValue(getController(), username);
                }
                if (StringUtils.isBlank(ConfigurationServerEntry.MAIL_DEFAULT_FROM_EMAIL
                        .getValue(getController())))
                {
                    logInfo("Setting mail default from to "
                            + username);
                    ConfigurationServerEntry.MAIL_DEFAULT_FROM_EMAIL.setValue(
                            getController(), username);
                }
                // A single saveConfig persists every configuration entry changed above.
                getController().saveConfig();
                // Returns the key parsed from the download, not newLockey that the factory
                // reported after installing.
                return licenseKey;
            }
        }

        // Did not found licensekey
        return null;
    }

    /**
     * Fetches the key bundle from ACTIVATE_URL with HTTP Basic credentials and optionally through
     * an HTTP proxy. Returns the decoded key texts, an empty list when the response held none, or
     * null on any IOException.
     */
    private List<String> getLicenseKeyContents(String username, String password,
        String proxyHost, Integer proxyPort, String proxyUser,
        String proxyPassword)
    {
        InputStream in = null;
        URLConnection urlConn = null;
        try {
            URL url = new URL(ACTIVATE_URL);
            logFine("Retrieving licenses keys from " + url);
            if (StringUtils.isNotBlank(proxyHost) && proxyPort != null) {
                // Authenticator.setDefault replaces the JVM-wide default authenticator. It stays
                // installed after this request and answers proxy challenges for every connection
                // in the process.
                Authenticator.setDefault(new Authenticator() {
                    @Override
                    public PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(proxyUser, proxyPassword
                            .toCharArray());
                    }
                });

                urlConn = url.openConnection(new Proxy(Proxy.Type.HTTP,
                    new InetSocketAddress(proxyHost, proxyPort)));
            } else {
                urlConn = url.openConnection();
            }

            // Connect and read timeouts of 30 seconds each. A stalled service then ends in an
            // IOException, so the method returns null instead of blocking the request thread.
            urlConn.setConnectTimeout(30 * 1000);
            urlConn.setReadTimeout(30 * 1000);
            // Both values are always non-blank when called from activateLicense. The header value
            // is "Basic " plus the Base64 of "username:password" in UTF-8, on one line.
            if (StringUtils.isNotBlank(username)
                && StringUtils.isNotBlank(password))
            {
                String auth = username + ":" + password;
                String basicAuth = Base64.encodeBytes(auth.getBytes("UTF-8"),
                    Base64.DONT_BREAK_LINES);
                urlConn.setDoInput(true);
                urlConn.setRequestProperty("Authorization", "Basic " + basicAuth);
            }
            urlConn.connect();

            // The Content-Encoding header value is used as the charset name, and UTF-8 when
            // absent. A name the JVM does not know makes the reader constructor throw
            // UnsupportedEncodingException, an IOException, so the method returns null.
            String encoding = urlConn.getContentEncoding();
            if (encoding == null) {
                encoding = "UTF-8";
            }
            List<String> licenseKeys = new ArrayList<String>();
            in = new BufferedInputStream(urlConn.getInputStream());
            Reader rs = new InputStreamReader(in, encoding);
            StringBuilder c = new StringBuilder();
            int ic;
            // Reads one character at a time and tests the buffer for the delimiter of 25 '#'
            // characters. Each text before a delimiter is Base64 decoded and decoded as UTF-8 into
            // one key, and the buffer restarts. Example: two Base64 blocks each followed by the
            // delimiter yield a list of two keys.
            while ((ic = rs.read()) != -1) {
                c.append((char) ic);
                String cs = c.toString();
                if (cs.endsWith("#########################")) {
                    // Got a full license key content!
                    byte[] decoded = Base64.decode(cs.substring(0, cs.length()
                        - "#########################".length()));
                    licenseKeys.add(new String(decoded, "UTF-8"));
                    c = new StringBuilder();
                }
            }
            // Text after the last delimiter is not a key. It is only logged, cut to its first 100
            // characters.
            if (c.length() > 0) {
                if (c.length() > 100) {
                    c.setLength(100);
                }
                logWarning("Got unknown content from license key service @ " + url
                    + ". " + c);
            }
            logFine("Received " + licenseKeys.size() + " license keys");
            return licenseKeys;
        } catch (IOException ioe) {
            try {
                if (urlConn != null) {
                    // Closes the response stream if one can be opened. getInputStream may throw
                    // again here, which is ignored, so the method still returns null.
                    urlConn.getInputStream().close();
                }
            } catch (IOException e) {
                // Ignore
            }
            logFine("Unable to retrieve license keys from license service with username "
                + username);
            logFiner(ioe);
            return null;
        }
    }

}
