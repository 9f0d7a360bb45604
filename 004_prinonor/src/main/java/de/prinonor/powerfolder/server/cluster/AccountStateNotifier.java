/*
 * Pushes account-state changes to the nodes that use the given accounts and, for accounts hosted
 * on another cluster server, to that server as well. Listener events for added accounts and direct
 * calls to notifyAccounts both end up in notifyAccountCollection. For each account it asks the
 * server security manager for the account's member nodes, refreshes this node's cached state for
 * each of them, and then sends the change out. The listener declines delivery on the event
 * dispatch thread, so these sends do not run there.
 */
package de.prinonor.powerfolder.server.cluster;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.clientserver.RemoteCallException;
import de.prinonor.powerfolder.clientserver.SecurityService;
import de.prinonor.powerfolder.message.clientserver.AccountStateChanged;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.accounts.AccountListener;
import de.prinonor.powerfolder.server.account.ServerSecurityManager;
import de.prinonor.powerfolder.util.Profiling;
import de.prinonor.powerfolder.util.ProfilingEntry;

import java.util.Arrays;
import java.util.Collection;

/**
 * Class to notify affected nodes of an account change.
 *
 */
public class AccountStateNotifier extends PFComponent
    implements AccountListener {

    public AccountStateNotifier(Controller controller) {
        super(controller);
    }

    @Override
    public void accountsAdded(Account... accounts) {
        // The varargs array is wrapped as a list so listener events and notifyAccounts share one
        // code path.
        notifyAccountCollection(Arrays.asList(accounts));
    }

    @Override
    public void accountUpdated(Account account) {
    }

    @Override
    public void accountsRemoved(Account... accounts) {
    }

    public void notifyAccounts(Account... accounts) {
        notifyAccountCollection(Arrays.asList(accounts));
    }

    /**
     * Notifies the nodes of the given accounts and, for accounts on another
     * cluster server, that server about the changed account state.
     *
     * @param accountList
     *            to notify
     */
    private void notifyAccountCollection(Collection<Account> accountList) {
        // Without a server security manager the account's nodes cannot be found, so nothing is
        // sent and no profiling entry is started.
        ServerSecurityManager securityManager = ServerSecurityManager
                .forController(getController());
        if (securityManager == null) {
            return;
        }
        ProfilingEntry profilingEntry = Profiling.start();
        for (Account account : accountList) {
            // Notify account
            Collection<Member> members = securityManager
                    .getMembersOfAccount(account);
            // An account with no members is skipped entirely, and that includes the cluster-server
            // notification further down.
            if (members.isEmpty()) {
                continue;
            }
            // Notify account if on this node
            for (Member member : members) {
                // Also update my cache
                getController().getSecurityManager().nodeAccountStateChanged(member, true);
                // When the member is this server itself, the change is broadcast to all nodes. For
                // any other member the message goes only to that node, only if it is connected at
                // this moment, and it is not retried later.
                if (member.isMySelf()) {
                    getController().getNodeManager().broadcastMessage(
                            new AccountStateChanged(member.getInfo(), 1));
                } else {
                    if (member.isConnected()) {
                        member.sendMessagesAsynchron(
                                new AccountStateChanged(
                                        member.getInfo(), 2));
                    }
                }
            }

            // A remote call is made only for accounts whose server is a cluster server, and only
            // when that server's node is known, is not this node and is completely connected.
            if (account.getServer() != null &&
                account.getServer().isClusterServer()) {
                Member otherNode = account.getServer().getNode()
                    .getNode(getController(), false);
                if (otherNode != null && !otherNode.isMySelf()
                        && otherNode.isCompletelyConnected())
                {
                    SecurityService as = RemoteServiceRegistry.getServiceOnMember(
                        getController(), otherNode,
                        SecurityService.class);
                    // A failed remote call is logged with the username, and the loop moves on to
                    // the next account.
                    try {
                        as.notifyAccountStateChanged(account);
                    } catch (RemoteCallException e) {
                        logWarning(account.getUsername() +
                            ": " + e.getMessage());
                    }
                }
            }
        }
        Profiling.end(profilingEntry);
    }

    /**
     * Don't fire in EDT
     */
    @Override
    public boolean fireInEventDispatchThread() {
        // Do not fire in EDT
        return false;
    }
}
