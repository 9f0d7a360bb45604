/*
 * Builds the admin page for the malware engine and acts on it. It first requires admin permission,
 * then fills the template context with configuration flags, the cluster server list, the plugin's
 * counters and its last scan result. Only after that does it apply the "action" parameter, which
 * can enable or disable the plugin, queue a full scan or switch off auto-refresh. Because the
 * counters are put into the context before any action runs, a page answering a start, stop or scan
 * request shows the values from before that action.
 */
package de.prinonor.ikarus;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.clientserver.ClusterService;
import de.prinonor.powerfolder.server.web.base.BaseWebHandler;
import de.prinonor.powerfolder.util.Reject;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Controller servlet for /cmp/engine
 *
 */
public class EngineServlet extends BaseWebHandler {

    /**
     * Plugin whose package-visible statistics fields this servlet reads and whose enabled state it
     * switches through the plugin manager.
     */
    private IKARUSPlugin plugin;

    public EngineServlet(Controller controller, IKARUSPlugin plugin) {
        super(controller);
        Reject.ifNull(plugin, "Plugin");
        this.plugin = plugin;
    }

    @Override
    public String getTemplateFilename() {
        return "cmp/engine.vm";
    }

    @Override
    public void doRequest(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException
    {
        // Must run first so that a non-admin caller gets no context values and causes no state
        // change.
        requiredAdminPermission();
        // Defaults that only the later action handling overrides: "sendCommand" turns off
        // auto-refresh and "refresh" sets refresh to true.
        getContext().put("autoRefresh", true);
        getContext().put("refresh", false);
        getContext().put("removeMalware", ConfigurationServerEntry
            .IKARUS_REMOVE_MALWARE.getValueBoolean(getController()));
        getContext().put("serverName", getController().getMySelf().getNick());
        getContext().put("servers", getDAOProvider().getCacheRegistry()
            .findAll());
        getContext().put("thisserver", getService(ClusterService.class)
            .getServerInfo());
        String command = req.getParameter("command");
        getContext().put("command", command);
        boolean enabled = getController().getPluginManager()
            .isEnabled(plugin);
        getContext().put("enabled", enabled);
        // When disabled, the page still gets all statistics below; only an error text is added.
        if (!enabled) {
            logFine("Cloud Malware Protect disabled");
            getContext().put("error", "Cloud Malware Protect disabled");
            getContext().put("enabled", false);
        }

        String param = req.getParameter("action");
        getContext().put("malwareProtectionType", "IKARUS");
        getContext().put("scansDone", plugin.scansDone);
        getContext().put("scansOK", plugin.scansOK);
        getContext().put("scanFindings", plugin.scanFindings);
        getContext().put("scanErrors", plugin.scanErrors);
        getContext().put("lastFile", plugin.lastFile);
        getContext().put("lastPath", plugin.lastPath);
        // Null lastResult leaves the key unset; otherwise the translated label, plus ": " and the
        // signature id when infected.
        if (plugin.lastResult != null && !plugin.lastResult.isInfected()) {
            getContext().put("lastResult", t(req, "cmp.result.not_infected"));
        } else if (plugin.lastResult != null && plugin.lastResult
            .isInfected())
        {
            getContext().put("lastResult", t(req, "cmp.result.infected")
                + ": " + plugin.lastResult.getiSigID());
        }
        getContext().put("lastActivity", plugin.lastActivity);
        getContext().put("queueLength", plugin.getQueueLength());

        // Action names are matched case-insensitively; a missing or unknown action only renders
        // the page.
        if ("refresh".equalsIgnoreCase(param)) {
            getContext().put("refresh", true);
        } else if ("start".equalsIgnoreCase(param)) {
            // "enabled" is overwritten so the page shows the state after the toggle, not the value
            // read above.
            getController().getPluginManager().setEnabled(plugin, true);
            getContext().put("enabled", true);
        } else if ("stop".equalsIgnoreCase(param)) {
            getController().getPluginManager().setEnabled(plugin, false);
            logWarning("Cloud Malware Protect disabled");
            getContext().put("error", "Cloud Malware Protect disabled");
            getContext().put("enabled", false);
        }

        // A separate chain from start/stop; "scan" queues every known file of every folder and
        // returns at once, the scanning itself happening later on the plugin's scheduler.
        if ("scan".equalsIgnoreCase(param)) {
            plugin.queueForScanAllFolders();
        } else if ("sendCommand".equalsIgnoreCase(param)) {
            getContext().put("autoRefresh", false);
        }
    }

}
