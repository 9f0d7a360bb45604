package de.prinonor.powerfolder.message.clientserver;

import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.message.Message;

/**
 * Tells that the account logged in on a node changed, so the receiver reloads it. The number of
 * hops tells how often it is passed on.
 */
public class AccountStateChanged extends Message {

    private static final long serialVersionUID = 100L;

    private final MemberInfo node;
    private final int ttl;

    /**
     * @param node
     *            the node whose account changed
     * @param ttl
     *            the number of hops it is passed on
     */
    public AccountStateChanged(MemberInfo node, int ttl) {
        this.node = node;
        this.ttl = ttl;
    }

    @Override
    public String toString() {
        return "AccountStateChanged of " + node + ", ttl " + ttl;
    }
}
