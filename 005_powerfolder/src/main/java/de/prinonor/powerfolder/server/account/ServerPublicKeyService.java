/*
 * Returns the public key stored for a node, read from the KeyManager's key store; Reject.ifNull
 * rejects a null node before any lookup.
 */
package de.prinonor.powerfolder.server.account;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.clientserver.PublicKeyService;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.pro.security.KeyManager;
import de.prinonor.powerfolder.util.Reject;

import java.security.PublicKey;

public class ServerPublicKeyService extends ServerComponent implements
    PublicKeyService
{

    public ServerPublicKeyService(Controller controller) {
        super(controller);
    }

    @Override
    public PublicKey getPublicKey(MemberInfo node) {
        Reject.ifNull(node, "Node is null");
        KeyManager keyManager = KeyManager.getInstance(getController());
        return keyManager.getKeyStore().getPublicKey(node);
    }

}
