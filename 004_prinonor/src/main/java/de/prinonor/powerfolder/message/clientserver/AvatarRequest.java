package de.prinonor.powerfolder.message.clientserver;

import de.prinonor.powerfolder.d2d.D2DRequestMessage;

/**
 * Asks for the avatar of an account, or of the logged in account if none is named.
 */
public class AvatarRequest extends D2DRequestMessage {

    private static final long serialVersionUID = 100L;

    private final String accountId;

    public AvatarRequest(String requestCode, String accountId) {
        super(requestCode);
        this.accountId = accountId;
    }

    public String getAccountId() {
        return accountId;
    }
}
