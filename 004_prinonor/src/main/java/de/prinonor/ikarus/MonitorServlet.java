/*
 * Serves an HTTP endpoint for the IKARUS plugin that handles GET and POST the same way. A request
 * is rejected with status 503 when the plugin is not enabled in the controller's plugin manager,
 * or when the IKARUS_REMOVE_MALWARE server setting is false.
 */
package de.prinonor.ikarus;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.server.web.base.BaseServlet;
import de.prinonor.powerfolder.util.Reject;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MonitorServlet extends BaseServlet {

    private static final long serialVersionUID = 1L;

    private final IKARUSPlugin plugin;

    protected MonitorServlet(Controller controller, IKARUSPlugin plugin) {
        super(controller);
        Reject.ifNull(plugin, "Plugin");
        this.plugin = plugin;
    }

    @Override
    protected void doGet(HttpServletRequest request,
        HttpServletResponse response) throws ServletException, IOException
    {
        // GET is routed through doPost so both methods pass the same two availability checks.
        doPost(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request,
        HttpServletResponse response) throws ServletException, IOException
    {

        if (!getController().getPluginManager().isEnabled(plugin)) {
            sendError(request, response, "Plugin disabled", HttpServletResponse.SC_SERVICE_UNAVAILABLE);
            return;
        }

        // This runs only after the plugin check, so a disabled plugin reports "Plugin disabled"
        // even when malware handling is also switched off.
        if (!ConfigurationServerEntry.IKARUS_REMOVE_MALWARE
            .getValueBoolean(getController()))
        {
            sendError(request, response, "Malware handling disabled",
                HttpServletResponse.SC_SERVICE_UNAVAILABLE);
            return;
        }
    }

}
