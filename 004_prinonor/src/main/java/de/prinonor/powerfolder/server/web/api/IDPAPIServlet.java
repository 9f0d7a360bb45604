/*
 * Serves identity-provider data to login clients. A GET with action "getIDPs" returns a JSON
 * object with the local login choices, taken either from configured external names or from the
 * authenticator chain, plus institutions from the SAML discovery feed, each mapped to a login URL.
 * Every other GET, and every POST, returns the ECP endpoint for an "entityID" parameter from a
 * static metadata reader. When Shibboleth is in the chain, a background task scheduled by the
 * constructor fills that reader.
 */
package de.prinonor.powerfolder.server.web.api;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.server.core.RequestUtils;
import de.prinonor.powerfolder.server.directory.FederationMetadataReader;
import de.prinonor.powerfolder.server.directory.ShibbolethAuthenticator;
import de.prinonor.powerfolder.server.directory.AuthenticationMethods;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Util;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Servlet providing the list of available identity providers and the ECP URL
 * of a given identity provider entity.
 */
public class IDPAPIServlet extends AbstractAPIServlet {

    private static final long serialVersionUID = 100L;
    /**
     * Shared by every instance: the scheduled UpdateIdPList writes into it and doPost reads from
     * it.
     */
    public static FederationMetadataReader idpd;

    static {
        idpd = new FederationMetadataReader();
    }

    public IDPAPIServlet(Controller controller) {
        super(controller);
        if (AuthenticationMethods.chainContains(getController(), AuthenticationMethods.AuthenticatorType.SHIBBOLETH)) {
            // First run 5 seconds after construction, then 3600 seconds after each run ends; each
            // constructed servlet schedules its own task.
            getController().getThreadPool().scheduleWithFixedDelay(
                    new UpdateIdPList(), 5L,
                    60 * 60L,
                    TimeUnit.SECONDS);
        }
    }

    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String action = req.getParameter("action");
        if ("getIDPs".equalsIgnoreCase(action)) {
             getIDPs(req, resp);
        } else {
            // Any other action, including a missing one, is handled as an ECP lookup.
            doPost(req, resp);
        }
    }

    /**
     * Writes the ECP URL of the identity provider given by the "entityID"
     * parameter, or an empty body if none is known.
     */
    @Override
    public void doPost(HttpServletRequest req, HttpServletResponse resp)
            throws IOException {
        String entityID = req.getParameter("entityID");
        String idpUrl = null;
        if (StringUtils.isBlank(entityID)) {
            // No body is written in this case, only the error.
            sendError(req, resp, "No entityID was passed");
        } else {
            idpUrl = idpd.getEndpoint(entityID);
            if (StringUtils.isBlank(idpUrl)) {
                // Only logged: the request still succeeds, with an empty body.
                logWarning("The ECP URL for entity " + entityID + " was not specified. Please contact the administrator for this organization.");
            }
            PrintWriter out = resp.getWriter();
            out.append(idpUrl == null ? "" : idpUrl);
            resp.flushBuffer();
        }
    }

    /**
     * Builds the login-dropdown JSON; a failure anywhere discards the partial result and answers
     * 500 instead.
     */
    private void getIDPs(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        RequestUtils.setJsonResponseHeaders(resp);
        ShibbolethAuthenticator sA = new ShibbolethAuthenticator(getController());
        String errString = null;
        JSONObject jO;
        JSONObject jOs = new JSONObject();
        JSONArray idps;
        JSONObject idpInstitution;
        JSONObject idpJo;
        String idpEntryName = null;
        String idpUrl = null;
        String helpUrl = null;
        try {
            jO = new JSONObject();
            idps = new JSONArray();
            idpInstitution = new JSONObject();
            // Configured names take precedence; the authenticator chain is not consulted when they
            // are set.
            if (ConfigurationEntry.SERVER_IDP_EXTERNAL_NAMES.hasNonBlankValue(getController())) {
                // A value of " A, B" yields the entries "A" and "B", both of type "db". A
                // duplicate name appears twice in the array but only once as a map key.
                for (String idpNameRaw : ConfigurationEntry.SERVER_IDP_EXTERNAL_NAMES.getValue(getController()).split(",")) {
                    idpEntryName = idpNameRaw.trim();
                    idpJo = new JSONObject().put("name", idpEntryName).put("type", "db");
                    idps.put(idpJo);
                    jO.put(idpEntryName, "db");
                }
            } else {
                // A plain substring test on the chain's configured value.
                if (ConfigurationServerEntry.AUTHENTICATOR_CHAIN.getValue(getController()).contains("database")) {
                    if (ConfigurationEntry.SERVER_FEDERATED_LOGIN.getValueBoolean(getController())) {
                        idpEntryName = t(req, "login.classic");
                    } else {
                        idpEntryName = t(req, "login.database_user");
                    }
                    idps.put(new JSONObject().put("name", idpEntryName).put("type", "database"));
                    jO.put(idpEntryName, "database");
                }
                if (ConfigurationServerEntry.AUTHENTICATOR_CHAIN.getValue(getController()).contains("ldap")) {
                    idpEntryName = t(req, "login.ldap_user");
                    idps.put(new JSONObject().put("name", idpEntryName).put("type", "ldap"));
                    jO.put(idpEntryName, "ldap");
                }
            }
            // "external" maps each name to its type, while "externalSorted" keeps the insertion
            // order.
            jOs.put("external", jO);
            jOs.put("externalSorted", idps);
            // Taken from the chain even when the list came from configured external names.
            jOs.put("isExternalEnabled", AuthenticationMethods.chainContains(getController(), AuthenticationMethods.AuthenticatorType.DATABASE));
            // Institutions from the SAML discovery feed, mapped to their login URL
            JSONArray idpsFromSamlDiscFeed = sA.fetchDiscoFeed();
            helpUrl = sA.getLoginUrl();
            for (int i = 0; i < idpsFromSamlDiscFeed.length(); i++) {
                // Reuses jO, which is safe only because the earlier map is already stored under
                // "external".
                jO = idpsFromSamlDiscFeed.getJSONObject(i);
                idpUrl = jO.getString("entityID");
                // Only the first display name is used, and institutions sharing a name overwrite
                // each other.
                idpEntryName = jO.getJSONArray("DisplayNames").getJSONObject(0).getString("value");
                // Gives helpUrl + "?SAMLDS=1&target=<encoded SP URL>&entityID=<encoded entity>",
                // both parameters URL-encoded.
                idpInstitution.put(idpEntryName, helpUrl + "?SAMLDS=1&target=" + Util.encodeForURL(sA.getServiceProviderUrl()) + "&entityID=" + Util.encodeForURL(idpUrl));
            }
            jOs.put("institutions", idpInstitution);
        } catch (SecurityException | JSONException | IOException e) {
            errString = "Failed to build Shibboleth login-dropdown for " + req.getRemoteAddr() + ". " + e;
            logWarning(errString);
            sendMessageWithStatus(req, resp, t(req, "api.server_error"), HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return;
        }
        sendResultSet(req, resp, jOs);
    }

    private class UpdateIdPList implements Runnable {

        @Override
        public void run() {
            // Read on every run, so a changed metadata URL takes effect at the next hourly
            // refresh.
            String metaDataUrl = ConfigurationServerEntry.SHIBBOLETH_METADATA_URL.getValue(IDPAPIServlet.this.getController());
            if (StringUtils.isBlank(metaDataUrl)) {
                // The reader's existing contents are left untouched when no URL is configured.
                logWarning("Please specify a meta data url to load a list of Identity Provider that support the ECP Binding.");
            } else {
                IDPAPIServlet.idpd.loadMetadata(metaDataUrl);
                logFine("Found " + IDPAPIServlet.idpd.size() + " IdPs");
            }
        }
    }
}
