/*
 * Renders the internal configurations page. After the configuration permission check, it puts
 * three values into the template context for the page template to show: whether strict security
 * permissions are on, whether LDAP federation is enabled, and the list of servers.
 */
package de.prinonor.powerfolder.server.web.intern;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.security.ConfigAppPermission;
import de.prinonor.powerfolder.server.accounts.federation.FederationUtil;
import de.prinonor.powerfolder.server.web.setup.TemplatePage;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@SuppressWarnings("serial")
public class ConfigTableServlet extends TemplatePage {

    public ConfigTableServlet(Controller controller) {
        super(controller);
    }

    @Override
    public String getTemplateFilename() {
        return "picasso/pages/intern/configurations.vm";
    }

    @Override
    public void doRequest(HttpServletRequest request,
                             HttpServletResponse response)
        throws ServletException, IOException {
        // The check comes before anything is put into the context.
        requiresPermission(ConfigAppPermission.INSTANCE);

        getContext().put("securityStrict", ConfigurationEntry.SECURITY_PERMISSIONS_STRICT.getValueBoolean(getController()));
        getContext().put("ldapEnabled", FederationUtil.isLdapEnabled(getController()));
        // All servers from the server DAO are listed, not only the local one.
        getContext().put("servers", getDAOProvider().getServerDAO().findAll());
    }

}
