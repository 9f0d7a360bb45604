package de.prinonor.powerfolder.security;

import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.light.MemberInfo;

/**
 * Authenticates accounts and answers which permissions they, and the nodes logged in with them,
 * hold.
 */
public interface SecurityManager {
    /**
     * @return the account the token was issued to
     * @throws SecurityException
     *             if the token does not authenticate a valid, active account
     */
    Account authenticate(String token);

    /**
     * @return the account of that username
     * @throws SecurityException
     *             if the credentials do not authenticate a valid, active account
     */
    Account authenticate(String username, Object credentials);

    /**
     * Completes the login of an account that authenticated through Shibboleth.
     */
    void processAfterShibbolethLogin(Account account);

    /**
     * Logs out the account of the calling node.
     */
    void logout();

    /**
     * @return the account the node is logged in with, null if none
     */
    AccountInfo getAccountInfo(Member node);

    /**
     * Called when the account of the node changed, e.g. it logged in.
     */
    void nodeAccountStateChanged(Member node, boolean joinAllFolders);

    boolean hasPermission(MemberInfo node, Permission permission);

    boolean hasPermission(AccountInfo account, Permission permission);

    boolean hasPermission(Account account, Permission permission);

    void addListener(SecurityManagerListener listener);

    void removeListener(SecurityManagerListener listener);
}
