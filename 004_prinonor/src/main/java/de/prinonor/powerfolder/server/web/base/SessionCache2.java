/*
 * Keeps the web server's sessions in an in-memory cache whose entries count as valid only for
 * SESSION_TTL_SECONDS after they are stored. Lookups, inserts, replacements and deletes all go
 * through the cache's getValidEntry, put and invalidate. An entry older than the TTL is therefore
 * treated as absent, and the server has to load or create that session again.
 */
package de.prinonor.powerfolder.server.web.base;

import de.prinonor.powerfolder.util.SimpleCache;

import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.server.session.AbstractSessionCache;
import org.eclipse.jetty.server.session.Session;
import org.eclipse.jetty.server.session.SessionData;
import org.eclipse.jetty.server.session.SessionHandler;

public class SessionCache2 extends AbstractSessionCache {

    /**
     * Lifetime in seconds of each cached session entry.
     */
    public static final int SESSION_TTL_SECONDS = 5;

    private final SimpleCache<String, Session> cache =
            new SimpleCache<>(SESSION_TTL_SECONDS, TimeUnit.SECONDS);

    public SessionCache2(SessionHandler handler) {
        super(handler);
    }

    @Override
    public void shutdown() {
    }

    @Override
    public Session doGet(String id) {
        if (id == null) return null;
        return cache.getValidEntry(id);
    }

    @Override
    public Session doPutIfAbsent(String id, Session session) {
        // Returns the entry that was already present, or null after storing the new one, which is
        // the result putIfAbsent callers expect.
        Session existing = cache.getValidEntry(id);
        if (existing == null) {
            cache.put(id, session);
        }
        return existing;
    }

    @Override
    protected Session doComputeIfAbsent(String id, Function<String, Session> mappingFunction) {
        Session existing = cache.getValidEntry(id);
        if (existing != null) {
            return existing;
        }
        return mappingFunction.apply(id);
    }

    @Override
    public Session doDelete(String id) {
        Session existing = cache.invalidate(id);
        return existing;
    }

    @Override
    public Session newSession(HttpServletRequest request, SessionData data) {
        return new Session(getSessionHandler(), request, data);
    }

    @Override
    public Session newSession(SessionData data) {
        return new Session(getSessionHandler(), data);
    }

    @Override
    public boolean doReplace(String id, Session oldValue, Session newValue) {
        Session existing = cache.getValidEntry(id);
        // Replaces only when the current valid entry equals oldValue; an expired or different
        // entry leaves the cache unchanged and the method reports false.
        if (existing != null && existing.equals(oldValue)) {
            cache.put(id, newValue);
            return true;
        }
        return false;
    }
}
