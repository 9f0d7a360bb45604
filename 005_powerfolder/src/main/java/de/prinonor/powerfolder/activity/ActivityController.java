/*
 * Records file, invitation and permission events as activity items and answers per-account queries
 * over them. start() attaches one FileActivityListener to every current folder, plus a repository
 * listener that keeps it attached as folders are created, moved or removed. It then registers
 * invitation and permission listeners with the security service. Those listeners call back into
 * the package-private store methods, which build an item through ActivityItemFactory and hand it
 * to the activity DAO. stop() detaches the same instances, so it relies on start() having set the
 * listener fields.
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
import de.prinonor.powerfolder.server.mount.ServiceLocator;
import de.prinonor.powerfolder.server.account.DaoProvider;
import de.prinonor.powerfolder.server.accounts.AccountDAO;
import de.prinonor.powerfolder.server.folderstats.ControllerServices;
import de.prinonor.powerfolder.server.web.auth.SessionAuth;

import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ActivityController {
    private final DaoProvider serverSecurityService;
    private final FolderRepository folderRepository;
    private final NodeManager nodeManager;
    private MyFolderRepositoryListener folderRepositoryListener;
    private FileActivityListener fileActivityListener;
    private InvitationListener invitationActivityListener;
    private PermissionListener permissionActivityListener;
    private final ActivityItemDAO activityItemDAO;
    private final AccountDAO accountDAO;
    private final Account admin;

    public ActivityController(@NotNull ControllerServices controllerServices,
                              @NotNull FolderRepository folderRepository,
                              @NotNull NodeManager nodeManager,
                              @NotNull ServiceLocator serviceLocator) {
        // The service registered under SecurityService is cast to DaoProvider, so construction
        // fails with a ClassCastException if it is any other type.
        this.serverSecurityService = (DaoProvider) serviceLocator.getService(SecurityService.class);
        this.folderRepository = folderRepository;
        this.nodeManager = nodeManager;
        this.activityItemDAO = controllerServices.getActivityItemDAO();
        accountDAO = controllerServices.getAccountDAO();
        // Resolved once at construction and used as the last fallback initiator, so an account
        // created later under that display name is not seen by this controller.
        admin = accountDAO.findByDisplayName("admin");
    }

    /**
     * File listeners go on first, then the two security listeners; each security listener is a
     * fresh instance kept in a field so stop() can remove exactly that object.
     */
    public void start() {
        addFileActivityListeners();
        invitationActivityListener = new InvitationActivityListener(this);
        serverSecurityService.addListener(invitationActivityListener);
        permissionActivityListener = new PermissionActivityListener(this);
        serverSecurityService.addListener(permissionActivityListener);
    }

    public void stop() {
        removeFileActivityListeners();
        serverSecurityService.removeListener(invitationActivityListener);
        serverSecurityService.removeListener(permissionActivityListener);
    }

    void storeFileActivity(@NotNull ActivityType type,
                           @Nullable AccountInfo initiatorInfo,
                           @NotNull FileInfo fileInfo) {
        // The initiator is resolved before the builder runs, so every stored file item carries an
        // account, falling back to admin when nothing else matches.
        Account account = lookupAccount(initiatorInfo, fileInfo);
        ActivityItem item = ActivityItemFactory.getActivityBuilder(type)
                .addFileInfo(fileInfo)
                .addInitiator(account)
                .build();
        activityItemDAO.store(item);
    }

    @NotNull
    private Account lookupAccount(@Nullable AccountInfo initiatorInfo, @NotNull FileInfo fileInfo) {
        Account account;
        if (initiatorInfo != null) {
            account = accountDAO.findById(initiatorInfo.getOID());
        } else {
            account = SessionAuth.getSessionAccount();
        }
        if (account == null) {
            MemberInfo modifiedBy = fileInfo.getModifiedBy();
            if (modifiedBy != null) {
                // The modifier is looked up among nodes the NodeManager knows; an unknown node or
                // one without account info leaves account null.
                Member node = nodeManager.getNode(modifiedBy.getId());
                if (node != null) {
                    AccountInfo accountInfo = node.getAccountInfo();
                    if (accountInfo != null) {
                        account = accountDAO.findById(accountInfo.getOID());
                    }
                }
            }
        }
        if (account == null) {
            // Reached only when every earlier source failed.
            account = admin;
        }
        return account;
    }

    void storeInvitationActivity(@NotNull ActivityType type,
                                 @NotNull Account account,
                                 @NotNull Invitation invitation) {
        // The recipient is stored as an Account, so the invitation's recipient OID is resolved
        // here, while the initiator arrives already resolved.
        Account recipient = accountDAO.findByOID(invitation.getRecipient());
        ActivityItem item = ActivityItemFactory.getActivityBuilder(type)
                .addInitiator(account)
                .addPermission(invitation.getPermission())
                .addRecipient(recipient)
                .build();

        activityItemDAO.store(item);
    }

    /**
     * The permission may be null and is passed to the builder unchanged.
     */
    void storePermissionActivity(@NotNull ActivityType type,
                                 @NotNull Account account,
                                 @Nullable FolderPermission permission,
                                 @NotNull Account recipient) {
        ActivityItem item = ActivityItemFactory.getActivityBuilder(type)
                .addInitiator(account)
                .addRecipient(recipient)
                .addPermission(permission)
                .build();

        activityItemDAO.store(item);
    }

    /**
     * The three queries below delegate directly to the DAO and always filter by the given account
     * as initiator.
     */
    public List<ActivityItem> getActivitySince(Account account, Date date) {
        return activityItemDAO.findSince(account, date);
    }

    public List<ActivityItem> getActivityByType(Account account, ActivityType... types) {
        return activityItemDAO.findByType(account, types);
    }

    public List<ActivityItem> getActivityByInitiator(Account account) {
        return activityItemDAO.findByInitiator(account);
    }

    /**
     * Listener instances are created once and reused, so repeated start/stop cycles add and remove
     * the same objects and removal actually matches.
     */
    private void addFileActivityListeners() {
        if (fileActivityListener == null) {
            fileActivityListener = new FileActivityListener(this);
        }
        if (folderRepositoryListener == null) {
            folderRepositoryListener = new MyFolderRepositoryListener();
        }
        // Only folders present now are covered here; folders added later get the listener through
        // folderRepositoryListener.
        for (Folder folder : folderRepository.getFolders()) {
            folder.addFolderListener(fileActivityListener);
        }
        folderRepository.addFolderRepositoryListener(folderRepositoryListener);
    }

    private void removeFileActivityListeners() {
        for (Folder folder : folderRepository.getFolders()) {
            folder.removeFolderListener(fileActivityListener);
        }
        folderRepository.removeFolderRepositoryListener(folderRepositoryListener);
    }

    /**
     * Keeps the file listener attached to the repository's folder set as it changes after start().
     */
    private class MyFolderRepositoryListener extends FolderRepositoryAdapter {
        @Override
        public boolean fireInEventDispatchThread() {
            // Asks to be notified without going through the event dispatch thread, so store calls
            // run on the firing thread.
            return false;
        }

        @Override
        public void folderCreated(FolderRepositoryEvent e) {
            e.getFolder().addFolderListener(fileActivityListener);
        }

        @Override
        public void folderMoved(FolderRepositoryEvent e) {
            // A moved folder is treated like a new one, re-attaching the file listener.
            folderCreated(e);
        }

        @Override
        public void folderRemoved(FolderRepositoryEvent e) {
            // Detaches the listener from a removed folder so no further activity is recorded for
            // it.
            e.getFolder().removeFolderListener(fileActivityListener);
        }
    }
}
