package de.prinonor.powerfolder.net;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import de.prinonor.powerfolder.light.MemberInfo;

/**
 * A list of nodes that clients read to find whom to connect to: supernodes, friends and servers.
 * Saved as the three lists, serialized.
 */
public class NodeList implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<MemberInfo> supernodes;
    private final List<MemberInfo> friends;
    private final List<MemberInfo> servers;

    public NodeList(Collection<MemberInfo> supernodes, Collection<MemberInfo> friends, Collection<MemberInfo> servers) {
        this.supernodes = new ArrayList<>(supernodes);
        this.friends = new ArrayList<>(friends);
        this.servers = new ArrayList<>(servers);
    }

    public List<MemberInfo> getSupernodes() {
        return supernodes;
    }

    public List<MemberInfo> getFriends() {
        return friends;
    }

    public List<MemberInfo> getServers() {
        return servers;
    }

    /**
     * Writes the lists to the stream (which stays open).
     */
    public void save(OutputStream out) throws IOException {
        ObjectOutputStream oout = new ObjectOutputStream(out);
        oout.writeObject(supernodes);
        oout.writeObject(friends);
        oout.writeObject(servers);
        oout.flush();
    }
}
