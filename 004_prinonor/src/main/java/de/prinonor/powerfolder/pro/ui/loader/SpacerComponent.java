/*
 * Builds an empty transparent panel whose single fixed 163dlu column serves as a horizontal
 * spacer.
 */
package de.prinonor.powerfolder.pro.ui.loader;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.FormLayout;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.ui.PFUIComponent;

import java.awt.Component;

public class SpacerComponent extends PFUIComponent {

    public SpacerComponent(Controller controller) {
        super(controller);
    }

    public Component createSpacerPanel() {
        FormLayout layout = new FormLayout("163dlu, pref", "pref");
        PanelBuilder builder = new PanelBuilder(layout);
        builder.getPanel().setOpaque(false);
        return builder.getPanel();
    }
}
