/*
 * Serves cluster queries from the server-info store and a ClusterBalancer: it looks up server info
 * records by id, defaulting to this node's own id, reports whether clustering is enabled, and
 * picks the server for new accounts from a configured policy.
 */
package de.prinonor.powerfolder.server.account;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.clientserver.ClusterService;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.server.cache.ServerInfoDAO;
import de.prinonor.powerfolder.server.cluster.ClusterBalancer;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;

public class ClusterServiceImpl extends ServerComponent implements
    ClusterService
{
    private ClusterBalancer clusterManager;

    public ClusterServiceImpl(Controller controller,
        ClusterBalancer clusterService)
    {
        super(controller);
        Reject.ifNull(clusterService, "ClusterManager");
        this.clusterManager = clusterService;
    }

    @Override
    public ServerInfo getServerInfo() {
        return getServerInfoDAO().findByID(getController().getMySelf().getId());
    }

    @Override
    public ServerInfo getServerInfo(String id) {
        return getServerInfoDAO().findByID(id);
    }

    /**
     * A blank policy returns this server at once. Otherwise the value is tried as a selection
     * strategy name, trimmed and upper-cased, so " abc " is looked up as "ABC"; if that name is
     * unknown or selection throws, the raw untrimmed value is tried as a server id, and only when
     * that also finds nothing is a warning logged and this server returned.
     */
    @Override
    public ServerInfo getNodeForNewAccounts(String hint) {
        String mode = ConfigurationServerEntry.CLUSTER_NEW_CONNECTS_POLICY
            .getValue(getController());
        if (StringUtils.isBlank(mode)) {
            return getServerInfo();
        }

        try {
            return ClusterBalancer.SelectionStrategy.valueOf(mode.trim().toUpperCase())
                .selectServer(clusterManager);
        } catch (RuntimeException e) {
            // Maybe a specific server id given?
            ServerInfo preferredServer = getServerInfoDAO().findByID(mode);
            if (preferredServer != null) {
                return preferredServer;
            }
            logWarning("Unable to parse cluster policy config: " + mode + ". "
                + e);
            return getServerInfo();
        }
    }

    private ServerInfoDAO getServerInfoDAO() {
        return getDAOProvider().getServerInfoDAO();
    }

    @Override
    public boolean isCluster() {
        return clusterManager.isClusterEnabled();
    }
}
