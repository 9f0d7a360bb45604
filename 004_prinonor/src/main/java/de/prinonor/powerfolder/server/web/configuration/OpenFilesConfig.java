/*
 * Lets the web settings page choose, for each DocumentType, which InlineViewProvider opens files
 * of that type, or plain download. save maps each submitted pair of a document type name and a
 * provider name onto one InlineViewSettings instance, and persists it once at the end. fetch
 * builds a select per document type: the current provider is true, the other supported providers
 * and DOWNLOAD are false, and the type's extensions are added.
 */
package de.prinonor.powerfolder.server.web.configuration;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.DocumentType;
import de.prinonor.powerfolder.InlineViewProvider;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.server.web.admin.InlineViewSettings;
import de.prinonor.powerfolder.server.web.settings.ConfigSection;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helps configure the open files from within the web interface of the server
 * 
 */
public class OpenFilesConfig extends PFComponent implements ConfigSection {

    /**
     * Extra key placed next to "select" in each document type entry that fetch emits.
     */
    private static final String EXTENSIONS_KEY = "extensions";
    /**
     * Option shown as selected when no provider is set for a type.
     */
    private static final String DOWNLOAD_VALUE = "DOWNLOAD";

    public OpenFilesConfig(Controller controller) {
        super(controller);
    }

    @Override
    public StatusCode save(JSONObject jsonObject) {

        // All changes collect in this one instance and are written by the single
        // viewSettings.save() call after the loop.
        InlineViewSettings viewSettings = new InlineViewSettings(getController());

        Iterator iterator = jsonObject.keys();
        while (iterator.hasNext()) {

            try {
                String key = (String) iterator.next();
                String value = jsonObject.getString(key).trim();
                
                // Both names must match enum constants exactly. An unmatched name makes valueOf
                // throw IllegalArgumentException, which the JSONException handler does not catch,
                // so save then leaves without reaching viewSettings.save().
                InlineViewProvider provider = InlineViewProvider.valueOf(value);
                DocumentType documentType = DocumentType.valueOf(key);

                Map<DocumentType, InlineViewProvider> providers = 
                        viewSettings.getProviders();

                // A type with no provider yet gets one only if the supported map lists the chosen
                // provider for that type; otherwise the request for it is ignored.
                if (!providers.containsKey(documentType)) {
                    Map<DocumentType, List<InlineViewProvider>> supported = 
                            InlineViewProvider.getSupportedDocTypeMap();
                    Set<DocumentType> documentTypes = supported.keySet();
                    for (DocumentType supportedType : documentTypes) {
                        if (supportedType.equals(documentType)) {
                            List<InlineViewProvider> inlineViewProviders = supported.get(supportedType);
                            if (inlineViewProviders.contains(provider)) {
                            viewSettings.setProvider(documentType, provider);   
                            }   
                        }
                    }
                }

                // A type that already has a provider is switched whenever the chosen provider
                // differs; this path does not check the supported map.
                Set<DocumentType> currentDocumentTypes = providers.keySet();
                for (DocumentType definedType : currentDocumentTypes) {
                    if (definedType.equals(documentType)) {
                        InlineViewProvider inlineProvider = providers.get(definedType);
                        if (!inlineProvider.equals(provider)) {
                            viewSettings.setProvider(documentType, provider);
                        }
                    }
                }
            } catch (JSONException e) {
                logWarning("Failed to parse JSON file while saving" +
                        " open files in web configuration: "
                    + e.getMessage());
                // Returns before viewSettings.save(), so no change from this call is persisted.
                return StatusCode.BAD_REQUEST;
            }

        }

        viewSettings.save();

        // OK is returned whether or not any provider changed.
        return StatusCode.OK;
    }

    @Override
    public JSONObject fetch(JSONObject jsonObject) {
        // Settings are read fresh on each fetch.
        InlineViewSettings viewSettings = new InlineViewSettings(getController());

        try {
            DocumentType[] documentTypes = DocumentType.values();
            for (DocumentType documentType : documentTypes) {
                InlineViewProvider provider;
                Map<DocumentType, InlineViewProvider> providers = viewSettings
                        .getProviders();
                provider = providers.get(documentType);
                JSONObject docTypeObject = new JSONObject();
                JSONObject select = new JSONObject();
                // Example: a type whose provider is P, with supported list [P, Q], yields select
                // {P: true, Q: false, DOWNLOAD: false}. With no provider it yields DOWNLOAD: true
                // and each supported provider false.
                if (provider != null) {
                    select.put(provider.name(), true);
                } else {
                    select.put(DOWNLOAD_VALUE, true);
                }

                Map<DocumentType, List<InlineViewProvider>> supportedDocTypeMap = InlineViewProvider.getSupportedDocTypeMap();
                List<InlineViewProvider> inlineViewProviders = supportedDocTypeMap.get(documentType);
                for (InlineViewProvider inlineViewProvider : inlineViewProviders) {
                    // Skips the current provider so its true entry is not overwritten.
                    if (!inlineViewProvider.equals(provider)) {
                        select.put(inlineViewProvider.name(), false);
                    }
                }

                // Adds DOWNLOAD as false only when it was not already set to true above.
                if (!select.has(DOWNLOAD_VALUE)) {
                    select.put(DOWNLOAD_VALUE, false);
                }
                docTypeObject.put("select", select);
                docTypeObject.put(EXTENSIONS_KEY, documentType.getExtensions());
                jsonObject.put(documentType.name(), docTypeObject);
            }
        } catch (JSONException e) {
                logWarning("Failed to write JSON object while fetching open.files.in.web.configurations. Reason: "
                    + e.getMessage());
        }

        return jsonObject;
    }
    
}
