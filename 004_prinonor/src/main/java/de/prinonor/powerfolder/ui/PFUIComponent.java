package de.prinonor.powerfolder.ui;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;

/**
 * Base of the parts of the user interface.
 */
public abstract class PFUIComponent extends PFComponent {

    protected PFUIComponent(Controller controller) {
        super(controller);
    }
}
