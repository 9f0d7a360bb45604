/*
 * Fetches the discovery XML of the configured WOPI server and turns each usable action element
 * into a DiscoveryItem, grouped by file extension and then by action name. initFilesActionsMap
 * builds the discovery URL from the setting, requests it with the program's HTTP client and parses
 * the body. It then replaces the whole map in one assignment. getFilesActionsMap returns whichever
 * map is current. Before the first call, and after a blank URL or any failure, the map is empty.
 */
package de.prinonor.powerfolder;

import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import de.prinonor.powerfolder.util.DiscoveryItem;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Util;

/**
 * The discovery of the online office (WOPI) server of the setting
 * {@link ConfigurationServerEntry#WEB_INLINE_VIEW_WOPI_URL}: which actions it offers for which
 * file extensions, read from its "hosting/discovery" document.
 */
public class DiscoveryInfo extends PFComponent {

    /**
     * Replaced only by assignment, never filled in place. It is volatile so that callers on other
     * threads see the newest map, and it starts empty so the getter never returns null.
     */
    private volatile Map<String, Map<String, DiscoveryItem>> filesActionsMap = Collections.emptyMap();

    public DiscoveryInfo(Controller controller) {
        super(controller);
    }

    /**
     * Reads the discovery of the server; without a server URL or on failure, no actions are known.
     */
    public void initFilesActionsMap() {
        String url = ConfigurationServerEntry.WEB_INLINE_VIEW_WOPI_URL.getValue(getController());
        if (StringUtils.isBlank(url)) {
            filesActionsMap = Collections.emptyMap();
            return;
        }
        // The trimmed setting, after Util.removeLastSlashFromURI, gets the fixed discovery path
        // appended.
        String discoveryUrl = Util.removeLastSlashFromURI(url.trim()) + "/hosting/discovery";
        try {
            HttpResponse response = Util.createHttpClientBuilder(getController()).build()
                .execute(new HttpGet(discoveryUrl));
            try (InputStream in = response.getEntity().getContent()) {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // Turns on the JAXP secure processing limits for XML that comes from a remote
                // server.
                factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
                DocumentBuilder builder = factory.newDocumentBuilder();
                // The field changes only after the whole document has parsed. A parse error skips
                // this assignment and reaches the catch below.
                filesActionsMap = parse(builder.parse(in));
            }
            logFine("Discovery of " + discoveryUrl + ": " + filesActionsMap.size() + " extensions");
        } catch (Exception e) {
            logWarning("Unable to read the discovery of " + discoveryUrl + ": " + e);
            filesActionsMap = Collections.emptyMap();
        }
    }

    /**
     * Finds action elements at any depth. DOM getAttribute gives "" for a missing attribute, so an
     * action lacking ext, name or urlsrc is dropped. For two actions with ext "docx" and names
     * "view" and "edit", the result is {"docx": {"view", "edit"}}. A repeated ext and name pair
     * keeps the later element.
     */
    private static Map<String, Map<String, DiscoveryItem>> parse(Document document) {
        Map<String, Map<String, DiscoveryItem>> map = new HashMap<>();
        NodeList actions = document.getElementsByTagName("action");
        for (int i = 0; i < actions.getLength(); i++) {
            Element action = (Element) actions.item(i);
            String ext = action.getAttribute("ext");
            String name = action.getAttribute("name");
            String urlsrc = action.getAttribute("urlsrc");
            if (!ext.isEmpty() && !name.isEmpty() && !urlsrc.isEmpty()) {
                map.computeIfAbsent(ext, k -> new HashMap<>()).put(name, new DiscoveryItem(name, ext, urlsrc));
            }
        }
        return map;
    }

    /**
     * @return the actions by file extension and action name.
     */
    public Map<String, Map<String, DiscoveryItem>> getFilesActionsMap() {
        return filesActionsMap;
    }
}
