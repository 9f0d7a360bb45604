package de.prinonor.powerfolder.message.clientserver;

import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.d2d.D2DReplyMessage;
import de.prinonor.powerfolder.light.ServerInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * The reply to a LoginRequest: its status, and the tokens of the login or the server that holds
 * the account.
 */
public class LoginReply extends D2DReplyMessage {

    private static final long serialVersionUID = 100L;

    /** The server to log in at instead, with a moved status */
    private ServerInfo server;
    /** The tokens of the logged in account */
    private Map<String, String> tokens;

    public LoginReply(String requestCode, StatusCode statusCode) {
        super(requestCode, statusCode);
    }

    public LoginReply(String requestCode, StatusCode statusCode, ServerInfo server) {
        super(requestCode, statusCode);
        this.server = server;
    }

    public LoginReply(String requestCode, StatusCode statusCode, Map<String, String> tokens) {
        super(requestCode, statusCode);
        this.tokens = tokens != null ? new HashMap<>(tokens) : null;
    }
}
