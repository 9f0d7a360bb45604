/*
 * Hibernate cache provider that builds each region through an EhCache delegate and hands Hibernate
 * a ClusterCacheRegion wrapper instead of the raw cache. Every region built by one provider shares
 * its CacheUpdateSender and its name-to-cache map. Lifecycle and timestamp calls pass straight to
 * the delegate.
 */
package de.prinonor.powerfolder.server.cache;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.util.Util;

import java.util.Map;
import java.util.Properties;

import org.hibernate.cache.Cache;
import org.hibernate.cache.CacheException;
import org.hibernate.cache.CacheProvider;
import org.hibernate.cache.EhCacheProvider;

public class ClusterCacheProvider extends PFComponent implements CacheProvider {

    /**
     * The no-argument constructor passes this to the superclass, so it must be assigned before any
     * provider is created.
     */
    public static Controller controller;

    /**
     * Maps region name to the unwrapped delegate cache. Building the same name twice replaces the
     * entry.
     */
    private Map<String, Cache> caches = Util.createConcurrentHashMap();
    private CacheUpdateSender updateSender;
    private CacheProvider delegate = new EhCacheProvider();

    public ClusterCacheProvider() {
        super(controller);
        this.updateSender = new CacheUpdateSender(getController());
    }

    @Override
    public Cache buildCache(String regionName, Properties properties)
        throws CacheException
    {
        // The raw cache is stored under its region name before wrapping, so the map never holds
        // the wrapper.
        Cache cache = delegate.buildCache(regionName, properties);
        caches.put(regionName, cache);
        return new ClusterCacheRegion(getController(), caches, updateSender,
            cache);
    }

    @Override
    public boolean isMinimalPutsEnabledByDefault() {
        return delegate.isMinimalPutsEnabledByDefault();
    }

    @Override
    public long nextTimestamp() {
        return delegate.nextTimestamp();
    }

    @Override
    public void start(Properties properties) throws CacheException {
        delegate.start(properties);

    }

    @Override
    public void stop() {
        delegate.stop();
    }
}
