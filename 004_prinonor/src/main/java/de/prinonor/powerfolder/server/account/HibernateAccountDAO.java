/*
 * Stores and queries Account entities through Hibernate sessions from sProvider; most operations
 * open a session, commit on success, and on a runtime failure roll back and rethrow, while a few
 * only log. Every full write goes through storeInSession. It first applies the organization rules
 * (user count, storage quota, domain, validity date) and then, under a per-account ReentrantLock
 * from accountLocks, stores the referenced member, folder and server data before merging or
 * persisting the account. Lookups by OID go through a five-second SimpleCache, which stores refill
 * and targeted updates and deletes invalidate. After a successful write or delete, listeners hear
 * about the account either at once or, when a scheduler is given, in batches: the account is
 * queued by OID in one of three maps and a delayed flushNotifications run drains them. Loaded
 * accounts have their lazy collections walked while the session is open and are then passed to
 * convertCollections.
 */
package de.prinonor.powerfolder.server.account;

import de.prinonor.powerfolder.server.accounts.AccountListener;
import de.prinonor.powerfolder.server.accounts.AccountDAO;
import de.prinonor.powerfolder.clientserver.AccountFilterModel;
import de.prinonor.powerfolder.disk.dao.FolderInfoDAO;
import de.prinonor.powerfolder.domain.FileLink;
import de.prinonor.powerfolder.domain.StoragePath;
import de.prinonor.powerfolder.event.ListenerSupportFactory;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.message.Invitation;
import de.prinonor.powerfolder.pro.loader.LicenseLimits;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.security.Group;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.security.OrganizationAdminPermission;
import de.prinonor.powerfolder.security.OrganizationCreatePermission;
import de.prinonor.powerfolder.security.Permission;
import de.prinonor.powerfolder.server.cache.FileLinkDAO;
import de.prinonor.powerfolder.server.cache.InvitationDAO;
import de.prinonor.powerfolder.server.cache.MemberInfoDAO;
import de.prinonor.powerfolder.server.cache.ServerServices;
import de.prinonor.powerfolder.server.db.hibernate.AbstractHibernateDAO;
import de.prinonor.powerfolder.server.exception.account.AccountNotInDomainException;
import de.prinonor.powerfolder.server.exception.account.MaxAccountsExceededException;
import de.prinonor.powerfolder.server.exception.account.MaxUsersException;
import de.prinonor.powerfolder.server.exception.account.QuotaExceededException;
import de.prinonor.powerfolder.server.federation.FederationPaths;
import de.prinonor.powerfolder.server.web.security.SessionAuth;
import de.prinonor.powerfolder.util.LoginUtil;
import de.prinonor.powerfolder.util.Profiling;
import de.prinonor.powerfolder.util.ProfilingEntry;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.SimpleCache;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Util;
import de.prinonor.powerfolder.util.Waiter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.hibernate.Criteria;
import org.hibernate.FetchMode;
import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Junction;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.type.LongType;

/**
 * Hibernate implementation of an Account DAO.
 *
 */
public class HibernateAccountDAO extends AbstractHibernateDAO<Account> implements AccountDAO {

    /**
     * Delay before a scheduled flushNotifications run, in milliseconds; repeated changes to the
     * same OID within it collapse into one notification carrying the latest object. It is public
     * and non-final, so a change affects only flushes scheduled afterwards.
     */
    public static long FLUSH_DELAY_MS = 610;

    /**
     * Property paths of the two disable dates in the account's online storage subscription.
     * findByFilter treats an account as disabled when either date is set, the negation of
     * isEnabled below.
     */
    private static final String DISABLED_USAGE_DATE_PROPERTY
        = "osSubscription.disabledUsageDate";
    private static final String DISABLED_EXPIRATION_DATE_PROPERTY
        = "osSubscription.disabledExpirationDate";

    /**
     * One lock per account currently being written, keyed by the Account object itself, so which
     * calls share a lock follows Account's equals and hashCode. lockAccount adds entries and
     * unlockAccount removes them once no thread holds or waits; both touch the map only while
     * synchronized on it.
     */
    private final Map<Account, ReentrantLock> accountLocks;

    /**
     * Cache from OID to Account whose entries are not returned by getValidEntry after five
     * seconds. Only findByOID reads it. merge, storeInSession and findByOID put into it;
     * updateLastLogin, updateOTP, delete and invalidateCached drop entries.
     */
    private final SimpleCache<String, Account> accountCache =
           new SimpleCache<String, Account>(5, TimeUnit.SECONDS);

    /**
     * Held for the whole of a flushNotifications run; scheduleFlush checks it so that no further
     * run is scheduled while one is draining the queues.
     */
    private final ReentrantLock flushLock = new ReentrantLock();

    /**
     * Dispatcher from ListenerSupportFactory through which calls reach the registered
     * AccountListeners. Every notify, addListener and removeListener method returns early when it
     * is null.
     */
    private AccountListener listenerSupport =
            ListenerSupportFactory.createListenerSupport(
                    AccountListener.class);

    /**
     * Pending notifications keyed by OID, used only when a scheduler is set: changedAccounts for
     * stores (reported as accountsAdded), modifiedAccounts for deletes (accountsRemoved) and
     * loginUpdatedAccounts for login updates (accountUpdated). A newer entry for the same OID
     * replaces the older one, so each account is reported once per flush.
     */
    private final Map<String, Account> changedAccounts;
    private final Map<String, Account> modifiedAccounts;
    private final Map<String, Account> loginUpdatedAccounts;
    /**
     * May be null; then every listener notification is delivered on the calling thread instead of
     * being batched.
     */
    private final ScheduledExecutorService scheduler;

    private final Logger log = Logger.getLogger(getClass().getName());

    /**
     * Constructor.
     *
     * @param dataAccessProvider
     */
    public HibernateAccountDAO(ServerServices dataAccessProvider){
        // Passes no scheduler, so this instance notifies listeners synchronously.
        this(dataAccessProvider, null);
    }

    /**
     * With a scheduler, listener notifications are batched and delivered on its threads
     * FLUSH_DELAY_MS after a change; with null they run inside the writing call.
     */
    public HibernateAccountDAO(ServerServices dataAccessProvider,
                               ScheduledExecutorService scheduledExecutorService)
    {
        super(dataAccessProvider);
        scheduler = scheduledExecutorService;
        // Concurrent maps, because notify methods fill the queues on caller threads while
        // flushNotifications removes entries on the scheduler thread.
        accountLocks = Util.createConcurrentHashMap();
        changedAccounts = Util.createConcurrentHashMap();
        modifiedAccounts = Util.createConcurrentHashMap();
        loginUpdatedAccounts = Util.createConcurrentHashMap();
    }

    // DAO methods ************************************************************

    @Override
    public void merge(Account account, Account... accounts) {
        // Folds each account in accounts into account. Invitations received and sent, file links
        // and folder permissions move to the target, the target is stored, and then the merged
        // accounts are deleted. Invitation and file link changes go through their DAOs, and each
        // delete(mergeAccount) is this class's delete with its own session and commit, so only the
        // target's store runs in s. With accounts null, only the target is stored and notified.
        ProfilingEntry p = Profiling.start();
        Session s = sProvider.openSession();
        try {
            if (accounts != null) {
                InvitationDAO invitationDAO = dProvider.getServerSettingsDAO();
                FileLinkDAO fileLinkDAO = dProvider.getFileLinkDAO();

                // Maps folder id to the FolderPermission the target holds. Each merged account's
                // folder permissions are added after that account is processed, so the map grows
                // into the set the target ends up with. A later permission for the same folder
                // replaces an earlier one.
                HashMap<String, FolderPermission> permissionsToMerge = new HashMap<>();
                for (Permission permission : account.getPermissions()) {
                    if (permission instanceof FolderPermission) {
                        permissionsToMerge.put(((FolderPermission) permission).getFolder().getId(),
                                (FolderPermission)permission);
                        log.fine(account + " has FolderPermission " +permission);
                    }
                }

                // Maps folder id to the invitation the target has received for that folder, used
                // to keep one invitation per folder for the target. Entries are replaced as
                // invitations are moved over.
                HashMap<String, Invitation> targetAccountFolderInvitations = new HashMap<>();
                for (Invitation invitation : invitationDAO.findByAccount(account)) {
                    targetAccountFolderInvitations.put(invitation.folder.id, invitation);
                    log.fine(account + " received Invitation "+ targetAccountFolderInvitations);
                }


                for (Account mergeAccount : accounts) {
                    // Invitations the merged account received; each one is dropped, skipped or
                    // copied to the target.
                    for (Invitation inv : invitationDAO.findByAccount(mergeAccount)) {
                        // An invitation sent by the target would point back at its own sender
                        // after the move, so it is deleted.
                        if (inv.getSender().equals(account.getUsername())) {
                            invitationDAO.delete(inv);
                            log.fine("Account " +account+ " is sender deleting invitation "+ targetAccountFolderInvitations);
                        } else {
                            // Deleted when the target already holds a permission on the folder
                            // that equals or implies the invited one. For example, an owner
                            // permission on the folder makes a weaker invitation to that folder
                            // pointless.
                            FolderPermission p2 = permissionsToMerge.get(inv.folder.id);
                            if (p2 != null && (p2.implies(inv.getPermission()) || p2.equals(inv.getPermission()))) {
                                invitationDAO.delete(inv);
                                log.fine("Permission "+ inv.getPermission()+ "is already existing deleting  " + inv );
                            } else {
                                // A different invitation the target already has for the same
                                // folder. If it equals or implies this one, this one is skipped
                                // via continue and is not copied. Otherwise the target's weaker
                                // invitation is deleted and replaced below.
                                Invitation inv2 = targetAccountFolderInvitations.get(inv.folder.id);
                                if (inv2 != null && !inv2.getOID().equals(inv.getOID())) {

                                    if (inv2.getPermission().implies(inv.getPermission()) || inv2.getPermission().equals(inv.getPermission())) {
                                        continue;
                                    } else {
                                        invitationDAO.delete(inv2);
                                        log.fine("Invitation "+ inv +" has higher permission deleting existing Invitation "+inv2);
                                    }
                                }
                                // A copy addressed to the target is stored. The original is not
                                // deleted here; delete(mergeAccount) further down calls
                                // invDAO.deleteByAccount for that account.
                                Invitation newInv2 = new Invitation(inv);
                                newInv2.setRecipient(account.getUsername());
                                invitationDAO.store(newInv2);
                                log.fine("Invitation" +newInv2+"stored With " + account +" as recipient" );
                                // Records the folder as invited, so a later merged account's
                                // invitation for the same folder is compared against this one.
                                targetAccountFolderInvitations.put(inv.folder.id, inv);
                            }
                        }
                    }

                    // Invitations the merged account sent. Those addressed to the target are
                    // deleted, because the target would be inviting itself. The rest are copied
                    // with the target as sender.
                    Collection<Invitation> sent = invitationDAO.findSentBy(mergeAccount);
                    for (Invitation invitation : sent) {
                        log.fine(mergeAccount + "has sent some invitation");
                        if (invitation.getRecipient().equals(account.getUsername())) {
                            invitationDAO.delete(invitation);
                            log.fine("deleting "+ invitation +"because receiver is " +account);
                        } else {
                            Invitation invitation2 = new Invitation(invitation);
                            invitation2.setSender(account.getUsername());
                            invitationDAO.store(invitation2);
                            log.fine(invitation +" moved sender to " +account);
                        }
                    }

                    // File links the merged account created get the target's info as creator and
                    // are stored again.
                    Collection<FileLink> fileLinks = fileLinkDAO.findAllByAccount(mergeAccount);
                    for (FileLink fileLink : fileLinks) {
                        fileLink.setCreator(account.createInfo());
                        fileLinkDAO.store(fileLink);
                        log.fine("FileLInk " +fileLink+ " Creator changed to "+ account);
                    }

                    // Added only after the invitation loop above, so this account's own
                    // permissions are not used to drop its own received invitations. They take
                    // effect for later merged accounts and in the final cleanup.
                    for (Permission permission : mergeAccount.getPermissions()) {
                        if (permission instanceof FolderPermission) {
                            permissionsToMerge.put(((FolderPermission) permission).getFolder().getId(),
                                    (FolderPermission)permission);
                        }
                    }

                    log.fine("starting accounts merge");
                    // The remaining merge of account data is handed to Account.mergeAccounts.
                    account.mergeAccounts(mergeAccount);
                    log.fine(account +" and " +mergeAccount +" merged ");
                }

                // Final cleanup over the target's invitations, now including the moved ones: any
                // invitation for a folder where the collected permission equals or implies it is
                // deleted. Example: if a merged account owned folder F and the target had a read
                // invitation to F, that invitation is removed here.
                for (Invitation inv2 : invitationDAO.findByAccount(account)) {
                    FolderPermission permission = permissionsToMerge.get(inv2.folder.id);
                    if (permission != null && (permission.implies(inv2.getPermission()) || permission.equals(inv2.getPermission()))) {
                        invitationDAO.delete(inv2);
                        log.fine("deleted "+ inv2 +"  existing permission "+permission +" is higher ");
                    }
                }
            }

            // Stores the merged target with the organization and license checks of storeInSession;
            // a check failure rolls back s before anything is deleted.
            storeInSession(s, account);

            // Each delete runs in its own session and logs its failures instead of throwing. A
            // failed delete therefore neither reaches the catch below nor undoes the target's
            // store.
            if (accounts != null) {
                for (Account mergeAccount : accounts) {
                    delete(mergeAccount);
                }
            }

            sProvider.commit(s);

            // Listeners hear about the target only after a successful commit.
            notifyChanged(account);
        } catch (RuntimeException e) {
            sProvider.rollback(s);
            throw e;
        } finally {
            if (account != null) {
                // Runs on success and failure alike; the target is also put in the cache when the
                // store failed.
                account.convertCollections();
            }
            accountCache.put(account.getOID(), account);
            Profiling.end(p);
        }
    }

    /**
     * Stores all accounts in one session and one commit, so a failure in any of them rolls back
     * the whole batch. Notifications go out only after the commit, one per account.
     */
    @Override
    public void storeAll(Account... accounts) {
        Session s = sProvider.openSession();
        try {
            // storeInSession takes and releases the per-account lock for each account in turn, so
            // at most one account lock is held at a time.
            for (Account folderInfo : accounts) {
                storeInSession(s, folderInfo);
            }

            sProvider.commit(s);

            for (Account folderInfo : accounts) {
                notifyChanged(folderInfo);
            }
        } catch (RuntimeException e) {
            sProvider.rollback(s);
            throw e;
        } finally {
            // Null entries are skipped here, although storeInSession has already rejected them
            // with an exception that rolled back the batch.
            for (Account folderInfo : accounts) {
                if (folderInfo != null) {
                    folderInfo.convertCollections();
                }
            }
        }
    }

    /**
     * Retries storeOnce while the failure is a MySQL deadlock, pausing with waitABit between tries
     * until the Waiter built with 1000 * 5 times out. Any other runtime exception is thrown at
     * once without retry. When time runs out, the last deadlock exception is thrown.
     */
    @Override
    public void store(Account account) {
        RuntimeException rootE = null;
        Waiter w = new Waiter(1000 * 5);
        while (!w.isTimeout()) {
            try {
                storeOnce(account);
                return;
            } catch (RuntimeException e) {
                rootE = e;
                if (Util.isMySQLDeadlock(e)) {
                    // Try again
                    w.waitABit();
                } else {
                    // No retry
                    throw e;
                }
            }
        }
        if (rootE != null) {
            throw rootE;
        }
    }

    /**
     * One attempt: own session, storeInSession, commit, then notifyChanged. convertCollections is
     * called on the account whether or not the commit succeeded.
     */
    private void storeOnce(Account account) {
        Session s = sProvider.openSession();
        try {
            storeInSession(s, account);

            sProvider.commit(s);

            notifyChanged(account);
        } catch (RuntimeException e) {
            sProvider.rollback(s);
            throw e;
        } finally {
            if (account != null) {
                account.convertCollections();
            }
        }
    }

    /**
     * Validates the account and applies the organization rules. Then, under the per-account lock,
     * it stores the member infos and folder infos the account refers to, migrates its server id,
     * and merges the account into s or persists it there. Committing is left to the caller. The
     * rules may throw MaxUsersException, QuotaExceededException, AccountNotInDomainException or
     * MaxAccountsExceededException, and may change the account: validTill is clamped to the
     * organization's, and an organization OID that no longer resolves is cleared.
     */
    private void storeInSession(final Session s, Account account) {
        Reject.ifNull(account, "Account is null");
        Reject.ifBlank(account.getUsername(), "Username is empty");
        Reject.ifFalse(account.isValid(), "Got invalid account: " + account);

        ProfilingEntry p = Profiling.start();
        if (account.isMemberOfOrganization()) {

            Organization org = dProvider.getOrganizationDAO().findByOID(account.getOrganizationOID());
            if (org != null) {
                // Max users
                if (org.hasMaxUsers() && account.isProUser()) {
                    // Counts the organization's accounts other than this one, so saving an
                    // existing member again does not count it twice. Example: maxUsers 10 with 10
                    // other accounts throws; with 9 others the account is accepted as the tenth.
                    // The limit applies only to pro users.
                    int maxUsers = org.getMaxUsers();
                    int currentMembers = countOrganizationUsersExcluding(org, account);
                    if (maxUsers <= currentMembers) {
                        throw new MaxUsersException(maxUsers, org);
                    }
                }

                // Quota check
                if (!org.getOSSubscription().isUnlimited()) {
                    // An organization with limited storage cannot hold an account with unlimited
                    // storage.
                    if (account.getOSSubscription().isUnlimited()) {
                        throw new QuotaExceededException(org, account.createInfo());
                    }

                    // Find existing sub. Keep in mind that we want to allow
                    // users to change sub settings for existing users. So do
                    // not count storage size twice.
                    Account existingAccount = findByOID(account.getOID());
                    // The stored copy is passed to sumStorageSizeExcluding only when it already
                    // belongs to an organization; for a new account or a newcomer to the
                    // organization, null is passed.
                    Account excludingAccount = null;
                    if (existingAccount != null && existingAccount.isMemberOfOrganization()) {
                        excludingAccount = existingAccount;
                    }
                    // Storage left for this account is the organization's size minus the sum from
                    // sumStorageSizeExcluding. Example: organization 100, others 80, request 30:
                    // 30 > 20 throws, while a request of 20 passes.
                    long availStorageSize = org.getOSSubscription()
                            .getStorageSize()
                            - dProvider.getOrganizationDAO().sumStorageSizeExcluding(org,
                            excludingAccount);
                    if (account.getOSSubscription().getStorageSize() > availStorageSize)
                    {
                        throw new QuotaExceededException(org,
                                account.createInfo());
                    }

                }

                // Domain check
                if (org.isRestrictedToDomain() && !org.isInDomainList(account.getUsername()))
                {
                    throw new AccountNotInDomainException(org,
                            account.createInfo());
                }

                // Account subscription may not be valid longer than the
                // organization's.
                Date orgValidTill = org.getOSSubscription().getValidTill();
                // Example: if the organization is valid till day D and the account has no end date
                // or ends after D, the account's validTill becomes D. An earlier account date is
                // kept. An organization without an end date leaves the account unchanged.
                if (orgValidTill != null && (account.getOSSubscription().getValidTill() == null
                        || account.getOSSubscription().getValidTill().after(orgValidTill))) {
                    account.getOSSubscription().setValidTill(orgValidTill);
                }
            } else {
                // No valid org set. Remove from account
                account.setOrganizationOID(null);
            }
        }

        // Locked only after the organization checks, so their queries run without holding the
        // account lock. From here on, the finally below always releases it.
        ReentrantLock accountLock = lockAccount(account);

        try {

            // Store member infos and others
            MemberInfoDAO memberInfoDAO = dProvider.getMemberInfoDAO();
            // Member infos the account refers to, its last login source and each device, are
            // stored through MemberInfoDAO before the account itself.
            MemberInfo serverInfo = account.getLastLoginFrom();
            if (serverInfo != null) {
                memberInfoDAO.store(serverInfo);
            }
            Collection<MemberInfo> deviceInfo = account.getDevices();
            if (deviceInfo != null) {
                for (MemberInfo memberInfo : deviceInfo) {
                    memberInfoDAO.store(memberInfo);
                }
            }

            // The default synchronized folder and every folder of the account are stored through
            // FolderInfoDAO before the account.
            FolderInfoDAO folderInfoDAO = dProvider.getFolderInfoDAO();
            FolderInfo defaultSyncedFolder = account.getDefaultSynchronizedFolder();
            if (defaultSyncedFolder != null) {
                folderInfoDAO.store(defaultSyncedFolder);
            }
            for (FolderInfo folderInfo : account.getFolders()) {
                folderInfoDAO.store(folderInfo);
            }

            ServerInfo serviceInfo = account.getServer();
            if (serviceInfo != null) {
                // migrateId is called on the account's server info before the account is written;
                // what it changes is defined in ServerInfo.
                serviceInfo.migrateId();
            }

            // Whether a row with this OID exists decides between merge, which updates, and
            // persist, which inserts.
            Object acc = s.get(Account.class, account.getOID());
            if (acc != null) {
                s.merge(account);
            } else {
                // Only add new accounts within the licensed limit
                if (LicenseLimits.maxProUsers > 0) {
                    if (countProUsers() >= LicenseLimits.maxProUsers) {
                        throw new MaxAccountsExceededException(
                            LicenseLimits.maxProUsers, account.createInfo());
                    }
                }
                s.persist(account);
            }

            if (isFine()) {
                logFine("Stored " + account);
            }
        } finally {
            // Runs even when the store fails, so the cache may hold the unsaved object until its
            // five seconds pass. The lock is released here in every case.
            accountCache.put(account.getOID(), account);
            unlockAccount(account, accountLock);
            Profiling.end(p);
        }
    }

    /**
     * Gets or creates the account's lock while synchronized on the map, then waits for it outside
     * that monitor so that writers of other accounts are not blocked. An interrupt during the wait
     * becomes a RuntimeException, and the lock is not held then.
     */
    private ReentrantLock lockAccount(Account account) {
        ReentrantLock lock;
        synchronized (accountLocks) {
            lock = accountLocks.get(account);
            if (lock == null) {
                lock = new ReentrantLock();
                accountLocks.put(account, lock);
            }
        }
        try {
            lock.lockInterruptibly();
        } catch (InterruptedException e) {
            throw new RuntimeException("Interrupted while locking account for store");
        }
        return lock;
    }

    /**
     * Releases the lock and, while still synchronized on the map, removes the entry once no thread
     * holds or waits for it, so lockAccount cannot pick up the entry while it is being removed. A
     * mismatch between the map entry and the given lock is only logged as a warning, and an unlock
     * by a thread that does not hold the lock is logged at fine level.
     */
    private void unlockAccount(Account account, ReentrantLock accountLock) {
        synchronized (accountLocks) {
            ReentrantLock currentLock = accountLocks.get(account);
            if (currentLock == null || currentLock != accountLock) {
                logWarning("Unlock: Lock already cleaned up for "+ account + ". "
                        + "Expected: " + accountLock + " Actual: " + currentLock);
            }
            try {
                accountLock.unlock();
            } catch (IllegalMonitorStateException e) {
                logFine("Unable to release lock on account. " + account + ". " + e);
            }
            if (!accountLock.isLocked() && !accountLock.hasQueuedThreads()) {
                accountLocks.remove(account);
            }
        }
    }

    /**
     * Writes only the last login date and source with a bulk update statement instead of storing
     * the whole account, under the account lock. The cache entry is dropped so the next findByOID
     * reloads the account. Listeners get accountUpdated only after a successful commit.
     */
    @Override
    public void updateLastLogin(Account account) {
        ProfilingEntry p = Profiling.start();

        // The date and source ids are read from the passed account before the lock is taken, so
        // the update writes the values the caller set.
        Date lastLoginDate = account.getLastLoginDate();
        String memberInfoOid = account.getLastLoginFrom() != null
                ? account.getLastLoginFrom().getId() : null;
        String accountOid = account.getOID();

        Session s = sProvider.openSession();
        try {
            ReentrantLock accountLock = lockAccount(account);
            try {
                // A null last login source is written as NULL by a separate statement instead of
                // binding a null parameter.
                if (memberInfoOid != null) {
                    String nativeQuery =
                            "UPDATE Account SET lastLoginDate = ?, lastLoginFrom_id = ? WHERE oid = ?";
                    Query query = s.createQuery(nativeQuery);
                    query.setTimestamp(0, lastLoginDate);
                    query.setParameter(1, encodeParameter(memberInfoOid));
                    query.setParameter(2, encodeParameter(accountOid));
                    query.executeUpdate();
                } else {
                    String nativeQuery =
                            "UPDATE Account SET lastLoginDate = ?, lastLoginFrom_id = NULL WHERE oid = ?";
                    Query query = s.createQuery(nativeQuery);
                    query.setTimestamp(0, lastLoginDate);
                    query.setParameter(1, encodeParameter(accountOid));
                    query.executeUpdate();
                }
            } finally {
                // Invalidated in finally, so the cached copy is dropped even if the update threw.
                accountCache.invalidate(account.getOID());
                unlockAccount(account, accountLock);
            }

            if (isFiner()) {
                logFiner("Update last login of " + account + " to " + lastLoginDate);
            }

            sProvider.commit(s);

            notifyLoggedIn(account);

        } catch (RuntimeException e) {
            // Deadlocks are rolled back without a warning, other failures with one. Nothing is
            // rethrown, so a failed login timestamp update never fails the caller.
            if (!Util.isMySQLDeadlock(e)) {
                logWarning("Unable to update last login date on account "
                        + account.getUsername() + ". " + e);
            }
            sProvider.rollback(s);
        } finally {

            Profiling.end(p);
        }
    }

    /**
     * Same pattern as updateLastLogin for the otp column; a null OTP clears it. Every failure is
     * logged and rolled back, never thrown, and no listener is notified.
     */
    @Override
    public void updateOTP(Account account) {
        ProfilingEntry p = Profiling.start();

        String otp = account.getOTP();
        String accountOid = account.getOID();

        Session s = sProvider.openSession();
        try {
            ReentrantLock accountLock = lockAccount(account);
            try {
                if (otp != null) {
                    String nativeQuery =
                            "UPDATE Account SET otp = ? WHERE oid = ?";
                    Query query = s.createQuery(nativeQuery);
                    query.setParameter(0, otp);
                    query.setParameter(1, encodeParameter(accountOid));
                    query.executeUpdate();
                } else {
                    String nativeQuery =
                            "UPDATE Account SET otp = NULL WHERE oid = ?";
                    Query query = s.createQuery(nativeQuery);
                    query.setParameter(0, encodeParameter(accountOid));
                    query.executeUpdate();
                }
            } finally {
                accountCache.invalidate(account.getOID());
                unlockAccount(account, accountLock);
            }

            if (isFiner()) {
                logFiner("Update OTP of " + account);
            }

            sProvider.commit(s);
        } catch (RuntimeException e) {
            logWarning("Unable to update OTP on account "
                    + account.getUsername() + ". " + e);
            sProvider.rollback(s);
        } finally {

            Profiling.end(p);
        }
    }

    /**
     * Removes the account's invitations, file links, tokens and the sessions of its devices, then
     * the account itself, all under the account lock. Any failure is logged and rolled back, not
     * thrown. notifyDeleted still runs afterwards, so listeners and the auth caches see the delete
     * whether or not it committed.
     */
    @Override
    public void delete(Account account) {
        Reject.ifNull(account, "Account is null");

        ProfilingEntry p = Profiling.start();

        Session s = sProvider.openSession();
        ReentrantLock accountLock = lockAccount(account);
        try {
            // The cache entry is removed before any dependent row is deleted.
            accountCache.invalidate(account.getOID());

            // Delete invitations
            InvitationDAO invDAO = dProvider.getServerSettingsDAO();
            invDAO.deleteByAccount(account);

            // File links
            FileLinkDAO fileLinkDAO = dProvider.getFileLinkDAO();
            fileLinkDAO.deleteByAccount(account);

            // Tokens are deleted through TokenDAO by the account's OID.
            dProvider.getTokenDAO().deleteByAccount(account.getOID());

            // Delete sessions
            for (MemberInfo info : account.getDevices()) {
                de.prinonor.powerfolder.domain.Session dbSession =
                    dProvider.getSessionDAO().findById(
                        info.getId());
                if (dbSession == null) {
                    continue;
                }
                dProvider.getSessionDAO().delete(dbSession);
            }

            // AbstractHibernateDAO.delete removes the account row. It is reached only if every
            // dependent delete above returned normally.
            super.delete(account);
        
            sProvider.commit(s);

        } catch (Exception e) {
            logWarning(account + ": Delete failed. " + e, e);
            sProvider.rollback(s);
        } finally {
            unlockAccount(account, accountLock);
        }

        notifyDeleted(account);

        Profiling.end(p);
    }

    /**
     * Deletes every account of the server one by one and returns the number of delete calls made,
     * or -1 after logging and rolling back when one threw. Because delete catches its own
     * failures, an account whose delete failed is still counted.
     */
    @Override
    public int deleteByServer(ServerInfo server) {
        Reject.ifNull(server, "ServerInfo is null");
        Session s = sProvider.openSession();
        try {
            // firstResult 0 and maxResults -1 turn off paging, so every account of the server is
            // fetched.
            Collection<Account> accounts = findByServerPage(server.getId(), 0, -1);
            int i = 0;
            if (!accounts.isEmpty()) {
                for (Account account : accounts) {
                    delete(account);
                    i++;
                }
            }
            sProvider.commit(s);
            return i;
        } catch (Exception e) {
            logWarning(e);
            sProvider.rollback(s);
            return -1;
        }
    }

    /**
     * Invalidates entries equal to the account in both the basic and the token authentication
     * caches of SessionAuth. It then reports the account to listeners: directly via accountsAdded
     * when there is no scheduler, otherwise by queueing it under its OID and scheduling a flush.
     */
    private void notifyChanged(Account account) {

        if (listenerSupport == null) {
            return;
        }

        // Clear basic auth cache of modified account.
        SessionAuth.BASIC_AUTH_CACHE.invalidateEntry(
                cached -> cached.equals(account)
        );

        // Clear token auth cache of modified account.
        SessionAuth.TOKEN_AUTH_CACHE.invalidateEntry(
                cached -> cached.equals(account)
        );

        if (scheduler == null) {
            listenerSupport.accountsAdded(account);
            return;
        }

        changedAccounts.put(account.getOID(), account);
        scheduleFlush();
    }

    /**
     * Same steps as notifyChanged, ending in accountsRemoved or the modifiedAccounts queue.
     */
    private void notifyDeleted(Account account) {

        if (listenerSupport == null) {
            return;
        }

        // Clear basic auth cache of deleted account.
        SessionAuth.BASIC_AUTH_CACHE.invalidateEntry(
                cached -> cached.equals(account)
        );

        // Clear token auth cache of deleted account.
        SessionAuth.TOKEN_AUTH_CACHE.invalidateEntry(
                cached -> cached.equals(account)
        );

        if (scheduler == null) {
            listenerSupport.accountsRemoved(account);
            return;
        }

        modifiedAccounts.put(account.getOID(), account);
        scheduleFlush();
    }

    /**
     * Unlike the other two notify methods, this leaves the authentication caches alone. It reports
     * accountUpdated directly or through loginUpdatedAccounts.
     */
    private void notifyLoggedIn(Account account) {
        if (listenerSupport == null) {
            return;
        }
        if (scheduler == null) {
            listenerSupport.accountUpdated(account);
            return;
        }

        loginUpdatedAccounts.put(account.getOID(), account);
        scheduleFlush();
    }

    /**
     * Schedules one flushNotifications run FLUSH_DELAY_MS later unless a flush currently holds
     * flushLock. Every change made while no flush is running schedules its own run, so several
     * runs can be pending; the later ones find empty queues and return early. Example: three
     * stores within the delay schedule three runs, the first delivers all three accounts and the
     * other two do nothing.
     */
    private void scheduleFlush() {
        if (!flushLock.isLocked()) {
            scheduler.schedule(new Runnable() {
                @Override
                public void run() {
                    flushNotifications();
                }
            }, FLUSH_DELAY_MS, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Drains the three queues in fixed order: removals, then additions, then login updates. Each
     * entry is removed before its listener call, and a listener's runtime exception is logged per
     * account, so one failing call does not stop the rest. The outer while loops also pick up
     * entries queued during the drain.
     */
    private void flushNotifications() {
        if (modifiedAccounts.isEmpty() && changedAccounts.isEmpty()
                && loginUpdatedAccounts.isEmpty()) {
            return;
        }
        try {
            // Held until every queue is empty, which keeps scheduleFlush from scheduling more runs
            // meanwhile.
            flushLock.lock();
            while (!modifiedAccounts.isEmpty()) {
                for (Account account : modifiedAccounts.values()) {
                    modifiedAccounts.remove(account.getOID());
                    try {
                        listenerSupport.accountsRemoved(account);
                    } catch (RuntimeException e) {
                        logSevere("Runtime exception while processing DAO listeners. " + e, e);
                    }
                }
            }
            while (!changedAccounts.isEmpty()) {
                for (Account account : changedAccounts.values()) {
                    changedAccounts.remove(account.getOID());
                    try {
                        listenerSupport.accountsAdded(account);
                    } catch (RuntimeException e) {
                        logSevere("Runtime exception while processing DAO listeners. " + e, e);
                    }
                }
            }
            while (!loginUpdatedAccounts.isEmpty()) {
                for (Account account : loginUpdatedAccounts.values()) {
                    loginUpdatedAccounts.remove(account.getOID());
                    try {
                        listenerSupport.accountUpdated(account);
                    } catch (RuntimeException e) {
                        logSevere("Runtime exception while processing DAO listeners. " + e, e);
                    }
                }
            }
        } finally {
            flushLock.unlock();
        }
    }

    /**
     * Removes all account tokens of the given server.
     */
    @Override
    public int deleteTokensByServer(ServerInfo server) {
        // Native SQL delete on the Account_tokens table for the server's id. Returns the number of
        // rows removed, or -1 after logging and rolling back any failure.
        Reject.ifNull(server, "ServerInfo is null");
        Session s = sProvider.openSession();
        try {
            String qry = "DELETE FROM Account_tokens WHERE serviceInfo_id = :id";

            SQLQuery query = s.createSQLQuery(qry);
            query.setString("id", server.getId());
            int deleted = query.executeUpdate();
            sProvider.commit(s);
            return deleted;
        } catch (Exception e) {
            logWarning(e);
            sProvider.rollback(s);
            return -1;
        }
    }

    // BaseDAO methods ***************************************************

    @Override
    public Account findByOID(String oid) {
        // Answered from accountCache when a fresh entry exists. Otherwise the account is loaded
        // with Session.get, which yields null for an unknown OID, and its collections are walked
        // before the commit. In finally, every non-null result, cache hits included, is passed to
        // convertCollections and put into the cache again.
        Reject.ifBlank(oid, "OID is blank");
        ProfilingEntry p = Profiling.start();

        Account ce = accountCache.getValidEntry(oid);
        Session s = null;
        try {
            if (ce != null) {
                return ce;
            }
            s = sProvider.openSession();
            ce = (Account) s.get(getPersistentClass(), oid);
            initializeCollections(ce);
            sProvider.commit(s);
            return ce;
        } catch (RuntimeException e) {
            sProvider.rollback(s);
            throw e;
        } finally {
            if (ce != null) {
                ce.convertCollections();
                accountCache.put(ce.getOID(), ce);
            }
            Profiling.end(p);
        }
    }

    // AccountDAO methods ****************************************************

    @Override
    public Account findByUsername(String username) {
        // Exact match on username; null when no account has it.
        Reject.ifBlank(username, "Username is blank");

        ProfilingEntry p = Profiling.start();

        Session s = sProvider.openSession();

        Account a = null;
        try {
            Criteria crit = s.createCriteria(Account.class)
                    .add(Restrictions.eq("username", username));
            // setCacheable only marks the query for Hibernate's query cache. accountCache is
            // neither read nor filled by this lookup.
            crit.setCacheable(true);
            a = uniqueResult(crit);
            initializeCollections(a);
            sProvider.commit(s);
            return a;
        } catch (RuntimeException e) {
            sProvider.rollback(s);
            throw e;
        } finally {
            if (a != null) {
                a.convertCollections();
            }
            Profiling.end(p);
        }
    }

    @Override
    public Account findByLoginKey(String otp) {
        // Blank or malformed OTPs are rejected before any query. The key is then looked up as an
        // exact match on the otp column, giving null when no account has it.
        Reject.ifBlank(otp, "OTP is blank");
        Reject.ifFalse(LoginUtil.isOTPValid(otp), "Invalid OTP provided");

        ProfilingEntry p = Profiling.start();

        Session s = sProvider.openSession();

        Account a = null;
        try {
            Criteria crit = s.createCriteria(Account.class)
                    .add(Restrictions.eq("otp", otp));
            crit.setCacheable(true);
            a = uniqueResult(crit);
            initializeCollections(a);
            sProvider.commit(s);
            return a;
        } catch (RuntimeException e) {
            sProvider.rollback(s);
            throw e;
        } finally {
            if (a != null) {
                a.convertCollections();
            }
            Profiling.end(p);
        }
    }

    @Override
    public Account findByLdapDN(String ldapDN) {
        // Exact match on the stored ldapDN; null when none.
        Reject.ifBlank(ldapDN, "distinguishedName is blank");

        ProfilingEntry p = Profiling.start();
        Session s = sProvider.openSession();
        Account a = null;
        try {
            Criteria crit = s.createCriteria(Account.class)
                    .add(Restrictions.eq("ldapDN", ldapDN));
            crit.setCacheable(true);
            a = (Account) uniqueResult(crit);
            initializeCollections(a);
            sProvider.commit(s);
            return a;
        } catch (RuntimeException e) {
            sProvider.rollback(s);
            throw e;
        } finally {
            if (a != null) {
                a.convertCollections();
            }
            Profiling.end(p);
        }
    }

    @Override
    public List<Account> findByDNPart(String dnPart) {
        // Case-insensitive suffix match: the pattern is % followed by dnPart. For example, dnPart
        // dc=example,dc=org matches cn=a,ou=b,dc=example,dc=org. A % or _ inside dnPart also acts
        // as a wildcard.
        Reject.ifBlank(dnPart, "dnPart is blank");

        ProfilingEntry p = Profiling.start();
        Session s = sProvider.openSession();
        try {
            Criteria crit = s.createCriteria(Account.class)
                    .add(Restrictions.ilike("ldapDN", "%" + dnPart));
            crit.setCacheable(true);
            List<Account> a = crit.list();
            for (Account account : a) {
                initializeCollections(account);
            }
            sProvider.commit(s);
            return a;
        } catch (RuntimeException e) {
            sProvider.rollback(s);
            throw e;
        } finally {
            Profiling.end(p);
        }
    }

    @Override
    public Account findByShibbolethId(String shibbolethPersistentID) {
        // Exact match on shibbolethPersistentID; null when none.
        Reject.ifBlank(shibbolethPersistentID, "shibbolethPersistentID "
            + "is blank");
        ProfilingEntry p = Profiling.start();

        Session s = sProvider.openSession();
        Account a = null;
        try {
            Criteria crit = s.createCriteria(Account.class)
                    .add(Restrictions.eq("shibbolethPersistentID",
                            shibbolethPersistentID));
            crit.setCacheable(true);
            a = (Account) uniqueResult(crit);
            initializeCollections(a);
            sProvider.commit(s);
            return a;
        } catch (RuntimeException e) {
            sProvider.rollback(s);
            throw e;
        } finally {
            if (a != null) {
                a.convertCollections();
            }
            Profiling.end(p);
        }
    }

    @Override
    public Account findByEmail(String email) {
        Reject.ifBlank(email, "Email in blank");
        ProfilingEntry p = Profiling.start();
        Session s = sProvider.openSession();
        Account a = null;
        try {
            // Get for exactly this email address first.
            Query query = s.
                    createSQLQuery("SELECT a.* "
                            + "FROM Account AS a "
                            + "JOIN Account_emails AS e ON e.Account_oid = a.oid "
                            + "WHERE e.element = ?")
                    .addEntity("a", Account.class)
                    .setString(0, encodeParameter(email.trim().toLowerCase()));
            query.setCacheable(true);
            Collection<Account> results = query.list();

            // If none found, get for email address with flags.
            if (results.isEmpty()) {
                query = s.
                        createSQLQuery("SELECT a.* "
                                + "FROM Account AS a "
                                + "JOIN Account_emails AS e ON e.Account_oid = a.oid "
                                + "WHERE e.element LIKE ?")
                        .addEntity("a", Account.class)
                        .setString(0, encodeParameter(email.trim().toLowerCase() + ":%"));
                query.setCacheable(true);
                results = query.list();
            }

            // Session s is committed before the fallback, because findByUsername opens its own
            // session and converts its own result. The raw input, not the lower-cased address, is
            // passed on.
            if (results.isEmpty()) {
                // Last try is assume that email is typed as username
                sProvider.commit(s);
                return findByUsername(email);
            }

            // When several accounts match, only the first row returned is initialized and
            // returned.
            for (Account account : results) {
                initializeCollections(account);
                a = account;
                break;
            }

            sProvider.commit(s);
            return a;
        } catch (RuntimeException e) {
            sProvider.rollback(s);
            throw e;
        } finally {
            if (a != null) {
                a.convertCollections();
            }
            Profiling.end(p);
        }
    }

    @Override
    public Collection<Account> findByOrganizationOID(String orgID) {
        // Every account whose organizationOID equals orgID, as returned by the query.
        Reject.ifBlank(orgID, "orgID is null");

        ProfilingEntry p = Profiling.start();
        Session s = sProvider.openSession();
        try {
            Criteria crit = s.createCriteria(Account.class)
                    .add(Restrictions.eq("organizationOID", orgID));
            crit.setCacheable(true);
            Collection<Account> a = crit.list();
            sProvider.commit(s);
            return a;
        } catch (RuntimeException e) {
            sProvider.rollback(s);
            throw e;
        } finally {
            Profiling.end(p);
        }
    }

    @Override
    public boolean isEmailTaken(String email) {
        // True when an account has the trimmed address as its username, or when any stored email
        // entry contains it. The username check keeps the given case. The email check lower-cases
        // and matches anywhere in the entry, so flags stored after the address do not matter.
        Reject.ifNull(email, "Email is null");

        ProfilingEntry p = Profiling.start();
        Session s = sProvider.openSession();
        try {
            // Just check if an account with that name exists.
            boolean taken = ((Number) s.createCriteria(Account.class)
                    .setProjection(Projections.rowCount())
                    .add(Restrictions.eq("username", email.trim()))
                    .uniqueResult()).intValue() > 0;

            // If not, check if the address is part of the email set.
            if (!taken) {
                Query query
                        = s.createSQLQuery("SELECT COUNT(*) AS count "
                        + "FROM Account_emails WHERE element LIKE ?").
                        addScalar("count", LongType.INSTANCE);

                // Match regardless of flags.
                query.setString(0, encodeParameter("%" + email.trim().toLowerCase() + "%"));
                taken = ((Number) query.uniqueResult()).intValue() > 0;
            }

            sProvider.commit(s);
            return taken;
        } catch (RuntimeException e) {
            sProvider.rollback(s);
            throw e;
        } finally {
            Profiling.end(p);
        }
    }

    @Override
    public Collection<Account> findAllByFolder(FolderInfo folder) {
        // Accounts holding any permission entry whose text starts with the folder id: folder id F
        // matches every entry beginning with F. DISTINCT keeps one row per account, and results
        // are ordered by username.
        Reject.ifNull(folder, "folder is null");

        ProfilingEntry p = Profiling.start();
        Session s = sProvider.openSession();
        Collection<Account> a = new HashSet<Account>(0);
        try {
            SQLQuery query = s.createSQLQuery(""
                + "SELECT DISTINCT a.* "
                + "FROM Account AS a "
                + "JOIN Account_permissions AS p "
                + "ON p.Account_oid = a.oid "
                + "WHERE p.element LIKE ? "
                + "ORDER BY a.username")
                .addEntity("a", Account.class);
            query.setCacheable(true);
            query.setParameter(0, encodeParameter(folder.id
                + "%"));
            a = query.list();
            for (Account account : a) {
                initializeCollections(account);
            }
            sProvider.commit(s);
            return a;
        } catch (RuntimeException e) {
            sProvider.rollback(s);
            throw e;
        } finally {
            for (Account account : a) {
                account.convertCollections();
            }
            Profiling.end(p);
        }
    }

    @Override
    public int countByFolder(FolderInfo folder) {
        // Counts the joined permission rows whose entry starts with the folder id. DISTINCT
        // applies to the single count row the query returns.
        Reject.ifNull(folder, "folder is null");

        ProfilingEntry p = Profiling.start();
        Session s = sProvider.openSession();
        try {
            SQLQuery query = s.createSQLQuery(""
                + "SELECT DISTINCT count(*) AS count "
                + "FROM Account AS a "
                + "JOIN Account_permissions AS p "
                + "ON p.Account_oid = a.oid "
                + "WHERE p.element LIKE ?")
                .addScalar("count", LongType.INSTANCE);
            query.setCacheable(true);
            query.setParameter(0, encodeParameter(folder.id + "%"));
            List<Number> list = query.list();
            // A COUNT query yields exactly one row, which is read with get(0).
            int count = list.get(0).intValue();
            sProvider.commit(s);
            return count;
        } catch (RuntimeException e) {
            sProvider.rollback(s);
            throw e;
        } finally {
            Profiling.end(p);
        }
    }

    @Override
    public int countByPermission(Permission permission) {
        // Counts the entries in Account_permissions that equal the permission's id.
        Reject.ifNull(permission, "Permission is null");

        ProfilingEntry p = Profiling.start();
        Session s = sProvider.openSession();
        try {
            SQLQuery query = s.createSQLQuery(
                    "SELECT DISTINCT count(*) AS count "
                    + "FROM Account_permissions WHERE element = ?")
                    .addScalar("count", LongType.INSTANCE);

            query.setParameter(0, encodeParameter(permission.getId()));
            query.setCacheable(true);
            List<Number> list = query.list();
            int count = list.get(0).intValue();
            sProvider.commit(s);
            return count;
        } catch (RuntimeException e) {
            sProvider.rollback(s);
            throw e;
        } finally {
            Profiling.end(p);
        }
    }

    @Override
    public Collection<Account> findAllByPermission(Permission permission) {
        // Accounts holding exactly this permission id, one row per account. The owner, admin and
        // organization lookups below build on it.
        Reject.ifNull(permission, "Permission is null");

        ProfilingEntry p = Profiling.start();
        Session s = sProvider.openSession();
        Collection<Account> a = new ArrayList<Account>(0);
        try {
            SQLQuery query = s.createSQLQuery(""
                + "SELECT DISTINCT a.* "
                + "FROM Account AS a "
                + "JOIN Account_permissions AS p "
                + "ON p.Account_oid = a.oid "
                + "WHERE p.element = ?")
                .addEntity("a", Account.class);

            query.setParameter(0, encodeParameter(permission.getId()));
            query.setCacheable(true);
            a = query.list();
            for (Account account : a) {
                initializeCollections(account);
            }
            sProvider.commit(s);
            return a;
        } catch (RuntimeException e) {
            sProvider.rollback(s);
            throw e;
        } finally {
            for (Account account : a) {
                account.convertCollections();
            }
            Profiling.end(p);
        }
    }

    @Override
    public Collection<Account> findAllByGroup(Group group) {
        // Accounts linked to the group through the Account_Groups join table, matched on the
        // group's OID.
        Reject.ifNull(group, "Group");

        ProfilingEntry p = Profiling.start();
        Session s = sProvider.openSession();
        Collection<Account> a = new ArrayList<Account>(0);
        try {
            SQLQuery query = s.createSQLQuery(""
                + "SELECT a.* "
                + "FROM Account AS a "
                + "JOIN Account_Groups AS g "
                + "ON g.Account_oid = a.oid "
                + "WHERE g.AGroup_oid = ?")
                .addEntity("a", Account.class);
            query.setParameter(0, encodeParameter(group.getOID()));
            a = query.list();
            for (Account account : a) {
                initializeCollections(account);
            }
            sProvider.commit(s);
            return a;
        } catch (RuntimeException e) {
            sProvider.rollback(s);
            throw e;
        } finally {
            for (Account account : a) {
                account.convertCollections();
            }
            Profiling.end(p);
        }
    }

    @Override
    public Collection<Account> findGroupAdmins(Group group) {
        // Accounts with a permission entry that starts with the group's OID.
        Reject.ifNull(group, "Group");

        ProfilingEntry p = Profiling.start();
        Session s = sProvider.openSession();
        Collection<Account> a = new ArrayList<Account>(0);
        try {
            SQLQuery query = s.createSQLQuery(""
                + "SELECT a.* "
                + "FROM Account AS a "
                + "JOIN Account_permissions AS p "
                + "ON a.oid = p.Account_oid "
                + "WHERE p.element LIKE ?")
                .addEntity(Account.class);
            query.setParameter(0, group.getOID()
            + "%");
            a = query.list();
            for (Account account : a) {
                initializeCollections(account);
            }
            sProvider.commit(s);
            return a;
        } catch (RuntimeException e) {
            sProvider.rollback(s);
            throw e;
        } finally {
            for (Account account : a) {
                account.convertCollections();
            }
            Profiling.end(p);
        }
    }

    @Override
    public Collection<Account> findOrganizationAdmins(Organization org) {
        // Accounts holding the OrganizationAdminPermission built for org.
        Reject.ifNull(org, "Organization");
        ProfilingEntry p = Profiling.start();

        Collection<Account> admins = findAllByPermission(new OrganizationAdminPermission(org));
        
        Profiling.end(p);
        return admins;
    }

    @Override
    public Collection<Account> findOrganizationCreators(Organization org) {
        // Organization admins that also hold OrganizationCreatePermission, filtered in memory
        // after findOrganizationAdmins.
        return findOrganizationAdmins(org)
                .stream()
                .filter(a -> a.hasPermission(OrganizationCreatePermission.INSTANCE))
                .collect(Collectors.toList());
    }

    @Override
    public Account findOwnerOfFolder(FolderInfo folder) {
        // The account holding the folder's owner permission, or null. When several accounts hold
        // it, a warning is logged and the first one returned is used.
        Reject.ifNull(folder, "FolderInfo");
        ProfilingEntry p = Profiling.start();
        Collection<Account> accs = findAllByPermission(FolderPermission.owner(folder));
        if (accs.isEmpty()) {
            return null;
        }
        if (accs.size() > 1) {
            // No good!
            logWarning("Found multiple owners for " + folder + ": "
                    + accs
                    + ". Please go to web portal to resolve this issue.");
        }
        Profiling.end(p);
        return accs.iterator().next();
    }

    @Override
    public String findOwnerOrganizationOID(FolderInfo folder) {
        // Organization OID of the folder owner, read with a native query without loading the
        // account. Returns null when the folder has no owner, and also when the owner belongs to
        // no organization.
        Reject.ifNull(folder, "FolderInfo is null");

        ProfilingEntry p = Profiling.start();
        Session s = sProvider.openSession();
        try {
            String nativeQuery = "" +
                    "SELECT a.organizationOID FROM Account AS a " +
                    "JOIN Account_permissions AS p ON p.Account_oid = a.oid " +
                    "WHERE p.element = ?";
            SQLQuery query = s.createSQLQuery(nativeQuery);
            query.setParameter(0, encodeParameter(FolderPermission.owner(folder).getId()));
            query.setCacheable(true);
            // Two rows are enough to tell a single owner from several without loading more.
            query.setMaxResults(2);
            List<String> email = query.list();
            if (email.isEmpty()) {
                return null;
            }
            if (email.size() > 1) {
                // No good!
                logWarning("Found multiple owners for " + folder + ": "
                        + email + ". Please go to web portal to resolve this issue.");
            }
            return email.iterator().next();
        } catch (RuntimeException e) {
            sProvider.rollback(s);
            throw e;
        } finally {
            sProvider.commit(s);
            Profiling.end(p);
        }
    }

    @Override
    public String getFolderOwnerName(FolderInfo folder) {
        // Username of the folder owner, from the same owner-permission query as
        // findOwnerOrganizationOID.
        Reject.ifNull(folder, "FolderInfo is null");

        ProfilingEntry p = Profiling.start();
        Session s = sProvider.openSession();
        try {
            String nativeQuery = "SELECT a.username FROM Account AS a " +
                            "JOIN Account_permissions AS p ON p.Account_oid = a.oid " +
                            "WHERE p.element = ?";
            SQLQuery query = s.createSQLQuery(nativeQuery);
            query.setParameter(0, encodeParameter(FolderPermission.owner(folder).getId()));
            query.setCacheable(true);
            query.setMaxResults(2);
            List<String> len = query.list();
            if (len.isEmpty()) {
                return null;
            }
            if (len.size() > 1) {
                // No good!
                logWarning("Found multiple owners for " + folder + ": "
                        + len + ". Please go to web portal to resolve this issue.");
            }
            return len.iterator().next();
        } catch (RuntimeException e) {
            sProvider.rollback(s);
            throw e;
        } finally {
            sProvider.commit(s);
            Profiling.end(p);
        }
    }

    @Override
    public String findOwnerDisplayName(FolderInfo folder) {
        // Display name of the folder's owner. For a suspended folder without an owner, it falls
        // back to accounts holding the federated sender permission on the folder and uses the
        // first one's display name. Otherwise null.
        Reject.ifNull(folder, "FolderInfo");

        Account account = findOwnerOfFolder(folder);
        if (account != null) {
            return account.getDisplayName();
        }

        if (dProvider.getFolderSettingsDAO().isSuspended(folder)) {
            Collection<Account> senders = findAllByPermission(FolderPermission.get(
                    folder, FederationPaths.FEDERATED_SENDER));
            if (senders.isEmpty()) {
                logFine("Sender/Owner of federated " + folder + " not found");
            } else if (senders.size() > 1) {
                logFine("Found multiple possible senders/owners of " +
                            "federated " + folder + ": " + senders);
            }
            // The loop returns on its first element, so only the first sender is used.
            if (senders.size() >= 1) {
                for (Account sender : senders) {
                    return sender.getDisplayName();
                }
            }
        }
        return null;
    }

    @Override
    public String findOwnerJson(FolderInfo folder) {
        // Raw jsonData of the folder owner's account, or null when the folder has no owner.
        Reject.ifNull(folder, "FolderInfo is null");

        ProfilingEntry p = Profiling.start();
        Session s = sProvider.openSession();
        try {
            String nativeQuery = "SELECT a.jsonData FROM Account AS a " +
                            "JOIN Account_permissions AS p ON p.Account_oid = a.oid " +
                            "WHERE p.element = ?";
            SQLQuery query = s.createSQLQuery(nativeQuery);
            query.setParameter(0, encodeParameter(FolderPermission.owner(folder).getId()));
            query.setCacheable(true);
            query.setMaxResults(2);
            List<String> json = query.list();
            if (json.isEmpty()) {
                return null;
            }
            if (json.size() > 1) {
                // No good!
                logWarning("Found multiple owners for " + folder + ": "
                        + json + ". Please go to web portal to resolve this issue.");
            }
            return json.iterator().next();
        } catch (RuntimeException e) {
            sProvider.rollback(s);
            throw e;
        } finally {
            sProvider.commit(s);
            Profiling.end(p);
        }
    }

    @Override
    public Collection<Account> findAll() {
        // Loads every account; each one's collections are walked inside the session and converted
        // afterwards.
        ProfilingEntry p = Profiling.start();
        Session s = sProvider.openSession();
        Collection<Account> all = new ArrayList<Account>(0);
        try {
            Criteria crit = s.createCriteria(Account.class);
            crit.setCacheable(true);
            all = crit.list();
            for (Account account : all) {
                initializeCollections(account);
            }
            sProvider.commit(s);
            return all;
        } catch (RuntimeException e) {
            sProvider.rollback(s);
            throw e;
        } finally {
            for (Account account : all) {
                account.convertCollections();
            }
            Profiling.end(p);
        }
    }

        @Override
    public Collection<Account> findWithoutBasePath() {
        // Accounts whose basePath is null.
        ProfilingEntry p = Profiling.start();
        Session s = sProvider.openSession();
        Collection<Account> all = new ArrayList<>(0);
        try {
            Criteria crit = s.createCriteria(Account.class);
            crit.add(Restrictions.isNull("basePath"));
            crit.setCacheable(true);
            all = crit.list();
            for (Account account : all) {
                initializeCollections(account);
            }
            sProvider.commit(s);
            return all;
        } catch (RuntimeException e) {
            sProvider.rollback(s);
            throw e;
        } finally {
            for (Account account : all) {
                account.convertCollections();
            }
            Profiling.end(p);
        }
    }

    @Override
    public int countInOrganization(Organization org) {
        // Delegates to OrganizationDAO.countMembers, passing null for a null organization; the
        // long result is narrowed to int.
        return (int) dProvider.getOrganizationDAO().countMembers(org != null ? org.getOID() : null);
    }

    @Override
    public int countByLdapDNPart(String dnPart) {
        // Row count for the same case-insensitive suffix match on ldapDN as findByDNPart.
        ProfilingEntry p = Profiling.start();
        Session s = sProvider.openSession();
        try {
            Criteria crit = s.createCriteria(Account.class)
                    .setProjection(Projections.rowCount())
                    .add(Restrictions.ilike("ldapDN", "%" + dnPart));
            crit.setCacheable(true);
            List<Number> lr = crit.list();
            Number n = lr.get(0);
            int count = n.intValue();
            sProvider.commit(s);
            return count;
        } catch (RuntimeException e) {
            sProvider.rollback(s);
            throw e;
        } finally {
            Profiling.end(p);
        }
    }

    /**
     * Number of accounts in org other than exclude, used by the max-users check in storeInSession.
     * A null count is taken as 0.
     */
    private int countOrganizationUsersExcluding(Organization org, Account exclude) {
        ProfilingEntry p = Profiling.start();
        Session s = sProvider.openSession();
        try {
            Criteria crit = s.createCriteria(Account.class)
                    .add(Restrictions.ne("oid", exclude.getOID()))
                    .add(Restrictions.ilike("organizationOID", org.getOID()))
                    .setProjection(Projections.rowCount());
            crit.setCacheable(true);
            Long n = ((Long) crit.uniqueResult());
            int count = 0;
            if (n != null) {
                count = n.intValue();
            }
            sProvider.commit(s);
            return count;
        } catch (RuntimeException e) {
            sProvider.rollback(s);
            throw e;
        } finally {
            Profiling.end(p);
        }
    }

    /**
     * Every account, with no date bounds and no pro filter.
     */
    @Override
    public int countAccounts() {
        return countByRegisterDate(null, null, false);
    }

    /**
     * Pro users only; storeInSession compares this with LicenseLimits.maxProUsers before inserting
     * a new account.
     */
    @Override
    public int countProUsers() {
        return countByRegisterDate(null, null, true);
    }

    /**
     * Counts accounts whose registerDate lies in the inclusive range from..to. A null bound leaves
     * that side open, and onlyPro limits the count to pro users. Example: both bounds null and
     * onlyPro false counts every account.
     */
    @Override
    public int countByRegisterDate(Date from, Date to, boolean onlyPro) {
        ProfilingEntry p = Profiling.start();
        Session s = sProvider.openSession();
        try {
            Criteria crit = s.createCriteria(Account.class)
                    .setProjection(Projections.rowCount());
            if (from != null) {
                crit.add(Restrictions.ge("registerDate", from));
            }
            if (to != null) {
                crit.add(Restrictions.le("registerDate", to));
            }
            if (onlyPro) {
                crit.add(Restrictions.eq("proUser", Boolean.TRUE));
            }
            crit.setCacheable(true);
            List<Number> lr = crit.list();
            Number n = lr.get(0);
            int count = n.intValue();
            sProvider.commit(s);
            return count;
        } catch (RuntimeException e) {
            sProvider.rollback(s);
            throw e;
        } finally {
            Profiling.end(p);
        }
    }

    /**
     * Accounts of the server whose subscription is valid until now or later. An account without a
     * validTill fails the comparison in SQL and is not counted.
     */
    @Override
    public int countActiveByServer(ServerInfo server) {
        ProfilingEntry p = Profiling.start();
        Session s = sProvider.openSession();
        try {
            Criteria crit = s.createCriteria(Account.class)
                    .setProjection(Projections.rowCount())
                    .add(Restrictions.ge("osSubscription.validTill", new Date()))
                    .add(Restrictions.eq("server", server))
                    .setCacheable(true);
            List<Number> lr = crit.list();
            Number n = lr.get(0);
            int count = n.intValue();
            sProvider.commit(s);
            return count;
        } catch (RuntimeException e) {
            sProvider.rollback(s);
            throw e;
        } finally {
            Profiling.end(p);
        }
    }

    /**
     * Same as countByRegisterDate but on lastLoginDate. Once a bound is given, accounts that never
     * logged in fail the comparison and are not counted.
     */
    @Override
    public int countByLastLogin(Date from, Date to, boolean onlyPro) {
        ProfilingEntry p = Profiling.start();
        Session s = sProvider.openSession();
        try {
            Criteria crit = s.createCriteria(Account.class)
                    .setProjection(Projections.rowCount());
            if (from != null) {
                crit.add(Restrictions.ge("lastLoginDate", from));
            }
            if (to != null) {
                crit.add(Restrictions.le("lastLoginDate", to));
            }
            if (onlyPro) {
                crit.add(Restrictions.eq("proUser", Boolean.TRUE));
            }
            crit.setCacheable(true);
            List<Number> lr = crit.list();
            Number n = lr.get(0);
            int count = n.intValue();
            sProvider.commit(s);
            return count;
        } catch (RuntimeException e) {
            sProvider.rollback(s);
            throw e;
        } finally {
            Profiling.end(p);
        }
    }

    /**
     * Counts accounts joined to the group through the groups alias, matched on the group's OID.
     */
    @Override
    public int countInGroup(Group group) {
        ProfilingEntry p = Profiling.start();
        Session s = sProvider.openSession();
        try {
            Criteria crit = s.createCriteria(Account.class)
                    .setProjection(Projections.rowCount())
                    .setFetchMode("groups", FetchMode.JOIN)
                    .createAlias("groups", "g")
                    .add(Restrictions.eq("g.oid", group.getOID()));
            List<Number> lr = crit.list();
            Number n = lr.get(0);
            int count = n.intValue();
            sProvider.commit(s);
            return count;
        } catch (RuntimeException e) {
            sProvider.rollback(s);
            throw e;
        } finally {
            Profiling.end(p);
        }
    }

    /**
     * Counts every account assigned to the server, regardless of subscription state.
     */
    @Override
    public int countForServer(ServerInfo server) {
        ProfilingEntry p = Profiling.start();
        Reject.ifNull(server, "ServerInfo");
        Session s = sProvider.openSession();
        try {
            Criteria crit = s.createCriteria(Account.class)
                .setProjection(Projections.rowCount());

            crit.add(Restrictions.eq("server", server));
            crit.setCacheable(true);

            List<Number> lr = crit.list();
            Number n = lr.get(0);
            int count = n.intValue();
            sProvider.commit(s);
            return count;
        } catch (RuntimeException e) {
            sProvider.rollback(s);
            throw e;
        } finally {
            Profiling.end(p);
        }
    }

    /**
     * Counts accounts whose basePath starts with the given path. Backslashes are doubled because
     * the database's LIKE treats a backslash as its escape character. For example, C:\data becomes
     * the pattern C:\\data%.
     */
    @Override
    public int countByStoragePath(StoragePath path) {
        ProfilingEntry p = Profiling.start();
        Reject.ifNull(path, "StoragePath");
        Reject.ifBlank(path.getPath(), "StoragePath is blank");
        Session s = sProvider.openSession();
        try {
            Criteria crit = s.createCriteria(Account.class)
                    .setProjection(Projections.rowCount());
            crit.add(Restrictions.like("basePath", path.getPath()
                .replace("\\", "\\\\"), MatchMode.START));
            crit.setCacheable(true);
            List<Number> lr = crit.list();
            Number n = lr.get(0);
            int count = n.intValue();
            sProvider.commit(s);
            return count;
        } catch (RuntimeException e) {
            sProvider.rollback(s);
            throw e;
        } finally {
            Profiling.end(p);
        }
    }

    // Filter *****************************************************************

    @Override
    public List<Account> findByFilter(AccountFilterModel filter) {
        // Builds one Criteria from the filter, counts every match, then loads one sorted page with
        // the same criteria. After the query, filter.setMaxResults holds the total match count
        // instead of the page size. A reseller filter that names no organization returns an empty
        // list before any query runs.
        Reject.ifNull(filter, "Filter model is null");

        ProfilingEntry p = Profiling.start();
        List<Account> accounts = new ArrayList<Account>(0);
        Session s = sProvider.openSession();

        try {
            Criteria crit = s.createCriteria(Account.class);

            // filter by username/query
            if (StringUtils.isNotBlank(filter.getUsername())) {
                // Username filter: lower-cased, * becomes % and a trailing % is added, so 'jo*n'
                // becomes 'jo%n%'; ilike matches it without regard to case.
                String username = filter.getUsername().toLowerCase()
                    .replace("*", "%").trim();
                if (!username.endsWith("%")) {
                    username += "%";
                }
                crit.add(Restrictions.ilike("username", username));
            }

            // The free-text query matches anywhere, so '*smith' becomes '%smith%'. It is OR-ed
            // across username, OID, first name, surname, notes and jsonData.
            if (StringUtils.isNotBlank(filter.getQueryname())) {
                // Wildcards are mapped to LIKE syntax.
                String query = filter.getQueryname().toLowerCase()
                        .replace("*", "%").trim();
                if (!query.endsWith("%")) {
                    query += "%";
                }
                if (!query.startsWith("%")) {
                    query = "%" + query;
                }

                // Emulating a maybe intended AND by assuming that it is
                // a search for first and lastname. So we split by space.
                String firstnameQuery = query;
                String surnameQuery = query;
                // Example: 'john doe' becomes '%john doe%', so the first name is tested against
                // '%john' and the surname against 'doe%'. Without a space, both use the whole
                // query.
                if (query.contains(" ")) {
                    int i = query.indexOf(" ");
                    firstnameQuery = query.substring(0, i).trim();
                    surnameQuery = query.substring(i + 1).trim();
                }
                Junction orJunction = Restrictions.disjunction();
                orJunction.add(Restrictions.ilike("username", query));
                // The raw, unchanged queryname is also compared with the OID, so an exact id finds
                // its account.
                orJunction.add(Restrictions.eq("oid", filter.getQueryname()));
                orJunction.add(Restrictions.ilike("firstname", firstnameQuery));
                orJunction.add(Restrictions.ilike("surname", surnameQuery));
                orJunction.add(Restrictions.ilike("notes", query));
                orJunction.add(Restrictions.ilike("jsonData", query));
                crit.add(orJunction);

                // Search in email set too.
                if (query.length() > 3) {
                    Query q = s.createQuery(
                        "SELECT a.oid FROM Account AS a JOIN a.emails AS e WHERE e LIKE ?");
                    q.setParameter(0, query);
                    @SuppressWarnings("unchecked")
                    List<String> accountOids = q.list();
                    if (!accountOids.isEmpty()) {
                        if (accountOids.size() > 2000) {
                            accountOids = new ArrayList<>(accountOids)
                                    .subList(0, 1999);
                        }
                        orJunction.add(Restrictions.in("oid", accountOids));
                    }
                }

                // Search in org name part
                if (query.length() > 3) {
                    Query q = s.createQuery(
                            "SELECT o.oid FROM Organization AS o WHERE o.name LIKE ?");
                    q.setParameter(0, query);
                    @SuppressWarnings("unchecked")
                    List<String> orgOids = q.list();
                    if (!orgOids.isEmpty()) {
                        if (orgOids.size() > 2000) {
                            orgOids = new ArrayList<>(orgOids)
                                    .subList(0, 1999);
                        }
                        orJunction.add(Restrictions.in("organizationOID", orgOids));
                    }
                }
            }


            // Permissions not null, not empty and first not blank (even if size > 1)
            String[] permissions = filter.getFilterByPermission();
            // Each permission filter is a suffix match on '%' plus the value. With one value, any
            // account holding a matching entry qualifies. With several, rows are grouped per
            // account, and HAVING COUNT(*) equal to the number of values requires as many matching
            // entries as values. Example: two values give 'p.element LIKE ? OR p.element LIKE ?
            // GROUP BY p.Account_oid HAVING COUNT(*) = 2'.
            if (permissions != null && permissions.length > 0 && StringUtils.isNotBlank(permissions[0])) {
                StringBuilder nativeQuery = new StringBuilder();
                nativeQuery.append("SELECT p.Account_oid FROM Account_permissions AS p WHERE ");
                for (int i = 0; i < permissions.length; i++) {
                    nativeQuery.append("p.element LIKE ? ");
                    if (i < permissions.length - 1) {
                        nativeQuery.append("OR ");
                    }
                }
                if (permissions.length > 1) {
                    nativeQuery.append("GROUP BY p.Account_oid ");
                    nativeQuery.append("HAVING COUNT(*) = ");
                    nativeQuery.append(permissions.length);
                }
                SQLQuery q = s.createSQLQuery(nativeQuery.toString());
                for (int i = 0; i < permissions.length; i++) {
                    String p1 = permissions[i];
                    // Blank values after the first are rejected here; the first was checked in the
                    // condition above.
                    if (StringUtils.isBlank(p1)) {
                        throw new IllegalArgumentException(
                            "Permission filter is empty/null");
                    }
                    q.setParameter(i, "%" + p1);
                }
                List<String> accountOids = q.list();
                Disjunction or = Restrictions.disjunction();
                if (!accountOids.isEmpty()) {
                    or.add(Restrictions.in("oid", accountOids));
                } else {
                    // When no account matches, a condition on an OID that no account has keeps the
                    // overall result empty instead of dropping the permission filter.
                    or.add(Restrictions.eq("oid", "NON_EXISTING_ACCOUNT_ID"));
                }
                crit.add(or);
            }

            // Without organization filter only accounts without organization
            if (filter.getMemberOfOrganizationOID() == null) {
                // A null member organization adds the condition that organizationOID is null.
                crit.add(Restrictions.isNull("organizationOID"));
            }

            // all results in one for organization selection
            Disjunction or = Restrictions.disjunction();

            if (!filter.isMemberOfAnyOrganization()
                && filter.getMemberOfOrganizationOID() != null) {
                or.add(Restrictions.eq("organizationOID", filter
                    .getMemberOfOrganizationOID()));
            }
            if (filter.getAdminOfOrganizationOIDs() != null) {
                for (String admimOf : filter.getAdminOfOrganizationOIDs()) {
                    or.add(Restrictions.eq("organizationOID", admimOf));
                }
            }
            // Reseller: only in combination with admin permission in one of
            // the organizations
            if (filter.isReseller() && !filter.isMemberOfAnyOrganization()
                && StringUtils.isBlank(filter.getMemberOfOrganizationOID())
                && filter.getAdminOfOrganizationOIDs() == null) {
                // don't show anything without valid option, user is not Admin
                // of a reseller
                return accounts;
            }

            crit.add(or);

            // check pro user
            if (filter.isProUsersOnly()) {
                crit.add(Restrictions.eq("proUser", Boolean.TRUE));
            }

            // only disabled accounts
            if (filter.isDisabledOnly()) {
                Criterion c1 = Restrictions.isNotNull(DISABLED_EXPIRATION_DATE_PROPERTY);
                Criterion c2 = Restrictions.isNotNull(DISABLED_USAGE_DATE_PROPERTY);
                crit.add(Restrictions.or(c1, c2));
            }

            // Count entries
            crit.setProjection(Projections.rowCount());
            crit.setCacheable(true);
            List<Number> lr = crit.list();
            Number n = lr.get(0);
            int count = n.intValue();

            // Set pagenumber / maxResults
            if (filter.getMaxResults() > 0 && filter.getPageNumber() > 0) {
                crit.setFirstResult((filter.getPageNumber() - 1)
                    * filter.getMaxResults());
            }
            if (filter.getMaxResults() > 0) {
                crit.setMaxResults(filter.getMaxResults());
            }

            // sorting property
            String sortingProperty = StringUtils.isNotBlank(filter
                .getSortingProperty()) ? filter.getSortingProperty() : "username";

            if (filter.isSortingAscending()) {
                crit.addOrder(Order.asc(sortingProperty));
            } else {
                crit.addOrder(Order.desc(sortingProperty));
            }
            // Clearing the projection and restoring ROOT_ENTITY turns the count query back into
            // one that returns Account entities.
            crit.setProjection(null);
            crit.setResultTransformer(Criteria.ROOT_ENTITY);
            accounts = crit.list();

            // The page is cut down in memory again if more rows came back than maxResults.
            if (filter.getMaxResults() > 0
                && accounts.size() > filter.getMaxResults()) {
                if (isFine()) {
                    logFine("Cutting down search result for " + filter);
                }
                accounts = accounts.subList(0, filter.getMaxResults());
            }

            // Report the total count back through max results.
            filter.setMaxResults(count);

            for (Account account : accounts) {
                initializeCollections(account);
            }
            sProvider.commit(s);
            return accounts;
        } catch (RuntimeException e) {
            sProvider.rollback(s);
            throw e;
        } finally {
            for (Account account : accounts) {
                account.convertCollections();
            }
            Profiling.end(p);
        }

    }

    @Override
    public Collection<Account> findByServerPage(String id, int firstResult,
                                                int maxResults) {
        // Accounts of the server with the given id, or accounts with no server when id is null,
        // page by page. A firstResult of 0 or less starts at the beginning, and a maxResults of 0
        // or less means no limit. Marked read-only, so Hibernate does not track the loaded
        // entities for changes.
        ProfilingEntry p = Profiling.start();

        Session s = sProvider.openSession();
        List<Account> list = new ArrayList<Account>();
        try {

            Criteria crit;
            if (id == null) {
                crit = s.createCriteria(Account.class);
                crit.add(Restrictions.isNull("server"));
            } else {
                crit = s.createCriteria(Account.class);
                crit.add(Restrictions.eq("server.id", id));
            }

            if (firstResult > 0) {
                crit.setFirstResult(firstResult);
            }
            if (maxResults > 0) {
                crit.setMaxResults(maxResults);
            }
            crit.setReadOnly(true);
            crit.setCacheable(true);

            list = crit.list();
            Profiling.end(p);
            for (Account account : list) {
                initializeCollections(account);
            }
            sProvider.commit(s);
            return list;
        } catch (RuntimeException e) {
            sProvider.rollback(s);
            throw e;
        } finally {
            for (Account account : list) {
                account.convertCollections();
            }
            Profiling.end(p);
        }
    }

    @Override
    public Account findByJsonData(String toString) {
        // Case-insensitive substring match of the trimmed text in jsonData; the single result
        // comes from uniqueResult.
        Reject.ifNull(toString, "String is null");

        ProfilingEntry p = Profiling.start();
        Session s = sProvider.openSession();
        Account a = null;
        try {
            Criteria crit = s.createCriteria(Account.class)
                .add(Restrictions.ilike("jsonData",
                    "%" + toString.trim() + "%"));
            crit.setCacheable(true);
            a = uniqueResult(crit);
            initializeCollections(a);
            sProvider.commit(s);
            return a;
        } catch (RuntimeException e) {
            sProvider.rollback(s);
            throw e;
        } finally {
            if (a != null) {
                a.convertCollections();
            }
            Profiling.end(p);
        }
    }

    @Override
    public Collection<String> findAllLicenseKeys() {
        // Distinct entries of every account's licenseKeyFileList, through an HQL join on that
        // collection.
        ProfilingEntry p = Profiling.start();
        Session s = sProvider.openSession();
        try {
            String hql = "SELECT DISTINCT lic " +
                    "from Account a inner join a.licenseKeyFileList lic";

            Query q = s.createQuery(hql);
            q.setCacheable(true);
            List<String> list = q.list();
            sProvider.commit(s);
            return list;
        } catch (RuntimeException e) {
            sProvider.rollback(s);
            throw e;
        } finally {
            Profiling.end(p);
        }
    }

    // Helper methods ******************************************************

    @Override
    protected String getIdOfClass(Account clazz) {
        // The OID is the identifier the base class uses for Account.
        return clazz.getOID();
    }

    /**
     * Iterates all lazy collections of the account to force loading them
     * while the session is open.
     */
    private void initializeCollections(Account account) {
        if (account != null) {
            for (MemberInfo info : account.getDevices()) {
                ;
            }
            for (Permission info : account.getPermissions()) {
                ;
            }
            for (String info : account.getLicenseKeyFiles()) {
                ;
            }
            // Each group's permissions are walked too, one level deep.
            for (Group info : account.getGroups()) {
                for (Permission info2 : info.getPermissions()) {
                    ;
                }
            }
            for (String info : account.getEmails()) {
                ;
            }
            for (String info : account.getEmails()) {
                ;
            }
            // Iterating the entry set loads the tokens map.
            for (Map.Entry<?, ?> entry : account.getTokens().entrySet()) {
                ;
            }
        }
    }
    /**
     * Invalidated cached account for external change.
     *
     * @param oid
     *            cached account to find and invalidate
     */
    public void invalidateCached(String oid) {
        accountCache.invalidate(oid);
    }

    @Override
    public void addListener(AccountListener listener) {
        // Listeners are added to and removed from the shared dispatcher; both methods do nothing
        // when it is null.
        if (listenerSupport != null) {
            ListenerSupportFactory.addListener(listenerSupport, listener);
        }
    }

    @Override
    public void removeListener(
            AccountListener listener) {
        if (listenerSupport != null) {
            ListenerSupportFactory.removeListener(listenerSupport,
                    listener);
        }
    }
    @Override
    public Collection<Account> findAllByOrganization(Organization organization) {
        // Every account whose organizationOID equals the organization's OID, the same query as
        // findAllMembersByOrganization.
        return findByOrganizationOID(organization.getOID());
    }

    @Override
    public Collection<Account> findAllMembersByOrganization(Organization organization) {
        // Same query and result as findAllByOrganization.
        return findByOrganizationOID(organization.getOID());
    }

    @Override
    public Collection<Account> findMembersOfGroup(Group group) {
        return findAllByGroup(group);
    }

    @Override
    public int countAccountsOnServer(ServerInfo server) {
        return countForServer(server);
    }

    @Override
    public boolean existsByUsername(String username) {
        // True when findByUsername finds an exact match. A blank name is rejected by
        // Reject.ifBlank instead of giving false.
        return findByUsername(username) != null;
    }

    /**
     * Display names are the usernames the callers pass.
     */
    @Override
    public Account findByDisplayName(String name) {
        // Goes straight to findByUsername, so the name must match a username exactly.
        return findByUsername(name);
    }

    @Override
    public Collection<Account> findAllAdmins() {
        // Accounts holding the global AdminPermission; countAdminsWithin iterates this list.
        return findAllByPermission(AdminPermission.INSTANCE);
    }

    @Override
    public Collection<Account> findAllEnabled() {
        // Every enabled account sorted by username; the limit of -1 turns off the page size.
        return findAccounts(0, -1, isEnabled());
    }

    @Override
    public int countDisabledAccounts() {
        // Counts accounts with at least one disable date set, the negation of isEnabled.
        return countWhere(Restrictions.not(isEnabled()));
    }

    @Override
    public int countEnabledOnServer(ServerInfo serverInfo) {
        // Enabled accounts assigned to the given server.
        return countWhere(isEnabled(), Restrictions.eq("server", serverInfo));
    }

    /**
     * A blank filter pages through all accounts; otherwise it matches part of the username, first
     * name or surname, ignoring case. A limit of 0 or less means no limit.
     */
    @Override
    public Collection<Account> findPage(String filter, int offset, int limit) {
        if (StringUtils.isBlank(filter)) {
            return findAccounts(offset, limit);
        }
        String part = filter.trim();
        // Example: ' ann ' is trimmed to 'ann' and matches usernames, first names or surnames that
        // contain it, in any case.
        return findAccounts(offset, limit, Restrictions.or(
            Restrictions.ilike("username", part, MatchMode.ANYWHERE),
            Restrictions.or(Restrictions.ilike("firstname", part, MatchMode.ANYWHERE),
                Restrictions.ilike("surname", part, MatchMode.ANYWHERE))));
    }

    @Override
    public Collection<String> findAllUsernames() {
        // Only the username column is projected and sorted ascending, so no Account entities are
        // loaded.
        Session s = sProvider.openSession();
        try {
            List<String> usernames = s.createCriteria(Account.class)
                .setProjection(Projections.property("username"))
                .addOrder(Order.asc("username")).list();
            sProvider.commit(s);
            return usernames;
        } catch (RuntimeException e) {
            sProvider.rollback(s);
            throw e;
        }
    }

    @Override
    public void storeWithSubAccounts(Account two, Account... additionalAccounts) {
        // The main account is stored with deadlock retries through store. The others are stored
        // together by storeAll in a separate session, so a failure there leaves the main account
        // committed.
        store(two);
        storeAll(additionalAccounts);
    }

    /**
     * An account is enabled while its online storage is disabled neither by usage nor by
     * expiration.
     */
    private static Criterion isEnabled() {
        return Restrictions.and(Restrictions.isNull("osSubscription.disabledUsageDate"),
            Restrictions.isNull("osSubscription.disabledExpirationDate"));
    }

    /**
     * Shared pager for findAllEnabled and findPage. It ANDs the restrictions, sorts by username,
     * clamps a negative offset to 0 and applies the limit only when it is positive. Example:
     * offset -5 with limit 0 returns every matching account from the first.
     */
    private List<Account> findAccounts(int offset, int limit, Criterion... restrictions) {
        ProfilingEntry p = Profiling.start();
        Session s = sProvider.openSession();
        List<Account> found = new ArrayList<>(0);
        try {
            Criteria crit = s.createCriteria(Account.class);
            for (Criterion restriction : restrictions) {
                crit.add(restriction);
            }
            crit.addOrder(Order.asc("username"));
            crit.setFirstResult(Math.max(offset, 0));
            if (limit > 0) {
                crit.setMaxResults(limit);
            }
            found = crit.list();
            for (Account account : found) {
                initializeCollections(account);
            }
            sProvider.commit(s);
            return found;
        } catch (RuntimeException e) {
            sProvider.rollback(s);
            throw e;
        } finally {
            for (Account account : found) {
                account.convertCollections();
            }
            Profiling.end(p);
        }
    }

    /**
     * Row count of the accounts that match all restrictions, with no restriction counting every
     * account.
     */
    private int countWhere(Criterion... restrictions) {
        Session s = sProvider.openSession();
        try {
            Criteria crit = s.createCriteria(Account.class).setProjection(Projections.rowCount());
            for (Criterion restriction : restrictions) {
                crit.add(restriction);
            }
            int count = ((Number) crit.uniqueResult()).intValue();
            sProvider.commit(s);
            return count;
        } catch (RuntimeException e) {
            sProvider.rollback(s);
            throw e;
        }
    }

    /**
     * Accounts with an email address of the domain, with or without flags.
     */
    @Override
    public List<Account> findAllByEmailDomain(String domain) {
        Reject.ifBlank(domain, "Domain is blank");
        // Example: ' Example.org' becomes the patterns '%@example.org' and '%@example.org:%', the
        // second for addresses stored with flags after a colon.
        String suffix = "%@" + domain.trim().toLowerCase();
        Session s = sProvider.openSession();
        List<Account> found = new ArrayList<>(0);
        try {
            found = s.createSQLQuery("SELECT DISTINCT a.* "
                    + "FROM Account AS a "
                    + "JOIN Account_emails AS e ON e.Account_oid = a.oid "
                    + "WHERE e.element LIKE ? OR e.element LIKE ?")
                .addEntity("a", Account.class)
                .setString(0, encodeParameter(suffix))
                .setString(1, encodeParameter(suffix + ":%"))
                .list();
            for (Account account : found) {
                initializeCollections(account);
            }
            sProvider.commit(s);
            return found;
        } catch (RuntimeException e) {
            sProvider.rollback(s);
            throw e;
        } finally {
            for (Account account : found) {
                account.convertCollections();
            }
        }
    }

    /**
     * Counts the stored email entries that hold the address, with or without flags.
     */
    @Override
    public int countByEmail(String email) {
        Reject.ifBlank(email, "Email is blank");
        String address = email.trim().toLowerCase();
        Session s = sProvider.openSession();
        try {
            Number count = (Number) s.createSQLQuery("SELECT COUNT(*) AS count "
                    + "FROM Account_emails WHERE element = ? OR element LIKE ?")
                .addScalar("count", LongType.INSTANCE)
                .setString(0, encodeParameter(address))
                .setString(1, encodeParameter(address + ":%"))
                .uniqueResult();
            sProvider.commit(s);
            return count != null ? count.intValue() : 0;
        } catch (RuntimeException e) {
            sProvider.rollback(s);
            throw e;
        }
    }

    @Override
    public int countCreatedBetween(Date startPeriod, Date endPeriod, boolean excludeAdmin) {
        int count = countByRegisterDate(startPeriod, endPeriod, false);
        if (excludeAdmin) {
            count -= countAdminsWithin(startPeriod, endPeriod, true);
        }
        return count;
    }

    @Override
    public int countLoginsBetween(Date startPeriod, Date endPeriod, boolean excludeAdmin) {
        int count = countByLastLogin(startPeriod, endPeriod, false);
        if (excludeAdmin) {
            count -= countAdminsWithin(startPeriod, endPeriod, false);
        }
        return count;
    }

    /**
     * Counts administrators whose register date (or last login date) lies within the inclusive
     * period; a null bound leaves that side open.
     */
    private int countAdminsWithin(Date from, Date to, boolean byRegisterDate) {
        int count = 0;
        for (Account admin : findAllAdmins()) {
            Date date = byRegisterDate ? admin.getRegisterDate() : admin.getLastLoginDate();
            // Both bounds are inclusive, so a date equal to from or to is counted; admins without
            // the chosen date are skipped.
            if (date != null && (from == null || !date.before(from))
                && (to == null || !date.after(to)))
            {
                count++;
            }
        }
        return count;
    }

    @Override
    public String getFolderOwnerEmail(FolderInfo folderInfo) {
        // Null when the folder has no owner; otherwise the owner's email from Account.getEmail.
        Account owner = findOwnerOfFolder(folderInfo);
        return owner != null ? owner.getEmail() : null;
    }

    /**
     * The latest of the accounts' modification, login and registration dates.
     */
    @Override
    public long getLastModified() {
        Session s = sProvider.openSession();
        try {
            Object[] dates = (Object[]) s.createQuery("SELECT max(a.auditFields.modifiedDate), "
                + "max(a.lastLoginDate), max(a.registerDate) FROM Account a").uniqueResult();
            sProvider.commit(s);
            // Starts at 0, so 0 is returned when there are no accounts or all three maxima are
            // null. Otherwise the latest of the three timestamps in milliseconds.
            long last = 0;
            for (Object date : dates) {
                if (date != null) {
                    last = Math.max(last, ((Date) date).getTime());
                }
            }
            return last;
        } catch (RuntimeException e) {
            sProvider.rollback(s);
            throw e;
        }
    }

    /**
     * Accounts online on the server are the active sessions of its accounts.
     */
    @Override
    public int countOnlineOnServer(ServerInfo serverInfo) {
        // Counted by SessionDAO from the server's id; no account rows are read.
        return dProvider.getSessionDAO().countActiveByServer(serverInfo.getId());
    }

}
