/*
 * Fills the Java Web Start descriptor template core/webstart.vm: doRequest sets the JNLP content
 * type and puts the jar name and the JVM's system properties into the template context.
 */
package de.prinonor.powerfolder.server.web.setup;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Java webstart servlet
 */
public class WebstartServlet extends TemplatePage {

    public WebstartServlet(Controller controller) {
        super(controller);
    }

    @Override
    public void doRequest(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException
    {
        // setup
        resp.setContentType("application/jnlp");

        // The default jar name is replaced only when a distribution binary name is configured and
        // contains one particular marker string.
        String jarName = "SyncApp.jar";
        if (ConfigurationEntry.DIST_BINARY_NAME.hasValue(getController())
                && ConfigurationEntry.DIST_BINARY_NAME.getValue(getController()).contains("PartnerCo"))
        {
            jarName = "PartnerCo.jar";
        }
        getContext().put("jarName",jarName);
        getContext().put("properties", System.getProperties());
    }

    @Override
    public String getTemplateFilename() {
        return "core/webstart.vm";
    }
}
