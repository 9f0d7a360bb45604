/*
 * Static helpers for inspecting servlet requests and shaping responses. They read cookies, the
 * client IP and User-Agent details, and decide whether a request expects JSON; readBody and
 * getJsonBody consult that decision before touching the input stream. They also compare Host
 * headers against a configured address through stripPort and getNonLocalHost, split multipart
 * items into form fields and files, and throttle clients per remote address. The only shared
 * mutable state is the pair of static concurrent maps used by throttleRequest.
 */
package de.prinonor.powerfolder.server.core;

import de.prinonor.powerfolder.server.federation.FederationPaths;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.security.TooManyRequestException;
import de.prinonor.powerfolder.server.web.base.WebUrls;
import de.prinonor.powerfolder.server.web.auth.CookieFilter;
import de.prinonor.powerfolder.util.Base64;
import de.prinonor.powerfolder.util.Convert;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.VelocityTools;
import de.prinonor.powerfolder.util.net.AddressRange;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class to handle request from Browser.
 */
public class RequestUtils {

    private static final Logger LOG = Logger.getLogger(RequestUtils.class
            .getName());

    private static final String JSON_CONTENT_TYPE = "application/json";

    public static final String RESPONSE_FORMAT_JSON = "json";
    /**
     * Request header for the host URL.
     */
    public static final String HOST_HEADER = "Host";
    /**
     * Request header for the host URL of the reverse proxy.
     */
    public static final String FORWARDED_HOST_HEADER = "X-Forwarded-Host";
    /**
     * CORS header naming the allowed request headers.
     */
    public static final String ACCESS_CONTROL_ALLOW_HEADERS =
        "Access-Control-Allow-Headers";

    /**
     * Private, so the class is used only through its static methods.
     */
    private RequestUtils() {
    }

    /**
     * Tries to get a cookie from the request.
     *
     * @param httpServletRequest
     * @param cookiename
     *            the name of the cookie
     * @return the value or <code>null</code> of no cookie found or no value in
     *         cookie
     */
    public static String getCookieValue(
            HttpServletRequest httpServletRequest, String cookiename)
    {
        Reject.ifBlank(cookiename, "Cookie name");

        Cookie[] cookies = httpServletRequest.getCookies();
        if (cookies == null) {
            return null;
        }
        // When several cookies share the name, the first one in request order wins.
        for (int i = 0; i < cookies.length; i++) {
            if (cookies[i].getName().equals(cookiename)) {
                return cookies[i].getValue();
            }
        }
        return null;
    }

    /**
     * Utility method to create cookies with a proper domain based on
     * WEB_COOKIE_DOMAIN config entry.
     *
     * @param controller
     * @param name
     * @param value
     * @return the created cookie
     */
    public static Cookie createCookie(Controller controller, String name,
        String value)
    {
        Reject.ifNull(controller, "Controller");

        Cookie cookie = new Cookie(name, value);
        // Cookies are always HttpOnly and scoped to path "/". Secure is added only when the
        // server's resolved base URL begins with "https", compared case-insensitively.
        cookie.setHttpOnly(true);
        String s2 = WebUrls.resolveUrl(controller, "");
        if (StringUtils.isNotBlank(s2)
            && s2.toLowerCase().startsWith("https"))
        {
            cookie.setSecure(true);
        }
        // The configured domain is trimmed; with no value, no domain is set and the cookie stays
        // host-only.
        if (ConfigurationServerEntry.WEB_COOKIE_DOMAIN.hasNonBlankValue(controller))
        {
            cookie.setDomain(ConfigurationServerEntry.WEB_COOKIE_DOMAIN.getValue(controller)
                .trim());
        }
        cookie.setPath("/");
        return cookie;
    }

    /**
     * Gets the effective IP of a request.
     *
     * @param request
     * @return
     */
    public static String getClientIp(HttpServletRequest request) {
        Reject.ifNull(request, "Request is null");
        String xForwardedFor = request.getHeader("X-Forwarded-For");
        if (StringUtils.isNotBlank(xForwardedFor)) {
            int idxComma = xForwardedFor.indexOf(',');
            if (idxComma > 0) {
                xForwardedFor = xForwardedFor.substring(0, idxComma).trim();
            }
            return xForwardedFor;
        }
        return request.getRemoteAddr();
    }

    /**
     * Get user agent/browser from the request.
     *
     * @param request
     * @return
     */
    public static String getUserAgent(HttpServletRequest request) {
        return request.getHeader("User-Agent");
    }

    /**
     * Matches substrings of the User-Agent in a fixed order; a request parameter m=1 also marks
     * any other browser as mobile. The catch only logs and answers false.
     */
    public static boolean isMobileBrowser(HttpServletRequest request) {
        String ua = getUserAgent(request);
        try {
            if (ua == null) {
                return false;
            }
            if (ua.contains("Android")) {
                return true;
            }
            if (ua.contains("iPhone")) {
                return true;
            }
            if (ua.contains("iPad")) {
                return true;
            }
            if (ua.contains("BlackBerry")) {
                return true;
            }
            if (ua.contains("Windows Phone")) {
                return true;
            }
            return "1".equals(request.getParameter("m"));
        } catch (Exception e) {
            LOG.warning("Unknown browser agent rom "
                + request.getRemoteAddr() + ". User-Agent: " + ua);
            return false;
        }

    }

    /**
     * True for User-Agents containing "iPhone" or "iPad"; a missing header gives false.
     */
    public static boolean isIosBrowser(HttpServletRequest request) {
        String ua = getUserAgent(request);
        try {
            if (ua == null) {
                return false;
            }
            if (ua.contains("iPhone")) {
                return true;
            }
            return ua.contains("iPad");
        } catch (Exception e) {
            LOG.warning("Unknown browser agent rom "
                + request.getRemoteAddr() + ". User-Agent: " + ua);
            return false;
        }
    }

    /**
     * @param request
     * @return true if a Android devicce is requesting
     */
    public static boolean isAndroidDevice(HttpServletRequest request) {
        String ua = getUserAgent(request);
        try {
            if (ua == null) {
                return false;
            }
            return ua.contains("Android");
        } catch (Exception e) {
            LOG.warning("Unknown browser agent rom "
                + request.getRemoteAddr() + ". User-Agent: " + ua);
            return false;
        }
    }
    
    /**
     * @param request
     * @return true if a Android app is requesting
     */
    public static boolean isAndroidApp(HttpServletRequest request) {
        if (!isAndroidDevice(request)) {
            return false;
        }
        // Requires both an Android User-Agent and a non-blank App-Version header, the same header
        // getAppVersion returns unchanged.
        return StringUtils.isNotBlank(request.getHeader("App-Version"));
    }
    
    /**
     * @param request
     * @return the android platform string or <code>null</code> if
     *  no android device requesting.
     */
    public static String getAndroidPlatformString(HttpServletRequest request) {
        String ua = getUserAgent(request);
        try {
            if (ua == null) {
                return null;
            }
            // Searching for "ndroid" and starting one character earlier keeps the leading letter:
            // "Mozilla/5.0 (Linux; Android 10; Pixel)" gives "Android 10". A match at index 0
            // makes substring(-1, ...) throw, and the catch returns null; with no ';' after the
            // match the result is also null.
            int i = ua.indexOf("ndroid");
            if (i < 0) {
                return null;
            }
            int ii = ua.indexOf(";", i);
            if (ii < 0) {
                return null;
            }
            return ua.substring(i - 1, ii);
        } catch (Exception e) {
            LOG.warning("Unknown browser agent from "
                    + request.getRemoteAddr() + ". User-Agent: " + ua);
            return null;
        }        
    }
    
    public static String getAndroidVersion(HttpServletRequest request) {
        String ua = getUserAgent(request);
        if (ua == null) {
            return null;
        }
        try {
            int i = ua.indexOf("Android");
            if (i < 0) {
                return null;
            }
            // Skips "Android" and any spaces, then reads up to the next ';' or the end. "Linux;
            // Android 13; SM-X" gives "13", and a trailing "Android 4.4" gives "4.4". Text that
            // does not start with a digit, as in "Android; wv", yields null.
            i += "Android".length();
            while (i < ua.length()) {
                if (ua.charAt(i) != ' ') {
                    break;
                }
                i++;
            }
            int ii = ua.indexOf(";", i);
            if (ii < 0) {
                ii = ua.length();
            }
            String version = ua.substring(i, ii).trim();
            if (version.isEmpty() || !Character.isDigit(version.charAt(0))) {
                return null;
            }
            return version;
        } catch (Exception e) {
            LOG.warning("Cannot parse Android version from "
                    + request.getRemoteAddr() + ". User-Agent: " + ua);
            return null;
        }        
    }

    public static final String getAppVersion(HttpServletRequest request) {
        return request.getHeader("App-Version");
    }
    
    /**
     * @param request
     * @return <code>true</code> if the request wants a json response
     */
    public static boolean isJsonRequest(ServletRequest request) {
        Reject.ifNull(request, "request");
        if (!(request instanceof HttpServletRequest)) {
            return false;
        }
        HttpServletRequest httpServletRequest = (HttpServletRequest) request;
        // Checked first, so response=redirect overrides every later JSON hint, including a JSON
        // Content-Type or an /api path.
        if ("redirect".equalsIgnoreCase(httpServletRequest
            .getParameter("response")))
        {
            return false;
        }
        if (httpServletRequest.getContentType() != null
            && httpServletRequest.getContentType().toLowerCase().contains("json"))
        {
            return true;
        }
        if (httpServletRequest.getHeader("Accept") != null
            && httpServletRequest.getHeader("Accept").contains(
                JSON_CONTENT_TYPE))
        {
            return true;
        }
        if (RESPONSE_FORMAT_JSON.equalsIgnoreCase(httpServletRequest
            .getParameter("response")))
        {
            return true;
        }
        // Matches "/api" anywhere in the URI, so "/files/api-docs" counts as well as "/api/v1".
        if (httpServletRequest.getRequestURI().contains("/api")) {
            return true;
        }
        if ("1".equalsIgnoreCase(httpServletRequest.getParameter("ajax"))
            || "true".equalsIgnoreCase(httpServletRequest.getParameter("ajax")))
        {
            return true;
        }
        if ("1".equalsIgnoreCase(httpServletRequest.getParameter("json"))
            || "true".equalsIgnoreCase(httpServletRequest.getParameter("json")))
        {
            return true;
        }
        // Lets server-side code mark a request as JSON by setting the attribute to Boolean.TRUE;
        // the string "true" is not matched.
        if (Boolean.TRUE.equals(
                httpServletRequest.getAttribute("json"))) {
            return true;
        }
        return false;
    }

    /**
     * @param request
     * @return <code>true</code> if the request is from the powerfolder android
     *         app.
     */
    public static boolean isRequestedWithPowerFolderApp(
        HttpServletRequest request)
    {
        Reject.ifNull(request, "request");
        // Compares X-Requested-With against one fixed app identifier, ignoring case; a missing
        // header gives false.
        return "de.example.android.powerfolder.A".equalsIgnoreCase(
                request.getHeader("X-Requested-With"));
    }

    /**
     * @param response
     * @return true if a json response is being written
     */
    public static boolean isJsonResponse(ServletResponse response) {
        Reject.ifNull(response, "response");
        if (!(response instanceof HttpServletResponse)) {
            return false;
        }
        HttpServletResponse httpServletResponse = (HttpServletResponse) response;
        String responseContentType = httpServletResponse.getContentType();
        if (StringUtils.isBlank(responseContentType)) {
            return false;
        }
        // Substring match, so "application/json;charset=UTF-8" counts; a blank or unset content
        // type gives false.
        return responseContentType.contains(JSON_CONTENT_TYPE);
    }

    public static void setJsonResponseHeaders(HttpServletResponse response) {
        Reject.ifNull(response, "Response");
        response.setContentType(JSON_CONTENT_TYPE);
        response.setCharacterEncoding(Convert.UTF8.toString());
        // The three headers tell HTTP/1.0 and 1.1 clients not to cache; expires set from -1 ms
        // lies before the epoch, so the response counts as already expired.
        response.setHeader("pragma", "no-cache");
        response.setHeader("cache-control", "no-store, no-cache, must-revalidate, max-age=-1");
        response.setDateHeader("expires", -1);
    }

    public static boolean isInternetExplorer6(HttpServletRequest request) {
        String ua = getUserAgent(request);
        try {
            // In "MSIE 6.0" the character five places after the "M" is the major version. A
            // User-Agent that ends before that position makes charAt throw, which the catch turns
            // into false.
            int i = ua != null ? ua.indexOf("MSIE") : -1;
            return i >= 0 && ua.charAt(i + 5) == '6';
        } catch (Exception e) {
            LOG.warning("Unknown browser agent rom "
                + request.getRemoteAddr() + ". User-Agent: " + ua);
            return false;
        }

    }

    /**
     * Checks if the request was send from a webdav client
     * 
     * @param request
     * @return
     */
    public static boolean isWebDavClient(HttpServletRequest request) {
        String ua = getUserAgent(request);
        // Both words must appear somewhere in the lower-cased User-Agent; either one alone is not
        // enough.
        return StringUtils.isNotBlank(ua) &&
            ua.toLowerCase().contains("microsoft") &&
            ua.toLowerCase().contains("dav");
    }

    /**
     * Logs and returns the headers and parameters of the request.
     *
     * @param request
     * @return the dump of the request
     */
    public static String dumpRequest(HttpServletRequest request) {
        Reject.ifNull(request, "Request is null");
        StringBuilder dump = new StringBuilder();
        // Header names are collected first so their count can be written ahead of the header
        // lines. The same text goes to the FINE log and to the returned string.
        Enumeration<?> en = request.getHeaderNames();
        List<String> headerNames = new ArrayList<String>();
        int c = 0;
        while (en.hasMoreElements()) {
            headerNames.add((String) en.nextElement());
            c++;
        }
        LOG.fine("Headers (" + c + ") of request " + request.getMethod()
            + " to " + request.getRequestURL() + " from "
            + request.getRemoteAddr() + ':');
        dump.append("Headers (").append(c).append(") of request ").append(
            request.getMethod()).append(" to ").append(
            request.getRequestURL()).append(" from ").append(
            request.getRemoteAddr()).append(':');
        for (String key : headerNames) {
            // Credentials are not written out
            String value = "Authorization".equalsIgnoreCase(key)
                ? "***"
                : request.getHeader(key);
            LOG.fine(' ' + key + ": " + value);
            dump.append("\n ").append(key).append(": ").append(value);
        }
        LOG.fine("\n\n");
        dump.append("\n\n");
        if (request.getParameterMap().isEmpty()) {
            LOG.fine("NO Parameters on request to " + request.getRequestURL()
                + "\n\n");
            dump.append("NO Parameters on request to ").append(
                request.getRequestURL()).append("\n\n");
        } else {
            LOG.fine("Parameters (" + request.getParameterMap().size()
                + ") of request to " + request.getRequestURL() + ':');
            dump.append("Parameters (").append(request.getParameterMap().size())
                .append(") of request to ").append(request.getRequestURL())
                .append(':');

            Enumeration<?> paramEn = request.getParameterNames();
            while (paramEn.hasMoreElements()) {
                String name = (String) paramEn.nextElement();
                String line = ' ' + VelocityTools.escapeXSite(name);
                line += '=';
                // All values of a parameter are joined through List.toString with brackets
                // stripped, so values "a" and "b" become "a, b"; brackets inside values are
                // removed too. Names and values pass through VelocityTools.escapeXSite before
                // output.
                line += VelocityTools.escapeXSite(Arrays.asList(
                    request.getParameterValues(name)).toString().replace("[",
                    "").replace("]", ""));

                LOG.fine(line);
                dump.append("\n");
                dump.append(line);
            }
        }
        return dump.toString();
    }

    public static Map<String, String> getFormFields(List<FileItem> items,
        String encoding)
    {
        Reject.ifNull(items, "Items are null");
        Map<String, String> params = new HashMap<String, String>();
        // Only form fields are kept, and a repeated field name keeps the last item's value. A null
        // encoding means UTF-8; an unknown encoding name becomes an IllegalStateException.
        for (FileItem item : items) {
            if (item.isFormField()) {
                try {
                    params.put(item.getFieldName(),
                        item.getString(encoding != null ? encoding : "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    throw new IllegalStateException("Encoding '" + encoding
                        + "' not found");
                }
            }
        }
        return params;
    }

    /**
     * Returns the non-form items, the uploaded files, in their original order.
     */
    public static List<FileItem> getFileItems(List<FileItem> allItems) {
        List<FileItem> fileItems = new ArrayList<FileItem>();
        for (FileItem item : allItems) {
            if (!item.isFormField()) {
                fileItems.add(item);
            }
        }
        return fileItems;
    }

    /**
     * @param request
     * @return the BASIC AUTH username of the request. If present.
     */
    public static String getBasicAuthUsername(HttpServletRequest request) {
        String authorizationHeader = request.getHeader("Authorization");
        if (StringUtils.isBlank(authorizationHeader)) {
            return null;
        }
        try {
            // substring(6) skips the six-character "Basic " prefix, so a decoded "user:secret"
            // yields "user". A header shorter than six characters, or a decoded value without a
            // colon, throws inside the try and gives null; the logged dump masks the Authorization
            // value.
            String authString = new String(Base64.decode(authorizationHeader
                .substring(6)), StandardCharsets.UTF_8);
            return authString.substring(0, authString.indexOf(':'));
        } catch (Exception e) {
            LOG.fine("Unable to check basic authorization header: " + e + "\n"
                + dumpRequest(request));
            return null;
        }
    }

    public static String encodeMessage(String s) {
        // Newlines become "<br/>" before URL encoding, so "a\nb" is sent as "a%3Cbr%2F%3Eb";
        // spaces become '+'.
        String sWithBRs = s.replace("\n", "<br/>");
        return URLEncoder.encode(sWithBRs, StandardCharsets.UTF_8);
    }

    public static String urlEncode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
    
    public static String getFirstPathSegment(HttpServletRequest request) {
        String uri = request.getRequestURI();
        
        // Drops one leading slash, then cuts at the next one: "/files/a/b" and "/files" both give
        // "files", and "/" gives an empty string.
        if (uri.startsWith("/")) {
            uri = uri.substring(1);
        }
        
        int slash = uri.indexOf('/');
        if (slash > 0) {
            uri = uri.substring(0, slash);
        }
        
        return uri;
    }

    /**
     * @return true if another federated service sent the request: it names itself in the
     *         service URL header.
     */
    public static boolean isFederatedRequest(HttpServletRequest request) {
        return request.getHeader(FederationPaths.SERVICE_URL_HEADER) != null;
    }

    public static String replaceFirstPathSegment(HttpServletRequest request,
        String newFirstPart)
    {
        Reject.ifNull(request, "Request");
        Reject.ifNull(newFirstPart, "newFirstPart");
        String uri = request.getRequestURI();
        
        // The search starts at index 1 so the URI's own leading slash is skipped. With
        // "/files/a/b" and "docs" the result is "/docs/a/b"; with "/files" it is "/docs".
        int slash = uri.indexOf('/', 1);
        if (slash < 0) { // end of uri
            slash = uri.length();
        }

        // get rest of the uri
        String lastPart = uri.substring(slash);

        // substitute with new first part
        String newUri = newFirstPart;
        if (newUri.indexOf('/') != 0) {// startwith /
            newUri = "/" + newUri;
        }
        newUri += lastPart;
        return newUri;
    }

    /**
     * Checks whether the Host or X-Forwarded-Host headers match the given
     * server address. Missing or local hosts count as matching.
     *
     * @param request
     * @param publicServerAddressWithoutPort
     * @return
     */
    public static boolean isHostMatching(HttpServletRequest request,
        String publicServerAddressWithoutPort)
    {
        // A blank configured address turns the check off.
        if (StringUtils.isBlank(publicServerAddressWithoutPort)) {
            return true;
        }

        String expectedHost = stripPort(publicServerAddressWithoutPort);
        String hostHeader = getNonLocalHost(request.getHeader(HOST_HEADER));
        boolean hostsHaveBlanks = StringUtils.isBlank(hostHeader);
        boolean hostMatching = StringUtils.isNotBlank(hostHeader)
            && expectedHost.endsWith(hostHeader);
        if (StringUtils.isNotBlank(request.getHeader(FORWARDED_HOST_HEADER))) {
            String forwardedHosts = request.getHeader(FORWARDED_HOST_HEADER);
            String[] limitedHostsArr = forwardedHosts.split(",");
            for (String limitedHost : limitedHostsArr) {
                limitedHost = getNonLocalHost(limitedHost);
                // hostsHaveBlanks stays true only while the Host header and every X-Forwarded-Host
                // entry are blank or local, and any single matching entry sets hostMatching. So
                // "Host: localhost" together with a forwarded "other.org" returns false.
                hostsHaveBlanks &= StringUtils.isBlank(limitedHost);
                hostMatching |= StringUtils.isNotBlank(limitedHost)
                    && expectedHost.endsWith(limitedHost);
            }
        }
        return hostMatching || hostsHaveBlanks;
    }

    /**
     * @param host
     * @return the host but returns <code>null</code> if a localhost is can be
     *         derived from the host.
     */
    private static String getNonLocalHost(String host) {
        String h = stripPort(host);
        if (StringUtils.isBlank(h)) {
            return h;
        }
        // Local servers
        if (h.endsWith("localhost") || h.endsWith("127.0.0.1")) {
            return null;
        }
        return h;
    }

    /**
     * @param host
     * @return the host without port.
     */
    private static String stripPort(String host) {
        if (StringUtils.isBlank(host)) {
            return host;
        }
        // Remove port
        int i = host.indexOf(':', 7);
        if (i < 0) {
            return host.trim();
        }
        return host.substring(0, i).trim();
    }

    /**
     * @param request
     * @return the json body or <code>null</code> if the body is blank.
     * @throws IOException
     * @throws JSONException
     */
    public static JSONObject getJsonBody(HttpServletRequest request)
        throws IOException, JSONException
    {
        // Null for a blank body or a non-JSON request; a malformed body throws JSONException.
        String body = readBody(request);
        if (StringUtils.isBlank(body)) {
            return null;
        }
        return new JSONObject(body);
    }

    /**
     * @param request
     * @return the request body or <code>null</code> if request was not a json
     *         request.
     * @throws IOException
     */
    public static String readBody(HttpServletRequest request)
        throws IOException
    {
        // Non-JSON requests are returned null without their input stream being read.
        if (!isJsonRequest(request)) {
            return null;
        }
        // The body is always decoded as UTF-8, whatever charset the request declares.
        return IOUtils.toString(request.getInputStream(), "UTF-8");
    }

    /**
     * Shared by every call of throttleRequest and keyed by remote address: the time of the
     * address's latest request, and how many requests it made in quick succession.
     */
    private static final Map<String, Date> lastRequestTimes = new ConcurrentHashMap<String, Date>();
    private static final Map<String, Integer> requestCounts = new ConcurrentHashMap<String, Integer>();

    public static void throttleRequest(HttpServletRequest request) {
        // Keyed on the socket's remote address, not on the X-Forwarded-For value that getClientIp
        // reads.
        String clientIpAddress = request.getRemoteAddr();

        Controller controller = CookieFilter.getControllerFromRequest(request);

        // Check whitelist
        if (clientIpAddress != null && controller != null
            && ConfigurationServerEntry.SECURITY_DOS_WHILTELIST.hasNonBlankValue(controller))
        {
            String wl = ConfigurationServerEntry.SECURITY_DOS_WHILTELIST.getValue(controller);
            if (StringUtils.isNotBlank(wl)) {
                // The whitelist is a comma-separated list of address ranges, and a match returns
                // before the request is counted. An unparsable entry is logged and skipped. A
                // client address that cannot be resolved ends the scan and falls through to
                // throttling.
                String[] ranges = wl.split(",");
                for (String addr : ranges) {
                    try {
                        AddressRange range = AddressRange.parseRange(addr);
                        InetAddress ip = InetAddress.getByName(clientIpAddress);
                        if (range.contains(ip)) {
                            return;
                        }
                    } catch (ParseException e) {
                        LOG.warning(addr
                            + ": Unable to parse dos whitelist entry: " + wl);
                    } catch (UnknownHostException e) {
                        break;
                    }
                }
            }
        }

        // The window is measured from the same address's previous request, not its first, so
        // requests that keep arriving less than 30 seconds apart keep raising the count.
        long timeWindowSize = 30L * 1000L; // 30 seconds
        long maxTime = 5L;
       
        Integer count = 1;
        Date lastCheckTime = lastRequestTimes.get(clientIpAddress);
        Integer oldCount = requestCounts.get(clientIpAddress);

        // The time is stored before any check, so an address's first request only records it and
        // returns.
        lastRequestTimes.put(clientIpAddress, new Date());

        // Null check
        if (lastCheckTime == null) {
            return;
        }

        // Calculate
        if (oldCount != null && oldCount > 0) {
            count = oldCount;
        }

        // Trace: the 2nd request inside the window stores count 2, and the 6th stores 6 and sleeps
        // 2^6 = 64 ms. The 15th sleeps 32768 ms, and from the 16th on 2^16 = 65536 exceeds 60000,
        // so TooManyRequestException is thrown without sleeping. A gap of 30 seconds or more
        // removes both entries, including the time just stored, so the next request starts over as
        // a first one.
        if (System.currentTimeMillis() - lastCheckTime.getTime() < timeWindowSize) {

            requestCounts.put(clientIpAddress, ++count);

            if (count > maxTime) {
                try {
                    // exponentially backoff. The longer you try the longer the wait
                    long wait = (long) Math.pow(2, count);
                    if (wait > 60L * 1000L) {
                        throw new TooManyRequestException(clientIpAddress);
                    }
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                    // No worries ...
                }
            }
        } else {
            // Gone too long, reset.
            lastRequestTimes.remove(clientIpAddress);
            requestCounts.remove(clientIpAddress);
        }

        // Cleanup old maps.
        for (String ip : lastRequestTimes.keySet()) {
            Date date = lastRequestTimes.get(ip);

            // Null check
            if (date == null) {
                return;
            }

            // Any address idle for more than 60 seconds, twice the window, is dropped from both
            // maps; removing while iterating a ConcurrentHashMap key set does not throw.
            if (System.currentTimeMillis() - date.getTime() > timeWindowSize * 2) {
                lastRequestTimes.remove(ip);
                requestCounts.remove(ip);
            }
        }
    }

    /**
     * Removes all session attributes.
     *
     * @param session
     * @return the number of removed session attributes.
     */
    public static int removeAllSessionAttributes(HttpSession session) {
        Reject.ifNull(session, "Session");
        // Counts every attribute name enumerated, so the result equals the number of
        // removeAttribute calls made.
        int removed = 0;
        Enumeration<?> enumeration = session.getAttributeNames();
        while (enumeration.hasMoreElements()) {
            String sessionAttributeName = (String) enumeration.nextElement();
            session.removeAttribute(sessionAttributeName);
            removed++;
        }
        return removed;
    }

    /**
     * @param request
     * @return the link password supplied by the user
     */
    public static String getLinkPassword(HttpServletRequest request) {
        // A non-blank password parameter takes precedence; otherwise the fileLinkToken parameter
        // is returned, which may be null.
        String password = request.getParameter("password");
        if (StringUtils.isNotBlank(password)) {
            return password;
        }
        return request.getParameter("fileLinkToken");
    }

}
