package de.prinonor.powerfolder.server.web.admin;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.DocumentType;
import de.prinonor.powerfolder.InlineViewProvider;
import de.prinonor.powerfolder.InlineViewProvider.ConfigEntryType;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Which provider opens each kind of document in the browser. A provider opens the extensions that
 * its setting web.inline_view.&lt;provider&gt;.extensions matches; a document type belongs to the first
 * provider that opens one of its extensions, and is downloaded where none does. {@link #save()}
 * writes the extensions of the types back to each provider's setting.
 */
public class InlineViewSettings {
    private final Controller controller;
    private final Map<DocumentType, InlineViewProvider> providers = new EnumMap<>(DocumentType.class);

    public InlineViewSettings(Controller controller) {
        this.controller = controller;
        for (DocumentType type : DocumentType.values()) {
            for (InlineViewProvider provider : InlineViewProvider.getSupportedDocTypeMap().get(type)) {
                if (handlesAny(provider, type)) {
                    providers.put(type, provider);
                    break;
                }
            }
        }
    }

    private boolean handlesAny(InlineViewProvider provider, DocumentType type) {
        for (String ext : type.getExtensions()) {
            if (provider.handlesExtension(ext, controller)) {
                return true;
            }
        }
        return false;
    }

    /** The provider of each document type that one opens; the map is this object's own. */
    public Map<DocumentType, InlineViewProvider> getProviders() {
        return providers;
    }

    public void setProvider(DocumentType documentType, InlineViewProvider provider) {
        providers.put(documentType, provider);
    }

    /** Sets each provider's extensions to those of its document types that it supports. */
    public void save() {
        for (InlineViewProvider provider : InlineViewProvider.values()) {
            if (!provider.getConfigEntries().contains(ConfigEntryType.EXTENSIONS)) {
                continue;
            }
            List<String> extensions = new ArrayList<>();
            for (Map.Entry<DocumentType, InlineViewProvider> entry : providers.entrySet()) {
                if (entry.getValue() != provider) {
                    continue;
                }
                for (String ext : entry.getKey().getExtensions()) {
                    if (provider.getSupportedExtensions().contains(ext) && !extensions.contains(ext)) {
                        extensions.add(ext);
                    }
                }
            }
            if (extensions.isEmpty()) {
                provider.setConfigValue(controller, ConfigEntryType.EXTENSIONS, "");
            } else {
                provider.setConfigValue(controller, ConfigEntryType.EXTENSIONS, String.join("|", extensions));
            }
        }
    }
}
