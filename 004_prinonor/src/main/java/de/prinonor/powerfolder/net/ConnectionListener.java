package de.prinonor.powerfolder.net;

import java.net.InetSocketAddress;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.util.StringUtils;

/**
 * Plain stand-in for the listener that accepts connections of other nodes: the server runs as a
 * single node, so no server socket is opened. It reports the address and port of the settings.
 */
public class ConnectionListener extends PFComponent {

    /** True for the listener of node-to-node (D2D) connections. */
    public final boolean useD2D;
    private final int port;

    public ConnectionListener(Controller controller, int port, boolean useD2D) {
        super(controller);
        this.port = port;
        this.useD2D = useD2D;
    }

    public int getPort() {
        return port;
    }

    /**
     * @return the bind address of the settings (any address if none) and the port.
     */
    public InetSocketAddress getLocalAddress() {
        String[] bind = ConfigurationEntry.NET_BIND_ADDRESS.getValueArray(getController());
        if (bind.length > 0 && StringUtils.isNotBlank(bind[0])) {
            return new InetSocketAddress(bind[0], port);
        }
        return new InetSocketAddress(port);
    }

    /**
     * @return the address under which this node is reached from outside (the host name of the
     *         settings and the port), or null if no host name is set.
     */
    public InetSocketAddress getMyDynDns() {
        String host = ConfigurationEntry.HOSTNAME.getValue(getController());
        return StringUtils.isBlank(host) ? null : InetSocketAddress.createUnresolved(host.trim(), port);
    }

    /**
     * @return false: the single node opens no server socket.
     */
    public boolean isServerSocketOpen() {
        return false;
    }
}
