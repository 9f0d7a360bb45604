/*
 * Declares the calls a node makes on its server for login, tokens, account lookups, folder
 * permissions and invitations. ServerClient gets it as a remote stub addressed to the server node,
 * which may be the node itself, so each method here runs as a remote call. ServerClient.login
 * calls login with a name and char[] password first. It asks getAccountDetails for the account
 * only when that returns true.
 */
package de.prinonor.powerfolder.clientserver;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.message.Invitation;
import de.prinonor.powerfolder.message.clientserver.AccountDetails;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.security.Permission;

/**
 * The security service: login and tokens, account details, and the permissions and invitations
 * of folders.
 */
public interface SecurityService {
    boolean login(String username, char[] password);

    boolean login(String username, byte[] password);

    boolean login(String token);

    void logout();

    boolean isLoggedIn();

    /**
     * ServerClient reads getAccount() from this result right after a successful login and keeps
     * that account.
     */
    AccountDetails getAccountDetails();

    String requestOTP();

    String requestToken();

    Map<String, String> requestTokensIOS();

    /**
     * ServerClient.getWebDAVToken hands this result on unchanged.
     */
    String requestWebDAVToken();

    Map<MemberInfo, AccountInfo> getAccountInfos(Collection<MemberInfo> nodes);

    Collection<MemberInfo> searchNodes(String searchString);

    boolean hasPermission(AccountInfo accountInfo, Permission permission);

    List<Boolean> hasPermissions(AccountInfo accountInfo, List<Permission> permissionBatch);

    Map<AccountInfo, FolderPermission> getFolderPermissions(FolderInfo foInfo);

    Map<Serializable, FolderPermission> getAllFolderPermissions(FolderInfo foInfo);

    FolderPermission getDefaultPermission(FolderInfo foInfo);

    void setDefaultPermission(FolderInfo foInfo, FolderPermission permission);

    FolderPermission getWebPermission(FolderInfo foInfo);

    void setWebPermission(FolderInfo foInfo, FolderPermission permission);

    FolderPermission obtainFolderPermission(FolderInfo foInfo);

    Collection<FolderPermission> getInvitations();

    Map<AccountInfo, FolderPermission> getInvitations(FolderInfo foInfo);

    void acceptInvitation(Invitation invitation);

    void declineInvitation(Invitation invitation);

    void setFolderPermission(AccountInfo accountInfo, FolderInfo foInfo,
        FolderPermission permission);

    ServerInfo getHostingService(String userId);

    void notifyAccountStateChanged(Account... accounts);
}
