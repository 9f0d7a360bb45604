/*
 * Wraps a combo box of identity providers that stays disabled until a background SwingWorker has
 * read the discovery feed. The worker reads the feed as a JSON array, and done() fills display
 * names into the box and entityIDs into a list at the same indexes. Only then does it attach
 * IdPSelectionAction, which maps the selected index back to an id.
 */
package de.prinonor.powerfolder.ui.util;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingWorker;

import org.json.JSONArray;
import org.json.JSONObject;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.ui.PFUIComponent;
import de.prinonor.powerfolder.ui.StyledComboBox;
import de.prinonor.powerfolder.util.StreamUtils;
import de.prinonor.powerfolder.util.StringUtils;

/**
 * A combo box of the identity providers of the discovery feed (setting
 * {@link ConfigurationEntry#SERVER_IDP_DISCO_FEED_URL}), loaded in the background.
 */
public class IdPSelectionBox extends PFUIComponent {

    private final StyledComboBox<String> comboBox = new StyledComboBox<>(new String[0]);
    /**
     * Index i holds the entityID shown as combo item i. Both are appended together and only on the
     * event dispatch thread.
     */
    private final List<String> idpIds = new ArrayList<>();
    /**
     * Set in every outcome, including a failed load, so it tells that loading has ended, not that
     * it succeeded.
     */
    private volatile boolean listLoaded;

    public IdPSelectionBox(Controller controller) {
        super(controller);
        comboBox.setEnabled(false);
        new Loader().execute();
    }

    public StyledComboBox<String> getUIComponent() {
        return comboBox;
    }

    public boolean isListLoaded() {
        return listLoaded;
    }

    private class Loader extends SwingWorker<JSONArray, Void> {
        @Override
        protected JSONArray doInBackground() throws Exception {
            String url = ConfigurationEntry.SERVER_IDP_DISCO_FEED_URL.getValue(getController());
            if (StringUtils.isBlank(url)) {
                // A blank feed setting gives an empty, enabled box instead of an error.
                return new JSONArray();
            }
            try (InputStream in = new URL(url).openStream()) {
                // The whole body is read and decoded as UTF-8 before parsing. A body that is not a
                // JSON array throws, and get() in done() rethrows that as an exception.
                return new JSONArray(new String(StreamUtils.readIntoByteArray(in), StandardCharsets.UTF_8));
            }
        }

        @Override
        protected void done() {
            try {
                JSONArray feed = get();
                for (int i = 0; i < feed.length(); i++) {
                    JSONObject idp = feed.getJSONObject(i);
                    String id = idp.optString("entityID");
                    JSONArray names = idp.optJSONArray("DisplayNames");
                    // The first DisplayNames entry's value is the label. With no or an empty
                    // DisplayNames, the entityID itself is shown.
                    String name = names != null && names.length() > 0 ? names.getJSONObject(0).optString("value") : id;
                    // Entries without an entityID are skipped, which keeps the two lists aligned.
                    if (StringUtils.isNotBlank(id)) {
                        idpIds.add(id);
                        comboBox.addItem(name);
                    }
                }
                // The listener is added after filling because adding the first item selects it and
                // fires an action event, which would otherwise store that provider as the last
                // connected one.
                comboBox.addActionListener(new IdPSelectionAction(getController(), idpIds));
                comboBox.setEnabled(true);
            } catch (Exception e) {
                logWarning("Unable to load the identity providers: " + e);
            } finally {
                listLoaded = true;
            }
        }
    }
}
