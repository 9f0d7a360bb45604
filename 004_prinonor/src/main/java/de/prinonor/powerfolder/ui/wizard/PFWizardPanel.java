package de.prinonor.powerfolder.ui.wizard;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;

import de.prinonor.powerfolder.Controller;
import jwf.WizardPanel;

/**
 * A page of a wizard of the program: a title above its content, built when first shown.
 */
public abstract class PFWizardPanel extends WizardPanel {

    private static final long serialVersionUID = 1L;

    /** Fired (property "buttons") when the state of the wizard's buttons may have changed. */
    public static final String PROPERTY_BUTTONS = "buttons";

    private final transient Controller controller;
    private boolean initialized;

    protected PFWizardPanel(Controller controller) {
        this.controller = controller;
        setLayout(new BorderLayout());
    }

    public Controller getController() {
        return controller;
    }

    /**
     * Builds the page (once) and tells it that it is shown.
     */
    public void display() {
        if (!initialized) {
            initialized = true;
            initComponents();
            add(new JLabel(getTitle()), BorderLayout.NORTH);
            add(buildContent(), BorderLayout.CENTER);
        }
        afterDisplay();
    }

    /**
     * Asks the wizard to check its buttons again (e.g. {@link #hasNext()}).
     */
    protected void updateButtons() {
        firePropertyChange(PROPERTY_BUTTONS, false, true);
    }

    /**
     * Creates the components, before {@link #buildContent()}.
     */
    protected abstract void initComponents();

    protected abstract JComponent buildContent();

    protected abstract String getTitle();

    /**
     * Called each time the page is shown.
     */
    protected void afterDisplay() {
    }
}
