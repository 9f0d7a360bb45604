/*
 * Carries the account whose folders refused an upload, with three subclasses, one per reason. Each
 * subclass is built by a static factory and gets a message formed from the account's username. The
 * account field is transient, so it is not written when the exception is serialized and reads back
 * as null afterwards.
 */
package de.prinonor.powerfolder.server.core;

import de.prinonor.powerfolder.security.Account;

/**
 * An upload into the folders of an account is refused: the account is disabled, its quota is
 * used up, or its current usage cannot be read.
 */
public class UploadRejectedException extends Exception {

    private static final long serialVersionUID = 1L;

    private final transient Account account;

    /**
     * Protected, so instances come only from the subclasses and their factories; the message is
     * passed through unchanged.
     */
    protected UploadRejectedException(String message, Account account) {
        super(message);
        this.account = account;
    }

    /**
     * @return the account that holds the quota of the target folder.
     */
    public Account getAccount() {
        return account;
    }

    /**
     * Returns the same account as getAccount.
     */
    public Account getQuotaHolder() {
        return account;
    }

    public static AccountDisabledException accountDisabled(Account account) {
        return new AccountDisabledException(account);
    }

    public static QuotaExceededException quotaExceeded(Account account) {
        return new QuotaExceededException(account);
    }

    public static StorageUnavailableException storageUnavailable(
        Account account)
    {
        return new StorageUnavailableException(account);
    }

    public static class AccountDisabledException extends UploadRejectedException {

        private static final long serialVersionUID = 1L;

        public AccountDisabledException(Account account) {
            super("Account disabled: " + name(account), account);
        }
    }

    public static class QuotaExceededException extends UploadRejectedException {

        private static final long serialVersionUID = 1L;

        public QuotaExceededException(Account account) {
            super("Quota exceeded: " + name(account), account);
        }
    }

    public static class StorageUnavailableException extends UploadRejectedException {

        private static final long serialVersionUID = 1L;

        public StorageUnavailableException(Account account) {
            super("Current storage unavailable: " + name(account), account);
        }
    }

    /**
     * A null account gives "no account" in the message instead of failing, e.g.
     * quotaExceeded(null) yields "Quota exceeded: no account".
     */
    private static String name(Account account) {
        return account != null ? account.getUsername() : "no account";
    }
}
