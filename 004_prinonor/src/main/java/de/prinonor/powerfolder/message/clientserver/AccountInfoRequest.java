package de.prinonor.powerfolder.message.clientserver;

import de.prinonor.powerfolder.d2d.D2DRequestMessage;

/**
 * Asks for the details of the logged in account, or, with an account and a node, whether the node
 * belongs to the account.
 */
public class AccountInfoRequest extends D2DRequestMessage {

    private static final long serialVersionUID = 100L;

    private final String accountId;
    private final String nodeId;

    public AccountInfoRequest(String requestCode, String accountId, String nodeId) {
        super(requestCode);
        this.accountId = accountId;
        this.nodeId = nodeId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getNodeId() {
        return nodeId;
    }
}
