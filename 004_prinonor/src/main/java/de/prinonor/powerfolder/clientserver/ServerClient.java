package de.prinonor.powerfolder.clientserver;

import java.util.Collection;
import java.util.Collections;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.message.clientserver.AccountDetails;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.util.LoginUtil;
import de.prinonor.powerfolder.util.StringUtils;

/**
 * The client of the server this node belongs to (server.nodeid, server.host): its services and
 * the account this node is logged in with there. Its services are called as remote calls to the
 * server node, which may be this node itself.
 */
public class ServerClient extends PFComponent {
    private volatile String username;
    private volatile String passwordObf;
    private volatile Account account;

    public ServerClient(Controller controller) {
        super(controller);
    }

    /**
     * @return the node of the server: the configured one if this node knows it, else this node
     */
    public Member getServer() {
        String nodeId = ConfigurationEntry.SERVER_NODEID.getValue(getController());
        if (StringUtils.isNotBlank(nodeId)) {
            Member node = getController().getNodeManager().getNode(nodeId);
            if (node != null) {
                return node;
            }
        }
        return getController().getMySelf();
    }

    /**
     * @return the name and host of the server, for messages
     */
    public String getServerString() {
        String name = ConfigurationEntry.SERVER_NAME.getValue(getController());
        String host = ConfigurationEntry.SERVER_HOST.getValue(getController());
        if (StringUtils.isBlank(name)) {
            name = getServer().getNick();
        }
        return StringUtils.isBlank(host) ? name : name + " (" + host + ")";
    }

    public boolean isConnected() {
        Member server = getServer();
        return server.isMySelf() || server.isConnected();
    }

    /**
     * @return the servers of the cluster this node knows
     */
    public Collection<Member> getServersInCluster() {
        return Collections.singletonList(getServer());
    }

    /**
     * @return false: this node's server is its own, not the maker's public cloud
     */
    public boolean isPowerFolderCloud() {
        return false;
    }

    /**
     * @return true if the server is to be shown to the user (it is not the maker's cloud)
     */
    public boolean showServerInfo() {
        return !isPowerFolderCloud();
    }

    /**
     * @return true if the server lets users recover their password on its web interface
     */
    public boolean supportsRecoverPassword() {
        return ConfigurationEntry.SERVER_RECOVER_PASSWORD_ENABLED.getValueBoolean(getController());
    }

    public String getRecoverPasswordURL() {
        return getWebURL("/password_recover", false);
    }

    /**
     * Takes over the configuration the server at that URL hands out (its web URL).
     */
    public void loadConfigURL(String serverUrl) {
        ConfigurationEntry.SERVER_WEB_URL.setValue(getController(), serverUrl);
    }

    public boolean supportsWebRegistration() {
        return ConfigurationEntry.SERVER_REGISTER_ENABLED.getValueBoolean(getController());
    }

    // Services ***************************************************************

    private <T> T getService(Class<T> serviceInterface) {
        return RemoteServiceStubFactory.createRemoteStub(getController(), serviceInterface,
            getServer());
    }

    public FolderService getFolderService() {
        return getService(FolderService.class);
    }

    /**
     * @return the folder service of the server that hosts the folder
     */
    public FolderService getFolderService(FolderInfo folder) {
        return getFolderService();
    }

    public FolderService getFolderService(Folder folder) {
        return getFolderService(folder.getInfo());
    }

    public SecurityService getSecurityService() {
        return getService(SecurityService.class);
    }

    /**
     * @return the security service of the server that hosts the folder
     */
    public SecurityService getSecurityService(FolderInfo folder) {
        return getSecurityService();
    }

    public AccountService getAccountService() {
        return getService(AccountService.class);
    }

    /**
     * @return true if the server is a member of the folder, so it syncs it
     */
    public boolean joinedByCloud(Folder folder) {
        return isConnected() && folder.getMembersAsCollection().contains(getServer());
    }

    // Login ******************************************************************

    /**
     * Logs in at the server.
     *
     * @return true if the server accepted the credentials
     */
    public boolean login(String username, char[] password) {
        SecurityService securityService = getSecurityService();
        boolean loggedIn = securityService.login(username, password);
        this.username = username;
        this.passwordObf = LoginUtil.obfuscate(password);
        this.account = loggedIn ? securityService.getAccountDetails().getAccount() : null;
        return loggedIn;
    }

    public boolean isLoggedIn() {
        return account != null;
    }

    public Account getAccount() {
        return account;
    }

    public AccountInfo getAccountInfo() {
        Account a = account;
        return a != null ? a.createInfo() : null;
    }

    /**
     * @return the details of the logged in account, as the server tells them
     */
    public AccountDetails getAccountDetails() {
        return getSecurityService().getAccountDetails();
    }

    public String getUsername() {
        return username;
    }

    public char[] getPassword() {
        return passwordObf != null ? LoginUtil.deobfuscate(passwordObf) : null;
    }

    public String getPasswordClearText() {
        char[] password = getPassword();
        return password != null ? new String(password) : null;
    }

    /**
     * @return a token of the logged in account for WebDAV
     */
    public String getWebDAVToken() {
        return getSecurityService().requestWebDAVToken();
    }

    // Web ********************************************************************

    /**
     * @param withCredentials
     *            true to add the username of the logged in account
     * @return the URL of the path on the web interface of the server
     */
    public String getWebURL(String path, boolean withCredentials) {
        String url = ConfigurationEntry.SERVER_WEB_URL.getValue(getController());
        if (url.endsWith("/") && path.startsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        url += path;
        if (withCredentials && username != null) {
            url += (url.contains("?") ? "&" : "?") + "Username="
                + java.net.URLEncoder.encode(username, java.nio.charset.StandardCharsets.UTF_8);
        }
        return url;
    }

    public String getLoginURLWithCredentials() {
        return getWebURL("/login", true);
    }
}
