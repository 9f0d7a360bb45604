/*
 * Keeps an in-memory map from SAML identity-provider entity IDs to their ECP SOAP endpoint URLs.
 * The map is filled either from a fixed built-in list or by fetching and parsing federation
 * metadata over HTTP. loadMetadata downloads the XML, parses it with a namespace-unaware DOM
 * builder, walks each EntityDescriptor with XPath and stores the results through putIdp.
 * getEndpoint, size and clear read or reset that same map. Loading never removes entries, so
 * repeated loads merge into earlier results until clear is called.
 */
package de.prinonor.powerfolder.server.directory;

import de.prinonor.powerfolder.util.StreamUtils;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.logging.Loggable;

import edu.kit.scc.dei.ecplean.NamespaceResolver;

import java.io.IOException;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathException;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class FederationMetadataReader extends Loggable {

    private DocumentBuilderFactory documentBuilderFactory;

    private XPathFactory xPathFactory;

    private NamespaceResolver namespaceResolver;

    /**
     * Maps entity ID to endpoint URL; a later put for the same entity ID overwrites the earlier
     * endpoint.
     */
    private Map<String, String> idpEndpoints = new HashMap<String, String>();

    public FederationMetadataReader() {
        super();
        this.documentBuilderFactory = DocumentBuilderFactory.newInstance();
        // With namespace awareness off, XPath paths match plain element names such as
        // EntityDescriptor, whatever prefix the metadata uses.
        documentBuilderFactory.setNamespaceAware(false);
        // Metadata is fetched from remote hosts: refuse DTDs / external entities
        try {
            documentBuilderFactory.setFeature(
                "http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // If the parser lacks this feature, the warning is logged and construction continues
            // with the factory's default DTD handling.
            logWarning("Unable to disable DTD processing: " + e);
        }
        xPathFactory = XPathFactory.newInstance();
        // These prefixes are available to every XPath expression, though the paths in this class
        // use unprefixed names.
        namespaceResolver = new NamespaceResolver();
        namespaceResolver.addNamespace("ecp",
            "urn:oasis:names:tc:SAML:2.0:profiles:SSO:ecp");
        namespaceResolver.addNamespace("S",
            "http://schemas.xmlsoap.org/soap/envelope/");
        namespaceResolver.addNamespace("paos", "urn:liberty:paos:2003-08");
        namespaceResolver.addNamespace("md",
            "urn:oasis:names:tc:SAML:2.0:metadata");
    }

    /**
     * Returns null for an entity ID that was never loaded, or for any ID after clear.
     */
    public String getEndpoint(String entityId) {
        return idpEndpoints.get(entityId);
    }

    public void clear() {
        idpEndpoints.clear();
    }

    public int size() {
        return idpEndpoints.size();
    }

    /**
     * Returns the total map size, not the number added here, so entries from earlier metadata are
     * included in the count.
     */
    public int loadDefaultIdps() {
        putIdp("https://idp.campus-one.example/idp/shibboleth",
            "https://idptest.campus-one.example/idp/profile/SAML2/SOAP/ECP");
        putIdp("https://idp.campus-two.example/shibboleth-idp",
            "https://ecp-idp.campus-two.example/idp/profile/SAML2/SOAP/ECP");
        putIdp(
            "https://login.campus-three.example/shibboleth",
            "https://ecp.campus-three.example/idp/profile/SAML2/SOAP/ECP");
        // These two entries go straight into the map and skip putIdp's log line.
        idpEndpoints
            .put("https://idp.campus-four.example/idp/shibboleth",
                "https://idp-devel.campus-four.example/idp/profile/SAML2/SOAP/ECP");
        idpEndpoints
            .put("https://idp.campus-five.example/idp/shibboleth",
                "https://auth-test2.campus-five.example/idp/profile/SAML2/SOAP/ECP");
        putIdp(
            "https://idp.campus-six.example/idp/shibboleth",
            "https://idp-test.campus-six.example/idp/profile/SAML2/SOAP/ECP");
        putIdp(
            "https://portal.campus-seven.example",
            "https://ecp.campus-seven.example/idp/profile/SAML2/SOAP/ECP");
        return idpEndpoints.size();

    }

    public int loadMetadata(String url) {
        try {

            if (!url.startsWith("http")) {
                url = "http://" + url;
            }

            URL metadataURL = new URL(url);

            HttpURLConnection conn = (HttpURLConnection) metadataURL
                .openConnection();
            // The 30-second limit applies to each read on the stream; no connect timeout is set
            // here.
            conn.setReadTimeout(30000);

            byte[] bytes = StreamUtils.readIntoByteArray(conn.getInputStream());
            // Falls back to UTF-8 when the response carries no Content-Encoding header.
            String encoding = conn.getContentEncoding() != null ? conn
                .getContentEncoding() : "UTF-8";
            Document xmlMetdata = parseDocument(new String(bytes, encoding));
            NodeList descriptors = (NodeList) evaluateXPath(xmlMetdata,
                "//EntityDescriptor", XPathConstants.NODESET);
            // Counts every descriptor with a non-blank entityID, whether or not it has a SOAP
            // endpoint; three descriptors, one lacking an entityID, return 2.
            int endpointsLoaded = 0;
            for (int i = 0; i < descriptors.getLength(); i++) {
                Node descriptor = descriptors.item(i);
                String entityId = (String) evaluateXPath(descriptor,
                    "@entityID", XPathConstants.STRING);

                if (StringUtils.isBlank(entityId)) {
                    continue;
                }

                // Picks the Location of the SingleSignOnService with the SAML 2.0 SOAP binding;
                // the XPath string value is empty when nothing matches, which drives the fallback
                // below.
                String endpoint = (String) evaluateXPath(
                    descriptor,
                    "IDPSSODescriptor/SingleSignOnService[@Binding='urn:oasis:names:tc:SAML:2.0:bindings:SOAP']/@Location",
                    XPathConstants.STRING);
                endpointsLoaded++;
                if (StringUtils.isNotBlank(endpoint)) {
                    if (!putIdp(entityId, endpoint)) {
                        logWarning("URL for entityID "
                            + entityId
                            + " seams not to be a SOAP ECP Endpoint URL "
                            + endpoint);
                    }
                } else {
                    // Workaround: some IdPs use their entityID as endpoint
                    if (!putIdp(entityId, entityId) && isFine()) {
                        logFine("Ignoring (workaround) URL for entityID "
                            + entityId
                            + " seams not to be a SOAP ECP Endpoint URL "
                            + entityId);
                    }
                }
            }
            return endpointsLoaded;
        } catch (Exception e) {
            if (idpEndpoints.isEmpty()) {
                logSevere("Unable to retrieve metadata from " + url + "." + e);
            } else {
                logWarning("Unable to retrieve metadata from " + url
                    + ". Using previous metadata (" + idpEndpoints.size()
                    + " IDPs)." + e);
            }
            return -1;
        }
    }

    /**
     * The Document overload is chosen for the whole-document query; a fresh XPath is built and the
     * path compiled on every call.
     */
    private Object evaluateXPath(Document doc, String path, QName returnType)
        throws XPathException {
        XPath xpath = xPathFactory.newXPath();
        xpath.setNamespaceContext(namespaceResolver);
        XPathExpression expr = xpath.compile(path);
        return expr.evaluate(doc, returnType);
    }

    private Object evaluateXPath(Node doc, String path, QName returnType)
        throws XPathException {
        XPath xpath = xPathFactory.newXPath();
        xpath.setNamespaceContext(namespaceResolver);
        XPathExpression expr = xpath.compile(path);
        return expr.evaluate(doc, returnType);
    }

    private Document parseDocument(String xml) throws IOException,
        ParserConfigurationException, SAXException {
        // A new builder per call reuses the factory settings from the constructor, including the
        // DTD refusal.
        DocumentBuilder builder = documentBuilderFactory.newDocumentBuilder();
        return builder.parse(new InputSource(new StringReader(xml)));
    }

    private boolean putIdp(String entityId, String endpoint) {
        // put returns the previous endpoint, or null for a new entity ID; re-putting an unchanged
        // endpoint logs as Added.
        String old = idpEndpoints.put(entityId, endpoint);
        if (old != null && !old.equals(endpoint)) {
            logFine("Replaced IdP for " + entityId + "=" + endpoint);
        } else {
            logFine("Added IdP for " + entityId + "=" + endpoint);
        }
        // Every endpoint is accepted
        return true;
    }
}
