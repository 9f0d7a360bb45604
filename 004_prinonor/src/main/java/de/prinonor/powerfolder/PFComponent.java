package de.prinonor.powerfolder;

import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.logging.Loggable;

/**
 * Base of the parts of the program: each belongs to one controller and logs under its class.
 */
public abstract class PFComponent extends Loggable {

    private final Controller controller;

    protected PFComponent() {
        this.controller = null;
    }

    protected PFComponent(Controller controller) {
        Reject.ifNull(controller, "Controller is null");
        this.controller = controller;
    }

    public Controller getController() {
        return controller;
    }

    /**
     * @return the node of this program.
     */
    protected Member getMySelf() {
        return controller.getMySelf();
    }
}
