package de.prinonor.powerfolder.clientserver;

import de.prinonor.powerfolder.light.ServerInfo;

/**
 * Tells about the servers of the cluster and which of them takes new accounts.
 */
public interface ClusterService {
    /**
     * @return this server
     */
    ServerInfo getServerInfo();

    /**
     * @return the server of the cluster with that id, null if none
     */
    ServerInfo getServerInfo(String id);

    /**
     * @param hint
     *            e.g. a region code, may be null
     * @return the server new accounts are placed on
     */
    ServerInfo getNodeForNewAccounts(String hint);

    boolean isCluster();
}
