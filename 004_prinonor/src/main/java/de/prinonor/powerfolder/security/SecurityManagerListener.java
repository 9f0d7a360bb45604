package de.prinonor.powerfolder.security;

import de.prinonor.powerfolder.event.CoreListener;

/**
 * Listens to the account state changes of nodes.
 */
public interface SecurityManagerListener extends CoreListener {
    void nodeAccountStateChanged(SecurityManagerEvent event);
}
