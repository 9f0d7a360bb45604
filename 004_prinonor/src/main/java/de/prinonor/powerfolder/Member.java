package de.prinonor.powerfolder;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.message.FolderList;
import de.prinonor.powerfolder.message.Identity;
import de.prinonor.powerfolder.message.Message;
import de.prinonor.powerfolder.net.ConnectionHandler;
import de.prinonor.powerfolder.util.update.Updater;

/**
 * A node: this program itself or another computer or device it knows. The server runs as a
 * single node (see {@link de.prinonor.powerfolder.net.NodeManager}): only the node of this
 * program is connected, other nodes are known but never connected.
 */
public class Member extends PFComponent implements Comparable<Member> {

    /** The version of the protocol between nodes that this program speaks. */
    public static final int PROTOCOL_VERSION = 120;

    private MemberInfo info;
    private volatile boolean friend;
    private volatile boolean server;
    private volatile AccountInfo accountInfo;
    private volatile Date lastConnectTime;
    private volatile Date lastNetworkConnectTime;
    private volatile boolean shutdown;

    public Member(Controller controller, MemberInfo info) {
        super(controller);
        this.info = info;
    }

    public MemberInfo getInfo() {
        return info;
    }

    public String getId() {
        return info.getId();
    }

    public String getNick() {
        return info.getNick();
    }

    /**
     * Takes over the nick and address of newer info of the same node.
     *
     * @param overwriteAddress
     *            also takes over the connect address
     */
    public void updateInfo(MemberInfo newInfo, boolean overwriteAddress) {
        if (newInfo != null && newInfo.equals(info)) {
            info.nick = newInfo.getNick();
            if (overwriteAddress && newInfo.getConnectAddress() != null) {
                info.setConnectAddress(newInfo.getConnectAddress());
            }
        }
    }

    public boolean isMySelf() {
        return getController().getMySelf() == this;
    }

    /**
     * @return true for this program's own node, the only connected one.
     */
    public boolean isConnected() {
        return isMySelf() && !shutdown;
    }

    public boolean isCompletelyConnected() {
        return isConnected();
    }

    /**
     * @return the identity of the node: this program's own; none of another node, as it never
     *         connected.
     */
    public Identity getIdentity() {
        if (!isMySelf()) {
            return null;
        }
        return new Identity(info, Updater.getProgramVersion(), PROTOCOL_VERSION, System.getProperty("os.name"),
            ConfigurationEntry.CONFIG_URL.getValue(getController()));
    }

    /**
     * @return the folders the node has joined: this program's own; unknown of another node.
     */
    public FolderList getLastFolderList() {
        if (!isMySelf()) {
            return null;
        }
        List<FolderInfo> folders = new ArrayList<>();
        for (Folder folder : getController().getFolderRepository().getFolders()) {
            folders.add(folder.getInfo());
        }
        return new FolderList(folders.toArray(new FolderInfo[0]));
    }

    public void sendMessageAsynchron(Message message) {
        sendMessagesAsynchron(message);
    }

    /**
     * Sends the messages to the node: a message to this program's own node is handled at once; one
     * to another node is dropped, as it is not connected.
     */
    public void sendMessagesAsynchron(Message... messages) {
        for (Message message : messages) {
            if (isMySelf()) {
                getController().getIOProvider().startIO(() -> handleMessage(message, null));
            } else {
                logFine("Not sent to " + this + " (not connected): " + message);
            }
        }
    }

    /**
     * Handles a message that the node sent: passes it to the node manager's listeners.
     */
    public void handleMessage(Message message, ConnectionHandler from) {
        getController().getNodeManager().fireMessage(this, message);
    }

    /**
     * @return the connection to the node; none, as no other node is connected.
     */
    public ConnectionHandler getPeer() {
        return null;
    }

    /**
     * @return the port under which the node is reached, 0 if unknown.
     */
    public int getPort() {
        InetSocketAddress address = info.getConnectAddress();
        return address != null ? address.getPort() : 0;
    }

    public InetSocketAddress getReconnectAddress() {
        return info.getConnectAddress();
    }

    /**
     * Asks to connect to the node soon; the single node has no connections to make.
     */
    public void markForImmediateConnect() {
        logFine("Not connecting to " + this + ": single node");
    }

    public boolean isServer() {
        return server || isMySelf();
    }

    public void setServer(boolean server) {
        this.server = server;
    }

    /**
     * @return true if the node is a server of the cluster of this server.
     */
    public boolean isServerOfOwnCluster(Controller controller) {
        return isServer() && java.util.Objects.equals(info.getNetworkId(), controller.getMySelf().getInfo().getNetworkId());
    }

    public boolean isSupernode() {
        return isServer();
    }

    public boolean isFriend() {
        return friend;
    }

    public void setFriend(boolean friend, String message) {
        this.friend = friend;
    }

    public boolean isIOS() {
        return info.isIOS();
    }

    /**
     * @return the account that is logged in at the node, or null.
     */
    public AccountInfo getAccountInfo() {
        return accountInfo;
    }

    public void setAccountInfo(AccountInfo accountInfo) {
        this.accountInfo = accountInfo;
    }

    public Date getLastConnectTime() {
        return lastConnectTime != null ? lastConnectTime : info.getLastConnectTime();
    }

    public Date getLastNetworkConnectTime() {
        return lastNetworkConnectTime;
    }

    void connected() {
        lastConnectTime = new Date();
        lastNetworkConnectTime = lastConnectTime;
        info.setLastConnectTime(lastConnectTime);
    }

    /**
     * Brings the folders that the node is a member of in line with its account: the single node
     * has no memberships of others to bring in line.
     */
    public void synchronizeFolderMemberships() {
        logFine("Folder memberships of " + this + " unchanged: single node");
    }

    public void shutdown() {
        shutdown = true;
    }

    /**
     * Orders nodes by their ID, so every node sorts the same set of nodes in the same order.
     */
    @Override
    public int compareTo(Member other) {
        return getId().compareTo(other.getId());
    }

    @Override
    public String toString() {
        return "Member '" + getNick() + "'";
    }
}
