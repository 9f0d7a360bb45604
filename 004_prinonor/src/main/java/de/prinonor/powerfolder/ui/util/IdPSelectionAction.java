package de.prinonor.powerfolder.ui.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JComboBox;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;

/**
 * Keeps the identity provider that the user selects in a combo box (whose items stand in the
 * same order as the ids) as the one last connected.
 */
public class IdPSelectionAction implements ActionListener {

    private final Controller controller;
    private final List<String> idpIds;

    public IdPSelectionAction(Controller controller, List<String> idpIds) {
        this.controller = controller;
        this.idpIds = idpIds;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (!(e.getSource() instanceof JComboBox)) {
            return;
        }
        int index = ((JComboBox<?>) e.getSource()).getSelectedIndex();
        if (index >= 0 && index < idpIds.size()) {
            ConfigurationEntry.SERVER_IDP_LAST_CONNECTED.setValue(controller, idpIds.get(index));
            controller.saveConfig();
        }
    }
}
