/*
 * Flags non-Pro accounts that hold expired product entries, without sending anything or changing
 * the account. isConditionMet passes the entries from collectExpiryEntries(account, false, true,
 * false) through getExpiredProducts and reports true when any remain. getExpiringProducts reads
 * the same source and applies a three-day window instead. The near test always answers false, and
 * both action hooks are empty.
 */
package de.prinonor.powerfolder.server.accountcheck;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.security.Account;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Detects expired products of non-Pro accounts. No action is applied.
 */
public class ExpiringProductsCheck extends AccountChecker {

    private static final int EXPIRY_WINDOW_DAYS = 3;
    private static final String EXPIRING_NEAR_KEY = "SLS_EXPNEAR";
    private static final String EXPIRED_KEY = "SLS_EXPIRED";
    private static final Date CUTOFF_DATE = new Date(1343749355L);

    public ExpiringProductsCheck(Controller controller) {
        super(controller);
    }

    // Due to expiring date ranges.

    @Override
    public boolean isConditionNear(Account account) {
        // Always false, so the empty warnNearCondition has nothing to act on.
        return false;
    }

    @Override
    protected void warnNearCondition(Account account) {
    }

    // Due to expired date is past.

    @Override
    public boolean isConditionMet(Account account) {
        // Pro users return false before any entries are gathered.
        if (account.isProUser()) {
            return false;
        }
        return !getExpiredProducts(account).isEmpty();
    }

    /**
     * Empty: a met condition is only detected, and the account is left as it is.
     */
    @Override
    protected void applyCondition(Account account) {
    }

    // Utils

    protected List<ExpiryEntry> getExpiringProducts(Account account) {
        List<ExpiryEntry> expiringProducts = new ArrayList<>();
        List<ExpiryEntry> dueToExpire = collectExpiryEntries(account, false, true, false);
        for (ExpiryEntry entry : dueToExpire) {
            // Keeps entries for which isExpiringWithin(EXPIRY_WINDOW_DAYS) holds, a window of 3
            // days.
            if (entry.isExpiringWithin(EXPIRY_WINDOW_DAYS)) {
                expiringProducts.add(entry);
            }
        }
        return expiringProducts;
    }

    protected List<ExpiryEntry> getExpiredProducts(Account account) {
        List<ExpiryEntry> expiredProducts = new ArrayList<>();
        // Same flags as getExpiringProducts, so both helpers filter one source list and differ
        // only in the test applied.
        List<ExpiryEntry> dueToExpire = collectExpiryEntries(account, false, true, false);
        for (ExpiryEntry entry : dueToExpire) {
            if (entry.isExpired()) {
                expiredProducts.add(entry);
            }
        }
        return expiredProducts;
    }

}
