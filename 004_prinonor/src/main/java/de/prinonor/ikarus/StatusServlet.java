/*
 * Fills the template cmp/status.vm with malware-protection status for the logged-in account. The
 * request first requires a login, then sums total file counts over the folders charged to that
 * account. Admins then see whether the plugin is enabled and a "?" file count. Other accounts see
 * whether their malware protection is valid, plus the protection type.
 */
package de.prinonor.ikarus;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.server.web.base.BaseWebHandler;
import de.prinonor.powerfolder.util.Reject;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class StatusServlet extends BaseWebHandler {

    private IKARUSPlugin plugin;

    public StatusServlet(Controller controller, IKARUSPlugin plugin) {
        super(controller);
        Reject.ifNull(plugin, "Plugin");
        this.plugin = plugin;
    }

    @Override
    public String getTemplateFilename() {
        return "cmp/status.vm";
    }

    @Override
    public void doRequest(HttpServletRequest request,
                          HttpServletResponse response) throws ServletException,
            IOException {


        Account account = requiresLogin();
        int count = 0;
        // Charged folders that do not resolve on this controller add nothing. For example, two
        // resolved folders with 10 and 5 files give nFiles 15.
        for (FolderInfo folderInfo : account.getFoldersCharged()) {
            Folder folder = folderInfo.getFolder(getController());
            if (folder == null) {
                continue;
            }
            count += folder.getStatistic().getTotalFilesCount();
        }
        getContext().put("nFiles", count);

        if (account.hasPermission(AdminPermission.INSTANCE)) {
            boolean enabled = getController().getPluginManager().isEnabled(plugin);
            getContext().put("cmpEnabled", enabled);
            // This overwrites the summed count put above, so admins get "?" rather than a number.
            getContext().put("nFiles", "?");
        } else {
            getContext().put("cmpEnabled",
                    IKARUSPlugin.validMalwareProtect(getController(), account)
            );
            getContext().put("malwareProtectionType", "IKARUS");
        }
    }
}
