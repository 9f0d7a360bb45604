/*
 * Records an audit trail of file changes, invitations and permission changes as activity items,
 * and answers queries about them for one account. start() attaches listeners to every existing
 * folder, to the folder repository (for folders added, moved or removed later) and to the security
 * service. Those listeners call the package-private store methods. Each store method resolves the
 * accounts involved, builds an ActivityItem through the factory for its type and hands it to the
 * DAO. stop() detaches the listener instances that start() created, so start() must run first.
 */
package de.prinonor.powerfolder.activity;

import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.activity.db.ActivityItemDAO;
import de.prinonor.powerfolder.activity.domain.ActivityItem;
import de.prinonor.powerfolder.activity.domain.ActivityItemFactory;
import de.prinonor.powerfolder.activity.domain.ActivityType;
import de.prinonor.powerfolder.clientserver.SecurityService;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.disk.FolderRepository;
import de.prinonor.powerfolder.event.FolderRepositoryAdapter;
import de.prinonor.powerfolder.event.FolderRepositoryEvent;
import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.message.Invitation;
import de.prinonor.powerfolder.net.NodeManager;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.server.cache.ServerServices;
import de.prinonor.powerfolder.server.cluster.RemoteServiceRegistry;
import de.prinonor.powerfolder.server.accounts.AccountDAO;
import de.prinonor.powerfolder.server.folder.ServerSecurityService;
import de.prinonor.powerfolder.server.web.security.SessionAuth;

import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ActivityController {
    private final ServerSecurityService serverSecurityService;
    private final FolderRepository folderRepository;
    private final NodeManager nodeManager;
    private MyFolderRepositoryListener folderRepositoryListener;
    private FileActivityListener fileActivityListener;
    private InvitationListener invitationActivityListener;
    private PermissionListener permissionActivityListener;
    private final ActivityItemDAO activityItemDAO;
    private final AccountDAO accountDAO;
    private final Account admin;

    public ActivityController(@NotNull ServerServices services,
                              @NotNull FolderRepository folderRepository,
                              @NotNull NodeManager nodeManager,
                              @NotNull RemoteServiceRegistry remoteServiceRegistry) {


        // The local security service is cast to the server implementation because start() and
        // stop() need its invitation and permission listener registration methods.
        serverSecurityService = (ServerSecurityService) remoteServiceRegistry.getLocalService(SecurityService.class);

        this.folderRepository = folderRepository;
        this.nodeManager = nodeManager;
        this.activityItemDAO = services.getActivityItemDAO();
        accountDAO = services.getAccountCache();
        // Looked up once at construction and kept as the last-resort initiator in lookupAccount.
        this.admin = accountDAO.findByUsername("admin");
    }

    /**
     * File listeners go on first; then the invitation and permission listeners are created with
     * this controller as the target of their store calls.
     */
    public void start() {
        addFileActivityListeners();
        invitationActivityListener = new InvitationActivityListener(this);
        serverSecurityService.addInvitationListener(invitationActivityListener);
        permissionActivityListener = new PermissionActivityListener(this);
        serverSecurityService.addPermissionListener(permissionActivityListener);
    }

    /**
     * Removes the listener instances kept in the fields by start(), in the same order.
     */
    public void stop() {
        removeFileActivityListeners();
        serverSecurityService.removeInvitationListener(invitationActivityListener);
        serverSecurityService.removePermissionListener(permissionActivityListener);

    }

    /**
     * The initiator is resolved before building, so every stored file item carries the account
     * found by lookupAccount, down to the admin fallback.
     */
    void storeFileActivity(@NotNull ActivityType activityType, @Nullable AccountInfo accountInfo,
                           @NotNull FileInfo fileDetails) {

        Account account = lookupAccount(accountInfo, fileDetails);
        ActivityItem activityItem = ActivityItemFactory.getActivityBuilder(activityType)
                .addFileInfo(fileDetails)
                .addInitiator(account)
                .build();
        activityItemDAO.store(activityItem);
    }

    @NotNull
    private Account lookupAccount(@Nullable AccountInfo accountInfo, @NotNull FileInfo fileDetails) {
        Account account;
        if (accountInfo != null) {
            account = accountDAO.findByOID(accountInfo.getOID());
        }
        else {
            account = SessionAuth.getAccount();
        }
        if (account == null) {
            MemberInfo modifiedBy = fileDetails.getModifiedBy();
            if (modifiedBy != null) {
                Member node = nodeManager.getNode(modifiedBy.getId());
                if (node != null) {
                    AccountInfo nodeAccount = node.getAccountInfo();
                    if (nodeAccount != null) {
                        account = accountDAO.findByOID(nodeAccount.getOID());
                    }
                }
            }
        }
        if (account == null) {
            account = admin;
        }
        return account;
    }

    void storeInvitationActivity(@NotNull ActivityType activityType, @NotNull Account account,
                                 @NotNull Invitation invitation) {

        // The invitation names its recipient by username, so the recipient is whatever the account
        // DAO finds for that name.
        Account recipient = accountDAO.findByUsername(invitation.getRecipient());
        ActivityItem activityItem = ActivityItemFactory.getActivityBuilder(activityType)
                .addInitiator(account)
                .addPermission(invitation.getPermission())
                .addRecipient(recipient)
                .build();
        activityItemDAO.store(activityItem);
    }

    void storePermissionActivity(@NotNull ActivityType activityType, @NotNull Account initiator,
                                 @Nullable FolderPermission folderPermission, @NotNull Account recipient) {

        // The permission may be null; it is passed to the builder unchanged.
        ActivityItem activityItem = ActivityItemFactory.getActivityBuilder(activityType)
                .addInitiator(initiator)
                .addRecipient(recipient)
                .addPermission(folderPermission)
                .build();
        activityItemDAO.store(activityItem);
    }

    /**
     * Pure delegation to the DAO; filtering and ordering are decided there.
     */
    public List<ActivityItem> getActivitySince(Account account, Date since) {
        return activityItemDAO.findSince(account, since);
    }

    public List<ActivityItem> getActivityByType(Account account, ActivityType... types) {
        return activityItemDAO.findByType(account, types);
    }

    public List<ActivityItem> getActivityByInitiator(Account account) {
        return activityItemDAO.findByInitiator(account);
    }

    // Internals
    private void addFileActivityListeners() {
        // Existing instances are kept, so a later stop() or a repeated start() works on the same
        // listener objects.
        if (fileActivityListener == null) {
            fileActivityListener = new FileActivityListener(this);
        }
        if (folderRepositoryListener == null) {
            folderRepositoryListener = new MyFolderRepositoryListener();
        }
        // Add listener to all previous created folders
        for (Folder folder : folderRepository.getFolders()) {
            folder.addFolderListener(fileActivityListener);
        }
        // Add folder create/remove listener
        folderRepository.addFolderRepositoryListener(folderRepositoryListener);
    }

    private void removeFileActivityListeners() {
        // remove listener on all previous folders
        for (Folder folder : folderRepository.getFolders()) {
            folder.removeFolderListener(fileActivityListener);
        }
        // remove folder create/remove listener
        folderRepository.removeFolderRepositoryListener(folderRepositoryListener);
    }

    /**
     * Keeps fileActivityListener attached to folders as they are created, moved or removed after
     * start().
     */
    private class MyFolderRepositoryListener extends FolderRepositoryAdapter {

        @Override
        public boolean fireInEventDispatchThread() {
            // Returning false declines dispatch on the event dispatch thread.
            return false;
        }

        @Override
        public void folderCreated(FolderRepositoryEvent e) {
            e.getFolder().addFolderListener(fileActivityListener);
        }

        @Override
        public void folderMoved(FolderRepositoryEvent e) {
            // Add again
            folderCreated(e);
        }

        @Override
        public void folderRemoved(FolderRepositoryEvent e) {
            e.getFolder().removeFolderListener(fileActivityListener);
        }
    }

}
