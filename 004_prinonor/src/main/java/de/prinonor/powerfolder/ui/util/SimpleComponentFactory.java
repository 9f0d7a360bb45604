package de.prinonor.powerfolder.ui.util;

import javax.swing.JLabel;

/**
 * Creates simple components in the style of the program.
 */
public final class SimpleComponentFactory {

    private SimpleComponentFactory() {
    }

    public static JLabel createLabel() {
        JLabel label = new JLabel();
        label.setOpaque(false);
        return label;
    }
}
