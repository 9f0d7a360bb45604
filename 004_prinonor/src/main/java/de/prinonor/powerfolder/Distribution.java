package de.prinonor.powerfolder;

/**
 * The distribution of the program: its name, from the setting
 * {@link ConfigurationEntry#DIST_BINARY_NAME}.
 */
public class Distribution {

    private static final String DEFAULT_NAME = "Server";

    private final Controller controller;

    public Distribution(Controller controller) {
        this.controller = controller;
    }

    public String getName() {
        String name = ConfigurationEntry.DIST_BINARY_NAME.getValue(controller);
        return name == null || name.isBlank() ? DEFAULT_NAME : name;
    }
}
