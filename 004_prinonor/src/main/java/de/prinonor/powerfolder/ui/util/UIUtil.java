package de.prinonor.powerfolder.ui.util;

import java.awt.Component;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Helpers for the user interface.
 */
public final class UIUtil {

    private UIUtil() {
    }

    /**
     * @return the window of the component that fired the event, or null.
     */
    public static Window getParentWindow(ActionEvent e) {
        Object source = e.getSource();
        return source instanceof Component ? SwingUtilities.getWindowAncestor((Component) source) : null;
    }

    /**
     * Sets the style (e.g. {@link Font#BOLD}) of the component's font.
     */
    public static void setFontStyle(JComponent component, int style) {
        component.setFont(component.getFont().deriveFont(style));
    }
}
