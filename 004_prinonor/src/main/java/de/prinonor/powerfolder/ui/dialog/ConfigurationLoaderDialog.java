/*
 * Asks the user for a configuration URL, reads a properties file from it and merges its settings
 * into this program's configuration. A successful load also keeps the URL as the new default. The
 * download runs in the calling thread, so openAndWait returns only after the read has finished or
 * failed.
 */
package de.prinonor.powerfolder.ui.dialog;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import javax.swing.JOptionPane;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.ui.PFUIComponent;
import de.prinonor.powerfolder.util.ConfigurationLoader;
import de.prinonor.powerfolder.util.StringUtils;

/**
 * Asks for the URL of a configuration (e.g. of the server) and takes its settings into this
 * program's configuration.
 */
public class ConfigurationLoaderDialog extends PFUIComponent {

    public ConfigurationLoaderDialog(Controller controller) {
        super(controller);
    }

    /**
     * Shows the dialog and returns when the user closed it.
     */
    public void openAndWait() {
        // The prompt is prefilled with the last URL stored in CONFIG_URL. A blank answer ends the
        // method with nothing changed.
        String url = JOptionPane.showInputDialog(null, "Configuration URL",
            ConfigurationEntry.CONFIG_URL.getValue(getController()));
        if (StringUtils.isBlank(url)) {
            return;
        }
        Properties loaded = new Properties();
        try (InputStream in = new URL(url.trim()).openStream()) {
            loaded.load(in);
            int changed = ConfigurationLoader.merge(loaded, getController());
            // The URL is stored only after the merge has worked, so a failed load keeps the old
            // default. saveConfig then persists the merged settings and the URL together.
            ConfigurationEntry.CONFIG_URL.setValue(getController(), url.trim());
            getController().saveConfig();
            logInfo("Loaded " + changed + " settings from " + url);
        } catch (IOException | IllegalArgumentException e) {
            logWarning("Unable to load the configuration from " + url + ": " + e);
            JOptionPane.showMessageDialog(null, e.getMessage(), "Configuration", JOptionPane.ERROR_MESSAGE);
        }
    }
}
