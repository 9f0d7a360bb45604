package de.prinonor.powerfolder.security;

import java.util.EventObject;

import de.prinonor.powerfolder.Member;

/**
 * Tells that the account state of a node (computer) changed, e.g. it logged in or out.
 */
public class SecurityManagerEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public SecurityManagerEvent(Member node) {
        super(node);
    }

    public Member getNode() {
        return (Member) getSource();
    }
}
