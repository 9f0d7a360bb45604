package de.prinonor.powerfolder.util;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.web.base.WebUrls;
import de.prinonor.powerfolder.server.web.auth.CookieFilter;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Utility class for handling UTM tracking data for Google Ads conversion tracking.
 * 
 * <p>This class extracts UTM parameters and the referer header from cookies and HTTP
 * requests, stores them in the account's JSON object, and sends conversion data
 * to Google Ads.
 * 
 * <p><b>Supported cookie:</b> {@code utm_data} - JSON-encoded UTM parameters
 * <p><b>Supported parameters:</b> {@code utm_source}, {@code utm_medium},
 * {@code utm_campaign}, {@code utm_term}, {@code utm_content}, {@code gclid}
 * <p><b>Storage location:</b> {@code Account.getJSONObject().getJSONObject("utm")}
 * 
 */
public class UtmTrackingUtil {

    private static final Logger LOG = Logger.getLogger(UtmTrackingUtil.class.getName());
    private static final String GOOGLE_ADS_CONVERSION_ID = "YOUR_CONVERSION_ID";
    private static final String GOOGLE_ADS_CONVERSION_LABEL = "YOUR_CONVERSION_LABEL";

    private UtmTrackingUtil() {
        // Utility class, no instantiation
    }

    /**
     * Extracts UTM parameters from the request (cookie or query parameters) and
     * stores them in the account's JSON object. Also captures the referer
     * unless it originates from Google or from this server.
     * 
     * <p>Values of request parameters overwrite values of the same key from the
     * {@code utm_data} cookie. The referer is only stored if it does not originate
     * from a Google domain (e.g., google.com, google.de) or from this server.
     * 
     * @param account the account to store the UTM data in
     * @param request the HTTP request containing UTM cookies/parameters and referer header
     */
    public static void storeUtmTrackingData(Account account, HttpServletRequest request) {
        final JSONObject utm = new JSONObject();
        final StringBuilder trackingParams = new StringBuilder();
        final Set<String> seenKeys = new HashSet<>();

        try {
            String refererFromCookie = null;
            for (Cookie cookie : request.getCookies() != null ? request.getCookies() : new Cookie[0]) {
                if (!"utm_data".equals(cookie.getName())) {
                    continue;
                }

                try {
                    String decodedValue = URLDecoder.decode(cookie.getValue(), StandardCharsets.UTF_8);
                    JSONObject cookieData = new JSONObject(decodedValue);
                    if (!cookieData.has("ordered") || !cookieData.has("data")) {
                        continue;
                    }

                    JSONArray ordered = cookieData.getJSONArray("ordered");
                    JSONObject data = cookieData.getJSONObject("data");

                    for (int i = 0; i < ordered.length(); i++) {
                        JSONArray entry = ordered.getJSONArray(i);
                        if (entry.length() != 2) {
                            continue;
                        }
                        String key = entry.getString(0);
                        String value = entry.getString(1);
                        // Cookie entries are taken in the "ordered" array's order. The first
                        // non-blank value wins for each key, and later duplicates are dropped.
                        if (StringUtils.isBlank(value) || seenKeys.contains(key)) {
                            continue;
                        }
                        utm.put(key, value);
                        seenKeys.add(key);
                        // gclid and referer are stored but left out of the log summary.
                        if (!"gclid".equals(key) && !"referer".equals(key)) {
                            if (trackingParams.length() > 0) {
                                trackingParams.append(" | ");
                            }
                            trackingParams.append(key).append("=").append(value);
                        }
                    }

                    if (data.has("referer")) {
                        // The cookie's referer takes precedence over the Referer header below.
                        refererFromCookie = data.optString("referer", null);
                    }

                } catch (Exception e) {
                    LOG.warning("Failed to parse utm_data cookie: " + e.getMessage());
                }
            }

            for (Enumeration<String> names = request.getParameterNames(); names.hasMoreElements();) {
                String key = names.nextElement();
                if (!key.startsWith("utm_") && !"gclid".equals(key)) {
                    continue;
                }
                String value = request.getParameter(key);
                if (StringUtils.isNotBlank(value)) {
                    // A request parameter overwrites the cookie value of the same key. It is only
                    // added to the log summary if the cookie did not already supply that key, so
                    // the log can show the older cookie value.
                    utm.put(key, value);
                    if (seenKeys.add(key) && !"gclid".equals(key)) {
                        if (trackingParams.length() > 0) {
                            trackingParams.append(" | ");
                        }
                        trackingParams.append(key).append("=").append(value);
                    }
                }
            }

            final String refererValue = StringUtils.isNotBlank(refererFromCookie) 
                    ? refererFromCookie 
                    : request.getHeader("Referer");

            // An external referer that is neither Google nor this server counts as organic
            // traffic. utm_source is only set to "organic" when no source came from the cookie or
            // the parameters.
            if (StringUtils.isNotBlank(refererValue)
                    && !refererValue.contains(request.getServerName())
                    && !isGoogleReferer(refererValue)
                    && !isFromOwnServer(refererValue, request)) {
                
                if (!utm.has("utm_source")) {
                    utm.put("utm_source", "organic");
                    if (seenKeys.add("utm_source")) {
                        if (trackingParams.length() > 0) {
                            trackingParams.append(" | ");
                        }
                        trackingParams.append("utm_source=organic");
                    }
                }
                utm.put("referer", refererValue);
                if (seenKeys.add("referer")) {
                    if (trackingParams.length() > 0) {
                        trackingParams.append(" | ");
                    }
                    trackingParams.append("referer=").append(refererValue);
                }
            }

            // An existing "utm" object is only replaced when something new was captured. The whole
            // object is swapped, so no fields are merged.
            if (utm.length() > 0) {
                JSONObject json = account.getJSONObject();
                json.put("utm", utm);
                account.setJSONObject(json);
            }

            if (trackingParams.length() > 0) {
                LOG.info(account + ": UTM Tracking: " + trackingParams);
            }

        } catch (Exception e) {
            LOG.warning("UTM data could not be saved: " + e.getMessage());
        }
    }

    /**
     * Sends a conversion event to Google Ads with the specified value.
     * 
     * <p>Retrieves the GCLID from the account's stored UTM data and sends it
     * along with the transaction value as a POST request to Google Ads tracking URL.
     * Logs a warning and returns if GCLID is not available or the request fails.
     * 
     * @param account the account with stored UTM data containing the GCLID
     * @param value the transaction value in EUR to report to Google Ads
     */
    public static void sendGoogleAdsPurchaseConversion(Account account, double value) {
        if (account == null || account.getJSONObject() == null) {
            LOG.warning("Google Ads conversion NOT sent: account or JSON missing");
            return;
        }

        try {
            JSONObject json = account.getJSONObject();
            JSONObject utm = json.optJSONObject("utm");

            if (utm == null) {
                LOG.warning("Google Ads conversion NOT sent: no utm data");
                return;
            }

            String gclid = utm.optString("gclid", null);
            // Without a gclid, Google Ads cannot tie the conversion to a click, so nothing is
            // sent.
            if (!StringUtils.isNotBlank(gclid)) {
                LOG.warning("Google Ads conversion NOT sent: gclid missing");
                return;
            }

            String urlStr = "https://www.googleadservices.com/pagead/conversion/"
                    + GOOGLE_ADS_CONVERSION_ID + "/?label="
                    + GOOGLE_ADS_CONVERSION_LABEL
                    + "&gclid=" + URLEncoder.encode(gclid, StandardCharsets.UTF_8)
                    + "&value=" + value
                    + "&currency_code=EUR";

            URL url = new URL(urlStr);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            // The 5-second timeouts limit how long the calling thread can be blocked by this call.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);

            // The body is empty, and all data goes in the query string. Opening the output stream
            // is still needed for a POST with setDoOutput.
            try (OutputStream os = conn.getOutputStream()) {
                os.write(new byte[0]);
            }

            int responseCode = conn.getResponseCode();

            if (responseCode >= 200 && responseCode < 300) {
                LOG.info(account + ": Google Ads conversion sent (value=" + value + ")");
            } else {
                LOG.warning(account + ": Google Ads conversion failed, HTTP " + responseCode);
            }

        } catch (Exception e) {
            LOG.warning(account + ": Google Ads conversion error: " + e.getMessage());
        }
    }

    private static boolean isFromOwnServer(String refererValue, HttpServletRequest request) {
        Controller controller = CookieFilter.getControllerFromRequest(request);
        if(controller == null) {
            return false;
        }
        final String baseUrl = WebUrls.resolveUrl(controller, "");
        // The match ignores case and can occur anywhere in the referer.
        return refererValue != null && baseUrl != null &&
                refererValue.toLowerCase().contains(baseUrl.toLowerCase());
    }

    /**
     * Checks if the referer originates from a Google domain.
     * 
     * @param referer the referer URL to check
     * @return true if referer is from google.com or any Google domain (e.g., google.de, google.co.uk)
     */
    private static boolean isGoogleReferer(String referer) {
        if (referer == null) {
            return false;
        }
        String lower = referer.toLowerCase();
        // This is a substring match anywhere in the URL, so "google." also matches referers that
        // only mention Google in the path or the query.
        return lower.contains("google.") || lower.contains("google.com");
    }
}
