/*
 * Builds a four-row grid of labelled fields for the HTTP proxy host, port, user and password,
 * prefilled from the configuration. It shows them in an OK/Cancel dialog over the parent window,
 * and on OK writes the four values back and saves the configuration once.
 */
package de.prinonor.powerfolder.ui.preferences;

import java.awt.GridLayout;
import java.awt.Window;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.ui.PFUIComponent;
import de.prinonor.powerfolder.util.LoginUtil;
import de.prinonor.powerfolder.util.Util;

/**
 * Edits the HTTP proxy settings (host, port, user name and password).
 */
public class HTTPProxySettingsDialog extends PFUIComponent {

    /**
     * Window the confirm dialog is placed over.
     */
    private final Window parent;

    public HTTPProxySettingsDialog(Controller controller, Window parent) {
        super(controller);
        this.parent = parent;
    }

    /**
     * Shows the dialog; OK saves the settings.
     */
    public void open() {
        Controller c = getController();
        JTextField host = new JTextField(ConfigurationEntry.HTTP_PROXY_HOST.getValue(c), 20);
        // The port is kept as text, both when shown and when stored.
        JTextField port = new JTextField(ConfigurationEntry.HTTP_PROXY_PORT.getValue(c), 6);
        JTextField user = new JTextField(ConfigurationEntry.HTTP_PROXY_USERNAME.getValue(c), 20);
        JPasswordField password = new JPasswordField(
            Util.toString(LoginUtil.deobfuscate(ConfigurationEntry.HTTP_PROXY_PASSWORD.getValue(c))), 20);
        JPanel panel = new JPanel(new GridLayout(4, 2, 4, 4));
        panel.add(new JLabel("Host"));
        panel.add(host);
        panel.add(new JLabel("Port"));
        panel.add(port);
        panel.add(new JLabel("User"));
        panel.add(user);
        panel.add(new JLabel("Password"));
        panel.add(password);
        int choice = JOptionPane.showConfirmDialog(parent, panel, "HTTP proxy", JOptionPane.OK_CANCEL_OPTION);
        // Cancel or closing the dialog returns here, so none of the four entries is touched.
        if (choice != JOptionPane.OK_OPTION) {
            return;
        }
        ConfigurationEntry.HTTP_PROXY_HOST.setValue(c, host.getText().trim());
        ConfigurationEntry.HTTP_PROXY_PORT.setValue(c, port.getText().trim());
        ConfigurationEntry.HTTP_PROXY_USERNAME.setValue(c, user.getText().trim());
        // Unlike the other three fields, the password is not trimmed; it is taken as the char
        // array the field holds.
        ConfigurationEntry.HTTP_PROXY_PASSWORD.setValue(c, LoginUtil.obfuscate(password.getPassword()));
        // Saved once, after all four entries are set.
        c.saveConfig();
    }
}
