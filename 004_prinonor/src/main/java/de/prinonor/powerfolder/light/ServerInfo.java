package de.prinonor.powerfolder.light;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Objects;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import de.prinonor.powerfolder.util.Base64;
import de.prinonor.powerfolder.util.Util;

/**
 * A server: either a server of this cluster (with its node) or a service of another cluster that
 * this one federates with (with its web URL). Equal if the ids are equal.
 */
@Entity
public class ServerInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    private String id;
    private String name;
    @ManyToOne
    private MemberInfo node;
    private String webUrl;
    private String httpTunnelUrl;
    private boolean federatedService;
    private String federationVersion;
    private String validationCode;
    private Date validationSend;
    private Date validationReceived;
    private Date lastUpTime;

    protected ServerInfo() {
        // For persistence
    }

    private ServerInfo(String id, String name, MemberInfo node, String webUrl, String httpTunnelUrl,
        boolean federatedService)
    {
        this.id = id;
        this.name = name;
        this.node = node;
        this.webUrl = webUrl;
        this.httpTunnelUrl = httpTunnelUrl;
        this.federatedService = federatedService;
    }

    /**
     * @return a server of this cluster, identified by its node.
     */
    public static ServerInfo newClusterServer(MemberInfo node, String webUrl, String httpTunnelUrl) {
        return new ServerInfo(node.getId(), node.getNick(), node, webUrl, httpTunnelUrl, false);
    }

    /**
     * @return a service of another cluster, identified by its web URL.
     */
    public static ServerInfo newFederatedService(String webUrl, String name) {
        return new ServerInfo(webUrl, name, null, webUrl, null, true);
    }

    /**
     * Sets the id from the node or, for a federated service, the web URL, if there is none.
     */
    public void migrateId() {
        if (id == null) {
            id = node != null ? node.getId() : webUrl;
        }
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name != null ? name : node != null ? node.getNick() : webUrl;
    }

    public MemberInfo getNode() {
        return node;
    }

    public void setNode(MemberInfo node) {
        this.node = node;
    }

    public String getWebUrl() {
        return webUrl;
    }

    public void setWebUrl(String webUrl) {
        this.webUrl = webUrl;
    }

    /**
     * @return the web URL followed by the path, without a double slash.
     */
    public String getURL(String path) {
        String base = webUrl == null ? "" : Util.removeLastSlashFromURI(webUrl);
        if (path == null || path.isEmpty()) {
            return base;
        }
        return base + (path.startsWith("/") ? path : "/" + path);
    }

    /**
     * @return the URL of the folder's files at this server.
     */
    public String getURL(FolderInfo folderInfo) {
        String id = Base64.encodeBytes(folderInfo.getId().getBytes(StandardCharsets.UTF_8),
            Base64.URL_SAFE | Base64.DONT_BREAK_LINES).replace("=", "");
        return getURL("/files/" + Util.encodeForURL(id));
    }

    public String getHTTPTunnelUrl() {
        return httpTunnelUrl;
    }

    public void setHTTPTunnelUrl(String httpTunnelUrl) {
        this.httpTunnelUrl = httpTunnelUrl;
    }

    public boolean isFederatedService() {
        return federatedService;
    }

    public boolean isClusterServer() {
        return !federatedService && node != null;
    }

    public String getFederationVersion() {
        return federationVersion;
    }

    public void setFederationVersion(String federationVersion) {
        this.federationVersion = federationVersion;
    }

    public String getValidationCode() {
        return validationCode;
    }

    public void setValidationCode(String validationCode) {
        this.validationCode = validationCode;
    }

    public Date getValidationSend() {
        return validationSend;
    }

    public void setValidationSend(Date validationSend) {
        this.validationSend = validationSend;
    }

    public Date getValidationReceived() {
        return validationReceived;
    }

    public void setValidationReceived(Date validationReceived) {
        this.validationReceived = validationReceived;
    }

    /**
     * @return true if both sides have confirmed the federation: this side sent its validation and
     *         received the other's.
     */
    public boolean isValidated() {
        return validationSend != null && validationReceived != null;
    }

    public Date getLastUpTime() {
        return lastUpTime;
    }

    public void setLastUpTime(Date lastUpTime) {
        this.lastUpTime = lastUpTime;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof ServerInfo && Objects.equals(id, ((ServerInfo) o).id);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

    @Override
    public String toString() {
        return (federatedService ? "Service '" : "Server '") + getName() + "'";
    }
}
