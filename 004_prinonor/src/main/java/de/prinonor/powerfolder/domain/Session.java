/*
 * Persistent record of one node's session: the account it is logged in with, whether it is active,
 * and when it was last updated. The key is the node's own id, so each node has at most one session
 * row. A new session starts inactive, and lastUpdate stays null until touch is called.
 */
package de.prinonor.powerfolder.domain;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.light.MemberInfo;

/**
 * The session of a node (computer): the account it is logged in with and whether it is connected
 * now. Its id is the id of the node.
 */
@Entity
public class Session implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Copied from the node in the public constructor and never changed afterwards; setNodeInfo
     * does not update it.
     */
    @Id
    private String id;
    @ManyToOne
    private MemberInfo nodeInfo;
    @Embedded
    private AccountInfo accountInfo;
    private boolean active;
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastUpdate;

    protected Session() {
        // For hibernate
    }

    /**
     * Sets only the key, node and account; active stays false and lastUpdate null until set.
     */
    public Session(MemberInfo node, AccountInfo account) {
        this.id = node.getId();
        this.nodeInfo = node;
        this.accountInfo = account;
    }

    public String getID() {
        return id;
    }

    public MemberInfo getNodeInfo() {
        return nodeInfo;
    }

    public void setNodeInfo(MemberInfo nodeInfo) {
        this.nodeInfo = nodeInfo;
    }

    public AccountInfo getAccountInfo() {
        return accountInfo;
    }

    public void setAccountInfo(AccountInfo accountInfo) {
        this.accountInfo = accountInfo;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public Date getLastUpdate() {
        return lastUpdate;
    }

    /**
     * Marks the session as updated now.
     */
    public void touch() {
        // Takes the current wall-clock time of this process at the moment of the call.
        lastUpdate = new Date();
    }

    @Override
    public String toString() {
        // Example: "Session abc of <account> (active)"; a null account prints as "null", and
        // inactive sessions have no suffix.
        return "Session " + id + " of " + accountInfo + (active ? " (active)" : "");
    }
}
