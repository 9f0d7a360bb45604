package de.prinonor.powerfolder.util;

import com.amplitude.Amplitude;
import com.amplitude.AmplitudeLog;
import com.amplitude.Event;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.d2d.D2DSocketConnectionHandler;
import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.message.Identity;
import de.prinonor.powerfolder.net.ConnectionHandler;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.cluster.RemoteServiceRegistry;
import de.prinonor.powerfolder.server.core.RequestUtils;
import de.prinonor.powerfolder.server.web.security.SessionAuth;
import de.prinonor.powerfolder.transfer.Download;
import de.prinonor.powerfolder.transfer.Transfer;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.velocity.context.Context;
import org.json.JSONObject;

/**
 * Tracks server-side events to Amplitude Analytics using the Amplitude SDK.
 * <p>
 * Configure with the {@link ConfigurationServerEntry#AMPLITUDE_API_KEY} setting.
 * Only active when the API key is non-empty.
 */
public class AmplitudeTracker extends PFComponent {

    public static final String CDN_URL
        = "https://*.amplitude.com";

    private static volatile AmplitudeTracker instance;

    private final Amplitude sdk;
    private final boolean enabled;

    private AmplitudeTracker(Controller controller, String apiKey) {
        super(controller);
        // Without a key or controller, sdk stays null and enabled stays false; every later
        // tracking and shutdown call then returns at once.
        if (apiKey == null || apiKey.trim().isEmpty() || controller == null) {
            sdk = null;
            enabled = false;
            logFine("AmplitudeTracker disabled (no API key provided).");
            return;
        }

        // The instance name includes the controller hash so that several controllers in one JVM
        // each get their own Amplitude client and do not share queues.
        sdk = Amplitude.getInstance("powerfolder_" + controller.hashCode());
        sdk.setServerUrl("https://api.eu.amplitude.com/2/httpapi"); // EU region
        sdk.init(apiKey);
        // Sending and retries run on the controller's thread pool, so events do not block the
        // calling thread.
        sdk.setSendThreadPool(controller.getThreadPool());
        sdk.setRetryThreadPool(controller.getThreadPool());
        sdk.setLogMode(AmplitudeLog.LogMode.WARN);
        enabled = true;
        logInfo("AmplitudeTracker initialized (EU region).");
    }

    /**
     * Only the first call has effect; the API key is read once, so changing the setting later
     * needs a new instance.
     */
    public synchronized static void initialize(Controller controller) {
        if (instance != null) {
            instance.logFine("AmplitudeTracker already initialized, skipping re-init.");
            return;
        }
        instance = new AmplitudeTracker(controller, ConfigurationServerEntry.AMPLITUDE_API_KEY.getValue(controller));
    }

    /**
     * @return the singleton instance. A disabled instance if {@link #initialize(Controller)} was not called first.
     */
    public static AmplitudeTracker getInstance() {
        // This check is not synchronized, so a concurrent initialize() may be overwritten by a
        // disabled instance. Once a disabled instance is set, initialize() skips creating a real
        // one.
        if (instance == null) {
            instance = new AmplitudeTracker(null, null);
        }
        return instance;
    }

    /**
     * Populate a Velocity context with data needed for client-side tracking:
     * the API key and the user ID.
     *
     * @param context the Velocity context to populate
     * @param account the current user's account
     */
    public void populateContext(Context context, Account account) {
        // Client-side tracking needs both a non-blank key and the web tracking flag; otherwise the
        // context is left untouched.
        if (ConfigurationServerEntry.AMPLITUDE_API_KEY.hasNonBlankValue(getController())
                && ConfigurationServerEntry.AMPLITUDE_WEB_TRACKING.getValueBoolean(getController())) {
            context.put("amplitudeApiKey", ConfigurationServerEntry.AMPLITUDE_API_KEY.getValue(getController()));
            context.put("amplitudeUserId", getUserId(account));
        }
    }

    private boolean isAnonymize() {
        return ConfigurationServerEntry.AMPLITUDE_ANONYMIZE.getValueBoolean(getController());
    }

    public String getUserId(Account account) {
        if (account == null) {
            return null;
        }
        // With anonymization on, the OID is sent in place of the username, so no username leaves
        // the server.
        if (isAnonymize()) {
            return account.getOID();
        }
        return account.getUsername();
    }

    public String getUserId(AccountInfo accountInfo) {
        if (accountInfo == null) {
            return null;
        }



        if (isAnonymize()) {
            return accountInfo.getOID();
        }
        return accountInfo.getUsername();
    }

    public String getDeviceId(Member member) {
        if (member == null) {
            return null;
        }
        // Anonymized device IDs drop the nickname; otherwise the format is "nick-id".
        if (isAnonymize()) {
            return member.getId();
        }
        return member.getNick() + "-" + member.getId();
    }

    /**
     * Track an event with an event name.
     *
     * @param eventName    a short event type name
     * @param userId       the user identifier (email/username or OID, may be null if deviceId is provided)
     * @param deviceId     the device identifier (may be null if userId is provided)
     * @param member       the PowerFolder member for the host from which the request originated
     * @param revenue      the revenue value, may be null
     */
    private void track(String eventName, String userId, String deviceId, Member member,
                      Double revenue) {
        if (!enabled || sdk == null) {
            return;
        }
        if (eventName == null || eventName.isEmpty()) {
            logFine("Ignoring empty Amplitude event name");
            return;
        }
        // Amplitude needs a user or device ID, so a fixed "Unknown" device is used when both are
        // blank.
        if (StringUtils.isBlank(userId) && StringUtils.isBlank(deviceId)) {
            deviceId = "Unknown";
        }

        try {
            // Amplitude Event constructor requires eventType, userId, deviceId
            Event event = new Event(eventName, userId, deviceId);

            // Check for information from HTTP request (Client -> Server)
            addHttpRequestInfo(event);
            // Order matters: request info runs first, and node info only fills deviceId if it is
            // still blank but overwrites session, platform, OS, version and IP.
            addNodeInfo(event, member);



            // Defaults if not set by request info
            event.osName = StringUtils.isNotBlank(event.osName) ? event.osName : System.getProperty("os.name");

            // Clearing happens after both info steps, since each of them may set the IP.
            if (isAnonymize()) {
                event.ip = null;
            }

            // Ensure Revenue is set if provided
            event.revenue = revenue;

            sdk.logEvent(event);

            if (isFiner()) {
                logFiner("Amplitude event logged: " + eventName + " for user " + userId);
            }

        } catch (Exception e) {
            logWarning("Failed to send Amplitude event " + eventName + ": " + e.getMessage(), e);
        }
    }

    private void addHttpRequestInfo(Event event) {
        HttpServletRequest request = SessionAuth.getRequest();
        if (request == null) {
            return;
        }

        try {
            // Determine platform from request URI
            String requestURI = request.getRequestURI();
            // "/api" gives "API" and everything else "Web"; "/webdav", the Android check and the
            // serviceURL header then override this in that order, so a federation header wins.
            if (requestURI != null && requestURI.startsWith("/api")) {
                event.platform = "API";
            } else {
                event.platform = "Web";
            }
            if (requestURI != null && requestURI.startsWith("/webdav")) {
                if (StringUtils.isBlank(event.deviceId)) {
                    event.deviceId = "WebDAV";
                }
                event.platform = "WebDAV";
            }

            // Session ID
            if (request.getSession(false) != null) {
                // Only an existing session is read; false keeps tracking from creating one.
                event.sessionId = request.getSession(false).getId().hashCode();
            }

            // IP Address (extracted here, but removed in track if anonymize is on)
            event.ip = request.getRemoteAddr();

            // Language
            try {
                // The account's language wins over the request locale, which is used only as a
                // fallback.
                Account account = SessionAuth.getAccount();
                if (account != null && StringUtils.isNotBlank(account.getLanguage())) {
                    event.language = account.getLanguage();
                }
            } catch (Exception e) {
                // ignored
            }
            if (StringUtils.isBlank(event.language)) {
                Locale locale = request.getLocale();
                if (locale != null) {
                    event.language = locale.toLanguageTag();
                }
            }

            // Parse Amplitude Cookies for session/device info
            extractAmplitudeCookieData(request, event);

            // App version and Android specific info
            event.appVersion = RequestUtils.getAppVersion(request);
            String android = RequestUtils.getAndroidPlatformString(request);
            String androidVersion = RequestUtils.getAndroidVersion(request);
            if (android != null) {
                event.platform = "Android";
                event.osName = "Android";
                event.osVersion = androidVersion;
            }

            // ?nodeID=... parameter may override device ID
            String nodeIdParam = request.getParameter("nodeID");
            if (nodeIdParam != null) {
                // An explicit nodeID parameter overrides any device ID, even one set earlier.
                event.deviceId = nodeIdParam;
            }

            // For federation info
            if (request.getHeader("serviceURL") != null) {
                event.platform = "Federation";
            }

        } catch (Exception e) {
            // ignored
        }
    }

    private void extractAmplitudeCookieData(HttpServletRequest request, Event event) {
        Cookie[] cookies = request.getCookies();
        if (cookies == null) {
            return;
        }

        for (Cookie cookie : cookies) {
            // Only cookies named with the "AMP_" prefix are read. Their value is Base64 of
            // URL-encoded JSON; a bad cookie is skipped without stopping the loop.
            if (cookie.getName().startsWith("AMP_")) {
                try {
                    byte[] decodedBytes = Base64.decode(cookie.getValue());
                    String json = URLDecoder.decode(new String(decodedBytes, StandardCharsets.UTF_8),
                            StandardCharsets.UTF_8);
                    JSONObject object = new JSONObject(json);

                    // A cookie device ID only fills a blank one, but a positive cookie session ID
                    // always replaces the one from the HTTP session.
                    if (StringUtils.isBlank(event.deviceId)) {
                        String deviceID = object.optString("deviceId", null);
                        if (StringUtils.isNotBlank(deviceID)) {
                            event.deviceId = deviceID;
                        }
                    }
                    long sessionId = object.optLong("sessionId", 0);
                    if (sessionId > 0) {
                        event.sessionId = sessionId;
                    }
                } catch (Exception e) {
                    // Ignore cookie parsing errors
                }
            }
        }
    }

    private void addNodeInfo(Event event, Member member) {
        if (member == null) {
            // Without an explicit member, the caller of the current remote service call is used,
            // if any.
            member = RemoteServiceRegistry.getCurrentCaller();
        }
        if (member == null) {
            return;
        }

        if (StringUtils.isBlank(event.deviceId)) {
            event.deviceId = getDeviceId(member);
        }

        ConnectionHandler peer = member.getPeer();
        if (peer == null) {
            return;
        }
        try {
            // The peer's hash replaces any session ID set from the request or AMP_ cookies, so
            // each peer connection counts as its own session.
            event.sessionId = peer.hashCode();
            Identity identity = peer.getIdentity();
            if (identity != null) {
                event.appVersion = identity.getProgramVersion();
                event.osName = identity.getOperatingSystem();
                // D2D socket connections are reported as iOS; all other peers with an identity
                // count as Desktop.
                if (peer instanceof D2DSocketConnectionHandler) {
                    event.platform = "iOS";
                    // Fall back to iOS if no OS name was reported
                    if (StringUtils.isBlank(event.osName)) {
                        event.osName = "iOS";
                    }
                } else {
                    event.platform = "Desktop";
                }
            }
            // This runs last, after the deviceId fallback, so a peer address replaces any IP taken
            // from the HTTP request; track() still clears it when anonymizing.
            event.ip = peer.getRemoteAddress().getAddress().getHostAddress();
        } catch (Exception e) {
            // ignore
        }
    }


    // --- convenience overloads ------------------------------------------------

    public void track(AccountInfo accountInfo, String eventName) {
        track(eventName, getUserId(accountInfo), null,null, null);
    }

    public void track(Transfer transfer) {
        // Transfers with servers and meta-folder transfers are never tracked.
        if (transfer.getPartner().isServer()) {
            return; // Do not track server transfers
        }
        if (transfer.getFile().getFolderInfo().isMetaFolder()) {
            return; // Do not track meta-folder transfers
        }
        AccountInfo accountInfo = transfer.getPartner().getAccountInfo();
        // The name is taken from the partner's side: a Download here means the partner uploaded
        // the file, so it is logged as "file_uploaded".
        String eventName = transfer instanceof Download ? "file_uploaded" : "file_downloaded";
        if (transfer.getPartner().getPeer() instanceof D2DSocketConnectionHandler) {
            eventName += "_ios";
        } else {
            eventName += "_client";
        }
        track(eventName, getUserId(accountInfo), getDeviceId(transfer.getPartner()), transfer.getPartner(),
                null);
    }

    public void track(Account account, String deviceId,  String eventName) {
        track(eventName, getUserId(account), deviceId, null, null);
    }

    public void track(Account account, String eventName) {
        track(eventName, getUserId(account), null,null, null);
    }

    public void track(Account account, String eventName, Double revenue) {
        track(eventName, getUserId(account),null,  null, revenue);
    }

    /**
     * Shutdown the SDK and flush all events. Should be called on server
     * shutdown to ensure all buffered events are sent.
     */
    public synchronized void shutdown() {
        if (enabled && sdk != null) {
            try {
                // This flushes buffered events; an interrupt is swallowed and the shutdown is
                // still logged.
                sdk.shutdown();
            } catch (InterruptedException e) {
                // ignore
            }
            logInfo("AmplitudeTracker flushed and shut down.");
        }
    }

    public boolean isEnabled() {
        return enabled;
    }
}
