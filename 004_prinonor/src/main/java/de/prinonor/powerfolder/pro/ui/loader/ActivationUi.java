package de.prinonor.powerfolder.pro.ui.loader;

import java.awt.GraphicsEnvironment;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import com.jgoodies.binding.value.ValueHolder;
import com.jgoodies.binding.value.ValueModel;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.clientserver.ServerClient;
import de.prinonor.powerfolder.pro.loader.LicenseKey;
import de.prinonor.powerfolder.pro.loader.LicensePlugin;

/**
 * The dialogs the licence plugin shows on a desktop: activation, expired licence, too many
 * users, too much data. Without a screen they are logged instead.
 * <p>
 * The licence keys of an account come from the maker's licence service, which this build does not
 * reach: {@link #requestLicenseKey(String, String)} finds none.
 */
public class ActivationUi {
    private static final Logger LOG = Logger.getLogger(ActivationUi.class.getName());

    private final Controller controller;
    private final LicensePlugin plugin;
    private final ServerClient serverClient;
    private final ValueModel enteredKeyModel = new ValueHolder();

    public ActivationUi(Controller controller, LicensePlugin plugin, ServerClient serverClient) {
        this.controller = controller;
        this.plugin = plugin;
        this.serverClient = serverClient;
    }

    public ServerClient getServerClient() {
        return serverClient;
    }

    /**
     * @return the licence key the user entered, null if none
     */
    public ValueModel getEnteredKeyModel() {
        return enteredKeyModel;
    }

    /**
     * @return the licence key of the account at the licence service; none is found here
     */
    public LicenseKey requestLicenseKey(String username, String password) {
        LOG.fine("No licence service to ask for the key of " + username);
        return null;
    }

    public void showActivationDialog() {
        show("No valid licence. Please activate " + plugin.getName() + " with a licence key.");
    }

    public void showWebActivation() {
        show("No valid licence. Please activate at " + serverClient.getWebURL("/activation", false));
    }

    public void showExpiredDialog() {
        show("Your licence has expired.");
    }

    public void showUserLimitDialog() {
        show("Your licence allows no more users.");
    }

    public void showSizeExceededDialog() {
        show("Your licence allows no more data.");
    }

    private void show(String message) {
        if (GraphicsEnvironment.isHeadless() || !controller.isUIEnabled()) {
            LOG.warning(message);
            return;
        }
        JOptionPane.showMessageDialog(null, message, "Licence", JOptionPane.WARNING_MESSAGE);
    }
}
