/*
 * Servlet filter that adds a Content Security Policy header with a fresh nonce per request when
 * WEB_CSP_ENABLE is set. doFilter stores the nonce as a request attribute, and attachNonce later
 * copies it into a Velocity context so templates can tag inline scripts. buildPolicy assembles the
 * policy text from sources that depend on configuration. getPolicy caches that text for one minute
 * per variant with a "$cspNonce" placeholder and swaps the real nonce in. Requests under the
 * exempt paths get a second variant whose script-src also allows eval and wasm eval.
 */
package de.prinonor.powerfolder.server.web.security;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.server.billing.stripe.StripePortal;
import de.prinonor.powerfolder.server.cache.ServerServices;
import de.prinonor.powerfolder.util.AmplitudeTracker;
import de.prinonor.powerfolder.util.IdGenerator;
import de.prinonor.powerfolder.util.OnlyOfficeUtils;
import de.prinonor.powerfolder.util.SimpleCache;
import de.prinonor.powerfolder.util.StackDump;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.WOPIUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.VelocityContext;

/**
 * Content Security Policy (CSP) filter.
 * Generates nonces for inline scripts and sets CSP headers.
 */
public class CspFilter implements Filter {
    /**
     * Used as the request attribute, the Velocity context key and, prefixed with "$", the
     * placeholder inside cached policy text.
     */
    private static final String cspNonceAttribute = "cspNonce";
    private static final String reportPath = "/csp-report";
    private static final String googleComUrl = "https://www.google.com";
    private static final String googleDeUrl = "https://www.google.de";
    private static final String googleTagManagerUrl = "https://www.googletagmanager.com";
    private static final String googleAdServicesUrl = "https://www.googleadservices.com";
    private static final String doubleClickUrl = "https://googleads.g.doubleclick.net";
    private static final String openPlzUrl = "https://openplzapi.org";
    private final Controller controller;
    /**
     * Holds at most the two keys "policies" and "policies_oo"; each entry expires after a minute,
     * so configuration changes reach the header within that time.
     */
    private final SimpleCache<String, String> policyCache = new SimpleCache<>(1, TimeUnit.MINUTES);

    public CspFilter(Controller controller) {
        this.controller = controller;
    }

    /**
     * Same as the three-argument form with nonceOptional false, so a missing nonce is logged as a
     * warning.
     */
    public static boolean attachNonce(VelocityContext context, ServletRequest request) {
        return attachNonce(context, request, false);
    }

    /**
     * Returns true only when doFilter set a nonce for this request, which happens only while CSP
     * is enabled. Otherwise it returns false, logging a warning with a stack dump unless
     * nonceOptional is true.
     */
    public static boolean attachNonce(VelocityContext context, ServletRequest request, boolean nonceOptional) {
        String nonce = (String) request.getAttribute(cspNonceAttribute);
        if (StringUtils.isNotBlank(nonce)) {
            context.put(cspNonceAttribute, nonce);
            return true;
        } else {
            if (!nonceOptional) {
                Logger.getLogger(CspFilter.class.getName()).log(Level.WARNING,
                        "CSP nonce missing for " + request, new StackDump());
            }
            return false;
        }
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        // Nothing to do
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse,
                         FilterChain filterChain) throws IOException, ServletException {
        HttpServletResponse response = (HttpServletResponse) servletResponse;

        // When disabled, no nonce attribute is set, so attachNonce returns false for this request.
        if (ConfigurationServerEntry.WEB_CSP_ENABLE.getValueBoolean(controller)) {
            boolean oo = isNonceExempt(servletRequest);
            // A new nonce per request; it must be stored before the chain runs so templates
            // rendered further down can read it.
            String nonce = IdGenerator.makeId();
            servletRequest.setAttribute(cspNonceAttribute, nonce);

            String policy = getPolicy(nonce, oo);

            // Set the CSP header
            if (ConfigurationServerEntry.WEB_CSP_REPORT_ONLY.getValueBoolean(controller)) {
                // The report-only header has the browser report violations to the report path
                // without blocking anything.
                response.setHeader("Content-Security-Policy-Report-Only", policy);
            } else {
                response.setHeader("Content-Security-Policy", policy);
            }
        }

        // Continue the filter chain
        filterChain.doFilter(servletRequest, servletResponse);
    }

    /**
     * Example: the cached "policies" text contains 'nonce-$cspNonce'; for nonce abc the returned
     * header holds 'nonce-abc'. Only the nonce-free text is cached, so one entry serves every
     * request of that variant.
     */
    private String getPolicy(String nonce, boolean nonceExempt) {
        String cacheKey = nonceExempt ? "policies_oo" : "policies";
        String policy = policyCache.getValidEntry(cacheKey);
        if (policy == null) {
            policy = buildPolicy(nonceExempt);
            policyCache.put(cacheKey, policy);
        }
        // Insert the nonce into the cached policy
        return policy.replace("$" + cspNonceAttribute, nonce);
    }

    /**
     * Builds a list of external origins from whichever integrations configuration enables, each
     * item prefixed by a space. It is recomputed on every buildPolicy call, which happens only on
     * a cache miss.
     */
    private String getExtraSources() {
        String extraSources = "";
        if (Recaptcha.isEnabled(controller)) {
            extraSources += " " + googleComUrl;
            extraSources += " https://www.gstatic.com"; // Recaptcha
        }
        if (ConfigurationServerEntry.WEB_GOOGLE_ADS_CONVERSION_TRACKING_ID.hasNonBlankValue(controller)) {
            // Avoids listing googleComUrl twice when the Recaptcha branch already added it.
            if (!extraSources.contains(googleComUrl)) {
                extraSources += " " + googleComUrl;
            }
            extraSources += " " + googleDeUrl;
            extraSources += " " + googleTagManagerUrl;
            extraSources += " " + googleAdServicesUrl;
            extraSources += " " + doubleClickUrl;
        }
        if (AmplitudeTracker.getInstance().isEnabled()) {
            extraSources += " https://*.amplitude.com";
        }
        if (OnlyOfficeUtils.isEnabled(controller)) {
            extraSources += " " + OnlyOfficeUtils.getURL(controller);
        }
        if (WOPIUtils.isEnabled(controller)) {
            extraSources += " " + WOPIUtils.getURL(controller);
        }
        if (StripePortal.isConfigured(controller)) {
            extraSources += " https://files.stripe.com"; // Stripe
        }
        if (ConfigurationServerEntry.REGISTER_ACCOUNT_SHOW_ADDRESS_FIELDS.getValueBoolean(controller)) {
            extraSources += " " + openPlzUrl;
        }
        return extraSources;
    }

    /**
     * Directives are joined with "; ", for example "script-src ...; object-src 'self'; img-src
     * ...". script-src carries the nonce placeholder, and img-src and connect-src reuse the extra
     * sources. form-action adds the web URL of every known server as well.
     */
    private String buildPolicy(boolean nonceExempt) {
        List<String> policies = new ArrayList<>();
        String self = "'self'";

        // Only the exempt variant gets 'unsafe-eval' and 'wasm-unsafe-eval'. Scripts for other
        // requests must come from the same origin, carry the nonce or come from an extra source.
        String scriptPolicy = self                  // Same server
                + " 'nonce-$" + cspNonceAttribute + "' "       // Nonce for inline scripts
                + getExtraSources()                 // Other sources
                + (nonceExempt ? " 'unsafe-eval' 'wasm-unsafe-eval'" : "");          // For OnlyOffice relaxation
        policies.add("script-src " + scriptPolicy);

        String objectPolicy = self;                // Same server
        policies.add("object-src " + objectPolicy);

        // Images may also come from data: URIs.
        String imgPolicy = self                     // Same server
                + " " + getExtraSources()           // Other sources
                + " data:";                         // Allow data URIs
        policies.add("img-src " + imgPolicy);

        String fontPolicy = self                    // Same server
                + " data:";                         // Allow data URIs
        policies.add("font-src " + fontPolicy);

        String connectPolicy = self                 // Same server
                + getExtraSources();              // Other sources
        policies.add("connect-src " + connectPolicy);

        // Lets forms post to the other servers in the registry, not only to this one.
        String formActionPolicy = "'self'"
                + getExtraSources()                 // Other sources
                + " " + getServerUrls();            // All server URLs
        policies.add("form-action " + formActionPolicy);

        // Add report-uri for reporting violations
        if (StringUtils.isNotBlank(reportPath)) {
            policies.add("report-uri " + reportPath);
        }

        return String.join("; ", policies);
    }

    /**
     * The registry is read only while building a policy, so new servers appear in form-action once
     * the cached entry has expired.
     */
    private String getServerUrls() {
        // Collect the web URLs of all known servers
        return ServerServices.getInstance(controller).getCacheRegistry().findAll().stream()
                .map(ServerInfo::getWebUrl)
                .collect(Collectors.joining(" "));
    }

    /**
     * Matched as prefixes, so /wopi/files/123 or /open/x also select the relaxed variant.
     */
    private static final String[] nonceExemptPaths = new String[] {
            "/open",
            "/onlyoffice",
            "/wopi/files"
    };

    /**
     * Returns false for non-HTTP requests or a null URI. getRequestURI includes any context path,
     * so the prefixes are compared against the full path.
     */
    private static boolean isNonceExempt(ServletRequest request) {
        boolean onlyOffice = false;
        if (request instanceof HttpServletRequest) {
            String requestURI = ((HttpServletRequest) request).getRequestURI();
            if (requestURI != null) {
                for (String nonceExemptPath : nonceExemptPaths) {
                    if (requestURI.startsWith(nonceExemptPath)) {
                        onlyOffice = true;
                        break;
                    }
                }
            }
        }
        return onlyOffice;
    }

    @Override
    public void destroy() {
        // Nothing to do
    }
}
