/*
 * Answers client requests for license keys and returns them as Base64 blocks, each followed by a
 * separator. An unauthenticated request can get a fresh one-device PRO key when the server license
 * allows anonymous activation and a nodeID is given; other unauthenticated requests get 401. For
 * an authenticated account, the parameters choose one of three modes. filename returns one named
 * key that the account owns. nodeID returns keys that are, or can be, activated for that device.
 * Without either, all valid keys that are not bound to a device are returned. In the last two
 * modes, when nothing is found and the account auto-renews, a new key is created within the
 * account's device limit.
 */
package de.prinonor.powerfolder.server.web.account;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.pro.loader.LicenseKey;
import de.prinonor.powerfolder.pro.loader.LicenseKeyManager;
import de.prinonor.powerfolder.pro.loader.LicenseManagerFactory;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.cache.LicenseGrantor;
import de.prinonor.powerfolder.server.core.RequestUtils;
import de.prinonor.powerfolder.server.web.base.BaseServlet;
import de.prinonor.powerfolder.util.Base64;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet which allows client to download a specific license file for an
 * account.
 */
public class LicenseDownloadServlet extends BaseServlet {

    public LicenseDownloadServlet(Controller controller) {
        super(controller);
    }

    @Override
    protected void service(HttpServletRequest request,
                           HttpServletResponse response)
        throws ServletException, IOException
    {
        // Requests are throttled before the account is read or any key work starts.
        RequestUtils.throttleRequest(request);
        Account account = getAccount();
        String username = account != null ? account.getUsername() : null;

        String specificKey = request.getParameter("filename");
        String nodeMap = request.getParameter("nodeID");
        String nodeName = request.getParameter("nodeName");
        // The UTF-8 encoding is set before getWriter is called. The Servlet API ignores a
        // character encoding set after the writer has been obtained.
        response.setCharacterEncoding("UTF-8");
        Writer writer = response.getWriter();
        if (account == null) {
            boolean basicLoginRequest = StringUtils.isNotBlank(request
                .getParameter("Password"));
            boolean authHeaderLoginRequest = StringUtils.isNotBlank(request
                .getHeader("Authorization"));
            LicenseKey licenseKey = LicenseManagerFactory.getInstance(
                getController()).getServerLicenseKey();
            // Anonymous activation needs all of the following: a valid server license that allows
            // it, a non-blank nodeID, no Password parameter and no Authorization header. A request
            // that tries to log in and fails therefore gets 401 instead of an anonymous key.
            if (licenseKey != null && licenseKey.isValid()
                && licenseKey.allowsAnonymousActivation() && StringUtils.isNotBlank(nodeMap)
                && !basicLoginRequest && !authHeaderLoginRequest)
            {
                // The name on the key is chosen in order: the Username parameter, then nodeName,
                // then the literal "anonymous".
                String username2 = request.getParameter("Username");
                if (StringUtils.isBlank(username2)) {
                    username2 = nodeName;
                }
                if (StringUtils.isBlank(username2)) {
                    username2 = "anonymous";
                }
                List<String> licenseCodes = createRegistrationLicense(nodeMap,
                    username2);
                writeEncodedKeys(writer, licenseCodes);
                return;
            }
        }
        if (account == null) {
            // The Basic challenge lets clients retry with credentials. If sendError fails, the
            // failure is only logged and the method still returns.
            response.setHeader("WWW-Authenticate", "BASIC realm=\"PowerFolder\"");

            try {
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            } catch (Exception e) {
                logWarning("Unable to send error message", e);
            }

            if (!"default".equals(username)) {
                logFine("Invalid login for client license activation: "
                    + RequestUtils.getBasicAuthUsername(request) + " from "
                    + request.getRemoteAddr());

            }
            return;
        }
        LicenseGrantor licenseGrantor = new LicenseGrantor(getController());
        // This default applies only when the client sent no nodeName. For example, an Android
        // browser for "Bob" becomes "Bob's Android", and other mobile browsers get "Bob's Mobile
        // Device".
        if (StringUtils.isBlank(nodeName)
            && RequestUtils.isMobileBrowser(request))
        {
            if (RequestUtils.isAndroidDevice(request)) {
                nodeName = account.getDisplayName() + "'s Android";
            } else {
                nodeName = account.getDisplayName() + "'s Mobile Device";
            }
        }

        if (StringUtils.isNotBlank(specificKey)) {
            // Find/create specific license file
            LicenseKey key = licenseGrantor.loadLicenseKey(
                specificKey);
            // Ownership is proven by finding the same license code among the account's own keys. A
            // missing key and a key of another account both get the same 404.
            if (key == null || !belongsToAccount(licenseGrantor, account, key))
            {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            // Only the part after the last '/' is used as the download name. For example,
            // "keys/a.lic" becomes "a.lic", and a name without a slash stays as it is.
            int slash = specificKey.lastIndexOf('/');
            if (slash >= 0) {
                specificKey = specificKey.substring(slash + 1);
            }
            response.setHeader("Content-Disposition", "attachment;filename=\""
                + specificKey + "\"");
            writer.append(key.getLicenseCode());
        } else if (StringUtils.isNotBlank(nodeMap)) {
            // Rather auto renew license
            // Find license
            List<String> licenses = findActivatedKeys(licenseGrantor,
                account, nodeMap);
            // Auto-renewal runs only when no existing key fits and the account has auto-renew set.
            // It may still return an empty list when the limit is reached.
            if (licenses.isEmpty() && account.willAutoRenew()) {
                licenses = autoRenewDeviceLicense(licenseGrantor, account,
                    nodeMap, nodeName);
            }
            // The keys are written even when the list is empty, which gives an empty body. Only
            // the log line differs.
            writeEncodedKeys(writer, licenses);
            if (licenses.isEmpty()) {
                logInfo("No license key for " + username + ". Device " + nodeName + " (" + nodeMap + ")");
            } else {
                logInfo("Activating license key("
                    + licenses.size() + ") for " + username
                    + ". Device " + nodeName + " (" + nodeMap + ")");
            }
        } else {
            // Collect license data
            List<String> licenses = collectAccountKeys(licenseGrantor,
                account);
            // Same fallback as the device branch, but the new key is not tied to a device.
            if (licenses.isEmpty() && account.willAutoRenew()) {
                licenses = autoRenewAccountLicense(licenseGrantor, account);
            }
            writeEncodedKeys(writer, licenses);
            if (licenses.isEmpty()) {
                logInfo("No license key for " + username);
            } else {
                if (isFine()) {
                    logFine("Activating license key (" + licenses.size()
                        + ") for " + username);
                }
            }
        }
    }

    /**
     * A key counts as the account's own only when its code is non-null and equal to the code of a
     * non-null key from loadLicenseKeys(account).
     */
    private boolean belongsToAccount(LicenseGrantor licenseGrantor,
                                     Account account, LicenseKey key)
    {
        String code = key.getLicenseCode();
        for (LicenseKey own : licenseGrantor.loadLicenseKeys(account)) {
            if (own != null && code != null
                && code.equals(own.getLicenseCode()))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Finds the set of given licenses associated with the given device, or
     * preferably a license which is already activated with the given device
     * (mostly 0-1 license codes).
     */
    private List<String> findActivatedKeys(LicenseGrantor licenseGrantor,
                                           Account account, String deviceID)
    {
        // Invalid keys are skipped. So are PRO keys of PRO users, which keeps them out of device
        // activation.
        List<LicenseKey> licenses = licenseGrantor.loadLicenseKeys(account);
        List<String> licenseCodes = new ArrayList<String>();
        for (LicenseKey key : licenses) {
            if (!key.isValid()) {
                continue;
            }
            // DON'T auto-renew pro-licenses if user is a pro
            if (account.isProUser() && key.isProLicense()) {
                continue;
            }
            // The first key already activated for this device wins and is returned alone, dropping
            // any candidates gathered so far. Without an exact match, every key that canActivate
            // the device is returned.
            if (key.isActivatedFor(deviceID)) {
                // Found license key with exact match. Return immediatly.
                return Collections.singletonList(key.getLicenseCode());
            } else if (key.canActivate(deviceID)) {
                // This one is ok as well.
                licenseCodes.add(key.getLicenseCode());
            }
        }
        return licenseCodes;
    }

    /**
     * Sums getDevices over the account's valid keys, using the same PRO exclusion as
     * findActivatedKeys, and compares the sum with getAutoRenewDevices. Only below that limit is a
     * key created for the device, the device recorded on the account and the account stored.
     */
    private List<String> autoRenewDeviceLicense(
        LicenseGrantor licenseGrantor, Account account, String mergeMap,
        String nodeName)
    {
        int devices = 0;
        for (LicenseKey key : licenseGrantor.loadLicenseKeys(account)) {
            if (!key.isValid()) {
                continue;
            }
            // DON'T auto-renew pro-licenses if user is a pro
            if (account.isProUser() && key.isProLicense()) {
                continue;
            }
            devices += key.getDevices();
        }
        // Example: valid keys covering 2 and 1 devices give 3. With an auto-renew limit of 3, 3 >=
        // 3, so no new key is made. With a limit of 4, one is created.
        if (devices >= account.getAutoRenewDevices()) {
            logInfo(account.getUsername() + ": Not renewing license for device "
                + nodeName + " (" + mergeMap + "). Licenses in use: " + devices
                + "/" + account.getAutoRenewDevices());
            return Collections.emptyList();
        }
        Path licenseFile = licenseGrantor.createLicenseKeyFor(account,
            mergeMap);
        // A null path means no key file was created. The account is then left unchanged and no
        // device is added.
        if (licenseFile == null) {
            return Collections.emptyList();
        }

        // Add member to account device list for tracking.
        MemberInfo memberInfo = new MemberInfo(nodeName, mergeMap,
            getController().getNodeManager().getNetworkId());
        memberInfo.setLastConnectTime(new Date());
        account.addDevice(memberInfo);
        getDAOProvider().getAccountDAO().store(
            account);

        // Evaluate and count number of devices again.
        LicenseKey key = LicenseKeyManager.getInstance().load(
            licenseFile);
        // The new key file is loaded again so its device count can be added to the total shown in
        // the log.
        devices += key.getDevices();
        logInfo(account.getUsername() + ": Auto licensed device " + nodeName
            + " (" + mergeMap + "). Devices: " + devices + "/"
            + account.getAutoRenewDevices());
        return Collections.singletonList(key.getLicenseCode());
    }

    /**
     * Writes the base64 encoded keys to the writer, each followed by a
     * separator.
     */
    private void writeEncodedKeys(Writer writer, List<String> licenses)
        throws IOException, UnsupportedEncodingException
    {
        // Clients split the response on the run of '#' characters, so both the Base64 step and the
        // separator must stay as they are. An empty list writes nothing.
        for (String lic : licenses) {
            // Do NOT change. Allows to grab multiple keys.
            writer.append(Base64.encodeBytes(lic.getBytes("UTF-8")));
            writer.append("#########################");
        }
    }

    private List<String> autoRenewAccountLicense(
        LicenseGrantor licenseGrantor, Account account)
    {
        // Unlike the device path, PRO keys are counted here even for PRO users. All valid keys add
        // up toward getAutoRenewDevices.
        int devices = 0;
        for (LicenseKey key : licenseGrantor.loadLicenseKeys(account)) {
            if (!key.isValid()) {
                continue;
            }
            devices += key.getDevices();
        }
        if (devices >= account.getAutoRenewDevices()) {
            logInfo("Not adding license to " + account.getUsername()
                + ". Licenses in use: " + devices + "/"
                + account.getAutoRenewDevices());
            return Collections.emptyList();
        }

        // The current device total is passed to createLicenseKey. A null path means no key was
        // made; the account is then not stored, and the list is empty.
        Path licenseFile = licenseGrantor.createLicenseKey(
            account, devices);
        if (licenseFile == null) {
            logInfo("Unable to add license to " + account.getUsername()
                + ". Licenses in use: " + devices + "/"
                + account.getAutoRenewDevices());
            return Collections.emptyList();
        }

        // Store account as valid license has been added
        getDAOProvider().getAccountDAO().store(
            account);

        // Evaluate and count number of devices again.
        LicenseKey key = LicenseKeyManager.getInstance().load(
            licenseFile);
        devices += key.getDevices();
        logInfo("Generated licensed key for " + account.getUsername()
            + ". Devices: " + devices + "/" + account.getAutoRenewDevices());
        return Collections.singletonList(key.getLicenseCode());
    }

    /**
     * Returns the codes of keys that are valid and not bound to a device, in the order
     * loadLicenseKeys gives them.
     */
    private List<String> collectAccountKeys(LicenseGrantor licenseGrantor,
                                            Account account)
    {
        List<LicenseKey> licenses = licenseGrantor.loadLicenseKeys(account);
        List<String> licenseCodes = new ArrayList<String>();
        for (LicenseKey key : licenses) {
            if (!key.isValid()) {
                continue;
            }
            if (key.isDeviceBound()) {
                continue;
            }
            licenseCodes.add(key.getLicenseCode());
        }
        return licenseCodes;
    }

    /**
     * Creates a new registration license of the system
     */
    private List<String> createRegistrationLicense(String mergeMap,
                                                   String username)
    {
        // No key is built unless the license manager supports creating keys. Without support the
        // result is an empty list, which writes an empty body.
        if (!LicenseKeyManager.getInstance().isKeyCreationSupported()) {
            logFine("License key creation not supported.");
            return Collections.emptyList();
        }
        // Configuration
        int sizeConfig = ConfigurationServerEntry.REGISTER_ACCOUNT_LICENSE_MB
            .getValueInt(getController());
        // Convert mb to gb
        int gb = sizeConfig / 1024;
        int expirationConfig = ConfigurationServerEntry.REGISTER_ACCOUNT_LICENSE_DAYS
            .getValueInt(getController());
        int devices = 1;

        LicenseKey lc = new LicenseKey();
        // The key is bound to the requesting device through the IDs that toDeviceIDs derives from
        // the nodeID string. It allows one device and is of type PRO.
        lc.setDeviceIDs(LicenseGrantor.toDeviceIDs(mergeMap));
        lc.setLimitStorage(gb > 0);

        lc.setDevices(devices);
        lc.setUsername(username);
        lc.setType(LicenseKey.Type.PRO);

        // Set limits
        if (gb > 0) {
            lc.setStorageGB(gb);
        } else {
            lc.setStorageGB(0);
        }
        // No expiration if not configured
        if (expirationConfig > 0) {
            // Valid since one day ago
            lc.setValidFrom(new Date(System.currentTimeMillis()
                - (24L * 60L * 60L * 1000L)));
            lc.setValidTill(new Date(System.currentTimeMillis()
                + (24L * 60L * 60L * 1000L * expirationConfig)));
        } else {
            lc.setValidFrom((Date) null);
            lc.setValidTill((Date) null);
        }

        String licenseCode = LicenseKeyManager.getInstance().createLicenseCode(lc);
        // A blank code from createLicenseCode yields an empty list, and in that case no generation
        // is logged.
        if (StringUtils.isBlank(licenseCode)) {
            return Collections.emptyList();
        }
        logInfo("Generated license key for device (ID=" + mergeMap
            + "). User " + username);
        return Collections.singletonList(licenseCode);
    }

}
