/*
 * Answers a logged-in user's GET search with JSON file and folder entries. Keywords, a maximum and
 * a path are read from the request, and every readable folder, or a single requested one, is
 * queried recursively. File hits are cut to the maximum and sorted. Folders whose names contain
 * every keyword are then moved to the front, and admins searching one keyword also get matching
 * accounts' folders prepended. The combined list is trimmed again and written as a ResultSet
 * object.
 */
package de.prinonor.powerfolder.server.web.api;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.clientserver.AccountFilterModel;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.disk.FolderRepository;
import de.prinonor.powerfolder.disk.dao.FileInfoCriteria;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.server.core.FileInfoQueryBuilder;
import de.prinonor.powerfolder.server.core.RequestUtils;
import de.prinonor.powerfolder.server.web.base.BaseServlet;
import de.prinonor.powerfolder.server.web.setup.RequestContext;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.VelocityTools;
import de.prinonor.powerfolder.util.json.FileInfoJSONConverter;
import de.prinonor.powerfolder.util.json.FolderJSONConverter;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONWriter;

@Deprecated
public class SearchAPIServlet extends BaseServlet {

    /** Default maximum number of results */
    private static final int DEFAULT_MAX_RESULTS = 200;

    public SearchAPIServlet(Controller controller) {
        super(controller);
    }

    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse res)
            throws IOException {
        // The returned account drives every read-permission check and the folder listing below.
        Account loggedInAccount = requiresLogin();
        FileInfoCriteria fic = new FileInfoCriteria();
        // Always search recursive
        fic.setRecursive(true);
        // A missing or non-numeric max falls back to 200, as does 0 or a negative value; "50"
        // gives 50.
        int max = DEFAULT_MAX_RESULTS;
        try {
            max = Integer.valueOf(req.getParameter("max"));
            if (max <= 0) {
                max = DEFAULT_MAX_RESULTS;
            }
        } catch (Exception e) {
            // Use default
        }

        fic.setMaxResults(max);
        String q = req.getParameter("q");
        if (StringUtils.isNotBlank(q)) {
            // Words are split on single spaces. A blank q adds no keywords, which makes the
            // folder-name check below match every folder.
            String[] keyWords = q.split(" ");
            for (String keyWord : keyWords) {
                fic.addKeyWord(keyWord);
            }
        }
        // A present but blank path parameter is treated like a missing one, and the path is then
        // taken from the URI.
        StringBuilder path = new StringBuilder(req
            .getParameterMap().containsKey("path") ? req.getParameter("path")
            : "");
        if (StringUtils.isBlank(path.toString())) {
            String context = VelocityTools.URLDecode(req.getRequestURI());
            context = removeSlashes(context);
            StringTokenizer st = new StringTokenizer(context, "/");
            // The first two URI segments are skipped and the rest is joined with "/", so
            // "/api/search/Docs/Reports" gives "Docs/Reports". With exactly two segments the path
            // is empty, and with fewer it stays as it was.
            if (st.countTokens() >= 2) {
                // Skip the first two path segments
                st.nextToken();
                st.nextToken();
                if (st.hasMoreTokens()) {
                    path = new StringBuilder();
                    while (st.hasMoreTokens()) {
                        path.append(st.nextToken());
                        if (st.hasMoreTokens()) {
                            path.append('/');
                        }
                    }
                } else {
                    path = new StringBuilder();
                }
            }
        }
        fic.setPath(path.toString());

        Folder singleFolder = getFolder(req);
        Collection<Folder> foldersToSearch;
        if (singleFolder != null) {
            foldersToSearch = Collections.singleton(singleFolder);
        } else {
            // No folder defined. Search in all folders available.
            foldersToSearch = new LinkedList<>();
            FolderRepository folderRepository = getController()
                .getFolderRepository();
            // With strict permissions on, a readable folder is searched only if the account's
            // subscription is also valid.
            boolean strictPermissions = ConfigurationEntry.SECURITY_PERMISSIONS_STRICT.getValueBoolean(getController());
            for (Folder folder : folderRepository.getFolders()) {
                if (loggedInAccount.hasReadPermissions(folder.getInfo()) &&
                        (!strictPermissions || loggedInAccount.getOSSubscription().isValid())) {
                    foldersToSearch.add(folder);
                }
            }
        }
        // Timing starts after folder selection, so it covers querying, sorting, merging and
        // writing.
        long start = System.currentTimeMillis();
        Comparator<FileInfo> fic_Comparator = RequestContext.getComparator(req);
        List<Object> results = new LinkedList<>();
        for (Folder folder : foldersToSearch) {
            // The criteria object is reused across folders, so domains are cleared first to keep
            // each folder's domains from leaking into the next query.
            fic.clearDomains();
            fic.addConnectedAndMyself(folder);
            List<FileInfo> folderResults = folder.getDAO().findFiles(fic);
            results.addAll(folderResults);
        }

        // File hits are cut to max before sorting, so the sort orders only the retained entries.
        if (results.size() >= max) {
            results = results.subList(0, max);
        }

        // The raw cast works because at this point the list holds only FileInfo objects.
        new FileInfoQueryBuilder(getController()).sort((List<FileInfo>) (List) results, fic_Comparator);

        List<Object> copy = new LinkedList<>(results);
        // Finally add folders at top
        for (FolderInfo fi : getFolders(loggedInAccount, true, -1)) {
            boolean matches = true;
            for (String key : fic.getKeyWords()) {
                if (!fi.getName().toLowerCase().contains(key)) {
                    matches = false;
                    break;
                }
            }
            if (matches) {
                // Removing before inserting keeps a folder from appearing twice. Each later match
                // lands in front of earlier ones.
                copy.remove(fi);
                copy.add(0, fi);
            }
            // Stops adding folders once the list has reached max entries.
            if (copy.size() >= max) {
                break;
            }
        }
        // If query is a single keyword and the user is admin:
        // search for accounts and add their folders.
        if (hasPermission(AdminPermission.INSTANCE) &&
                fic.getKeyWords().size() == 1) {
            AccountFilterModel searchedAccounts = new AccountFilterModel();
            searchedAccounts.setUsername(fic.getKeyWords().iterator().next());
            searchedAccounts.setMaxResults(10);
            for (Account acc : getDAOProvider().getAccountDAO()
                    .findByFilter(searchedAccounts)) {
                // Up to 10 accounts whose username matches the single keyword have their folders
                // prepended. These are not checked against entries already in the list.
                copy.addAll(0, acc.getFolders());
            }
        }
        // The final trim keeps the first max entries, so prepended folders push file hits out
        // first.
        if (copy.size() >= max) {
            copy = copy.subList(0, max);
        }
        writeJSONResponse(res, loggedInAccount, copy);
        long took = System.currentTimeMillis() - start;
        if (isFine()) {
            logFine("Search took " + took + "ms for keywords: "
                    + fic.getKeyWords() + " @ path: " + path);
        }
        // Searches slower than 30 seconds are logged as warnings even when fine logging is off.
        if (took > 30000) { // Overload
            logWarning("Search took " + took + "ms for keywords: "
                    + fic.getKeyWords() + " @ path: " + path);
        }
    }

    /**
     * Writes {"ResultSet":{"Result":[...]}}, converting FileInfo and FolderInfo entries. Any other
     * element type is skipped without output.
     */
    private void writeJSONResponse(HttpServletResponse res, Account account,
        List<Object> files) throws IOException
    {
        RequestUtils.setJsonResponseHeaders(res);

        FileInfoJSONConverter fperfact = new FileInfoJSONConverter(getController());
        FolderJSONConverter fperact = new FolderJSONConverter(getController());

        try {
            JSONWriter writer = new JSONWriter(res.getWriter());
            writer.object().key("ResultSet");
            writer.object().key("Result");
            writer.array();

            for (Object fi : files) {
                if (fi instanceof FileInfo) {
                    fperfact.write(writer, (FileInfo) fi);
                } else if (fi instanceof FolderInfo) {
                    fperact.writeSingle(writer, (FolderInfo) fi, account, null);
                }
            }

            writer.endArray();
            writer.endObject();
            writer.endObject();
        } catch (JSONException e) {
            // JSON errors are rethrown as IOException to fit the method's signature.
            throw new IOException(e);
        }
        res.getWriter().close();
        res.flushBuffer();
    }

    /**
     * Trims whitespace and drops one leading slash before the path is tokenized.
     */
    private String removeSlashes(String context) {
        String ret = context.trim();
        if (ret.startsWith("/")) {
            ret = ret.substring(1);
        }
        if (ret.endsWith("/")) {
            ret = ret.substring(0, context.length() - 2);
        }
        return ret;
    }
}
