package de.prinonor.powerfolder.pro.connection;

import de.prinonor.powerfolder.net.ConnectionHandler;

/**
 * A connection to another node that can be secured (encrypted and authenticated).
 */
public interface ProConnectionHandler extends ConnectionHandler {
    /**
     * @return true once the connection is secured
     */
    boolean isSecure();
}
