/*
 * Sets the JNLP content type and fills the context of the template named by getTemplateFilename
 * with a jar name and the JVM's system properties. The jar name is a fixed default unless the
 * configured distribution binary name contains a specific marker.
 */
package de.prinonor.powerfolder.server.web.base;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WebStartPage extends BaseWebHandler {

    public WebStartPage(Controller controller) {
        super(controller);
    }

    @Override
    public void doRequest(HttpServletRequest request,
                          HttpServletResponse response)
            throws ServletException, IOException {
        response.setContentType("application/jnlp");

        String jarName = "PowerFolder.jar";
        // Both a present value and the marker substring are required; otherwise the default jar
        // name stays.
        if (ConfigurationEntry.DIST_BINARY_NAME.hasValue(getController())
            && ConfigurationEntry.DIST_BINARY_NAME.getValue(getController())
            .contains("SwitchData")) {
            jarName = "SwitchData.jar";
        }

        getContext().put("jarName", jarName);
        // The whole system property set is exposed to the template.
        getContext().put("properties", System.getProperties());
    }

    @Override
    public String getTemplateFilename() {
        return "core/webstart.vm";
    }

}
