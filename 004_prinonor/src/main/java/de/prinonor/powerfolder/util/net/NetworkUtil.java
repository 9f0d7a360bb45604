package de.prinonor.powerfolder.util.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import de.prinonor.powerfolder.Controller;

/**
 * Helpers for the network.
 */
public final class NetworkUtil {

    public static final String LOOPBACK_LOCALHOST_IPv4 = "127.0.0.1";

    private static final int SOCKET_TIMEOUT_MS = 5 * 60 * 1000;

    private NetworkUtil() {
    }

    /**
     * @return the addresses of the network interfaces that are up, with their interface.
     */
    public static Map<InterfaceAddress, NetworkInterface> getAllLocalNetworkAddresses()
        throws SocketException
    {
        Map<InterfaceAddress, NetworkInterface> addresses = new HashMap<>();
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (!ni.isUp()) {
                continue;
            }
            for (InterfaceAddress ia : ni.getInterfaceAddresses()) {
                addresses.put(ia, ni);
            }
        }
        return addresses;
    }

    /**
     * @return the textual address, without a name lookup.
     */
    public static String getHostAddressNoResolve(InetAddress address) {
        return address == null ? null : address.getHostAddress();
    }

    /**
     * Sets the socket up for a long living connection: no delay, keep alive, a read timeout.
     */
    public static void setupSocket(Socket socket, Controller controller) throws IOException {
        socket.setTcpNoDelay(true);
        socket.setKeepAlive(true);
        socket.setSoTimeout(SOCKET_TIMEOUT_MS);
    }
}
