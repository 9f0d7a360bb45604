/*
 * Carries the username and password for registering a new account. Both are set once with the
 * request code and read back through their getters, and the request keeps no other state.
 */
package de.prinonor.powerfolder.message.clientserver;

import de.prinonor.powerfolder.d2d.D2DRequestMessage;

/**
 * Registers a new account.
 */
public class CreateAccountRequest extends D2DRequestMessage {

    private static final long serialVersionUID = 100L;

    private final String username;
    private final String password;

    public CreateAccountRequest(String requestCode, String username, String password) {
        super(requestCode);
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
