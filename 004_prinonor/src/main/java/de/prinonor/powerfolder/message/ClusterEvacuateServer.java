package de.prinonor.powerfolder.message;

import de.prinonor.powerfolder.light.ServerInfo;

/**
 * Tells the servers of the cluster that one server moves the accounts and folders of another
 * away. Receivers pass it on while it is alive: each hop takes one from its time to live.
 */
public class ClusterEvacuateServer extends Message {

    private static final long serialVersionUID = 100L;

    private final ServerInfo source;
    private final ServerInfo target;
    private int ttl;
    private final long created = System.currentTimeMillis();

    /**
     * @param source
     *            the server that evacuates
     * @param target
     *            the server that is evacuated
     * @param ttl
     *            the number of hops it is passed on
     */
    public ClusterEvacuateServer(ServerInfo source, ServerInfo target, int ttl) {
        this.source = source;
        this.target = target;
        this.ttl = ttl;
    }

    public ServerInfo getSource() {
        return source;
    }

    public ServerInfo getTarget() {
        return target;
    }

    /**
     * @return true if it is still to be passed on
     */
    public boolean isAlive() {
        return ttl > 0;
    }

    public void decreaseTTL() {
        ttl--;
    }

    /**
     * @param timeoutMS
     *            the time an evacuation may take
     * @return true if the evacuation started longer than that ago
     */
    public boolean isTimeout(long timeoutMS) {
        return System.currentTimeMillis() - created > timeoutMS;
    }

    @Override
    public String toString() {
        return "ClusterEvacuateServer " + target + " by " + source + ", ttl "
            + ttl;
    }
}
