/*
 * Implements Hibernate's CacheProvider by forwarding each of its five methods unchanged to a
 * ClusterCacheProvider. That provider is created in the no-argument constructor.
 */
package de.prinonor.powerfolder;

import de.prinonor.powerfolder.server.cache.ClusterCacheProvider;

import java.util.Properties;

import org.hibernate.cache.Cache;
import org.hibernate.cache.CacheException;
import org.hibernate.cache.CacheProvider;

/**
 * Delegating class for a CacheProvider.
 */
public class DelegatingCacheProvider implements CacheProvider {

    private CacheProvider delegate;

    public DelegatingCacheProvider() {
        // The delegate is created eagerly and never replaced, so start, buildCache, nextTimestamp
        // and stop all reach the same cluster provider instance.
        delegate = new ClusterCacheProvider();
    }

    @Override
    public Cache buildCache(String cacheName, Properties properties)
        throws CacheException
    {
        return delegate.buildCache(cacheName, properties);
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
    public void start(Properties props) throws CacheException {
        delegate.start(props);
    }

    @Override
    public void stop() {
        delegate.stop();
    }
}
