/*
 * Turns a Member node into short display strings: its last connect time, account display name,
 * program version, and the id and name of the server its account is assigned to. Server data comes
 * from the account cache in ServerServices, looked up by the OID in the node's AccountInfo. Each
 * method returns a placeholder ("n/a" or an empty string) instead of failing when a piece of data
 * is missing.
 */
package de.prinonor.powerfolder.util;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.message.Identity;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.cache.ServerServices;

/**
 * Util class to render node related properties.
 */
public class MemberRenderer extends PFComponent {

    public MemberRenderer(Controller controller) {
        super(controller);
    }

    /**
     * @return the formatted string of the last connect time.
     */
    public String lastConnect(Member node) {
        // Checked before the connection state, so a node with no recorded connect time shows "n/a"
        // even when it is currently connected.
        if (node.getLastConnectTime() == null) {
            return "n/a";
        }
        // A completely connected node shows "now" instead of its last connect date.
        if (node.isCompletelyConnected()) {
            return "now";
        }
        return VelocityTools.formatDate(node.getLastConnectTime());
    }

    public String account(Member node) {
        AccountInfo aInfo = node.getAccountInfo();
        if (aInfo != null) {
            // Nodes without AccountInfo give an empty string rather than null.
            return aInfo.getDisplayName();
        }
        return "";
    }

    public String version(Member node) {
        Identity identity = node.getIdentity();
        if (identity != null) {
            // The version comes from the node's Identity; with no Identity the result is empty.
            return identity.getProgramVersion();
        }
        return "";
    }

    public String serverId(Member node) {
        AccountInfo aInfo = node.getAccountInfo();
        if (aInfo == null) {
            return "";
        }
        // The node only carries AccountInfo, so the full Account, which holds the server
        // assignment, is fetched from the account cache by its OID; serverName repeats the same
        // lookup.
        Account account = ServerServices.getInstance(getController())
            .getAccountCache().findByOID(aInfo.getOID());
        // Empty when the account is not found in the cache or has no server assigned.
        if (account == null || account.getServer() == null) {
            return "";
        }
        return account.getServer().getId();
    }

    public String serverName(Member node) {
        AccountInfo aInfo = node.getAccountInfo();
        if (aInfo == null) {
            return "";
        }
        Account account = ServerServices.getInstance(getController())
            .getAccountCache().findByOID(aInfo.getOID());
        if (account == null || account.getServer() == null) {
            return "";
        }
        return account.getServer().getName();
    }

}
