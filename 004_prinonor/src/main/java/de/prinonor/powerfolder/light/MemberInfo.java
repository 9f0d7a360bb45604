package de.prinonor.powerfolder.light;

import de.prinonor.powerfolder.d2d.D2DObject;

import java.net.InetSocketAddress;
import java.util.Date;
import java.util.Objects;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Transient;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;

/**
 * The identity of a node (a computer or device): its id, nick name and network id. Equal if the
 * ids are equal.
 */
@Entity
public class MemberInfo implements D2DObject {

    private static final long serialVersionUID = 1L;

    /** Nick names of devices of the mobile system end with one of these. */
    private static final String[] IOS_DEVICE_NAMES = {"iPhone", "iPad", "iPod"};
    /** The id of the host app of such a device ends with this. */
    private static final String IOS_HOST_APP_SUFFIX = "-hostapp";

    public String nick;
    @Id
    public String id;
    public String networkId;
    /** True while the node is connected to this node, as last seen. */
    @Transient
    public boolean isConnected;

    private InetSocketAddress connectAddress;
    private int d2dPort;
    private Date lastConnectTime;

    protected MemberInfo() {
        // For persistence
    }

    public MemberInfo(String nick, String id, String networkId) {
        this.nick = nick;
        this.id = id;
        this.networkId = networkId;
    }

    public String getId() {
        return id;
    }

    public String getNick() {
        return nick;
    }

    public String getNetworkId() {
        return networkId;
    }

    public InetSocketAddress getConnectAddress() {
        return connectAddress;
    }

    public void setConnectAddress(InetSocketAddress connectAddress) {
        this.connectAddress = connectAddress;
    }

    /**
     * @return the port of the node for device-to-device connections, 0 if it has none.
     */
    public int getD2dPort() {
        return d2dPort;
    }

    public void setD2dPort(int d2dPort) {
        this.d2dPort = d2dPort;
    }

    public Date getLastConnectTime() {
        return lastConnectTime;
    }

    public void setLastConnectTime(Date lastConnectTime) {
        this.lastConnectTime = lastConnectTime;
    }

    public boolean isIOS() {
        if (nick == null) {
            return false;
        }
        for (String name : IOS_DEVICE_NAMES) {
            if (nick.contains(name)) {
                return true;
            }
        }
        return false;
    }

    public boolean isIOSHostApp() {
        return isIOS() && id != null && id.endsWith(IOS_HOST_APP_SUFFIX);
    }

    /**
     * @param addIfNotFound
     *            adds the node to the node manager if it does not know it yet
     * @return the node of this identity, or null if unknown and not to be added.
     */
    public Member getNode(Controller controller, boolean addIfNotFound) {
        Member node = controller.getNodeManager().getNode(id);
        if (node == null && addIfNotFound) {
            node = controller.getNodeManager().addNode(this);
        }
        return node;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof MemberInfo && Objects.equals(id, ((MemberInfo) o).id);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

    @Override
    public String toString() {
        return "Member '" + nick + "' (" + id + ")";
    }
}
