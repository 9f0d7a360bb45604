/*
 * Answers identity-provider queries for the login page: a GET with action=getIDPs returns a JSON
 * list of login choices, and any other GET or a POST returns the ECP URL for the entityID
 * parameter. Both read the static IdpRegistry idpd, which the inner UpdateIdPList task reloads
 * from the configured Shibboleth metadata URL on the controller's thread pool when Shibboleth
 * authentication is enabled.
 */
package de.prinonor.powerfolder.server.web.api;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.server.accounts.idp.AccountProvider;
import de.prinonor.powerfolder.server.accounts.idp.AuthChecker;
import de.prinonor.powerfolder.server.accounts.idp.AuthChecker.AuthType;
import de.prinonor.powerfolder.server.accounts.idp.IdpRegistry;
import de.prinonor.powerfolder.server.json.JsonRequests;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Util;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides the list of login providers and the ECP URL of an identity provider
 */
public class IDPAPIServlet extends AbstractAPIServlet {

	private static final long serialVersionUID = 100L;

	/**
	 * Static, so every instance and every refresh task share one registry.
	 */
	public static IdpRegistry idpd = new IdpRegistry();

	public IDPAPIServlet(Controller controller) {
		super(controller);

		if (AuthChecker.isEnabled(getController(), AuthType.SHIBBOLETH)) {
			// The refresh first runs 5 seconds after construction and then every 3600 seconds, one
			// hour; each instance built while Shibboleth is enabled schedules its own task.
			getController().getThreadPool().scheduleWithFixedDelay(new UpdateIdPList(), 5, 60 * 60, TimeUnit.SECONDS);
		}
	}

	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {

		String action = req.getParameter("action");
		if ("getIDPs".equalsIgnoreCase(action)) {
			getIDPs(req, resp);
		} else {
			doPost(req, resp);
		}
	}

	@Override
	public void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {

		String entityID = req.getParameter("entityID");
		if (StringUtils.isBlank(entityID)) {
			sendError(req, resp, "No entityID was passed");
			return;
		}

		// A missing entityID is an error, but an unknown one is only logged and answered with an
		// empty body, so callers must read an empty reply as no ECP URL.
		String ecpUrl = idpd.getEcpUrl(entityID);
		if (StringUtils.isBlank(ecpUrl)) {
			logWarning("The ECP URL for entity " + entityID + " was not specified. " +
					"Please contact the administrator for this organization.");
		}
		resp.getWriter().append(ecpUrl == null ? "" : ecpUrl);
		resp.flushBuffer();
	}

	private void getIDPs(HttpServletRequest req, HttpServletResponse resp) throws IOException {

		JsonRequests.prepareResponse(resp);
		AccountProvider accountProvider = new AccountProvider(getController());

		JSONObject response = new JSONObject();
		try {
			JSONObject jExternal = new JSONObject();
			JSONArray externalSorted = new JSONArray();
			JSONObject institutions = new JSONObject();
			// Configured names replace the authenticator chain entirely, each trimmed name
			// becoming a "db" entry; otherwise "database" and "ldap" entries are added when the
			// chain contains those words. externalSorted keeps order and duplicates, while
			// jExternal is keyed by name, so a repeated name appears twice there but once here.
			if (ConfigurationEntry.SERVER_IDP_EXTERNAL_NAMES.hasNonBlankValue(getController())) {
				// use external idp names (no entities)
				String name_val = ConfigurationEntry.SERVER_IDP_EXTERNAL_NAMES.getValue(getController());
				for (String name : name_val.split(",")) {
					externalSorted.put(new JSONObject().put("name", name.trim()).put("type", "db"));
					jExternal.put(name.trim(), "db");
				}
			} else {
				if (ConfigurationServerEntry.AUTHENTICATOR_CHAIN.getValue(getController()).contains("database")) {
					// The label of the database entry depends on whether federated login is
					// switched on.
					String dbName = ConfigurationEntry.SERVER_FEDERATED_LOGIN.getValueBoolean(getController()) ?
							t(req, "login.classic") : t(req, "login.database_user");
					externalSorted.put(new JSONObject().put("name", dbName).put("type", "database"));
					jExternal.put(dbName, "database");
				}
				if (ConfigurationServerEntry.AUTHENTICATOR_CHAIN.getValue(getController()).contains("ldap")) {
					String ldapName = t(req, "login.ldap_user");
					externalSorted.put(new JSONObject().put("name", ldapName).put("type", "ldap"));
					jExternal.put(ldapName, "ldap");
				}
			}
			response.put("external", jExternal);
			response.put("externalSorted", externalSorted);
			response.put("isExternalEnabled", AuthChecker.isEnabled(getController(), AuthType.DATABASE));

			JSONArray idpList = accountProvider.getEntries();
			String loginUrl = accountProvider.getLoginUrl();
			// Each provider's first display name maps to
			// loginUrl?SAMLDS=1&target=...&entityID=..., both values URL-encoded; two providers
			// with the same display name leave only the later URL.
			for (int i = 0; i < idpList.length(); i++) {
				JSONObject idpEntry = idpList.getJSONObject(i);
				String entityID = idpEntry.getString("entityID");
				String desc = idpEntry.getJSONArray("DisplayNames").getJSONObject(0).getString("value");
				String url = loginUrl + "?SAMLDS=1&target=" + Util.encodeForURL(accountProvider.getTarget()) + "&entityID=" + Util.encodeForURL(entityID);
				institutions.put(desc, url);
			}
			response.put("institutions", institutions);
		} catch (SecurityException | JSONException | IOException e) {
			logWarning("Failed to build Shibboleth login-dropdown for " + req.getRemoteAddr() + ". " + e);
			sendMessageWithStatus(req, resp, t(req, "api.server_error"),
					HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return;
		}

		sendResultSet(req, resp, response);
	}

	private class UpdateIdPList implements Runnable {

		@Override
		public void run() {
			// A blank metadata URL only logs a warning and leaves the registry unchanged until the
			// next run.
			String url = ConfigurationServerEntry.SHIBBOLETH_METADATA_URL.getValue(getController());
			if (StringUtils.isBlank(url)) {
				logWarning("Please specify a meta data url to load a list of Identity Provider that support the ECP Binding.");
				return;
			}

			idpd.loadMetadata(url);
			logFine("Found " + idpd.getIdpCount() + " IdPs");
		}
	}
}
