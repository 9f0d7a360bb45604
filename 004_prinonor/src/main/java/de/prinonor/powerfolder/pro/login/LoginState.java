package de.prinonor.powerfolder.pro.login;

import java.util.Map;
import java.util.WeakHashMap;

import de.prinonor.powerfolder.Controller;

/**
 * Whether the user of a program is logged in.
 */
public final class LoginState {
    private static final Map<Controller, Boolean> LOGGED_IN = new WeakHashMap<>();

    private LoginState() {
    }

    public static synchronized void setLoggedIn(Controller controller, boolean loggedIn) {
        LOGGED_IN.put(controller, loggedIn);
    }
}
