/*
 * Turns each permission event into one stored activity. It hands the event's caller, the
 * permission and the affected account to the activity controller, under the activity type that
 * matches the event.
 */
package de.prinonor.powerfolder.activity;

import de.prinonor.powerfolder.activity.domain.ActivityType;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderPermission;

/**
 * Records the changes of folder permissions as activities of the account that made them.
 */
public class PermissionActivityListener implements PermissionListener {
    /**
     * Every event calls this directly, so it must be non-null from construction on.
     */
    private final ActivityController activityController;

    public PermissionActivityListener(ActivityController activityController) {
        this.activityController = activityController;
    }

    @Override
    public void permissionReceived(Account caller, Account account, FolderPermission permission) {
        // Receiving a permission is stored as PERMISSION_GRANTED. The controller takes the
        // permission before the account, unlike the listener's order.
        activityController.storePermissionActivity(ActivityType.PERMISSION_GRANTED, caller,
            permission, account);
    }

    @Override
    public void permissionChanged(Account caller, Account account, FolderPermission permission) {
        activityController.storePermissionActivity(ActivityType.PERMISSION_CHANGED, caller,
            permission, account);
    }

    @Override
    public void permissionRemoved(Account caller, Account account, FolderPermission permission) {
        activityController.storePermissionActivity(ActivityType.PERMISSION_REVOKED, caller,
            permission, account);
    }
}
