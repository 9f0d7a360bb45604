/*
 * Wraps a JLabel that shows underlined text with the URL as its tooltip. A click opens that URL in
 * the desktop's default browser, and setTextAndURL can replace both at any time.
 */
package de.prinonor.powerfolder.ui.widget;

import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URI;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.ui.PFUIComponent;
import de.prinonor.powerfolder.util.StringUtils;

/**
 * A label that opens its URL in the browser when clicked.
 */
public class LinkLabel extends PFUIComponent {

    private final JLabel label = new JLabel();
    /**
     * Volatile, because setTextAndURL may replace it while openURL reads it on a click.
     */
    private volatile String url;

    public LinkLabel(Controller controller, String text, String url) {
        super(controller);
        setTextAndURL(text, url);
        label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        label.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                openURL();
            }
        });
    }

    private void openURL() {
        // With a blank URL or no Desktop support, a click does nothing.
        if (StringUtils.isBlank(url) || !Desktop.isDesktopSupported()) {
            return;
        }
        try {
            // URISyntaxException, IOException and UnsupportedOperationException are all logged
            // here and never reach the caller.
            Desktop.getDesktop().browse(new URI(url));
        } catch (Exception e) {
            logWarning("Unable to open " + url + ": " + e);
        }
    }

    public JComponent getUIComponent() {
        return label;
    }

    public void setTextAndURL(String text, String url) {
        this.url = url;
        label.setText("<html><u>" + text + "</u></html>");
        label.setToolTipText(url);
    }

    public void setIcon(Icon icon) {
        label.setIcon(icon);
    }

    public void setVisible(boolean visible) {
        label.setVisible(visible);
    }

    /**
     * Shows the link in a larger bold font.
     */
    public void convertToBigLabel() {
        Font font = label.getFont();
        // Each call multiplies the current size by 1.2, for example 12pt becomes 14.4pt bold.
        // Calling it twice grows the font again.
        label.setFont(font.deriveFont(Font.BOLD, font.getSize2D() * 1.2f));
    }
}
