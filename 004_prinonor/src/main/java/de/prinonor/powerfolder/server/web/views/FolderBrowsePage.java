/*
 * Serves a mobile file browser. It reads the request path, resolves a folder and a directory
 * inside it, and fills the base handler's template context so index.vm can show either the
 * account's folder list or one directory's entries. A single FileInfoQueryBuilder is set up once
 * in the constructor and sorts every directory listing, so its settings are shared by all requests
 * this handler serves. doRequest supplies the items, title, path and flags the template reads.
 */
package de.prinonor.powerfolder.server.web.views;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.disk.dao.FileInfoCriteria;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.core.FileInfoQueryBuilder;
import de.prinonor.powerfolder.server.core.RequestUtils;
import de.prinonor.powerfolder.server.web.base.BaseWebHandler;
import de.prinonor.powerfolder.util.FileInfoRenderer;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.VelocityTools;
import de.prinonor.powerfolder.util.compare.FileInfoComparator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@Deprecated
public class FolderBrowsePage extends BaseWebHandler {

    /**
     * One sorter for the handler's lifetime; changes made through getSorter apply to every later
     * listing.
     */
    private FileInfoQueryBuilder sorter;

    public FolderBrowsePage(Controller controller) {
        super(controller, "web-resources/m/templates/");
        sorter = new FileInfoQueryBuilder(getController());
        // Listings put directories before files, compare names in natural order and without case,
        // and leave out deleted entries.
        sorter.setDirectoriesFirst(true);
        sorter.setNaturalOrder(true);
        sorter.setHideDeleted(true);
        sorter.setIgnoreCase(true);
    }

    public FileInfoQueryBuilder getSorter() {
        return sorter;
    }

    public String getTemplateFilename() {
        return "index.vm";
    }

    public void doRequest(HttpServletRequest request,
        HttpServletResponse response) throws IOException
    {
        String requestURI = request.getRequestURI();
        if (StringUtils.isBlank(requestURI)) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        // Decoding comes before tokenizing so folder and file names reach the criteria path in
        // plain form.
        requestURI = VelocityTools.URLDecode(requestURI);
        requestURI = normalizePath(requestURI);
        // Segments follow the layout m/<list>/<folder>/<path inside folder>; StringTokenizer skips
        // empty segments from doubled slashes.
        StringTokenizer st = new StringTokenizer(requestURI, "/");
        // m
        if (st.hasMoreTokens()) {
            st.nextToken();
        }
        // files
        if (!st.hasMoreElements()) {
            // A path with no list segment, such as "/m", is sent on to the default files listing.
            response.sendRedirect(getURL("/m/files/"));
            return;
        }
        // Filename of LIST VM
        String listVm = st.nextToken() + ".vm";
        getContext().put("listvm", listVm);

        // The account is resolved only after the redirect case has returned; the folder list below
        // is built for it.
        Account acc = requiresLogin();

        if (isFiner()) {
            logFiner("getRequestURL: " + request.getRequestURL());
        }
        // No folder at all?
        if (!st.hasMoreTokens()) {
            // Send list of folders
            getContext().put("folderList", true);
            getContext().put("items", getFolders(acc, true, 500));
            return;
        }
        // Get folder
        Folder folder = getFolder(request);
        // no such folder?
        if (folder == null) {
            logWarning("Folder not found for " + request.getRequestURI());
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        if (st.hasMoreTokens()) {
            // Skips the folder segment so that only the path inside the folder remains.
            st.nextToken();
        }
        getContext().put("folderID", folder.getId());
        getContext().put("folder", folder);
        getContext().put("folderList", false);
        String title = folder.getName();
        // Asks only for the direct children of the chosen path, limited to the entries recorded
        // for this node itself.
        FileInfoCriteria criteria = new FileInfoCriteria();
        criteria.setRecursive(false);
        criteria.addMember(getController().getMySelf());

        if (st.hasMoreTokens()) {
            String path = "";
            // Joins the remaining segments with single slashes, and the last one becomes the
            // title; "/m/files/<folder>/docs/reports" gives path "docs/reports" and title
            // "reports".
            while (st.hasMoreTokens()) {
                String p = st.nextToken();
                path += p;
                title = p;
                if (st.hasMoreTokens()) {
                    path += '/';
                }
            }
            // Path inside the folder
            criteria.setPath(path);
        } else {
            // At top
            criteria.setPath("");
        }
        // The results go into a new ArrayList, which the sorter then reorders.
        List<FileInfo> list = new ArrayList<>(folder.getDAO().findFiles(
            criteria));
        sorter.sort(list, FileInfoComparator.getComparator(1));

        logFine("Found (" + list.size() + "): " + list);
        getContext().put("items", list);
        getContext().put("title", title);
        getContext().put("render", new FileInfoRenderer(getController()));

        getContext().put("ios", RequestUtils.isIosBrowser(request));
        // Sharing is offered only when the current account is admin of this folder and server
        // invitations are switched on.
        getContext().put(
            "showShare",
            getAccount().hasAdminPermission(folder.getInfo())
                && ConfigurationEntry.SERVER_INVITE_ENABLED
                    .getValueBoolean(getController()));
        getContext().put("path", criteria.getPath());

        // Create session if not already created
        String id = request.getSession().getId();
        getContext().put("jsessionid", id);
    }

    /**
     * Strips surrounding whitespace and a leading slash before tokenizing; empty segments left
     * over are ignored by the tokenizer anyway.
     */
    private String normalizePath(String requestURI) {
        String str = requestURI.trim();
        if (str.startsWith("/")) {
            str = str.substring(1);
        }
        if (str.endsWith("/")) {
            str = str.substring(0, requestURI.length() - 2);
        }
        return str;
    }

}
