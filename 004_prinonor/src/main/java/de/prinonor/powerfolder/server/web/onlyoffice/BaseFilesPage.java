package de.prinonor.powerfolder.server.web.onlyoffice;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.disk.dao.FileInfoCriteria;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.web.base.BaseWebHandler;
import de.prinonor.powerfolder.util.compare.FileInfoComparator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base of the pages that show the contents of a folder's directory: the folder and directory come
 * from the request's path (/&lt;page&gt;/&lt;folder ID&gt;/&lt;path&gt;).
 */
public abstract class BaseFilesPage extends BaseWebHandler {

    protected BaseFilesPage(Controller controller) {
        super(controller);
    }

    /**
     * The direct children of the requested directory of the folder, sorted by name, directories
     * first.
     *
     * @return the files, or null where the answer is already sent: 404 for an unknown folder, 403
     *         where the request may not read it.
     */
    protected List<FileInfo> getFileInfos(HttpServletRequest request, HttpServletResponse response)
        throws IOException
    {
        Folder folder = getFolder(request);
        if (folder == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "Folder not found");
            return null;
        }
        Account account = getAccount();
        if (account == null || !account.hasReadPermissions(folder.getInfo())) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return null;
        }
        FileInfo dir = getFileInfo(request);
        FileInfoCriteria criteria = new FileInfoCriteria();
        criteria.setRecursive(false);
        criteria.addMySelf(folder);
        criteria.setPath(dir != null && dir.isDiretory() ? dir.getRelativeName() : "");
        List<FileInfo> list = new ArrayList<>(folder.getDAO().findFilesFast(criteria));
        list.sort(FileInfoComparator.getComparator(1));
        return list;
    }
}
