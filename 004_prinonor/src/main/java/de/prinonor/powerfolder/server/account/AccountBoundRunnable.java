/*
 * Wraps a task so that it runs with the given account bound through SessionAuth when that account
 * is non-null. The session binding is cleared in finally, even if the task throws.
 */
package de.prinonor.powerfolder.server.account;

import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.web.security.SessionAuth;

public class AccountBoundRunnable implements Runnable {
    private final Runnable task;
    private Account account;

    public AccountBoundRunnable(Account account, Runnable task) {
        this.task = task;
        this.account = account;
    }

    @Override
    public void run() {
        try {
            if (account != null) {
                SessionAuth.bindAccount(account);
            }
            task.run();
        } finally {
            SessionAuth.clearSession();
        }
    }
}
