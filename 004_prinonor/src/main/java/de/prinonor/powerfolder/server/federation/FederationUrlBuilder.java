/*
 * Builds request URLs for a federated service. The constructor fixes the service's federation
 * version and resolves a path key through FederationPaths for that version. withAction and
 * withParameter then add query parameters, and toUrl joins them with the scheme, host and port of
 * the service's web URL.
 */
package de.prinonor.powerfolder.server.federation;

import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.util.StringUtils;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.http.client.utils.URIBuilder;
import org.jetbrains.annotations.NotNull;

/**
 * Helper class for building URIs
 */
public class FederationUrlBuilder {
    private ServerInfo serverInfo;
    private URIBuilder uriBuilder;
    private String path;
    private FederationPaths paths;

    /**
     * A blank version is set to "26.0" on the passed ServerInfo itself, before the
     * version-dependent path lookup.
     */
    FederationUrlBuilder(@NotNull ServerInfo serviceInfo, @NotNull String pathKey) {
        // Fall back to version 26.0 if no version is known
        if (StringUtils.isBlank(serviceInfo.getFederationVersion())) {
            serviceInfo.setFederationVersion("26.0");
        }

        this.serverInfo = serviceInfo;
        this.uriBuilder = new URIBuilder();
        paths = new FederationPaths(serviceInfo.getFederationVersion());
        this.path = resolvePath(pathKey);
    }

    /**
     * Returns null instead of the builder when the key has no mapping for this version.
     */
    FederationUrlBuilder withAction(String actionKey) {
        if (paths.resolve(actionKey) == null) {
            return null;
        }
        uriBuilder.addParameter("action", paths.resolve(actionKey));
        return this;
    }

    /**
     * The key resolves to the parameter name; the value is added unchanged.
     */
    FederationUrlBuilder withParameter(String paramKey, String value) {
        if (paths.resolve(paramKey) == null) {
            return null;
        }
        uriBuilder.addParameter(paths.resolve(paramKey), value);
        return this;
    }

    public URL toUrl() {
        if (StringUtils.isBlank(path)) {
            return null;
        }
        try {
            URL webURL = new URL(serverInfo.getWebUrl());
            uriBuilder.setPath(path);
            uriBuilder.setScheme(webURL.getProtocol());
            uriBuilder.setHost(webURL.getHost());
            uriBuilder.setPort(webURL.getPort());

            return uriBuilder.build().toURL();
        } catch (URISyntaxException | MalformedURLException e) {
            return null;
        }
    }

    /**
     * Any key outside these six gives a null path, so toUrl returns null.
     */
    private String resolvePath(String pathKey) {
        switch (pathKey) {
            case "federationInvitationPath":
                return paths.resolve("federationInvitationPath");
            case "federationAccountsPath":
                return paths.resolve("federationAccountsPath");
            case "federationServicePath":
                return paths.resolve("federationServicePath");
            case "federation":
                return paths.resolve("federation");
            case "federationInvitationAcceptDeclinePath":
                return paths.resolve("federationInvitationAcceptDeclinePath");
            case "federationFolderRenamePath":
                return paths.resolve("federationFolderRenamePath");
            default:
                return null;
        }
    }

    public ServerInfo getServerInfo() {
        return serverInfo;
    }

    public String getPath() {
        return path;
    }

    @Override
    public String toString() {
        return serverInfo + " to path " + path;
    }
}
