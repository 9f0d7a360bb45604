package de.prinonor.powerfolder.ui;

import javax.swing.SwingUtilities;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.ui.model.ApplicationModel;

/**
 * The user interface part of the controller: runs work in the event dispatch thread and holds
 * the models of the interface.
 */
public class UIController extends PFComponent {

    private final ApplicationModel applicationModel = new ApplicationModel();

    public UIController(Controller controller) {
        super(controller);
    }

    /**
     * Runs the work in the event dispatch thread, after the events already waiting there.
     */
    public void invokeLater(Runnable work) {
        SwingUtilities.invokeLater(work);
    }

    public ApplicationModel getApplicationModel() {
        return applicationModel;
    }
}
