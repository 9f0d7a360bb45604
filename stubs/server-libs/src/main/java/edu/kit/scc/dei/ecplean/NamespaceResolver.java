/*
 * Stand-in for the ECP client library's NamespaceResolver (edu.kit.scc.dei.ecplean), which no
 * registry serves: a NamespaceContext for XPath that maps the prefixes added to it.
 */
package edu.kit.scc.dei.ecplean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

public class NamespaceResolver implements NamespaceContext {

    private final Map<String, String> uris = new HashMap<>();

    public void addNamespace(String prefix, String namespaceURI) {
        uris.put(prefix, namespaceURI);
    }

    @Override
    public String getNamespaceURI(String prefix) {
        if (prefix == null) {
            throw new IllegalArgumentException("prefix is null");
        }
        if (XMLConstants.XML_NS_PREFIX.equals(prefix)) {
            return XMLConstants.XML_NS_URI;
        }
        if (XMLConstants.XMLNS_ATTRIBUTE.equals(prefix)) {
            return XMLConstants.XMLNS_ATTRIBUTE_NS_URI;
        }
        String uri = uris.get(prefix);
        return uri != null ? uri : XMLConstants.NULL_NS_URI;
    }

    @Override
    public String getPrefix(String namespaceURI) {
        Iterator<String> it = getPrefixes(namespaceURI);
        return it.hasNext() ? it.next() : null;
    }

    @Override
    public Iterator<String> getPrefixes(String namespaceURI) {
        if (namespaceURI == null) {
            throw new IllegalArgumentException("namespaceURI is null");
        }
        List<String> prefixes = new ArrayList<>();
        for (Map.Entry<String, String> e : uris.entrySet()) {
            if (e.getValue().equals(namespaceURI)) {
                prefixes.add(e.getKey());
            }
        }
        return Collections.unmodifiableList(prefixes).iterator();
    }
}
