package de.prinonor.powerfolder.ui.dialog;

import java.awt.GraphicsEnvironment;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import de.prinonor.powerfolder.Controller;

/**
 * Shows messages to the user: in a dialog if the program has a user interface, else in the log.
 */
public final class DialogFactory {

    private static final Logger LOG = Logger.getLogger(DialogFactory.class.getName());

    private DialogFactory() {
    }

    /**
     * @return the option the user chose (0 when only logged).
     */
    public static int genericDialog(Controller controller, String title, String message, GenericDialogType type) {
        if (!controller.isUIEnabled() || GraphicsEnvironment.isHeadless()) {
            LOG.severe(title + ": " + message);
            return 0;
        }
        JOptionPane.showMessageDialog(null, message, title,
            type == GenericDialogType.ERROR ? JOptionPane.ERROR_MESSAGE : JOptionPane.INFORMATION_MESSAGE);
        return 0;
    }
}
