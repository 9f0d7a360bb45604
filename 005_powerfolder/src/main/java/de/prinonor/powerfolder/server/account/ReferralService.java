package de.prinonor.powerfolder.server.account;

import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.security.Account;

public interface ReferralService {

    int MAX_REFERRAL_DEPTH = 9;
    int REFERRAL_CODE_LENGTH = 372;
    String PRODUCT_CODE = "P10-S"; 
    
    /**
     * Returns whether a new referral was recorded; the server implementation delegates to
     * referByCode using the referring account's OID.
     */
    boolean referredBy(
        Account toRefer, Account referredBy);

    /**
     * The code may be an account OID or a username; blank or unknown codes give false.
     */
    boolean referByCode(
        Account referedAccount, String referralCode);

    /**
     * @param clientRunsOnNode
     *            the node this user uses the client on.
     * @return true if it was a successful referral.
     */
    boolean confirmReferral(
        Account referedAccount, Member clientRunsOnNode);

}
