/*
 * Adds one Content-Security-Policy value to each response that passes through the filter, written
 * under three header names, and then passes the request on down the chain. The value is built from
 * fixed directives, extra sources that depend on which integrations the controller has enabled,
 * and the web URLs of the servers listed as online. It is cached for one minute, so a changed
 * setting or server list reaches responses within about a minute without a rebuild on every
 * request. init must run before doFilter, because init fills the header-name list that doFilter
 * walks.
 */
package de.prinonor.powerfolder.server.web.auth;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.server.folderstats.ControllerServices;
import de.prinonor.powerfolder.util.OnlyOfficeUtils;
import de.prinonor.powerfolder.util.SimpleCache;
import de.prinonor.powerfolder.util.WOPIUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

public class AccessFilter implements Filter {
    private static final boolean ENABLED = true;
    private static final boolean DISABLED = false;
    /**
     * Stays empty until init runs, and while it is empty doFilter passes requests on without
     * setting any policy header.
     */
    private final List<String> headerNames = new ArrayList();
    private final Controller controller;
    /**
     * Holds the built policy under the single key "policies", and an entry stays valid for one
     * minute after it is put.
     */
    private final SimpleCache<String, String> policyCache;

    public AccessFilter(Controller controller) {
        this.controller = controller;
        this.policyCache = new SimpleCache(1L, TimeUnit.MINUTES);
    }

    @Override
    public void init(FilterConfig config) {
        this.addHeaderNames();
    }

    private void addHeaderNames() {
        this.headerNames.add("Content-Security-Policy");
        this.headerNames.add("X-Content-Security-Policy");
        this.headerNames.add("X-WebKit-CSP");
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        HttpServletResponse httpServletResponse = (HttpServletResponse)servletResponse;
        String policy = this.getPolicy();
        this.headerNames.forEach((headerName) -> {
            httpServletResponse.setHeader(headerName, policy);
        });
        // The headers are set before the chain runs, so they are already in place when downstream
        // code writes and commits the response.
        filterChain.doFilter(servletRequest, servletResponse);
    }

    private String getPolicy() {
        String policy = (String)this.policyCache.getValidEntry("policies");
        if (policy == null) {
            policy = this.buildPolicy();
            this.policyCache.put("policies", policy);
        }

        return policy;
    }

    private String getExtraSources() {
        String sources = "";
        if (Captcha.isEnabled(this.controller)) {
            sources = sources + " https://www.google.com";
            sources = sources + " https://www.gstatic.com";
        }

        if (OnlyOfficeUtils.isEnabled(this.controller)) {
            sources = sources + " " + OnlyOfficeUtils.getURL(this.controller);
        }

        if (WOPIUtils.isEnabled(this.controller)) {
            sources = sources + " " + WOPIUtils.getURL(this.controller);
        }

        return sources;
    }

    private String buildPolicy() {
        ArrayList directives = new ArrayList();
        String self = "'self'";
        String scriptSources = self + " 'unsafe-inline' 'unsafe-eval' " + this.getExtraSources();
        directives.add("script-src " + scriptSources);
        directives.add("object-src " + self);
        directives.add("img-src " + self);
        directives.add("font-src " + self + " data:");
        directives.add("connect-src " + self);
        String policy = String.join("; ", directives);
        // form-action is added after the join and gets the same extra sources plus every online
        // server's web URL. With no integrations and servers A and B, the tail reads ";
        // form-action 'self'  A B".
        policy = policy + "; form-action 'self' " + this.getExtraSources() + " " + this.getServerWebUrls();
        return policy;
    }

    private String getServerWebUrls() {
        // Joins the web URLs with single spaces, which gives an empty string when no server is
        // online.
        return (String)ControllerServices.forController(this.controller).getServerDirectory().listOnlineServers().stream().map(ServerInfo::getWebUrl).collect(Collectors.joining(" "));
    }

    @Override
    public void destroy() {
    }
}
