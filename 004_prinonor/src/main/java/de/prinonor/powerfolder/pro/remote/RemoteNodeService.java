/*
 * Keeps one lazily created service per Controller, each holding a concurrent set of remote
 * MemberInfo nodes.
 */
package de.prinonor.powerfolder.pro.remote;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.light.MemberInfo;

/**
 * The remote nodes (devices) a program serves.
 */
public final class RemoteNodeService {
    /**
     * Weak keys drop a controller's service once the controller is unreachable; the map is
     * unsynchronized, hence getInstance is synchronized.
     */
    private static final Map<Controller, RemoteNodeService> INSTANCES = new WeakHashMap<>();

    private final Set<MemberInfo> remoteNodes = ConcurrentHashMap.newKeySet();

    private RemoteNodeService() {
    }

    public static synchronized RemoteNodeService getInstance(Controller controller) {
        return INSTANCES.computeIfAbsent(controller, c -> new RemoteNodeService());
    }

    public Collection<MemberInfo> getRemoteNodes() {
        // Returns the live set, so changes made by callers alter the registry.
        return remoteNodes;
    }
}
