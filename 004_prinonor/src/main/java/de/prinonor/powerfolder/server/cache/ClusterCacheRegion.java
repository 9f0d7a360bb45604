/*
 * Wraps one Hibernate cache region so that local writes are announced to the cluster and remote
 * writes are applied here. Local put, update, remove and clear change the delegate first and then
 * queue an update, carrying only the key, through the shared CacheUpdateSender. Reads, locks and
 * statistics go straight to the delegate. Each instance registers its own listener for
 * ClusterCacheUpdates on all nodes, so every region sees every incoming batch and keeps only
 * updates whose region name matches its own. Remote changes are never copied in: keys are evicted
 * so the next read reloads them, and some regions also trigger further invalidation or unmounting.
 */
package de.prinonor.powerfolder.server.cache;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.domain.FolderSettings;
import de.prinonor.powerfolder.domain.Session;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.message.ClusterCacheUpdates;
import de.prinonor.powerfolder.message.ClusterCacheUpdates.Update;
import de.prinonor.powerfolder.message.ClusterCacheUpdates.Update.Operation;
import de.prinonor.powerfolder.message.Message;
import de.prinonor.powerfolder.message.MessageListener;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.Token;
import de.prinonor.powerfolder.server.accounts.AccountDAO;
import de.prinonor.powerfolder.server.accounts.SessionDAO;
import de.prinonor.powerfolder.server.account.SessionDAOImpl;
import de.prinonor.powerfolder.server.account.HibernateAccountDAO;
import de.prinonor.powerfolder.server.cluster.ServerPlugin;
import de.prinonor.powerfolder.server.web.security.SessionAuth;
import de.prinonor.powerfolder.util.Reject;

import java.util.Map;

import org.hibernate.cache.Cache;
import org.hibernate.cache.CacheException;
import org.hibernate.cache.CacheKey;
import org.hibernate.cache.ReadWriteCache.Lock;

/**
 * Wraps a cache region with a delegate cache for consuming cluster caches
 * updates.
 * 
 */
public class ClusterCacheRegion extends PFComponent implements Cache {

    /**
     * Volatile and set to null by destroy, so a second destroy skips the removal.
     */
    private volatile MessageListener listener;
    private Map<String, Cache> regionCaches;
    private CacheUpdateSender updateSender;
    private Cache delegate;

    public ClusterCacheRegion(Controller controller,
        Map<String, Cache> regionCaches, CacheUpdateSender updateSender,
        Cache delegate)
    {
        super(controller);
        // Fails fast on a null delegate, because every Cache method below dereferences it.
        Reject.ifNull(delegate, "Deligate is null");
        this.regionCaches = regionCaches;
        this.delegate = delegate;
        this.updateSender = updateSender;
        // Registered in the constructor, so the region receives remote updates as soon as it
        // exists and until destroy removes the listener.
        this.listener = new ClusterUpdateListener();
        getController().getNodeManager().addMessageListenerToAllNodes(
            ClusterCacheUpdates.class, listener);
    }

    @Override
    public void destroy() throws CacheException {
        delegate.destroy();
        if (listener != null) {
            getController().getNodeManager().removeMessageListener(listener);
            listener = null;
        }
    }

    @Override
    public Object get(Object arg0) throws CacheException {
        return delegate.get(arg0);
    }

    @Override
    public long getElementCountInMemory() {
        return delegate.getElementCountInMemory();
    }

    @Override
    public long getElementCountOnDisk() {
        return delegate.getElementCountOnDisk();
    }

    @Override
    public String getRegionName() {
        return delegate.getRegionName();
    }

    @Override
    public long getSizeInMemory() {
        return delegate.getSizeInMemory();
    }

    @Override
    public int getTimeout() {
        return delegate.getTimeout();
    }

    @Override
    public void lock(Object arg0) throws CacheException {
        delegate.lock(arg0);
    }

    @Override
    public long nextTimestamp() {
        return delegate.nextTimestamp();
    }

    @Override
    public Object read(Object arg0) throws CacheException {
        return delegate.read(arg0);
    }

    @Override
    public Map toMap() {
        return delegate.toMap();
    }

    @Override
    public void unlock(Object arg0) throws CacheException {
        delegate.unlock(arg0);
    }

    @Override
    public void clear() throws CacheException {
        delegate.clear();
        // CLEAR carries no key, and receivers clear their whole matching region.
        broadcastUpdate(Operation.CLEAR, null);
    }

    @Override
    public void put(Object key, Object value) throws CacheException {
        delegate.put(key, value);
        // Lock values (ReadWriteCache soft locks) are stored locally but not broadcast, so only
        // real entries cause remote eviction. The same filter applies in update.
        if (value instanceof Lock) {
            return;
        }
        broadcastUpdate(Operation.PUT, key);
    }
    
    @Override
    public void update(Object key, Object value) throws CacheException {
        delegate.update(key, value);
        if (value instanceof Lock) {
            return;
        }
        broadcastUpdate(Operation.UPDATE, key);
    }

    @Override
    public void remove(Object key) throws CacheException {
        delegate.remove(key);
        // Broadcasts even when the key was not present locally.
        broadcastUpdate(Operation.REMOVE, key);
    }

    private void broadcastUpdate(Operation operation, Object key) {
        // The region name comes from the delegate, and receivers compare it with their own
        // delegate's name.
        updateSender.queueUpdate(delegate.getRegionName(), operation, key);
    }

    private class ClusterUpdateListener implements MessageListener {
        @Override
        public void handleMessage(Member sourceNode, Message message) {
            // The cast holds because the listener is registered only for ClusterCacheUpdates.
            ClusterCacheUpdates clusterCacheUpdates = (ClusterCacheUpdates) message;
            // One batch can mix updates for several regions, and applyUpdate filters each one.
            for (Update update : clusterCacheUpdates.getUpdates()) {
                applyUpdate(update);
            }
        }

        @Override
        public boolean fireInEventDispatchThread() {
            // Returning false means messages are not handled on the UI event dispatch thread.
            return false;
        }

        private void applyUpdate(Update update) {
            // For example, for a batch with an Account update and a Session update, the
            // Account-region instance drops the Session update here.
            if (!delegate.getRegionName().equals(update.getRegionName())) {
                return;
            }
            switch (update.getOperation()) {
                case CLEAR :
                    delegate.clear();
                    break;
                // A remote PUT evicts instead of storing, because the update holds only the key.
                // The next local get misses and reloads the entry.
                case PUT :
                case REMOVE :
                    delegate.remove(update.getKey());
                    break;
                case UPDATE :
                    // UPDATE also evicts, then runs follow-up work chosen by region name, which
                    // equals the cached entity's class name.
                    delegate.remove(update.getKey());
                    if (FolderInfo.class.getName().equals(
                        update.getRegionName()))
                    {
                        // The FolderInfo reload runs on the IO provider, so the message handler
                        // does not wait for the database lookup.
                        getController().getIOProvider().startIO(
                            new FolderNameUpdater(update));
                    } else if (Session.class.getName().equals(
                        update.getRegionName()))
                    {
                        // Entity regions use a CacheKey whose inner key is the string ID. Any
                        // other key type throws ClassCastException here.
                        CacheKey cacheKey = (CacheKey) update.getKey();
                        String tokenId = (String) cacheKey.getKey();
                        SessionDAO sessionThirdLevelCache = ServerServices
                            .getInstance(getController())
                            .getSessionThirdLevelCache();
                        // Only SessionDAOImpl offers invalidateCache. Any other SessionDAO
                        // implementation just gets a warning logged.
                        if (sessionThirdLevelCache instanceof SessionDAOImpl) {
                            ((SessionDAOImpl) sessionThirdLevelCache)
                                .invalidateCache(tokenId);
                        } else {
                            logWarning("Unable to invalidate third level cache for Session ID="
                                + tokenId);
                        }
                    } else if (Account.class.getName().equals(
                        update.getRegionName()))
                    {
                        CacheKey cacheKey = (CacheKey) update.getKey();
                        String accountId = (String) cacheKey.getKey();
                        // Drops every entry in both auth caches whose account OID matches, so the
                        // next basic or token authentication loads the updated account.
                        SessionAuth.BASIC_AUTH_CACHE
                            .invalidateEntry(account -> account.getOID().equals(
                                accountId));
                        
                        SessionAuth.TOKEN_AUTH_CACHE
                            .invalidateEntry(account -> account.getOID().equals(
                                accountId));

                        AccountDAO accountCache = ServerServices.getInstance(
                            getController()).getAccountCache();
                        // Only HibernateAccountDAO supports invalidateCached. Otherwise a warning
                        // is logged.
                        if (accountCache instanceof HibernateAccountDAO) {
                            ((HibernateAccountDAO) accountCache)
                                .invalidateCached(accountId);
                        } else {
                            logWarning("Unable to invalidate third level cache for Account ID="
                                + accountId);
                        }

                    } else if (FolderSettings.class.getName().equals(
                        update.getRegionName()))
                    {
                        // Unmount if hosting node removed or folder blocked

                        CacheKey cacheKey = (CacheKey) update.getKey();
                        String folderId = (String) cacheKey.getKey();
                        // getFolder returns null when the folder is not mounted on this node, and
                        // then nothing else happens.
                        Folder f = getController().getFolderRepository().getFolder(
                            folderId);
                        if (f != null) {
                            FolderSettingsDAO folderSettingsDAO = ServerServices
                                .getInstance(getController()).getFolderSettingsDAO();

                            // The hosting check runs first. Its break leaves the switch, so the
                            // blocked check is skipped, but updateCount is still incremented
                            // below.
                            if (folderSettingsDAO.findHostingServer(folderId) == null) {
                                logInfo(f + ": Unmounting because is not hosted anywhere anymore");
                                ServerPlugin.findInstance(getController())
                                    .getFolderMounter().unmount(f);
                                break;
                            }

                            if (folderSettingsDAO.isBlocked(folderId)) {
                                logInfo(f + ": Unmounting because is blocked");
                                ServerPlugin.findInstance(getController())
                                    .getFolderMounter().unmount(f);
                                break;
                            }

                        }
                    } else if (Token.class.getName().equals(update.getRegionName())) {
                        CacheKey cacheKey = (CacheKey) update.getKey();
                        String tokenStorageId = (String) cacheKey.getKey();
                        // Prefix match: for storage ID "abc", the keys "abc1" and "abcd" are both
                        // dropped.
                        SessionAuth.TOKEN_AUTH_CACHE
                            .invalidateKey(s -> s.startsWith(tokenStorageId));
                    }
                    break;
                default :
                    // NOP
                    break;
            }
            // Counts every update that matched this region. The static counter also includes other
            // regions. When fine logging is on, a line is written at each multiple of 1000, so
            // going from 999 to 1000 logs once.
            updateCount++;
            if (isFine() && updateCount % 1000 == 0) {
                logFine("Consumed " + updateCount + " cloud cache updates");
            }
        }
    }

    /**
     * Background task for FolderInfo updates: it looks up the folder info by the key's string ID
     * and, if found, calls intern(true) on it.
     */
    private class FolderNameUpdater implements Runnable {
        private Update update;

        public FolderNameUpdater(Update update) {
            this.update = update;
        }

        @Override
        public void run() {
            try {
                CacheKey cacheKey = (CacheKey) update.getKey();
                String folderKey = (String) cacheKey.getKey();
                FolderInfo foInfo = ServerServices.getInstance(getController())
                    .getFolderInfoDAO().findById(folderKey);
                if (foInfo != null) {
                    foInfo.intern(true);
                }
            } catch (RuntimeException e) {
                logWarning("Error while updating Folder Names on cluster nodes. "
                    + e);
            }
        }
    }

    /**
     * Static, so one counter is shared by every region instance in the JVM.
     */
    private static volatile int updateCount;
}
