package de.prinonor.powerfolder.message.clientserver;

import de.prinonor.powerfolder.security.Account;

import java.io.Serializable;

/**
 * An account with the space it uses. The space is unknown (negative) when it could not be
 * counted.
 */
public class AccountDetails implements Serializable {

    private static final long serialVersionUID = 100L;

    private final Account account;
    private final long spaceUsed;
    private final long archiveSize;
    private final boolean needsToAgreeToS;

    /**
     * @param account
     *            the account
     * @param spaceUsed
     *            the bytes its folders use, archive included; negative if unknown
     * @param archiveSize
     *            the bytes the archives of its folders use
     * @param needsToAgreeToS
     *            whether the account has yet to agree to the current terms of service
     */
    public AccountDetails(Account account, long spaceUsed, long archiveSize,
        boolean needsToAgreeToS)
    {
        this.account = account;
        this.spaceUsed = spaceUsed;
        this.archiveSize = archiveSize;
        this.needsToAgreeToS = needsToAgreeToS;
    }

    public Account getAccount() {
        return account;
    }

    public long getSpaceUsed() {
        return spaceUsed;
    }

    public long getArchiveSize() {
        return archiveSize;
    }

    /**
     * @return true if the space used could not be counted
     */
    public boolean isUnknown() {
        return spaceUsed < 0;
    }

    public boolean needsToAgreeToS() {
        return needsToAgreeToS;
    }

    @Override
    public String toString() {
        return "AccountDetails " + account + ", used " + spaceUsed + " bytes";
    }
}
