/*
 * A closing wizard step that reports whether the licence manager behind the shared ActivationModel
 * now holds a valid key; like the error step it has no next step, and Finish clears the error.
 */
package de.prinonor.powerfolder.pro.ui.loader;

import javax.swing.JComponent;
import javax.swing.JLabel;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.ui.wizard.PFWizardPanel;

import jwf.WizardPanel;

/**
 * The step of the activation wizard that shows the result of the login at the server.
 */
public class ActivationLoginPanel extends PFWizardPanel {
    private static final long serialVersionUID = 1L;

    private final transient ActivationModel model;

    public ActivationLoginPanel(Controller controller, ActivationModel model) {
        super(controller);
        this.model = model;
    }

    @Override
    protected void initComponents() {
        // Built in buildContent
    }

    @Override
    protected JComponent buildContent() {
        Object username = model.getUsernameModel().getValue();
        // A null or invalid licence picks the failure text; the username is concatenated as is, so
        // user "anna" with a valid key gives "Activated for anna", and a null username prints
        // "null".
        return new JLabel(model.getLicense() != null && model.getLicense().isValid()
            ? "Activated for " + username
            : "No valid licence was found for " + username);
    }

    @Override
    protected String getTitle() {
        return "Activation";
    }

    @Override
    public boolean hasNext() {
        return false;
    }

    @Override
    public boolean validateNext() {
        return false;
    }

    @Override
    public WizardPanel next() {
        return null;
    }

    @Override
    public boolean canFinish() {
        return true;
    }

    @Override
    public void finish() {
        // Clears any error left in the shared model.
        model.getErrorModel().setValue(null);
    }
}
