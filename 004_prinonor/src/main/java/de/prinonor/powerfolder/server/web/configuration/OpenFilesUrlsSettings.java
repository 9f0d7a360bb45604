/*
 * Settings section for the four server entries that hold the document server addresses used to
 * view files in the browser; the base section fetches and saves them without validation.
 */
package de.prinonor.powerfolder.server.web.configuration;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.ConfigurationServerEntry;

/**
 * The addresses of the document servers that open files in the browser.
 */
public class OpenFilesUrlsSettings extends AbstractConfigSection {

    public OpenFilesUrlsSettings(Controller controller) {
        super(controller);
    }

    @Override
    protected String[] getKeys() {
        // This order only sets the order of keys in the fetched object; save writes whichever
        // known keys the object carries.
        return new String[]{ConfigurationServerEntry.WEB_INLINE_VIEW_GOOGLE_DOCS_URL.getConfigKey(), ConfigurationServerEntry.WEB_INLINE_VIEW_MS_OFFICE_URL.getConfigKey(), ConfigurationServerEntry.WEB_INLINE_VIEW_ONLYOFFICE_URL.getConfigKey(), ConfigurationServerEntry.WEB_INLINE_VIEW_WOPI_URL.getConfigKey()};
    }
}
