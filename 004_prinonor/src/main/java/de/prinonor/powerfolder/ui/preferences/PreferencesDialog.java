package de.prinonor.powerfolder.ui.preferences;

import javax.swing.JDialog;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.ui.PFUIComponent;

/**
 * The dialog of the preferences; plugins show their options as dialogs of their own above it.
 */
public class PreferencesDialog extends PFUIComponent {

    private JDialog dialog;

    public PreferencesDialog(Controller controller) {
        super(controller);
    }

    /**
     * @return the dialog, created on first use.
     */
    public synchronized JDialog getDialog() {
        if (dialog == null) {
            dialog = new JDialog();
            dialog.setTitle("Preferences");
            dialog.setModal(true);
        }
        return dialog;
    }
}
