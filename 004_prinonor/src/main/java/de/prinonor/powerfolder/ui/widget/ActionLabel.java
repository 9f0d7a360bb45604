/*
 * Wraps a JLabel that shows an Action's NAME underlined with a hand cursor. On a mouse click it
 * calls the action, with the label as the event source.
 */
package de.prinonor.powerfolder.ui.widget;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JLabel;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.ui.PFUIComponent;

/**
 * A label that runs its action when clicked.
 */
public class ActionLabel extends PFUIComponent {

    private final JLabel label = new JLabel();
    private final Action action;

    public ActionLabel(Controller controller, Action action) {
        super(controller);
        this.action = action;
        Object name = action.getValue(Action.NAME);
        // An action without a NAME gives an empty label.
        setText(name != null ? name.toString() : "");
        label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        label.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Clicks on a disabled action are ignored.
                if (action.isEnabled()) {
                    action.actionPerformed(new ActionEvent(label, ActionEvent.ACTION_PERFORMED, "click"));
                }
            }
        });
    }

    public JComponent getUIComponent() {
        return label;
    }

    public void setText(String text) {
        // The HTML wrapper draws the underline; the text can change later while the action stays
        // the same.
        label.setText("<html><u>" + text + "</u></html>");
    }
}
