/*
 * Stand-in for the Java Wizard Framework's WizardPanel (package jwf), which no registry serves:
 * one step of a Swing wizard, with the step methods that the wizard calls.
 */
package jwf;

import javax.swing.JPanel;

public abstract class WizardPanel extends JPanel {

    /** Whether the wizard may move on to a next step. */
    public abstract boolean hasNext();

    /** Checks this step's input before the wizard moves on. */
    public abstract boolean validateNext();

    /** The step that follows this one. */
    public abstract WizardPanel next();

    /** Whether the wizard may finish at this step. */
    public abstract boolean canFinish();

    /** Finishes the wizard at this step. */
    public abstract void finish();
}
