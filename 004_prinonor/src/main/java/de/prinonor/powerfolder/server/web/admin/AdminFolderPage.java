package de.prinonor.powerfolder.server.web.admin;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.server.web.base.BaseWebHandler;
import de.prinonor.powerfolder.disk.Folder;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The admin page of one folder (/admin/folder?ID=...): its name and ID; the page loads the details from the folders API.
 */
public class AdminFolderPage extends BaseWebHandler {

    public AdminFolderPage(Controller controller) {
        super(controller);
    }

    @Override
    public String getTemplateFilename() {
        return "picasso/pages/intern/folder.vm";
    }

    @Override
    public void doRequest(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        requiresPermission(AdminPermission.INSTANCE);
        // The request context resolves no folder for /admin/folder: the page reads its ID parameter itself.
        Folder folder = getController().getFolderRepository().getFolder(request.getParameter("ID"));
        if (folder == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "Folder not found");
            return;
        }
        getContext().put("folder", folder);
        getContext().put("folderID", folder.getId());
        getContext().put("folderName", folder.getName());
        getContext().put("jsonURL", getURL("/wapi/folders"));
    }
}
