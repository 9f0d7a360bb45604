/*
 * Serves the server side of SecurityService: logins, OTP and access tokens, account details
 * adapted to old client protocol versions, folder permission queries and changes, invitations and
 * ownership transfer. Persistent state lives in DAOs reached through getDAOProvider() and
 * ServerServices (accounts, groups, folder settings, invitations, tokens); the class itself holds
 * only listener lists and a lock object. Permission changes revoke and grant on Account objects,
 * store them, notify listeners and, when enabled, forward the change to federation. Mail and state
 * notifications run on the controller's IO provider, and on Windows servers permissions of
 * LDAP-imported users are mirrored into file system ACLs.
 */
package de.prinonor.powerfolder.server.folder;

import de.prinonor.powerfolder.server.account.ServerComponent;
import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Feature;
import de.prinonor.powerfolder.LDAPConfiguration;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.activity.InvitationListener;
import de.prinonor.powerfolder.activity.PermissionListener;
import de.prinonor.powerfolder.clientserver.FolderService;
import de.prinonor.powerfolder.clientserver.SecurityService;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.domain.FolderSettings;
import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.message.FolderList;
import de.prinonor.powerfolder.message.Invitation;
import de.prinonor.powerfolder.message.clientserver.AccountDetails;
import de.prinonor.powerfolder.message.clientserver.AccountStateChanged;
import de.prinonor.powerfolder.net.ConnectionHandler;
import de.prinonor.powerfolder.security.AccessMode;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.security.AuthenticationFailedException;
import de.prinonor.powerfolder.security.FolderAdminPermission;
import de.prinonor.powerfolder.security.FolderCreatePermission;
import de.prinonor.powerfolder.security.FolderOwnerPermission;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.security.FolderReadPermission;
import de.prinonor.powerfolder.security.FolderReadWritePermission;
import de.prinonor.powerfolder.security.Group;
import de.prinonor.powerfolder.security.Permission;
import de.prinonor.powerfolder.security.Token;
import de.prinonor.powerfolder.server.cluster.AccountStateNotifier;
import de.prinonor.powerfolder.server.cluster.ServerPlugin;
import de.prinonor.powerfolder.server.cluster.exception.MaxFoldersExceededException;
import de.prinonor.powerfolder.server.cache.FolderSettingsDAO;
import de.prinonor.powerfolder.server.folderstats.FolderStatisticsUpdater;
import de.prinonor.powerfolder.server.cache.ServerServices;
import de.prinonor.powerfolder.server.federation.AccountDiscovery;
import de.prinonor.powerfolder.server.federation.FederatedAccountService;
import de.prinonor.powerfolder.server.federation.FederationInvitationSync;
import de.prinonor.powerfolder.server.core.AccountDetailsFactory;
import de.prinonor.powerfolder.server.core.EmailTemplate;
import de.prinonor.powerfolder.server.core.MailSender;
import de.prinonor.powerfolder.server.accounts.AccountDAO;
import de.prinonor.powerfolder.server.account.ServerSecurityManager;
import de.prinonor.powerfolder.server.directory.LdapClient;
import de.prinonor.powerfolder.server.web.context.AccountContextBuilder;
import de.prinonor.powerfolder.server.web.security.SessionAuth;
import de.prinonor.powerfolder.server.web.base.WebUrls;
import de.prinonor.powerfolder.util.LoginUtil;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Translator;
import de.prinonor.powerfolder.util.Util;
import de.prinonor.powerfolder.util.VelocityTools;
import de.prinonor.powerfolder.util.os.OSUtil;

import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryFlag;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.UserPrincipal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.mail.internet.MimeMessage;
import javax.naming.NamingException;

import org.apache.velocity.VelocityContext;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A default implementation for a SecurityService.
 * 
 */
public class ServerSecurityService extends ServerComponent implements
    SecurityService
{
    /**
     * Listeners to invitation accept and decline actions.
     */
    private Collection<InvitationListener> invitationListeners;
    /**
     * Listeners told about permissions received, changed or removed by
     * setFolderPermissionInternal. Created lazily by addPermissionListener, so it stays null until
     * the first listener is added and every use checks for null.
     */
    private Collection<PermissionListener> permissionListeners;

    /**
     * Only passes the controller to ServerComponent; both listener collections start as null and
     * are created on first registration.
     */
    public ServerSecurityService(Controller controller) {
        super(controller);
    }
    /**
     * Monitor held by obtainOwnerPermission while it reads the folder's accounts and grants
     * ownership, so two concurrent calls on this instance cannot both see a folder without an
     * owner and both become owner.
     */
    private Object accountLock = new Object();

    /**
     * Succeeds only when the security manager returns a non-null account; an
     * AuthenticationFailedException becomes false instead of reaching the caller. The two
     * overloads below follow the same pattern for byte-array passwords and tokens.
     */
    @Override
    public boolean login(String username, char[] password) {
        try {
            return getSecurityManager().authenticate(username, password) != null;
        } catch (AuthenticationFailedException e) {
            return false;
        }
    }

    /**
     * Same as the char[] variant, but for a password given as bytes.
     */
    @Override
    public boolean login(String username, byte[] password) {
        try {
            return getSecurityManager().authenticate(username, password) != null;
        } catch (AuthenticationFailedException e) {
            return false;
        }
    }

    /**
     * Token login: true only when the token authenticates to a non-null result; a failed
     * authentication yields false.
     */
    @Override
    public boolean login(String token) {
        try {
            return getSecurityManager().authenticate(token) != null;
        } catch (AuthenticationFailedException e) {
            return false;
        }
    }

    @Override
    public void logout() {
        getSecurityManager().logout();
    }

    /**
     * @return true if the remotely connected user is logged in. for example on
     *         a client with user-/password-login logged in.
     */
    @Override
    public boolean isLoggedIn() {
        return ServerSecurityManager.isCurrentUserLoggedIn(getController());
    }

    /**
     * Every caller in this class builds details through here, so details reflect the Account after
     * any filtering done by getAccountDetails.
     */
    private AccountDetails toAccountDetails(Account account) {
        return AccountDetailsFactory.create(getController(), account);
    }

    /**
     * Returns the logged-in account's details, first removing folder permissions that older remote
     * clients cannot handle. Filtering runs only when the call comes from another connected node
     * whose peer reports an identity; local calls and calls without a call source get the account
     * unchanged. The revocations act on the Account object in hand before it is turned into
     * details.
     */
    @Override
    public AccountDetails getAccountDetails() {

        Account account = requiresLogin();

        Member callSource = getCallSource();

        // If client, turn off unsupported account permissions.
        if (callSource != null && !callSource.isMySelf()) {
            if (callSource.isConnected()) {

                ConnectionHandler peer = callSource.getPeer();
                if (peer != null) {
                    if (peer.getIdentity() != null) {

                        int protocolVersion = peer.getIdentity().getProtocolVersion();

                        // Protocol 113 and below: permissions on subfolders are revoked from the
                        // account and from each of its groups. Example: a client on version 112
                        // loses every FolderPermission whose folder reports isSubFolder().
                        if (protocolVersion <= 113) {

                            for (Permission p : account.getPermissions()) {
                                if (p instanceof FolderPermission) {
                                    FolderPermission folderPermission = (FolderPermission) p;
                                    if (folderPermission.getFolder().isSubFolder())
                                    {
                                        account.revoke(p);
                                    }
                                }
                            }
                            for (Group group : account.getGroups()) {
                                for (Permission p : group.getPermissions()) {
                                    if (p instanceof FolderPermission) {
                                        FolderPermission fp = (FolderPermission) p;
                                        if (fp.getFolder().isSubFolder())
                                        {
                                            group.revoke(p);
                                        }
                                    }
                                }
                            }

                        }
                        // Versions below 110 additionally lose permissions on folders the folder
                        // settings mark as suspended. A version 109 client passes both checks and
                        // loses subfolder and suspended-folder permissions; a version 111 client
                        // loses only subfolder ones.
                        if (protocolVersion < 110) {
                            for (Permission p : account.getPermissions()) {
                                if (p instanceof FolderPermission) {
                                    FolderInfo foInfo = ((FolderPermission) p).getFolder();
                                    if (getFolderSettingsDAO().isSuspended(foInfo))
                                    {
                                        account.revoke(p);
                                    }
                                }
                            }
                            for (Group group : account.getGroups()) {
                                for (Permission p : group.getPermissions()) {
                                    if (p instanceof FolderPermission) {
                                        FolderInfo foInfo = ((FolderPermission) p).getFolder();
                                        if (getFolderSettingsDAO().isSuspended(foInfo)) {
                                            group.revoke(p);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        AccountDetails details = toAccountDetails(account);
        return details;
    }

    /**
     * Creates a one-time password for the logged-in account, stores it through the account cache
     * and returns the secret; it returns null without storing when the account is not valid or
     * LoginUtil rejects the generated value.
     */
    @Override
    public String requestOTP() {
        Account account = requiresLogin();
        if (!account.isValid()) {
            logWarning("Unable to generate valid OTP for invalid account "
                + account);
            return null;
        }
        String secret = account.generateAndSetOTP();

        if (!LoginUtil.isOTPValid(secret)) {
            logWarning("Unable to generate valid OTP for "
                + account.getUsername());
            return null;
        }

        // The account is stored only after the secret passes the check, so a rejected secret is
        // never saved.
        getDAOProvider().getAccountCache().store(account);
        return secret;
    }

    /**
     * Issues an access token for the logged-in account and returns its secret, or null when tokens
     * are disabled, the account is invalid or generation fails. withNode binds the token to the
     * calling device's MemberInfo; requestWebDAVToken passes false, so its tokens carry no device.
     */
    private String generateToken(boolean withNode) {
        // The feature switch is checked before requiresLogin, so with tokens disabled the method
        // returns null even for callers that are not logged in.
        if (!ConfigurationServerEntry.SECURITY_TOKENS_ENABLED
            .getValueBoolean(getController()))
        {
            return null;
        }
        Account account = requiresLogin();
        if (!account.isValid()) {
            logWarning("Unable to generate token for invalid account "
                + account);
            return null;
        }
        // The caller kind picks the lifetime setting: no call source means a web or mobile
        // session, told apart by SessionAuth.isMobileRequest(); a call source is a connected
        // device, split into iOS and other clients. Android here means a mobile request without a
        // call source.
        Member callSource = getCallSource();
        boolean web = callSource == null
            && !SessionAuth.isMobileRequest();
        boolean android = callSource == null
            && SessionAuth.isMobileRequest();
        boolean client = callSource != null
            && !callSource.isIOS();
        boolean iOS = callSource != null
            && callSource.isIOS();
        // Web, desktop client and app tokens each have their own lifetime setting; iOS and Android
        // share the app setting. The final else uses the web setting.
        ConfigurationServerEntry cse;
        if (web) {
            cse = ConfigurationServerEntry.SECURITY_TOKENS_WEB_VALID_TIME_SECONDS;
        } else if (client) {
            cse = ConfigurationServerEntry.SECURITY_TOKENS_CLIENT_VALID_TIME_SECONDS;
        } else if (iOS || android) {
            cse = ConfigurationServerEntry.SECURITY_TOKENS_APPS_VALID_TIME_SECONDS;
        } else {
            cse = ConfigurationServerEntry.SECURITY_TOKENS_WEB_VALID_TIME_SECONDS;
        }
        int ttlSec = cse.getValueInt(getController());
        // A negative lifetime is treated as a broken configuration and aborts with a
        // SecurityException rather than returning null; zero passes this check.
        if (ttlSec < 0) {
            throw new de.prinonor.powerfolder.security.SecurityException(
                "Token based authentication configuration invalid");
        }
        MemberInfo me = null;
        if (withNode && callSource != null) {
            me = callSource.getInfo();
        }
        // The lifetime is converted to milliseconds in long arithmetic, e.g. 3600 seconds become
        // 3600000 ms, so large values such as 3000000 seconds do not overflow an int.
        Token token = Token.newAccessToken(ttlSec * 1000L, account
            .createInfo(), me);
        String secret = token.generateSecret();

        if (!token.isValid() || StringUtils.isBlank(secret)) {
            logWarning("Unable to generate valid token for "
                + account.getUsername());
            return null;
        }
        // The Android flag is set after the secret has been generated and validated, and before
        // the token is stored at the end of the method.
        if (android) {
            token.setAndroid();
        }
        // Tokens of server admins are logged at info level, others only at fine level; the
        // location shown is the device nick, or Android or Web for calls without a device.
        if (isInfo() && account.hasPermission(AdminPermission.INSTANCE)) {
            logInfo("Generated admin token for " + account.getUsername()
                + " @ "
                + (callSource != null ? callSource.getNick() : android ? "Android" : "Web")
                + ": " + token.getId() + ". Valid for " + ttlSec + "s.");
        } else if (isFine()) {
            logFine("Generated token for " + account.getUsername() + " @ "
                + (callSource != null ? callSource.getNick() : android ? "Android" : "Web")
                + ": " + token.getId() + ". Valid for " + ttlSec + "s.");
        }
        // The token is persisted through the server license store; the returned secret refers to
        // this stored token.
        getDAOProvider().getServerLicenseStore().store(token);

        return secret;
    }

    /**
     * Device-bound token: the calling node's MemberInfo, if any, is recorded in the token.
     */
    @Override
    public String requestToken() {
        return generateToken(true);
    }

    /* Should return multi-token for iOS nodes
     * - host app
     * - shell ex
     * - provider
     */
    @Override
    @Nullable
    public Map<String, String> requestTokensIOS() {
        // Issues three tokens for one iOS device: for the calling host app node, and for derived
        // shell extension and file provider node ids. Unlike generateToken, every failure after
        // the feature check throws a SecurityException instead of returning null, and the result
        // maps each node id to its secret.
        if (!ConfigurationServerEntry.SECURITY_TOKENS_ENABLED
            .getValueBoolean(getController()))
        {
            return null;
        }

        // The apps lifetime applies to all three tokens and is validated before login is required.
        int ttlSec = ConfigurationServerEntry.SECURITY_TOKENS_APPS_VALID_TIME_SECONDS
            .getValueInt(getController());
        if (ttlSec < 0) {
            throw new de.prinonor.powerfolder.security.SecurityException(
                "Token based authentication configuration invalid");
        }

        Account account = requiresLogin();
        if (!account.isValid()) {
            throw new de.prinonor.powerfolder.security.SecurityException(
                "Unable to generate token for invalid account " + account);
        }

        // A caller without a connected device cannot be an iOS node, so the request is refused.
        Member callSource = getCallSource();
        if (callSource == null) {
            throw new de.prinonor.powerfolder.security.SecurityException(
                "Unable get calling device");
        }

        Map<String, String> res = new HashMap<>();

        if (isFine()) {
            logFine("Requesting token for " + account.getUsername() + ", device: " + callSource);
        }

        // me is the calling node; its nick and network id are reused for the two derived nodes.
        MemberInfo me = callSource.getInfo();
        AccountInfo ai = account.createInfo();

        // 1. Host app
        if (!me.isIOSHostApp() && !me.isIOS()) {
            throw new de.prinonor.powerfolder.security.SecurityException(
                    "Invalid iOS node " + me.getId());
        }

        // The first token is bound to the calling node itself, which must report itself as an iOS
        // host app or as iOS.
        Token token = Token.newAccessToken(ttlSec * 1000L, ai, me);
        String secret = token.generateSecret();

        if (!token.isValid() || StringUtils.isBlank(secret)) {
            throw new de.prinonor.powerfolder.security.SecurityException(
                    "Unable to generate valid token for " + account.getUsername());
        }
        if (isInfo()) {
            logInfo("Generated host app token for "
                    + account.getUsername()
                    + " @ " + callSource.getNick()
                    + ": " + token.getId());
        }
        // Each token is stored as soon as it is valid, so a failure on a later token throws while
        // earlier tokens remain stored.
        getDAOProvider().getServerLicenseStore().store(token);
        res.put(me.getId(), secret);

        // Derived ids: a trailing _HA is removed and _SE appended, then _SE swapped for _FP.
        // Example: ABC_HA gives ABC_SE and ABC_FP; an id without the suffix, ABC, gives the same
        // two.
        String nick = me.getNick();
        String networkId = me.getNetworkId();
        String id = me.getId();
        // Cut "_HA"
        id = id.replaceAll("_HA$", "");

        // 2. Shell Ext
        id += "_SE";
        // The shell extension node shares nick and network id with the host app; only the id
        // differs.
        MemberInfo meShellExt = new MemberInfo(nick, id, networkId);
        token = Token.newAccessToken(ttlSec * 1000L, ai, meShellExt);
        secret = token.generateSecret();

        if (!token.isValid() || StringUtils.isBlank(secret)) {
            throw new de.prinonor.powerfolder.security.SecurityException(
                    "Unable to generate valid shell extensions token for " + account.getUsername());
        }
        if (isInfo()) {
            logInfo("Generated shell extension token for "
                    + account.getUsername()
                    + " @ " + meShellExt
                    + ": " + token.getId());
        }
        // The derived MemberInfo is stored together with its token, so the shell extension node is
        // also known to the member DAO.
        getDAOProvider().getMemberInfoDAO().store(meShellExt);
        getDAOProvider().getServerLicenseStore().store(token);
        res.put(meShellExt.getId(), secret);

        // 3. File provider
        id = id.replaceAll("_SE$", "_FP");
        // Same steps for the file provider node.
        MemberInfo meProvider = new MemberInfo(nick, id, networkId);
        token = Token.newAccessToken(ttlSec * 1000L, ai, meProvider);
        secret = token.generateSecret();

        if (!token.isValid() || StringUtils.isBlank(secret)) {
            throw new de.prinonor.powerfolder.security.SecurityException(
                    "Unable to generate valid file provider token for " + account.getUsername());
        }
        if (isInfo()) {
            logInfo("Generated file provider token for "
                    + account.getUsername()
                    + " @ " + meProvider
                    + ": " + token.getId());
        }
        getDAOProvider().getMemberInfoDAO().store(meProvider);
        getDAOProvider().getServerLicenseStore().store(token);
        res.put(meProvider.getId(), secret);

        // Holds three entries on success, keyed by the host app id, the _SE id and the _FP id.
        return res;
    }

    /**
     * Same as requestToken, but the token carries no device (withNode false).
     */
    @Override
    public String requestWebDAVToken() {
        return generateToken(false);
    }

    /**
     * Maps nodes resolved by getNode to their account info; unresolved nodes and servers are
     * skipped. No login check is made here.
     */
    @Override
    public Map<MemberInfo, AccountInfo> getAccountInfos(
        Collection<MemberInfo> nodes)
    {
        Reject.ifNull(nodes, "Nodes is null");
        if (nodes.isEmpty()) {
            // An immutable empty map, so callers must not add to the result in this case.
            return Collections.emptyMap();
        }
        // Don't allow more than 50 computers being fetched at once.
        Map<MemberInfo, AccountInfo> infos = new HashMap<>(nodes.size());
        // i counts only entries added and is incremented after each put, so the loop stops once
        // the 51st entry is in the map.
        int i = 0;
        for (MemberInfo memberInfo : nodes) {
            Member node = memberInfo.getNode(getController(), false);
            if (node != null && !node.isServer()) {
                infos.put(node.getInfo(), node.getAccountInfo());
                if (++i > 50) {
                    logWarning("Tried to get account infos for more than 50 computers from "
                        + getCallSource());
                    break;
                }
            }
        }
        return infos;
    }

    /**
     * Requires a logged-in caller and returns at most 25 matches from the member DAO.
     */
    @Override
    public Collection<MemberInfo> searchNodes(String searchString) {
        requiresLogin();
        return getDAOProvider().getMemberInfoDAO().searchMembers(searchString,
            25);
    }

    /**
     * No login or permission check here; any account's permission can be queried through the
     * security manager.
     */
    @Override
    public boolean hasPermission(AccountInfo accountInfo, Permission permission)
    {
        return getController().getSecurityManager().hasPermission(accountInfo,
            permission);
    }

    /**
     * The result is aligned by index with permissionBatch: result.get(k) answers
     * permissionBatch.get(k). Null or empty input gives an immutable empty list.
     */
    @Override
    public List<Boolean> hasPermissions(AccountInfo accountInfo,
        List<Permission> permissionBatch)
    {
        if (permissionBatch == null || permissionBatch.isEmpty()) {
            return Collections.emptyList();
        }
        List<Boolean> result = new ArrayList<>(permissionBatch.size());
        for (Permission permission : permissionBatch) {
            boolean has = getController().getSecurityManager().hasPermission(
                accountInfo, permission);
            result.add(has);
        }
        return result;
    }

    /**
     * Returns all accounts with permissions for the given folder.
     * 
     * @param foInfo
     *            the folder to return the permissions for
     * @return a map of accounts with their permission
     */
    @Override
    public Map<AccountInfo, FolderPermission> getFolderPermissions(
        FolderInfo foInfo)
    {
        // The caller needs read permission on the folder. Accounts come from findAllByFolder, and
        // each contributes its FolderPermission whose folder equals foInfo.
        requiresPermission(FolderPermission.read(foInfo));
        Collection<Account> permAccounts = getDAOProvider().getAccountCache()
            .findAllByFolder(foInfo);
        Map<AccountInfo, FolderPermission> accountPermMap = new HashMap<>(
            permAccounts.size());
        for (Account permAccount : permAccounts) {
            for (Permission p : permAccount.getPermissions()) {
                if (p instanceof FolderPermission) {
                    FolderPermission permission = (FolderPermission) p;
                    // If an account holds several permissions for the folder, the last one
                    // iterated overwrites the earlier map entry, so each account appears once.
                    if (permission.getFolder().equals(foInfo)) {
                        accountPermMap.put(permAccount.createInfo(), permission);
                    }
                }
            }
        }
        if (isFiner()) {
            logFiner("getFolderPermission(" + foInfo + "): " + accountPermMap);
        }
        return accountPermMap;
    }

    /**
     * Like getFolderPermissions, but groups are included; keys are AccountInfo objects for
     * accounts and the group's createInfo() result for groups, hence the Serializable key type.
     */
    @Override
    public Map<Serializable, FolderPermission> getAllFolderPermissions(
        FolderInfo foInfo)
    {
        requiresPermission(FolderPermission.read(foInfo));
        Collection<Account> permAccounts = getDAOProvider().getAccountCache()
            .findAllByFolder(foInfo);
        Collection<Group> permGroups = getDAOProvider().getGroupDAO()
            .findWithFolderPermission(foInfo);
        // Sized for one entry per account and per group.
        Map<Serializable, FolderPermission> permMap = new HashMap<>(
            permAccounts.size() + permGroups.size());
        for (Account permAccount : permAccounts) {
            for (Permission p : permAccount.getPermissions()) {
                if (p instanceof FolderPermission) {
                    FolderPermission permission = (FolderPermission) p;
                    if (permission.getFolder().equals(foInfo)) {
                        permMap.put(permAccount.createInfo(), permission);
                    }
                }
            }
        }
        // Groups are filtered the same way as accounts: permissions on other folders are skipped.
        for (Group permGroup : permGroups) {
            for (Permission p : permGroup.getPermissions()) {
                if (p instanceof FolderPermission) {
                    FolderPermission permission = (FolderPermission) p;
                    if (!permission.getFolder().equals(foInfo))
                    {
                        continue;
                    }
                    permMap.put(permGroup.createInfo(), permission);
                }
            }
        }
        return permMap;
    }

    /**
     * Reads the folder's default permission from its stored settings. With no settings, meta
     * folders get read/write and other folders get the value of freshly created default settings,
     * which are not saved here.
     */
    @Override
    public FolderPermission getDefaultPermission(FolderInfo foInfo) {
        Reject.ifNull(foInfo, "FolderInfo");

        FolderSettings folderSettings = findFolderSettings(foInfo);
        if (folderSettings == null) {
            // Logged with a stack trace at fine level, to show where a default permission was
            // asked for on a meta folder.
            if (foInfo.isMetaFolder()) {
                logFine(
                    "Check for default permission on meta folder: " + foInfo,
                    new RuntimeException(
                        "Check for default permission on meta folder: "
                            + foInfo));
                return FolderPermission.readWrite(foInfo);
            }

            folderSettings = FolderSettings.createDefaultSettings(foInfo,
                getController());
        }

        return folderSettings.getDefaultPermission();
    }

    /**
     * Sets the folder default permission; null is accepted. The caller needs folder admin
     * permission. Settings are saved and connected nodes notified only when something changed: new
     * settings, a different default, or an organization that no longer matches the folder owner's.
     * Synchronized on this instance, as is saveFolderSettings.
     */
    @Override
    public synchronized void setDefaultPermission(FolderInfo foInfo,
        FolderPermission permission)
    {
        Reject.ifNull(foInfo, "FolderInfo is null");

        // A non-null permission must refer to the same folder; otherwise Reject throws before any
        // permission check.
        if (permission != null) {
            Reject.ifFalse(foInfo.equals(permission.getFolder()),
                "Mismatch: Permission needs to be on same folder");
        }

        requiresPermission(FolderPermission.admin(foInfo));

        boolean change = false;
        FolderSettings settings = findFolderSettings(foInfo);
        if (settings == null) {
            settings = FolderSettings
                .createDefaultSettings(foInfo, getController());
            change = true;
        } else {
            change = !Util.equals(settings.getDefaultPermission(), permission);
        }

        // Folder settings follow the owner's organization: a differing organization OID is copied
        // over and also counts as a change, even if the default permission is equal.
        Account owner = ServerServices.getInstance(getController())
            .getAccountCache().findOwnerOfFolder(foInfo);
        if (owner != null) {
            if (!Util.equals(owner.getOrganizationOID(),
                settings.getOrganizationOID()))
            {
                settings.setOrganizationOID(owner.getOrganizationOID());
                change = true;
            }
        }

        // The requested permission is written only in the changed case; when nothing differs,
        // settings are neither saved nor broadcast.
        if (change) {
            settings.setDefaultPermission(permission);
            saveFolderSettings(settings);

            logInfo("Changed security settings: " + settings);
            notifyFolderSettingsChanged(settings);
        }
    }

    /**
     * The web permission comes from stored settings or from unsaved default settings; unlike
     * getDefaultPermission there is no meta-folder case.
     */
    @Override
    public FolderPermission getWebPermission(FolderInfo foInfo) {
        Reject.ifNull(foInfo, "FolderInfo");

        FolderSettings folderSettings = findFolderSettings(foInfo);
        if (folderSettings == null) {
            folderSettings = FolderSettings.createDefaultSettings(foInfo,
                getController());
        }

        return folderSettings.getWebPermission();
    }

    /**
     * Same change detection as setDefaultPermission, for the web (public access) permission. On a
     * change it also logs who enabled or disabled public access and triggers the public share
     * notification. Unlike setDefaultPermission, this method is not synchronized.
     */
    @Override
    public void setWebPermission(FolderInfo foInfo, FolderPermission permission)
    {
        Reject.ifNull(foInfo, "FolderInfo is null");

        if (permission != null) {
            Reject.ifFalse(foInfo.equals(permission.getFolder()),
                "Mismatch: Permission needs to be on same folder");
        }

        // The caller's account returned here is used only in the log lines below.
        Account account = requiresPermission(FolderPermission.admin(foInfo));

        boolean change = false;
        FolderSettings settings = findFolderSettings(foInfo);
        if (settings == null) {
            settings = FolderSettings
                .createDefaultSettings(foInfo, getController());
            change = true;
        } else {
            change = !Util.equals(settings.getWebPermission(), permission);
        }

        Account owner = ServerServices.getInstance(getController())
            .getAccountCache().findOwnerOfFolder(foInfo);
        if (owner != null) {
            if (!Util.equals(owner.getOrganizationOID(),
                settings.getOrganizationOID()))
            {
                settings.setOrganizationOID(owner.getOrganizationOID());
                change = true;
            }
        }

        if (change) {
            settings.setWebPermission(permission);
            saveFolderSettings(settings);

            // owner may be null when the folder has no owner; the string concatenation then prints
            // null.
            if (permission != null) {
                logInfo("Public access (" + permission.getMode() + ") enabled for "
                        + foInfo.getName() + " of " + owner + " changed by " + account);
            } else {
                logInfo("Public access disabled for "
                        + foInfo.getName() + " of " + owner + " changed by " + account);
            }
            logFine("Changed security settings: " + settings);
            notifyFolderSettingsChanged(settings);

            // Called for both enabling and disabling; sendPublicShareEmail returns early when
            // permission is null.
            sendPublicShareNotification(foInfo, permission);
        }
    }

    /**
     * Hands the admin mail to the IO provider so the caller does not wait for mail delivery;
     * nothing happens when the INTERNAL_USE feature is disabled.
     */
    private void sendPublicShareNotification(final FolderInfo foInfo,
        final FolderPermission permission)
    {
        if (Feature.INTERNAL_USE.isDisabled()) {
            return;
        }

        // Sending mail might block
        final Account account = getAccount();
        // The account is read before startIO, on the calling thread, and captured by the Runnable.
        getController().getIOProvider().startIO(new Runnable() {
            @Override
            public void run() {
                sendPublicShareEmail(account, foInfo, permission);
            }
        });
    }

    /**
     * Runs on the IO thread. Builds a plain-text message naming user, folder and web URL and sends
     * it to the configured admin address; nothing is sent for a null permission, that is, when
     * public access was disabled.
     */
    private void sendPublicShareEmail(Account account, FolderInfo foInfo,
        FolderPermission permission)
    {
        if (permission == null) {
            return;
        }
        String url = WebUrls.folderUrl(getController(), foInfo);

        final MailSender mailSender = MailSender.getInstance(getController());

        final String username = "User: " + account.getUsername();
        String msg = username + "\n" + "just publicly shared the following folder:";
        msg += "\nFolder: " + foInfo.getName();
        msg += "\nURL: " + url;
        msg += "\n";

        final String subject = "Publicly shared folder " + foInfo.getName()
            + " by " + account.getUsername();
        mailSender.sendEmail(mailSender.getAdminEmail(), subject, msg);
    }

    /**
     * Lets the logged-in account obtain a permission on a folder; the rules are in
     * obtainOwnerPermission.
     */
    @Override
    public FolderPermission obtainFolderPermission(FolderInfo foInfo) {
        Account account = requiresLogin();
        return obtainOwnerPermission(account, foInfo);
    }

    /**
     * Decides which permission an account receives on a folder it asks for. Server admins get null
     * and nothing is granted. Otherwise the account becomes owner if no other non-admin account
     * owns the folder, and else receives the folder's default permission. Each grant is stored in
     * the account cache and checked against the account's folder limit.
     */
    private FolderPermission obtainOwnerPermission(Account account,
        FolderInfo foInfo)
    {
        // Meta folders are rejected outright with a Reject exception.
        Reject.ifTrue(foInfo.isMetaFolder(),
            "Obtain folder permission not allowed for meta folders");

        if (account.hasPermission(AdminPermission.INSTANCE)) {
            // Much easier, no need to synchronize.
            return null;
        }

        // Synchronize on accountLock so only one owner permission is granted.
        synchronized (accountLock) {

            // The account is reloaded by OID inside the lock, so the checks below work on the
            // stored state rather than on the object passed in.
            Account loadedAccount = getDAOProvider().getAccountCache()
                .findByOID(account.getOID());
            Reject.ifNull(loadedAccount,
                String.format("%s: not found in database", account));

            account = loadedAccount;

            FolderOwnerPermission oPerm = FolderPermission.owner(foInfo);

            // Account already has owner permission
            if (account.hasPermission(oPerm)) {
                logFine(account + " already has " + oPerm);
                return oPerm;
            }

            // Account does not have owner permission, but do not allow owner
            // permission and no permission to create folder.
            if (ConfigurationEntry.SECURITY_PERMISSIONS_STRICT
                .getValueBoolean(getController())
                && !getSecurityManager().hasPermission(account,
                    FolderCreatePermission.INSTANCE))
            {
                // In strict mode an account without FolderCreatePermission may not become owner
                // and is refused before any grant.
                throw new de.prinonor.powerfolder.security.SecurityException(
                    "Permission denied to " + getAccount().getUsername() + ". "
                        + FolderCreatePermission.INSTANCE);
            }

            // Try to grant owner permission
            // Allow owner permission if no other owner present.
            Collection<Account> permAccounts = getDAOProvider()
                .getAccountCache().findAllByFolder(foInfo);
            // No account has any permission on the folder yet, so this account becomes owner.
            // Limit check: a null or negative maxFolders means no limit; with maxFolders 5 and 5
            // folders already, 5 >= 5 and MaxFoldersExceededException is thrown.
            if (permAccounts.isEmpty()) {
                // No account with permission. Grant owner permission.
                if (account.getMaxFolders() != null
                    && account.getMaxFolders() >= 0
                    && account.getFolders().size() >= account.getMaxFolders())
                {
                    throw new MaxFoldersExceededException(account);
                }
                account.grant(oPerm);
                getDAOProvider().getAccountCache().store(account);
                return oPerm;
            }

            // Not first folder owner, check with other folder owners.
            boolean otherOwnerPresent = false;
            // Admins and the account itself are skipped, so only ownership by another non-admin
            // account blocks the grant.
            for (Account otherAccount : permAccounts) {
                if (otherAccount.hasPermission(AdminPermission.INSTANCE)) {
                    continue;
                }
                if (otherAccount.getOID().equals(account.getOID())) {
                    continue;
                }
                if (otherAccount.hasPermission(oPerm)) {
                    logFine(account + ": Not grant ownership on " + foInfo
                        + ". Already has owner: " + otherAccount);
                    otherOwnerPresent = true;
                    break;
                }
            }

            // Grant owner permission if no other *accessible* owner found
            if (!otherOwnerPresent) {
                if (account.getMaxFolders() != null
                    && account.getMaxFolders() >= 0
                    && account.getFolders().size() >= account.getMaxFolders())
                {
                    throw new MaxFoldersExceededException(account);
                }
                account.grant(oPerm);
                getDAOProvider().getAccountCache().store(account);
                logFine(account + ": Granted ownership on " + foInfo);
                return oPerm;
            }

            // Someone else owns the folder: the account gets the folder's default permission,
            // subject to the same folder limit, or null when no default permission is set.
            FolderPermission permission = getDefaultPermission(foInfo);
            if (permission != null) {
                if (account.getMaxFolders() != null
                    && account.getMaxFolders() >= 0
                    && account.getFolders().size() >= account.getMaxFolders())
                {
                    throw new MaxFoldersExceededException(account);
                }
                account.grant(permission);
                getDAOProvider().getAccountCache().store(account);
                return permission;
            }
            return null;
        }
    }

    /**
     * Returns the permissions offered by all invitations addressed to the logged-in account, in
     * the DAO's order.
     */
    @Override
    public Collection<FolderPermission> getInvitations() {
        Collection<Invitation> invitations = ServerServices.getInstance(
            getController()).getServerSettingsDAO().findByAccount(
            requiresLogin());
        Collection<FolderPermission> permissions = new LinkedList<>();
        for (Invitation invitation : invitations) {
            permissions.add(invitation.getPermission());
        }
        return permissions;
    }

    /**
     * Maps each invitation recipient's account to the permission offered on the folder. Recipients
     * whose username has no account are skipped; if one account has several invitations, the last
     * one wins. No login check is made here.
     */
    @Override
    public Map<AccountInfo, FolderPermission> getInvitations(FolderInfo foInfo)
    {
        Map<AccountInfo, FolderPermission> map = new HashMap<>();
        AccountDAO accountDAO = ServerServices.getInstance(getController()).getAccountCache();
        Collection<Invitation> invitations = ServerServices.getInstance(
            getController()).getServerSettingsDAO().findByFolder(foInfo);
        for (Invitation invitation : invitations) {
            FolderPermission permission = invitation.getPermission();
            Account invited = accountDAO.findByUsername(invitation.getRecipient());
            if (invited == null) {
                logFine(invitation.getRecipient()
                    + ": Recipient for invitation to " + foInfo + " not found.");
                // Ignore unassigned invitations
                continue;
            }
            map.put(invited.createInfo(), permission);
        }
        return map;
    }

    /**
     * Normal acceptance, with federation sync (forced is false).
     */
    @Override
    public void acceptInvitation(Invitation invitation) {
        processInvitationAcceptance(invitation, false);
    }

    /**
     * Process an invitation acceptance.
     * 
     * @param invitation
     *            the invitation itself.
     * @param forced
     *            acceptance is forced, do not sync back with other servers.
     */
    public void processInvitationAcceptance(Invitation invitation,
        boolean forced)
    {
        // The invitation is reloaded by OID, so the stored copy, not the one sent by the caller,
        // decides folder, permission and recipient; a missing one is only logged, so a repeated
        // accept returns quietly.
        Reject.ifNull(invitation, "Invitation");

        Account account = requiresLogin();

        Invitation inv = getDAOProvider().getServerSettingsDAO().findById(
            invitation.getOID());
        if (inv == null) {
            logWarning(invitation.folder + ": Not found " + invitation
                + ": Maybe already accepted");
            return;
        }
        invitation = inv;

        // Sender and recipient usernames are lowercased and trimmed for the lookup. Unless forced,
        // only the recipient account may accept.
        Account invitor = getDAOProvider().getAccountCache().findByUsername(
            invitation.getSender().toLowerCase().trim());
        Account invitee = getDAOProvider().getAccountCache().findByUsername(
            invitation.getRecipient().toLowerCase().trim());
        if (!forced && !account.equals(invitee)) {
            throw new de.prinonor.powerfolder.security.SecurityException(
                "You cannot accept an invitation for another user");
        }

        FolderPermission permission = invitation.getPermission();
        // An OWNER invitation is a transfer of ownership. It is handled by
        // transferFolderOwnership, deleted and answered with an acceptance mail, and the method
        // returns before listeners, federation sync or server assignment.
        if (permission != null && permission.getMode() == AccessMode.OWNER) {
            transferFolderOwnership(invitee, invitation);
            getDAOProvider().getServerSettingsDAO().delete(invitation);
            sendInvitationResponse(invitation, true);
            return;
        }
        // Limited users are capped at the configured access mode: if that limited permission
        // neither implies nor equals the offered one, the limited permission is granted instead.
        if (permission != null && invitee.isLimitedUser()) {
            String limitedPermission = ConfigurationServerEntry.SECURITY_FOLDER_LIMITED_USER_PERMISSION
                .getValue(getController());
            FolderPermission limited = FolderPermission
                .get(invitation.folder, AccessMode.valueOf(limitedPermission));
            // Admin or implied
            if (!(limited.implies(permission) || limited.equals(permission))) {
                permission = limited;
            }
        }
        invitee.grant(permission);

        // Fall back to the sender name as given
        if (invitor == null) {
            // When the normalised lookup found no sender, the sender name is tried exactly as
            // stored; listeners are called only when a sender account exists.
            invitor = getDAOProvider().getAccountCache().findByUsername(
                invitation.getSender());
        }
        // notify listeners
        if (invitor != null && invitationListeners != null) {
            final Account finalInvitor = invitor;
            invitationListeners.forEach(l -> l.invitationAccept(finalInvitor, inv));
        }

        // Store the receiver
        getDAOProvider().getAccountCache().store(invitee);

        // delete invitation
        getDAOProvider().getServerSettingsDAO().delete(invitation);

        // The invitee is stored and the invitation deleted above, before any mail or federation
        // step. For invitations from a federated service server, that server is assigned to the
        // folder instead of mailing the sender.
        boolean assignServer = invitation.getServer() != null
            && invitation.getServer().isFederatedService();
        if (assignServer) {
            // Assign the federated server to the folder.
            new FolderStatisticsUpdater(getController()).assignServer(
                invitation.getPermission().getFolder(), invitation.getServer());
        } else {
            sendInvitationResponse(invitation, true);
        }
        // Try notifying others over federated servers.
        if (!forced
            && ConfigurationEntry.SERVER_FEDERATION_ENABLED
                .getValueBoolean(getController())
            && ConfigurationEntry.SERVER_FEDERATED_SHARING
                .getValueBoolean(getController()))
        {
            // Skipped when forced; otherwise the acceptance is synced only when both federation
            // settings are on.
            new FederationInvitationSync(getController())
                .syncInvitation(invitation);
        }

        logInfo(invitee + " accepted invitation to "
            + invitation.getPermission().getFolder() + ' ' + "with "
            + invitation.getPermission().getMode());
    }

    /**
     * Normal decline, with federation removal (forced is false).
     */
    @Override
    public void declineInvitation(Invitation invitation) {
        processInvitationDecline(invitation, false);
    }

    /**
     * Process an invitation decline.
     * 
     * @param invitation
     *            the invitation itself.
     * @param forced
     *            decline is forced, do not sync back with other servers.
     */
    public void processInvitationDecline(Invitation invitation, boolean forced)
    {
        // Follows processInvitationAcceptance without granting anything: reload by OID, recipient
        // check, listener call, deletion, a reply mail for non-federated invitations and
        // federation removal. Afterwards the invitee's account state is broadcast through
        // AccountStateNotifier.
        Reject.ifNull(invitation, "Invitation");

        Account account = requiresLogin();

        Invitation inv = getDAOProvider().getServerSettingsDAO().findById(
            invitation.getOID());
        if (inv == null) {
            logWarning(invitation.folder + ": Not found " + invitation
                + ": Maybe already declined");
            return;
        }
        invitation = inv;

        Account invitee = getDAOProvider().getAccountCache().findByUsername(
            invitation.getRecipient().toLowerCase().trim());
        // Unless forced, only the recipient account may decline; the error message text is shared
        // with the accept path.
        if (!forced && !account.equals(invitee)) {
            throw new de.prinonor.powerfolder.security.SecurityException(
                "You cannot accept an invitation for another user");
        }

        Account invitor = getDAOProvider().getAccountCache().findByUsername(
            invitation.getSender());
        if (invitor == null) {
            invitor = getDAOProvider().getAccountCache().findByUsername(
                invitation.getSender());
        }

        // notify listeners
        if (invitor != null && invitationListeners != null) {
            final Account finalInvitor = invitor;
            invitationListeners.forEach(l -> l.invitationDecline(finalInvitor, inv));
        }

        // delete invitation
        getDAOProvider().getServerSettingsDAO().delete(invitation);

        boolean assignServer = invitation.getServer() != null
            && invitation.getServer().isFederatedService();
        if (!assignServer) {
            sendInvitationResponse(invitation, false);
        }
        // Try notifying others over federated servers.
        if (!forced
            && ConfigurationEntry.SERVER_FEDERATION_ENABLED
                .getValueBoolean(getController())
            && ConfigurationEntry.SERVER_FEDERATED_SHARING
                .getValueBoolean(getController()))
        {
            new FederationInvitationSync(getController())
                .removeInvitation(invitation);
        }

        logInfo(invitee + " DECLINED invitation to "
            + invitation.getPermission().getFolder() + ' ' + "with "
            + invitation.getPermission().getMode());

        // Notify the invitee's account state change.
        AccountStateNotifier asn = new AccountStateNotifier(getController());
        asn.notifyAccounts(invitee);

    }

    /**
     * Makes newOwner the sole owner of the invitation's folder. The sender must exist and be a
     * server admin or the current owner; the new owner must not be an admin and must have non-zero
     * storage. Previous owners are downgraded by revokeOtherOwners, the new owner's other
     * permissions on the folder are dropped, then ownership is granted and stored.
     */
    private void transferFolderOwnership(Account newOwner, Invitation invitation)
    {
        Account invitor = getDAOProvider().getAccountCache().findByUsername(
            invitation.getSender());
        FolderInfo foInfo = invitation.getPermission().getFolder();

        Reject.ifNull(invitor, "The invitor was not found.");
        Reject.ifTrue(newOwner.hasPermission(AdminPermission.INSTANCE),
            "Unable to set admin-account " + newOwner.getUsername()
                + " as owner of folder " + foInfo.getName());
        Reject.ifTrue(newOwner.getOSSubscription().getStorageSize() == 0,
            "Unable to change owner. Target account "
                + newOwner.getUsername() + " has 0 GB space (no quota).");

        // Checked before any change: with FOLDER_OWNERSHIP_CHANGEABLE off, the transfer is refused
        // unless the new owner already holds owner permission.
        boolean isTargetCurrentOwner = newOwner.hasOwnerPermission(foInfo);
        if (!ConfigurationEntry.FOLDER_OWNERSHIP_CHANGEABLE
            .getValueBoolean(getController()))
        {
            if (!isTargetCurrentOwner) {
                throw new de.prinonor.powerfolder.security.SecurityException(
                    "Not allowed to change owner on this server.");
            }
        }

        boolean invitorIsAdmin = invitor.hasPermission(AdminPermission.INSTANCE);

        boolean isCurrentOwner = invitor.hasOwnerPermission(foInfo);
        if (!invitorIsAdmin && !isCurrentOwner) {
            throw new de.prinonor.powerfolder.security.SecurityException(
                "Only a server admin or the previous owner of a folder can invite a new owner");
        }

        // Remove previous owners
        Account lastOwner = revokeOtherOwners(foInfo, newOwner);

        // Remove prev permissions on folder (including owner permission)
        newOwner.revokeAllFolderPermission(foInfo);

        // Finally grant owner perm
        newOwner.grant(FolderPermission.owner(foInfo));
        // Only the new owner is stored here; revokeOtherOwners stores each downgraded account
        // itself.
        getDAOProvider().getAccountCache().store(newOwner);

        logInfo(foInfo
            + ": New owner is now "
            + newOwner
            + (lastOwner != null
                ? ". Last owner was " + lastOwner
                : ""));
    }

    /**
     * Sends an invitation response mail to the sender.
     */
    private void sendInvitationResponse(Invitation invitation, boolean accepted)
    {
        // Looks up both accounts and hands the mail to the IO provider. Without a sender account
        // nothing is sent; the recipient account may be null and is then left out of the mail
        // context.
        Reject.ifNull(invitation, "Invitation is null");

        Account invitor = getDAOProvider().getAccountCache().findByUsername(
            invitation.getSender());
        if (invitor == null) {
            logWarning("Could not send invitation response to "
                + invitation.getSender()
                + " no account found with this name or email");
            return;
        }

        Account recipient = getDAOProvider().getAccountCache().findByUsername(
            invitation.getRecipient());

        InvitationResponseMailer mailWorker = new InvitationResponseMailer(
            invitation, invitor, recipient, accepted);
        getController().getIOProvider().startIO(
            () -> mailWorker.sendResponse());
    }

    /**
     * Holds the data for one response mail so it can be rendered and sent later on an IO thread;
     * as an inner class it uses the outer service's controller and logging.
     */
    private class InvitationResponseMailer {
        private final Invitation invitation;
        private final Account invitor;
        private final Account recipient;
        private final boolean accepted;

        public InvitationResponseMailer(Invitation invitation, Account invitor,
            Account recipient, boolean accepted)
        {
            this.invitation = invitation;
            this.invitor = invitor;
            this.recipient = recipient;
            this.accepted = accepted;
        }

        /**
         * Builds a Velocity context with the sender's account data, a translator for the sender's
         * language, folder, permission and status, renders the invitation response template and
         * mails it to the sender's address. The translated salutation also serves as the mail
         * subject.
         */
        public void sendResponse() {
            MailSender mailSender = MailSender.getInstance(getController());

            final VelocityContext context = new VelocityContext();
            new AccountContextBuilder(getController()).populate(context, invitor);

            // translator
            Translator translator = Translator.findOrCreate(null, ServerServices
                .getInstance(getController()).getServerFolder().createWebInterfaceClassLoader(),
                invitor);
            context.put("language", invitor.getLanguage());
            context.put("t", translator);
            String invitationResponseSubject = translator
                .get("mail.invitation_response.salutation");
            context.put("invitationResponseSubject",
                invitationResponseSubject);

            // Folder / permission
            context.put("folderName", invitation.getPermission().getFolder()
                .getLocalizedName());
            context.put("permission", translator.get(invitation.getPermission()
                .getMode().getTranslationKey()));
            context.put("inviteeUsername", invitation.getRecipient());

            // Sender. Fall back to the user name if no display name is set.
            if (invitor.getDisplayName() == null) {
                // The display name is preferred for invitorUsername; the username is used when no
                // display name is set.
                context.put("invitorUsername", invitor.getUsername());
            } else {
                context.put("invitorUsername", invitor.getDisplayName());
            }

            // Display name and username are escaped with escapeXSite before they reach the
            // template; the account object itself is passed unescaped.
            context.put("senderAccount", invitor);
            context.put("senderName",
                VelocityTools.escapeXSite(invitor.getDisplayName()));
            context.put("senderUsername",
                VelocityTools.escapeXSite(invitor.getUsername()));

            // If the recipient account is already known, add it to the context
            if (recipient != null) {
                // Set only when the recipient has an account, so the template must cope with these
                // keys missing.
                context.put("recipientAccount", recipient);
                context.put("recipientName",
                    VelocityTools.escapeXSite(recipient.getDisplayName()));
                context.put("recipientUsername",
                    VelocityTools.escapeXSite(recipient.getUsername()));
            }

            // Status (translated text)
            String status = accepted
                ? translator.get("mail.invitation_response.accepted")
                : translator.get("mail.invitation_response.declined");
            context.put("status", status);

            // Render template
            String body = EmailTemplate.INVITATION_RESPONSE.render(
                getController(), context, invitor);

            // e-mail address of the invitor
            String toEmailAddress = mailSender.getAccountEmail(invitor);
            // Without an email address for the sender, the rendered mail is dropped after a
            // warning.
            if (StringUtils.isBlank(toEmailAddress)) {
                logWarning("Unable to send invitation reply to " + invitor
                    + ". No email address found");
                return;
            }

            MimeMessage msg = mailSender.createMessage(toEmailAddress,
                invitationResponseSubject, body);
            // A failure to set the sender address or save the message is logged, and sending is
            // still attempted below.
            try {
                msg.setFrom(mailSender.getDefaultFromAddress());
                msg.saveChanges();
            } catch (Exception e) {
                logWarning(
                    "Failed to send email to " + toEmailAddress + ". " + e, e);
            }
            // The boolean from sendMessage only selects the log line; no error reaches the caller.
            if (mailSender.sendMessage(msg)) {
                logFine("Invitation to "
                    + invitation.getPermission().getFolder().getLocalizedName()
                    + " sent to " + toEmailAddress);
            } else {
                logWarning("Failed to send email to " + toEmailAddress);
            }
        }
    }

    /**
     * Public entry point: permission changes are passed to listeners and federation
     * (skipFederation false).
     */
    @Override
    public void setFolderPermission(AccountInfo accountInfo,
        FolderInfo foInfo, FolderPermission permission)
    {
        setFolderPermissionInternal(accountInfo, foInfo, permission, false);
    }

    /**
     * Sets the one permission an account holds on a folder; null removes access. The caller needs
     * folder admin. Order: cap limited users, refuse ADMIN for federated accounts, handle
     * ownership, revoke all folder permissions and grant the new one, notify listeners, mirror to
     * Windows ACLs, store, then sync with federation. skipFederation suppresses listeners and the
     * outgoing change, not the member sync.
     */
    public void setFolderPermissionInternal(AccountInfo accountInfo,
        FolderInfo foInfo,
        FolderPermission permission, boolean skipFederation)
    {
        Reject.ifNull(accountInfo, "AccountInfo");
        Reject.ifNull(foInfo, "FolderInfo is null");

        if (permission != null) {
            Reject.ifFalse(foInfo.equals(permission.getFolder()),
                "Mismatch: Permission needs to be on same folder");
        }

        Account callerAccount = requiresPermission(FolderPermission
            .admin(foInfo));
        Account account = getDAOProvider().getAccountCache().findByOID(
            accountInfo.getOID());
        Reject.ifNull(account, "Target Account not found");

        // Read before any change: an account that owns the folder can only be given OWNER again;
        // any other request, including null, is refused further down.
        boolean highestPermissionIsOwner = account.hasOwnerPermission(foInfo);
        boolean limitedPermission = false;
        boolean isOwnerPermission = false;

        // For limited users the configured mode replaces a request it neither implies nor equals.
        // isOwnerPermission remembers that ownership was asked for, and limitedPermission makes
        // the method throw at the end, after the capped permission has been stored.
        if (account.isLimitedUser() && permission != null) {
            // Ignore hierarchy in theses cases
            FolderPermission limited = FolderPermission.get(foInfo, AccessMode
                .valueOf(ConfigurationServerEntry.SECURITY_FOLDER_LIMITED_USER_PERMISSION
                    .getValue(getController())));
            if (!(limited.implies(permission) || limited.equals(permission))) {
                isOwnerPermission = permission.getMode() == AccessMode.OWNER;
                permission = limited;
                limitedPermission = true;
            }
        }
        // Accounts belonging to a federated service server cannot receive ADMIN; this runs after
        // the limited cap, so a capped request is tested in its capped form.
        if (account.getServer() != null
            && account.getServer().isFederatedService())
        {
            if (permission instanceof FolderAdminPermission) {
                throw new IllegalArgumentException("Setting unsupported permission: ADMIN to federated account "
                    + account.getUsername()
                    + " on "
                    + permission.getFolder().getName());
            }
        }
        Account lastOwner = null;

        // Ownership checks: the target must not be a server admin and needs non-zero storage;
        // configuration may forbid changing owners unless the target already owns the folder.
        if (permission != null && permission.getMode() == AccessMode.OWNER) {
            Reject.ifTrue(account.hasPermission(AdminPermission.INSTANCE),
                "Unable to set admin-account " + account.getUsername()
                    + " as owner of folder " + foInfo.getName());

            Reject.ifTrue(account.getOSSubscription().getStorageSize() == 0,
                "Unable to change owner. Target account "
                    + account.getUsername() + " has 0 GB space (no quota).");

            if (!ConfigurationEntry.FOLDER_OWNERSHIP_CHANGEABLE
                .getValueBoolean(getController()))
            {
                if (!highestPermissionIsOwner) {
                    throw new de.prinonor.powerfolder.security.SecurityException(
                        "Not allowed to change owner on this server.");
                }
            }

            // Callers who are neither server admins nor admins of their own organization cannot
            // move ownership directly: they must own the folder, and an ownership invitation is
            // sent instead. The method returns here, leaving the target's current permission
            // untouched.
            if (!callerAccount.hasPermission(AdminPermission.INSTANCE)
                && !callerAccount.isAdminOfOwnOrganization())
            {
                requiresPermission(FolderPermission.owner(foInfo));
                StatusCode statusCode = requestOwnershipTransfer(
                    callerAccount, account, foInfo);
                logFine("Changing owner of Folder %s from %s to %s: %d",
                    foInfo.getId(), callerAccount.getUsername(),
                    account.getUsername(), statusCode.getCode());
                return;
            }
            // Direct transfer: other owners are downgraded, and the last one is kept for the log
            // message.
            lastOwner = revokeOtherOwners(foInfo, account);
        } else if (highestPermissionIsOwner) {
            // Do not allow to change owner to non-owner
            throw new de.prinonor.powerfolder.security.SecurityException(
                "Unable to remove owner " + account.getUsername());
        }

        // Before perm is removed
        FolderPermission prevFolderPermission = account
            .getPermissionFor(foInfo);

        // Remove prev permissions on folder (including owner permission)
        account.revokeAllFolderPermission(foInfo);

        // Finally grant requested perm
        boolean permissionChanged = permission != null;
        // prevFolderPermission, read before revoking, and permissionChanged decide the listener
        // event: removed when access goes away, received when there was none before, changed
        // otherwise. permissionChanged only means a non-null permission was requested, not that it
        // differs from the previous one.
        if (permissionChanged) {
            // When folder admin permissions are hidden by configuration, an ADMIN request is not
            // granted, so the account ends up with no permission on the folder; an owner request
            // from a limited user that was capped to ADMIN is reported with the quota message.
            if (permission.getMode() == AccessMode.ADMIN
                && !ConfigurationEntry.SECURITY_PERMISSIONS_SHOW_FOLDER_ADMIN
                    .getValueBoolean(getController()))
            {
                // Technically just ignore here. Merely log
                logWarning("User '" + account.getUsername()
                    + "' tried to set FolderAdminPermission"
                    + " to " + " Folder '" + permission.getFolder().getName()
                    + "' although it is disabled to set FolderAdminPermission");
                if (limitedPermission && isOwnerPermission) {
                    throw new de.prinonor.powerfolder.security.SecurityException(
                        "Cannot pass ownership to '"
                            + account.getDisplayName()
                            + "'. User does not have enough quota.");
                }
            } else {
                account.grant(permission);
            }
        }

        // Listeners are skipped when skipFederation is set.
        if (permissionListeners != null && !skipFederation) {
            Account finalCallerAccount = callerAccount;
            if (prevFolderPermission != null && !permissionChanged) {

                permissionListeners.forEach(l -> l.permissionRemoved(finalCallerAccount, account, prevFolderPermission));
            }
            if (prevFolderPermission == null && permissionChanged) {
                final FolderPermission finalPermission = permission;
                permissionListeners.forEach(l -> l.permissionReceived(finalCallerAccount, account, finalPermission));
            }
            if (prevFolderPermission != null && permissionChanged) {
                final FolderPermission finalPermission = permission;
                permissionListeners.forEach(l -> l.permissionChanged(finalCallerAccount, account, finalPermission));
            }
        }
        // File system ACLs are mirrored only on Windows and only when this node is a server;
        // permission may be null here, which removes the user's ACL entries.
        if (OSUtil.isWindowsSystem() && getMySelf().isServer()) {
            applyFolderAcl(foInfo, permission, account);
        }

        // The account is stored even when the limited-user exception below is thrown.
        getDAOProvider().getAccountCache().store(account);

        if (permission instanceof FolderOwnerPermission) {
            logInfo(foInfo
                + ": New owner is now "
                + account
                + (lastOwner != null
                    ? ". Last owner was " + lastOwner
                    : ""));
        }
        // Reports that the request was capped; the capped permission is already granted and stored
        // at this point.
        if (limitedPermission) {
            throw new de.prinonor.powerfolder.security.SecurityException(
                "Highest permission for " + account.getUsername() + " is "
                    + permission.getMode());
        }
        // With both federation settings on, the change is sent as an access mode name (NO_ACCESS
        // for null) unless skipFederation is set, and the federated accounts of all folder members
        // are synced in either case.
        if (ConfigurationEntry.SERVER_FEDERATION_ENABLED
            .getValueBoolean(getController())
            && ConfigurationEntry.SERVER_FEDERATED_SHARING
                .getValueBoolean(getController()))
        {
            if (!skipFederation) {
                String accessMode = permission != null
                    ? permission.getMode().name()
                    : AccessMode.NO_ACCESS.name();
                new FederatedAccountService(getController())
                    .sendPermissionChange(account, foInfo, accessMode);
            }
            Collection<Account> folderMembers = getDAOProvider()
                .getAccountCache().findAllByFolder(foInfo);
            new FederatedAccountService(getController())
                .syncFederatedAccounts(folderMembers);
        }
    }

    /**
     * Offers folder ownership to another account by sending an OWNER invitation. Returns OK
     * without action when sender and target are the same or an invitation for that folder and
     * address already exists. Returns PRECONDITION_FAILED when the target has zero storage or less
     * than the folder's total size; example: total size 10000 and storage 5000 fail. When the
     * folder is not hosted here, the size check is skipped with a warning.
     */
    private StatusCode requestOwnershipTransfer(@NotNull Account sender,
        @NotNull Account newOwnerAccount, @NotNull FolderInfo foInfo)
    {
        if (sender.equals(newOwnerAccount)) {
            return StatusCode.OK;
        }
        String recipientAddress = newOwnerAccount.getUsername();
        // Shibboleth accounts are addressed by their first email, if they have one, and others by
        // username; the same address is used for the duplicate check and as the recipient.
        if (newOwnerAccount.authByShibboleth()
            && !newOwnerAccount.getEmails().isEmpty())
        {
            recipientAddress = newOwnerAccount.getEmails().get(0);
        }
        if (getDAOProvider().getServerSettingsDAO()
            .existsFor(foInfo, recipientAddress))
        {
            return StatusCode.OK;
        }

        long osSize = newOwnerAccount.getOSSubscription().getStorageSize();
        if (osSize == 0) {
            return StatusCode.PRECONDITION_FAILED;
        }

        Folder folder = foInfo.getFolder(getController());
        if (folder != null && osSize < folder.getStatistic().getTotalSize()) {
            return StatusCode.PRECONDITION_FAILED;
        }
        if (folder == null) {
            logWarning("Unable to check quota while passing ownership to "
                + newOwnerAccount.getUsername() + ". Folder not hosted here");
        }

        Invitation invitation = new Invitation(FolderPermission.get(foInfo,
            AccessMode.OWNER));
        invitation.setSenderDevice(getController().getMySelf().getInfo());
        invitation.setSender(sender.getUsername());
        invitation.setRecipient(recipientAddress);

        getService(FolderService.class).sendInvitation(invitation, true);

        return StatusCode.OK;
    }

    /**
     * Mirrors a folder permission into the folder's file system ACL for an LDAP-imported account.
     * Does nothing unless ACL import is enabled and the account has an LDAP DN; a failing or empty
     * principal lookup throws a SecurityException. A null permission removes the user's entries;
     * otherwise an allow entry is added.
     */
    private void applyFolderAcl(FolderInfo foInfo,
        FolderPermission permission, Account theAccount)
    {
        if (!ConfigurationServerEntry.ACL_IMPORT_ENABLED
            .getValueBoolean(getController()))
        {
            return;
        }
        if (StringUtils.isBlank(theAccount.getLdapDN())) {
            logFine(theAccount
                + " was not imported via LDAP -> not changing ACL");
            return;
        }

        // The folder's local base directory is the ACL target, so the folder is looked up on this
        // node.
        Folder f = foInfo.getFolder(getController());
        Path path = f.getLocalBase();
        UserPrincipal ldapUser;

        try {
            ldapUser = lookupLdapPrincipal(path, theAccount);
        } catch (IOException e) {
            throw new de.prinonor.powerfolder.security.SecurityException(
                "Could not retrieve user name. " + e.getMessage());
        }

        if (ldapUser == null) {
            throw new de.prinonor.powerfolder.security.SecurityException(
                "The LDAP/AD connection could not be established.");
        }

        if (permission == null) {
            removeAclEntry(ldapUser, path);
            return;
        }

        grantAclEntry(permission, ldapUser, path);
    }

    /**
     * Maps permission classes to ACL sets: read to readPermissions, read/write and folder admin to
     * writePermissions, owner to ownerPermissions plus setting the directory owner. The entry
     * allows access and is inherited by subdirectories and files.
     */
    private void grantAclEntry(FolderPermission permission,
        UserPrincipal ldapUser, Path path)
    {
        Set<AclEntryPermission> aclPermissions = null;
        boolean setOwner = false;
        if (permission instanceof FolderReadPermission) {
            aclPermissions = readPermissions();
        } else if (permission instanceof FolderReadWritePermission
            || permission instanceof FolderAdminPermission)
        {
            aclPermissions = writePermissions();
        } else if (permission instanceof FolderOwnerPermission) {
            aclPermissions = ownerPermissions();
            setOwner = true;
        }

        AclFileAttributeView view = Files.getFileAttributeView(path,
            AclFileAttributeView.class);
        // A null view means the file system has no ACL support; the user sees a generic message
        // while details go to the log.
        if (view == null) {
            logWarning(
                "Could not set ACLs. The file system does not support ACLs.");
            throw new de.prinonor.powerfolder.security.SecurityException(
                "Could not change the permission. Please contact your administrator.");
        }

        List<AclEntry> acl = null;
        try {
            acl = view.getAcl();

            AclEntry aclEntry = AclEntry.newBuilder()
                .setFlags(AclEntryFlag.DIRECTORY_INHERIT,
                    AclEntryFlag.FILE_INHERIT)
                .setType(AclEntryType.ALLOW).setPermissions(aclPermissions)
                .setPrincipal(ldapUser).build();

            // The new entry is placed directly before the first existing entry of the same
            // principal, and the break ends the loop right after that insertion.
            int i = 0;
            for (AclEntry entry : acl) {
                if (entry.principal().equals(ldapUser)) {
                    acl.add(i, aclEntry);
                    break;
                }
                i++;
            }

        } catch (IOException e) {
            logWarning(
                "Could not retrieve the current ACLs while trying to set new ACLs. "
                    + e);
            throw new de.prinonor.powerfolder.security.SecurityException(
                "Could not change the permission. Please contact your administrator.");
        }

        // The whole ACL list is written back in one call.
        try {
            view.setAcl(acl);
        } catch (IOException e) {
            logWarning(
                "Could not set new ACLs while trying to set new ACLs. " + e);
            throw new de.prinonor.powerfolder.security.SecurityException(
                "Could not change the permission. Please contact your administrator.");
        }

        // Owner permission additionally makes the LDAP user the owner of the folder directory,
        // after the ACL has been written.
        if (setOwner) {
            try {
                view.setOwner(ldapUser);
            } catch (IOException e) {
                logWarning(
                    "Could not set new owner while trying to set new ACLs. "
                        + e);
                throw new de.prinonor.powerfolder.security.SecurityException(
                    "Could not set the new owner. Please contact your administrator.");
            }
        }
    }

    /**
     * Rewrites the ACL without any entry for the given principal, whatever its type or
     * permissions; the other principals' entries keep their order.
     */
    private void removeAclEntry(UserPrincipal ldapUser, Path path) {
        AclFileAttributeView view;
        view = Files.getFileAttributeView(path, AclFileAttributeView.class);
        if (view == null) {
            logWarning(
                "Could not remove ACLs. The file system does not support ACLs.");
            throw new de.prinonor.powerfolder.security.SecurityException(
                "Could not change the permission. Please contact your administrator.");
        }

        List<AclEntry> acl = null;
        List<AclEntry> newAcl = null;
        try {
            acl = view.getAcl();

            newAcl = new ArrayList<>(acl.size() - 1);
            for (AclEntry entry : acl) {
                if (entry.principal().equals(ldapUser))
                    continue;
                newAcl.add(entry);
            }

        } catch (IOException e) {
            logWarning(
                "Could not retrieve the current ACLs while trying to remove ACLs. "
                    + e);
            throw new de.prinonor.powerfolder.security.SecurityException(
                "Could not change the permission. Please contact your administrator.");
        }

        try {
            view.setAcl(newAcl);
        } catch (IOException e) {
            logWarning(
                "Could not set new ACLs while trying to remove ACLs. " + e);
            throw new de.prinonor.powerfolder.security.SecurityException(
                "Could not change the permission. Please contact your administrator.");
        }
    }

    /**
     * Resolves the account's Windows user through LDAP: each configured LDAP server is searched
     * for the entry with the account's distinguished name, and its sAMAccountName is read. The
     * first non-blank result wins; search errors are logged at fine level and the next
     * configuration is tried. Returns null when no name was found, otherwise the principal from
     * the file system's lookup service, which throws an IOException for unknown names.
     */
    private UserPrincipal lookupLdapPrincipal(Path path,
        Account account) throws IOException
    {
        String accountName = null;
        for (LDAPConfiguration cfg : ServerPlugin
            .findInstance(getController()).getLdapConfigurations())
        {
            try {
                accountName = (String) LdapClient.search(cfg.getServerURL(),
                    cfg.getSearchUsername(), Util.toString(LoginUtil
                        .deobfuscate(cfg.getPasswordObf())),
                    cfg.getSearchBase(), "(distinguishedName="
                        + account.getLdapDN() + ")",
                    "sAMAccountName");
            } catch (IllegalStateException | NamingException e) {
                logFine("Retrieving account name failed. " + e);
            }
            if (StringUtils.isNotBlank(accountName)) {
                break;
            }
        }
        if (accountName == null) {
            return null;
        }

        return path.getFileSystem().getUserPrincipalLookupService()
            .lookupPrincipalByName(accountName);
    }

    /**
     * Six read-side rights; each call returns a new mutable set, which the two methods below
     * extend.
     */
    private static Set<AclEntryPermission> readPermissions() {
        Set<AclEntryPermission> aclPermissions = new HashSet<>();
        aclPermissions.add(AclEntryPermission.EXECUTE);
        aclPermissions.add(AclEntryPermission.READ_ACL);
        aclPermissions.add(AclEntryPermission.READ_ATTRIBUTES);
        aclPermissions.add(AclEntryPermission.READ_DATA);
        aclPermissions.add(AclEntryPermission.READ_NAMED_ATTRS);
        aclPermissions.add(AclEntryPermission.SYNCHRONIZE);
        return aclPermissions;
    }

    /**
     * The read set plus five write rights, eleven in total.
     */
    private static Set<AclEntryPermission> writePermissions() {
        Set<AclEntryPermission> aclPermissions = readPermissions();
        aclPermissions.add(AclEntryPermission.APPEND_DATA);
        aclPermissions.add(AclEntryPermission.DELETE);
        aclPermissions.add(AclEntryPermission.WRITE_ATTRIBUTES);
        aclPermissions.add(AclEntryPermission.WRITE_DATA);
        aclPermissions.add(AclEntryPermission.WRITE_NAMED_ATTRS);
        return aclPermissions;
    }

    /**
     * The write set plus deleting children and changing owner and ACL, fourteen rights in total.
     */
    private static Set<AclEntryPermission> ownerPermissions() {
        Set<AclEntryPermission> aclPermissions = writePermissions();
        aclPermissions.add(AclEntryPermission.DELETE_CHILD);
        aclPermissions.add(AclEntryPermission.WRITE_OWNER);
        aclPermissions.add(AclEntryPermission.WRITE_ACL);
        return aclPermissions;
    }

    /**
     * Revokes the owner permission on the folder from all other accounts
     * (including server admins) and downgrades them. Permissions on other
     * folders will not be touched.
     * 
     * @return the last owner found, or null
     */
    private Account revokeOtherOwners(FolderInfo foInfo, Account exceptAccount)
    {
        // Each downgraded account is stored individually, to folder admin when folder admin
        // permissions are shown and to read/write otherwise. Example: with two former owners, both
        // are downgraded and the one iterated last is returned.
        Collection<Account> permAccounts = getDAOProvider()
            .getAccountCache().findAllByFolder(foInfo);
        if (permAccounts.isEmpty()) {
            return null;
        }
        Account lastOwner = null;
        FolderOwnerPermission oPerm = FolderPermission.owner(foInfo);
        for (Account otherAccount : permAccounts) {
            if (otherAccount.equals(exceptAccount)) {
                continue;
            }
            if (otherAccount.hasPermission(oPerm)) {
                otherAccount.revoke(oPerm);

                FolderPermission grantFolderPermission;
                if (ConfigurationEntry.SECURITY_PERMISSIONS_SHOW_FOLDER_ADMIN
                    .getValueBoolean(getController()))
                {
                    // Downgrade to folder_admin. If available
                    grantFolderPermission = FolderPermission.admin(foInfo);
                } else {
                    // Fall back to foInfo read/write
                    grantFolderPermission = FolderPermission
                        .readWrite(foInfo);
                }

                otherAccount.grant(grantFolderPermission);
                getDAOProvider().getAccountCache().store(otherAccount);
                logInfo(foInfo + ": Removed owner "
                    + otherAccount
                    + ". Granted: "
                    + grantFolderPermission);
                lastOwner = otherAccount;
            }
        }
        return lastOwner;
    }

    /**
     * Blank ids return null without a lookup; a null result from AccountDiscovery is only logged
     * at fine level and passed on.
     */
    @Override
    public ServerInfo getHostingService(String userId) {
        if (StringUtils.isBlank(userId)) {
            return null;
        }
        AccountDiscovery discovery = new AccountDiscovery(getController());
        ServerInfo nodeInfo = discovery.findServerInfo(userId);
        if (nodeInfo == null) {
            logFine("Can't find service for account " + userId);
        }
        return nodeInfo;
    }

    /**
     * The list is created on first registration; duplicates are not filtered, so a listener added
     * twice is called twice.
     */
    public void addInvitationListener(InvitationListener l) {
        if (invitationListeners == null) {
            invitationListeners = new ArrayList<>();
        }
        invitationListeners.add(l);
    }

    public void addPermissionListener(PermissionListener l) {
        if (permissionListeners == null) {
            permissionListeners = new ArrayList<>();
        }
        permissionListeners.add(l);
    }

    /**
     * Removing from a list that was never created or is empty does nothing; remove drops only the
     * first matching occurrence.
     */
    public void removeInvitationListener(InvitationListener l) {
        if (invitationListeners == null || invitationListeners.isEmpty()) {
            return;
        }
        invitationListeners.remove(l);
    }

    public void removePermissionListener(PermissionListener l) {
        if (permissionListeners == null || permissionListeners.isEmpty()) {
            return;
        }
        permissionListeners.remove(l);
    }

    /**
     * Settings are keyed by the folder id; a null result means none are stored, which callers
     * replace with default settings.
     */
    private FolderSettings findFolderSettings(FolderInfo foInfo) {
        return getFolderSettingsDAO().findById(foInfo.id);
    }

    /**
     * Synchronized on the service instance; Reject throws for null settings before the store.
     */
    private synchronized void saveFolderSettings(FolderSettings folderSettings)
    {
        Reject.ifNull(folderSettings, "Folder security settings are null");
        getFolderSettingsDAO().store(folderSettings);
        if (isFine()) {
            logFine("Updated " + folderSettings + " by " + getAccount());
        }
    }

    private FolderSettingsDAO getFolderSettingsDAO() {
        return getDAOProvider().getFolderSettingsDAO();
    }

    /**
     * Notification runs on an IO thread, so the caller returns before the accounts are notified.
     */
    @Override
    public void notifyAccountStateChanged(final Account... accounts) {
        getController().getIOProvider().startIO(
            () -> new AccountStateNotifier(getController()).notifyAccounts(accounts));
    }

    /**
     * Sends AccountStateChanged to each connected node whose last reported folder list includes
     * the folder; nodes that never sent a list are skipped.
     */
    private void notifyFolderSettingsChanged(FolderSettings folderSettings) {
        Reject.ifNull(folderSettings, "FolderSettings");
        Collection<Member> nodes = getController().getNodeManager()
            .getConnectedNodes();

        for (Member member : nodes) {
            FolderList lastFolderList = member.getLastFolderList();
            if (lastFolderList != null) {
                if (lastFolderList.contains(folderSettings.getFolder(),
                    member))
                {
                    member.sendMessagesAsynchron(new AccountStateChanged(member
                        .getInfo(), 1));
                }
            }
        }
    }
}
