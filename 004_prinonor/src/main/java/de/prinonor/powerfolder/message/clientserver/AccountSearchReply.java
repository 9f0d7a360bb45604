package de.prinonor.powerfolder.message.clientserver;

import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.d2d.D2DReplyMessage;
import de.prinonor.powerfolder.light.AccountInfo;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The reply to a AccountSearchRequest: its status and the accounts found.
 */
public class AccountSearchReply extends D2DReplyMessage {

    private static final long serialVersionUID = 100L;

    /** The accounts found, each with its emails */
    private Collection<AccountInfo> accounts;

    public AccountSearchReply(String requestCode, StatusCode statusCode) {
        super(requestCode, statusCode);
    }

    public AccountSearchReply(String requestCode, StatusCode statusCode,
        Collection<AccountInfo> accounts)
    {
        super(requestCode, statusCode);
        this.accounts = accounts != null ? new ArrayList<>(accounts) : null;
    }
}
