/*
 * Checks a login in two stages: authenticate first needs a local account found by lowercased
 * username or email, then accessAccepted reads the server settings from the controller's
 * configuration and passes them to send for the network exchange. send builds one Access-Request
 * packet and sends it over UDP up to retries+1 times. It checks the response authenticator before
 * it looks at the reply code. hidePassword, attribute and md5 are stateless helpers for building
 * the packet, and the only shared state is the controller and the static random source.
 */
package de.prinonor.powerfolder.server.directory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AuthenticationFailedException;
import de.prinonor.powerfolder.security.SecurityException;
import de.prinonor.powerfolder.server.accounts.AccountDAO;
import de.prinonor.powerfolder.server.cache.ServerServices;

/**
 * Authenticates accounts of the database against a RADIUS server (RFC 2865): sends an
 * Access-Request with the password (PAP) or a challenge response (CHAP) and accepts the user on
 * Access-Accept. Server (host[:port], default port 1812), shared secret, method, timeout and
 * retries come from the configuration. The tunnelled method PEAP needs an EAP/TLS exchange that
 * this client does not speak; with it every login is refused.
 */
public class RadiusSettings implements AuthenticationProvider {

    private static final Logger LOG = Logger.getLogger(RadiusSettings.class
        .getName());

    /**
     * Parsed from the RADIUS_METHOD setting by getMethod; only PAP and CHAP lead to a request
     * being sent.
     */
    public enum RadiusMethod {
        PAP, CHAP, PEAP
    }

    /**
     * Standard RADIUS authentication port, used when the server setting names no port.
     */
    private static final int DEFAULT_PORT = 1812;
    /**
     * Packet codes and attribute types as numbered in RFC 2865.
     */
    private static final int ACCESS_REQUEST = 1;
    private static final int ACCESS_ACCEPT = 2;
    private static final int ATTR_USER_NAME = 1;
    private static final int ATTR_USER_PASSWORD = 2;
    private static final int ATTR_CHAP_PASSWORD = 3;
    private static final int ATTR_NAS_IDENTIFIER = 32;

    /**
     * Source of the request authenticator, the packet identifier and the CHAP identifier of every
     * request.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Controller controller;

    public RadiusSettings(Controller controller) {
        this.controller = controller;
    }

    @Override
    public Account authenticate(String username, Object credentials)
        throws SecurityException
    {
        // Only a char[] password is taken; any other credential type or a null username fails like
        // a wrong login.
        if (username == null || !(credentials instanceof char[])) {
            throw new AuthenticationFailedException("Login failed for "
                + username);
        }
        // The lookup uses the lowercased, trimmed name, while the RADIUS server later gets the
        // trimmed name in its original case.
        String name = username.toLowerCase().trim();
        AccountDAO accounts = ServerServices.getInstance(controller)
            .getAccountCache();
        Account account = accounts.findByUsername(name);
        if (account == null) {
            account = accounts.findByEmail(name);
        }
        // No RADIUS request is sent for names without a local account.
        if (account == null) {
            throw new AuthenticationFailedException("Login failed for "
                + username + ". No account");
        }
        if (!accessAccepted(username.trim(), new String((char[]) credentials))) {
            throw new AuthenticationFailedException("Login failed for "
                + username);
        }
        return account;
    }

    /**
     * @return true if the RADIUS server accepts the user with the password.
     */
    boolean accessAccepted(String username, String password) {
        String server = ConfigurationServerEntry.RADIUS_SERVER.getValue(controller);
        String secret = ConfigurationServerEntry.RADIUS_SHARED_SECRECT
            .getValue(controller);
        // Only a missing secret stops here; an empty one passes this check.
        if (server == null || server.trim().isEmpty() || secret == null) {
            LOG.warning("RADIUS server or shared secret not configured");
            return false;
        }
        RadiusMethod method = getMethod();
        if (method == RadiusMethod.PEAP) {
            LOG.warning("RADIUS method PEAP is not supported. Use PAP or CHAP");
            return false;
        }
        String host = server.trim();
        int port = DEFAULT_PORT;
        int colon = host.lastIndexOf(':');
        // A port is split off only when the string has exactly one colon after its first
        // character: "auth:1645" gives host auth and port 1645, while "::1" has several colons and
        // keeps port 1812.
        if (colon > 0 && host.indexOf(':') == colon) {
            port = Integer.parseInt(host.substring(colon + 1).trim());
            host = host.substring(0, colon).trim();
        }
        Integer timeout = ConfigurationServerEntry.RADIUS_TIMEOUT_SECONDS
            .getValueInt(controller);
        Integer retries = ConfigurationServerEntry.RADIUS_RETRIES
            .getValueInt(controller);
        try {
            // A missing timeout or retry count defaults to 30 seconds and one retry, so two sends
            // at most; an unresolvable host or no usable answer ends as IOException and a refused
            // login.
            return send(InetAddress.getByName(host), port, secret
                .getBytes(StandardCharsets.UTF_8), method, username, password,
                timeout != null ? timeout : 30, retries != null ? retries : 1);
        } catch (IOException e) {
            LOG.log(Level.WARNING, "RADIUS request to " + server + " failed: "
                + e);
            return false;
        }
    }

    private RadiusMethod getMethod() {
        String value = ConfigurationServerEntry.RADIUS_METHOD.getValue(controller);
        if (value == null || value.trim().isEmpty()) {
            // A missing or unknown method falls back to PEAP, which accessAccepted refuses, so
            // logins fail until PAP or CHAP is set.
            return RadiusMethod.PEAP;
        }
        try {
            return RadiusMethod.valueOf(value.trim().toUpperCase());
        } catch (IllegalArgumentException e) {
            return RadiusMethod.PEAP;
        }
    }

    private static boolean send(InetAddress address, int port, byte[] secret,
        RadiusMethod method, String username, String password,
        int timeoutSeconds, int retries) throws IOException
    {
        byte[] authenticator = new byte[16];
        RANDOM.nextBytes(authenticator);
        // Checked against each reply so that answers to other requests are dropped.
        int identifier = RANDOM.nextInt(256);

        ByteArrayOutputStream attrs = new ByteArrayOutputStream();
        attribute(attrs, ATTR_USER_NAME, username.getBytes(StandardCharsets.UTF_8));
        byte[] pw = password.getBytes(StandardCharsets.UTF_8);
        if (method == RadiusMethod.CHAP) {
            // The request authenticator serves as the CHAP challenge
            byte chapId = (byte) RANDOM.nextInt(256);
            // CHAP response as in RFC 1994: MD5 of the CHAP identifier, the password and the
            // challenge; the attribute value is that identifier followed by the 16-byte hash.
            byte[] hash = md5(new byte[]{chapId}, pw, authenticator);
            byte[] value = new byte[17];
            value[0] = chapId;
            System.arraycopy(hash, 0, value, 1, 16);
            attribute(attrs, ATTR_CHAP_PASSWORD, value);
        } else {
            attribute(attrs, ATTR_USER_PASSWORD, hidePassword(pw, secret,
                authenticator));
        }
        // The same fixed NAS-Identifier value goes with every request.
        attribute(attrs, ATTR_NAS_IDENTIFIER, "server".getBytes(
            StandardCharsets.UTF_8));

        byte[] attributes = attrs.toByteArray();
        // A 20-byte header (code, identifier, two length bytes, 16-byte authenticator) comes
        // before the attributes; the length is big-endian, so 20 + 26 = 46 gives bytes 0 and 46.
        int length = 20 + attributes.length;
        byte[] packet = new byte[length];
        packet[0] = ACCESS_REQUEST;
        packet[1] = (byte) identifier;
        packet[2] = (byte) (length >> 8);
        packet[3] = (byte) length;
        System.arraycopy(authenticator, 0, packet, 4, 16);
        System.arraycopy(attributes, 0, packet, 20, attributes.length);

        try (DatagramSocket socket = new DatagramSocket()) {
            // At least one second, converted to milliseconds, for each receive.
            socket.setSoTimeout(Math.max(1, timeoutSeconds) * 1000);
            byte[] buffer = new byte[4096];
            // Each pass resends the same packet with the same identifier and authenticator; a
            // timeout, a short reply or another identifier moves on to the next send.
            for (int attempt = 0; attempt <= Math.max(0, retries); attempt++) {
                socket.send(new DatagramPacket(packet, length, address, port));
                DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(reply);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                // Only the received bytes are copied, since buffer is reused across attempts.
                byte[] r = Arrays.copyOf(reply.getData(), reply.getLength());
                if (r.length < 20 || (r[1] & 0xFF) != identifier) {
                    continue;
                }
                int rLength = ((r[2] & 0xFF) << 8) | (r[3] & 0xFF);
                // The declared length must cover the header and fit in what was received; bytes
                // past it are left out of the check below.
                if (rLength < 20 || rLength > r.length) {
                    continue;
                }
                // Response authenticator: MD5(code+id+length+request
                // authenticator+attributes+secret)
                byte[] check = md5(Arrays.copyOfRange(r, 0, 4), authenticator,
                    Arrays.copyOfRange(r, 20, rLength), secret);
                // A mismatching authenticator refuses the login at once, without further attempts.
                if (!MessageDigest.isEqual(check, Arrays.copyOfRange(r, 4, 20))) {
                    LOG.warning("RADIUS answer with wrong authenticator from "
                        + address);
                    return false;
                }
                // Only Access-Accept counts; Access-Reject, Access-Challenge or any other code
                // returns false.
                return (r[0] & 0xFF) == ACCESS_ACCEPT;
            }
        }
        // Reached only when every attempt timed out or was discarded; accessAccepted logs it and
        // refuses.
        throw new SocketTimeoutException("No answer from RADIUS server "
            + address + ":" + port);
    }

    /**
     * User-Password of RFC 2865 5.2: the password padded to 16 bytes, each
     * block XOR MD5(secret + previous block).
     */
    private static byte[] hidePassword(byte[] password, byte[] secret,
        byte[] authenticator)
    {
        // Rounds up to a multiple of 16, with at least one block: an empty password gives 16
        // bytes, and 20 bytes give (20+15)/16*16 = 32.
        int len = Math.max(16, (password.length + 15) / 16 * 16);
        // Arrays.copyOf pads with zero bytes and also cuts the result at 128 bytes, so longer
        // passwords are truncated before hiding.
        byte[] p = Arrays.copyOf(password, Math.min(len, 128));
        byte[] previous = authenticator;
        for (int i = 0; i < p.length; i += 16) {
            byte[] b = md5(secret, previous);
            for (int j = 0; j < 16; j++) {
                p[i + j] ^= b[j];
            }
            // The next block is chained on the hidden (XORed) bytes, not the plain ones.
            previous = Arrays.copyOfRange(p, i, i + 16);
        }
        return p;
    }

    private static void attribute(ByteArrayOutputStream out, int type,
        byte[] value)
    {
        // The length byte holds the value length plus 2 and must fit in 255, so values longer than
        // 253 bytes are cut.
        int len = Math.min(value.length, 253);
        out.write(type);
        out.write(len + 2);
        out.write(value, 0, len);
    }

    private static byte[] md5(byte[]... parts) {
        try {
            // Each call gets a new digest, so no digest state is shared; MD5 is required on every
            // Java platform.
            MessageDigest md = MessageDigest.getInstance("MD5");
            for (byte[] part : parts) {
                md.update(part);
            }
            return md.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return "RADIUS";
    }
}
