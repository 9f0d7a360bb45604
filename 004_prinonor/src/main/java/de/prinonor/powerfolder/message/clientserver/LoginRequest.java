package de.prinonor.powerfolder.message.clientserver;

import de.prinonor.powerfolder.d2d.D2DRequestMessage;

/**
 * Logs in with a username and password, or with a token.
 */
public class LoginRequest extends D2DRequestMessage {

    private static final long serialVersionUID = 100L;

    private final String username;
    private final String password;
    private final String token;
    private final long tosVersion;

    public LoginRequest(String requestCode, String username, String password, String token,
        long tosVersion)
    {
        super(requestCode);
        this.username = username;
        this.password = password;
        this.token = token;
        this.tosVersion = tosVersion;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getToken() {
        return token;
    }

    /**
     * @return the version of the terms of service the user agreed to
     */
    public long getTosVersion() {
        return tosVersion;
    }
}
