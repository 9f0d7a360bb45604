package de.prinonor.powerfolder.server.webdav.methods;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import de.prinonor.powerfolder.server.webdav.DavContext;

/**
 * The WebDAV locks, kept in memory: exclusive or shared, on a resource alone (depth 0) or on a
 * collection with all its members (depth infinity, -1), each until its timeout.
 */
public class LockManager {

    /**
     * One lock on a path.
     */
    public static class Lock {
        private final String path;
        private final String owner;
        private final String token;
        private final boolean exclusive;
        private final int depth;
        private long expires;

        Lock(String path, String owner, boolean exclusive, int depth,
            int timeoutSeconds)
        {
            this.path = path;
            this.owner = owner;
            this.exclusive = exclusive;
            this.depth = depth;
            this.token = "opaquelocktoken:" + UUID.randomUUID();
            refresh(timeoutSeconds);
        }

        void refresh(int timeoutSeconds) {
            expires = System.currentTimeMillis() + 1000L
                * Math.max(1, timeoutSeconds);
        }

        public String getPath() {
            return path;
        }

        public String getOwner() {
            return owner;
        }

        public String getToken() {
            return token;
        }

        public boolean isExclusive() {
            return exclusive;
        }

        public int getDepth() {
            return depth;
        }

        public int getSecondsLeft() {
            return (int) Math.max(0, (expires - System.currentTimeMillis()) / 1000);
        }

        boolean covers(String other) {
            return path.equals(other) || depth < 0 && isBelow(other, path);
        }
    }

    private final List<Lock> locks = new ArrayList<>();

    /**
     * Locks the path for the owner.
     *
     * @param depth
     *            0 for the resource alone, -1 for it with all its members
     * @param temporary
     *            a lock the server takes itself for the time of a request
     * @return false if another lock is in the way.
     */
    public synchronized boolean lock(DavContext context, String path,
        String owner, boolean exclusive, int depth, int timeoutSeconds,
        boolean temporary)
    {
        purgeExpired();
        String p = normalize(path);
        for (Lock lock : locks) {
            boolean overlaps = lock.covers(p) || depth < 0 && isBelow(lock.path, p);
            if (overlaps && (exclusive || lock.exclusive)) {
                return false;
            }
        }
        locks.add(new Lock(p, owner, exclusive, depth, timeoutSeconds));
        return true;
    }

    /**
     * Removes the lock of the owner (or with that token) on the path.
     *
     * @return true if there was one.
     */
    public synchronized boolean unlock(DavContext context, String path,
        String ownerOrToken)
    {
        String p = normalize(path);
        for (Iterator<Lock> it = locks.iterator(); it.hasNext();) {
            Lock lock = it.next();
            if (lock.path.equals(p) && (lock.owner.equals(ownerOrToken)
                || lock.token.equals(ownerOrToken)))
            {
                it.remove();
                return true;
            }
        }
        return false;
    }

    /**
     * @return the lock the owner holds on the path, null if none.
     */
    public synchronized Lock getLock(String path, String owner) {
        String p = normalize(path);
        for (Lock lock : locks) {
            if (lock.path.equals(p) && lock.owner.equals(owner)) {
                return lock;
            }
        }
        return null;
    }

    /**
     * @return the lock with the token, null if none.
     */
    public synchronized Lock findByToken(String token) {
        purgeExpired();
        for (Lock lock : locks) {
            if (lock.token.equals(token)) {
                return lock;
            }
        }
        return null;
    }

    /**
     * @return the locks that cover the path (on it or, with depth infinity,
     *         on a collection above it).
     */
    public synchronized List<Lock> getLocks(String path) {
        purgeExpired();
        String p = normalize(path);
        List<Lock> found = new ArrayList<>();
        for (Lock lock : locks) {
            if (lock.covers(p)) {
                found.add(lock);
            }
        }
        return found;
    }

    /**
     * Extends the lock with the token.
     *
     * @return the lock, null if there is none with the token.
     */
    public synchronized Lock refresh(String token, int timeoutSeconds) {
        Lock lock = findByToken(token);
        if (lock != null) {
            lock.refresh(timeoutSeconds);
        }
        return lock;
    }

    /**
     * Removes all locks on the path and below it.
     */
    public synchronized void removeAll(String path) {
        String p = normalize(path);
        locks.removeIf(lock -> lock.path.equals(p) || isBelow(lock.path, p));
    }

    private void purgeExpired() {
        long now = System.currentTimeMillis();
        locks.removeIf(lock -> lock.expires < now);
    }

    private static boolean isBelow(String path, String parent) {
        String base = parent.endsWith("/") ? parent : parent + '/';
        return path.startsWith(base);
    }

    static String normalize(String path) {
        if (path == null || path.isEmpty()) {
            return "/";
        }
        String p = path.startsWith("/") ? path : '/' + path;
        while (p.length() > 1 && p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        return p;
    }
}
