/*
 * Records and confirms referrals between accounts through the ServerAudit store returned by
 * getServerTokenCache, storing each Referral under the referred account's OID. referByCode
 * resolves the referrer and stores an UNCONFIRMED referral, and referredBy is a shortcut that uses
 * the referrer's OID as the code. confirmReferral later turns that referral CONFIRMED once a
 * client node is given and the account has at least one folder. Referral must therefore come
 * before confirmation, and every refusal returns false instead of throwing.
 */
package de.prinonor.powerfolder.server.account;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.domain.Referral;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.cache.ServerAudit;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;

/**
 * Referral-Service implementation on server side.
 * 
 */
public class ServerReferralService extends ServerComponent implements ReferralService {

    public ServerReferralService(Controller controller) {
        super(controller);
    }

    @Override
    public boolean referredBy(Account toRefer, Account referredBy) {
        Reject.ifNull(referredBy, "Referred by");
        return referByCode(toRefer, referredBy.getOID());
    }

    @Override
    public boolean referByCode(Account referedAccount, String referralCode) {
        if (StringUtils.isBlank(referralCode)) {
            return false;
        }
        // The trimmed code is tried first as an account OID and then as a username, so either form
        // works as a referral code.
        Account referedByAccount  = getDAOProvider().getAccountDAO().findByOID(
            referralCode.trim());

        if (referedByAccount == null) {
            referedByAccount = getDAOProvider().getAccountDAO().findByUsername(referralCode.trim());
        }
        // An unresolved code is still kept: it is written into the referred account's notes, and
        // the call returns false.
        if (referedByAccount == null) {
            logFine("Referral notes for " + referedAccount + ": " + referralCode);
            referedAccount.addNotesWithDate("Referred by " + referralCode);
            return false;
        }
        
        ServerAudit referralDao = getDAOProvider().getServerTokenCache();
        Referral existingReferral = referralDao.load(
            referedAccount.getOID());

        // Only the first referral of an account is kept, because the store is keyed by the
        // referred account's OID.
        if (existingReferral != null) {
            logFine("Not referring, already referred " + referedAccount
                + ". Tried to refer again by: " + referralCode);
            return false;
        }

        // Create a new, unconfirmed referral
        Referral referral = new Referral(referedAccount.getOID());
        referral.setByOID(referedByAccount.getOID());
        referral.setStatus(Referral.Status.UNCONFIRMED);
        referralDao.store(referral);
        logFine(referedAccount + " was referred (UNCONFIRMED) by " + referedByAccount);
        return true;
    }

    /**
     * @param clientRunsOnNode
     *            the node this user uses the client on.
     * @return true if it was a successful referral.
     */
    @Override
    public boolean confirmReferral(Account referedAccount,
        Member clientRunsOnNode)
    {
        if (clientRunsOnNode == null) {
            return false;
        }
        
        ServerAudit referralDao = getDAOProvider().getServerTokenCache();
        Referral referral = referralDao.load(
            referedAccount.getOID());
        
        if (referral == null) {
            return false;
        }
        
        // Only an UNCONFIRMED referral can be confirmed, so a second call for the same account
        // returns false.
        if (referral.getStatus() != Referral.Status.UNCONFIRMED) {
            return false;
        }

        // The confirming computer is identified by its node id, as a key of the form NODEID:<id>.
        // That key is checked with exists before confirming and saved as confirmedBy afterwards.
        String referralByConfirmation = "NODEID:"
            + clientRunsOnNode.getId();

        // Don't allow double confirmation with one computer.
        if (referralDao.exists(referralByConfirmation)) {

            logWarning("Referral: Unable to trigger lead on "
                + referedAccount + ". Computer already used as confirmation: "
                + referralByConfirmation);
            return false;
        }

        // Let's require at least one folder.
        if (referedAccount.getFolders().isEmpty()) {
            logFine("Referral: Unable to trigger lead on "
                + referedAccount + ". New user has no folders yet.");
            return false;
        }

        referral.setStatus(Referral.Status.CONFIRMED);
        referral.setConfirmedBy(referralByConfirmation);
        referralDao.store(referral);

        logInfo("Referral: Successfully triggered lead on "
            + referedAccount + " for " + referral.getTargetOID()
            + ". confirmed by " + referralByConfirmation);

        return true;
    }

}
