package de.prinonor.powerfolder.ui;

import javax.swing.JComboBox;

/**
 * A combo box in the style of the program: not opaque, so that it takes the panel's background.
 */
public class StyledComboBox<E> extends JComboBox<E> {

    private static final long serialVersionUID = 1L;

    public StyledComboBox(E[] items) {
        super(items);
        setOpaque(false);
    }
}
