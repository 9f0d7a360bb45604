package de.prinonor.powerfolder.security;

/**
 * An object that records who created and who last modified it, and when.
 */
public interface Auditable {
    /**
     * @param account
     *            the account that creates the object now, null if none is logged in
     */
    void setCreatedNowBy(Account account);

    /**
     * @param account
     *            the account that modifies the object now, null if none is logged in
     */
    void setModifiedNowBy(Account account);
}
