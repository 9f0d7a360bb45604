package de.prinonor.powerfolder.clientserver;

import java.security.PublicKey;

import de.prinonor.powerfolder.light.MemberInfo;

/**
 * Tells the public keys of nodes.
 */
public interface PublicKeyService {
    PublicKey getPublicKey(MemberInfo node);
}
