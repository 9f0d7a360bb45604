/*
 * A closing wizard step that shows the error held in the shared ActivationModel; it offers no next
 * step, only Finish, which clears the error so hasError and isShowLogin turn false again.
 */
package de.prinonor.powerfolder.pro.ui.loader;

import javax.swing.JComponent;
import javax.swing.JLabel;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.ui.wizard.PFWizardPanel;

import jwf.WizardPanel;

/**
 * The step of the activation wizard that shows why the activation failed.
 */
public class ActivationErrorPanel extends PFWizardPanel {
    private static final long serialVersionUID = 1L;

    /**
     * Transient, so the model stays out of the panel's serialized form.
     */
    private final transient ActivationModel model;

    public ActivationErrorPanel(Controller controller, ActivationModel model) {
        super(controller);
        this.model = model;
    }

    @Override
    protected void initComponents() {
        // Built in buildContent
    }

    @Override
    protected JComponent buildContent() {
        JLabel label = new JLabel();
        // Read once when the content is built; the label is not bound to the model.
        Object error = model.getErrorModel().getValue();
        // A null error gives an empty label rather than the text "null".
        label.setText(error != null ? error.toString() : "");
        return label;
    }

    @Override
    protected String getTitle() {
        return "Activation failed";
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
        model.getErrorModel().setValue(null);
    }
}
