/*
 * Prepares the internal configurations page, whose template path getTemplateFilename supplies.
 * After the ConfigAppPermission check, doRequest puts three entries into the template context: the
 * strict-permissions setting read as a boolean for the controller, whether LDAP is enabled for
 * that controller, and the list the server DAO returns from findAll.
 */
package de.prinonor.powerfolder.server.web.admin2;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.security.ConfigAppPermission;
import de.prinonor.powerfolder.server.directory.LdapClient;
import de.prinonor.powerfolder.server.web.base.BaseWebHandler;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ConfigurationPage extends BaseWebHandler {

    public ConfigurationPage(Controller controller) {
        super(controller);
    }

    @Override
    public String getTemplateFilename() {
        return "picasso/pages/intern/configurations.vm";
    }

    @Override
    public void doRequest(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException
    {

        // The check comes first so that no configuration value is put into the context before it
        // has run.
        requiresPermission(ConfigAppPermission.INSTANCE);

        // configurations
        getContext().put("securityStrict",
            ConfigurationEntry.SECURITY_PERMISSIONS_STRICT
                .getValueBoolean(getController()));

        getContext().put("ldapEnabled", LdapClient.isEnabled(getController()));

        getContext().put("servers", getDAOProvider().getServerDAO().findAll());
    }
}
