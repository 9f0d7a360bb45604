/*
 * Renders picasso/pages/profile.vm with the summed local size of every folder the current account
 * can read, formatted by Format.formatBytesShort. It also sets fixed values that turn off reset,
 * promo and upgrade, with an empty expiry.
 */
package de.prinonor.powerfolder.server.web.pages;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.server.web.base.BaseWebHandler;
import de.prinonor.powerfolder.util.Format;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ProfilePage extends BaseWebHandler {

    public ProfilePage(Controller controller) {
        super(controller);
    }

    @Override
    public void doRequest(HttpServletRequest request, HttpServletResponse response) {
        // calculate the space used
        long used = 0;

        for (Folder folder : getController().getFolderRepository().getFolders()) {
            // Folders the account cannot read are skipped, so the total covers only folders it can
            // see.
            if (!(getAccount().hasReadPermissions(folder.getInfo())))  {
                continue;
            }

            used += folder.getStatistic().getLocalSize();
        }
        // With no readable folders, used stays 0 and the formatted zero size is shown.
        getContext().put("used", Format.formatBytesShort(used));
        getContext().put("offerReset", false);
        getContext().put("expires", "");
        getContext().put("showPromo", false);
        getContext().put("showUpgrade", false);
    }

    @Override
    public String getTemplateFilename() {
        return "picasso/pages/profile.vm";
    }
}
