package de.prinonor.powerfolder.activity;

import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderPermission;

/**
 * Told when an account receives, changes or loses a folder permission.
 */
public interface PermissionListener {
    /**
     * @param caller
     *            the account that granted the permission
     */
    void permissionReceived(Account caller, Account account, FolderPermission permission);

    void permissionChanged(Account caller, Account account, FolderPermission permission);

    /**
     * @param permission
     *            the permission the account held before
     */
    void permissionRemoved(Account caller, Account account, FolderPermission permission);
}
