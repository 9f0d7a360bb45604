package de.prinonor.powerfolder.ui.util;

import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.UIManager;

/**
 * The icons of the program, by id: the image "icons/&lt;id&gt;.png" on the class path; for the
 * ids of the standard message icons (e.g. "warning.icon") the look and feel's icon.
 */
public final class Icons {

    private static final Map<String, Icon> CACHE = new ConcurrentHashMap<>();

    private Icons() {
    }

    /**
     * @return the icon of the id, or null if there is none.
     */
    public static Icon getIconById(String id) {
        Icon cached = CACHE.get(id);
        if (cached != null) {
            return cached;
        }
        URL image = Icons.class.getClassLoader().getResource("icons/" + id + ".png");
        Icon icon = image != null ? new ImageIcon(image) : UIManager.getIcon("OptionPane." + id.replace(".icon", "Icon"));
        if (icon != null) {
            CACHE.put(id, icon);
        }
        return icon;
    }
}
