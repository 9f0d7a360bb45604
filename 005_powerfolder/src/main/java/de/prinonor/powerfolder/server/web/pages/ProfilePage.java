/*
 * Builds the profile page by adding up the local size of every folder the current account may read
 * and showing the total in short form. The reset, expiry, promo and upgrade entries are always
 * fixed to off or empty.
 */
package de.prinonor.powerfolder.server.web.pages;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.server.web.setup.TemplatePage;
import de.prinonor.powerfolder.util.Format;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ProfilePage extends TemplatePage {

    public ProfilePage(Controller controller) {
        super(controller);
    }

    @Override
    public void doRequest(HttpServletRequest request,
        HttpServletResponse response)
    {
        // A long running sum in bytes; folders without read permission add nothing, so zero
        // readable folders shows the formatted zero.
        long totalSize = 0;
        for (Folder folder : getController().getFolderRepository().getFolders())
        {
            if (getAccount().hasReadPermissions(folder.getInfo())) {
                totalSize += folder.getStatistic().getLocalSize();
            }
        }
        getContext().put("used", Format.formatBytesShort(totalSize));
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
