/*
 * Turns an activity type plus collected accounts, file and permission into an ActivityItem. A
 * caller gets a builder for one type, chains the add methods in any order, and then calls build().
 * build() picks which single detail record to create from the type. The builder is mutable and is
 * not synchronized.
 */
package de.prinonor.powerfolder.activity.domain;

import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderPermission;

/**
 * Builds activity items: the detail record (file, invitation or permission) that the type of
 * the activity calls for.
 */
public final class ActivityItemFactory {
    /**
     * No instances; only the static builder method is used.
     */
    private ActivityItemFactory() {
    }

    /**
     * Each call returns a fresh builder, so builders share no state.
     */
    public static ActivityBuilder getActivityBuilder(ActivityType type) {
        return new ActivityBuilder(type);
    }

    /**
     * Collects the parts of one activity item.
     */
    public static final class ActivityBuilder {
        /**
         * Fixed at creation; the add methods fill the other fields, and any field not added stays
         * null.
         */
        private final ActivityType type;
        private Account initiator;
        private Account recipient;
        private FileInfo fileInfo;
        private FolderPermission permission;

        private ActivityBuilder(ActivityType type) {
            this.type = type;
        }

        public ActivityBuilder addInitiator(Account initiator) {
            this.initiator = initiator;
            return this;
        }

        public ActivityBuilder addRecipient(Account recipient) {
            this.recipient = recipient;
            return this;
        }

        public ActivityBuilder addFileInfo(FileInfo fileInfo) {
            this.fileInfo = fileInfo;
            return this;
        }

        public ActivityBuilder addPermission(FolderPermission permission) {
            this.permission = permission;
            return this;
        }

        /**
         * @throws IllegalStateException
         *             if a file activity has no file
         */
        public ActivityItem build() {
            FileActivity fileActivity = null;
            InvitationActivity invitationActivity = null;
            PermissionActivity permissionActivity = null;
            // For example, FILE_MODIFIED with a FileInfo gives an item whose file detail is set
            // and whose invitation and permission details are null.
            switch (type) {
                case FILE_CREATED :
                case FILE_MODIFIED :
                case FILE_DELETED :
                    // Only the file types check their input; the other branches accept a null
                    // permission as it is.
                    if (fileInfo == null) {
                        throw new IllegalStateException("No file for activity " + type);
                    }
                    fileActivity = new FileActivity(fileInfo);
                    break;
                case INVITATION_RECEIVED :
                case INVITATION_ACCEPTED :
                case INVITATION_DECLINED :
                    // The invitation detail records the permission that was added, whatever it is.
                    invitationActivity = new InvitationActivity(permission);
                    break;
                // Covers PERMISSION_GRANTED, PERMISSION_CHANGED, PERMISSION_REVOKED and
                // PERMISSION_PUBLIC, and any constant added to ActivityType later.
                default :
                    permissionActivity = new PermissionActivity(permission);
                    break;
            }
            // Initiator and recipient are passed through unchecked, so either may be null.
            return new ActivityItem(type, initiator, recipient, fileActivity, invitationActivity,
                permissionActivity);
        }
    }
}
