/*
 * Serves a paged JSON feed of news items for the folders the current account has joined. doGet
 * reacts only to the getAll action. getNewsItems queries each folder's remote NewsService and
 * merges the results in a TreeSet. getAll pages these with PageList and writes each item with its
 * account, folder and file lists, using fileInfoToJSON for every file. File entries carry a
 * download URL, plus an open URL when an inline viewer handles the extension.
 */
package de.prinonor.powerfolder.server.web.api;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.InlineViewProvider;
import de.prinonor.powerfolder.clientserver.NewsService;
import de.prinonor.powerfolder.domain.NewsItem;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.server.cluster.RemoteServiceRegistry;
import de.prinonor.powerfolder.server.core.PageList;
import de.prinonor.powerfolder.server.core.RequestUtils;
import de.prinonor.powerfolder.server.web.base.BaseServlet;
import de.prinonor.powerfolder.util.VelocityTools;

import java.io.IOException;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsAPIServlet extends BaseServlet {

    private static final String ACTION_GET_NEWS = "getAll";

    public NewsAPIServlet(Controller controller) {
        super(controller);
    }

    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String action = req.getParameter("action");
        // Any other or missing action sends no response body at all.
        if (ACTION_GET_NEWS.equalsIgnoreCase(action)) {
            getAll(req, resp);
        }
    }

    /**
     * A null fileInfo gives an empty JSON object. modifiedByAccount is an empty string when no
     * account is recorded.
     */
    private JSONObject fileInfoToJSON(FileInfo fileInfo) throws JSONException {
        JSONObject obj = new JSONObject();
        if (fileInfo != null) {
            obj.put("name", fileInfo.getFilenameOnly());
            obj.put("size", fileInfo.getSize());
            obj.put("ext", fileInfo.getExtension());
            obj.put("path", fileInfo.getRelativeName());
            obj.put("modifiedByAccount", fileInfo.getModifiedByAccount() != null ? fileInfo.getModifiedByAccount().getDisplayName() : "");

            // Appending open and resource URLs
            Controller controller = getController();
            FolderInfo folderInfo = fileInfo.getFolderInfo();
            String ext = fileInfo.getExtension();
            // The open URL is added only when the file has an extension and at least one inline
            // viewer handles it. Otherwise the entry has no openURL field.
            if (null != ext && isExternalExtension(controller, ext)) {
                String openURL = getOpenURL(fileInfo);
                obj.put("openURL", openURL);
            }
            // Built from the Base64 of the folder id and the URL-encoded relative path, the same
            // shape as the open URL but under /download/.
            String resourceURL = getURL("/download/" +
                    VelocityTools.base64Encode(folderInfo.id) +
                    "/" +
                    VelocityTools.URLEncode(fileInfo.getRelativeName()));
            obj.put("resourceURL", resourceURL);
        }
        return obj;
    }

    private boolean isExternalExtension(Controller controller, String ext) {
        // Uses the non-short-circuit |, so all four viewers are asked even after one matches. The
        // result is true when any of them handles the extension.
        return InlineViewProvider.ONLYOFFICE.handlesExtension(ext, controller) |
                InlineViewProvider.MS_OFFICE.handlesExtension(ext, controller) |
                InlineViewProvider.GOOGLE_DOCS.handlesExtension(ext, controller) |
                InlineViewProvider.BROWSER.handlesExtension(ext, controller);
    }

    private String getOpenURL(FileInfo fileInfo) {
        return getURL("/open/" +
                VelocityTools.base64Encode(fileInfo.getFolderInfo().id) +
                "/" +
                VelocityTools.URLEncode(fileInfo.getRelativeName()));
    }

    private void getAll(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        RequestUtils.setJsonResponseHeaders(resp);
        // The accountID parameter is passed to the news service as the display-name filter. It is
        // null when absent.
        String accountDisplayName = req.getParameter("accountID");

        // Create paginated list of news items.
        PageList<NewsItem> newsItems = new PageList<>(getNewsItems(accountDisplayName));
        String page = req.getParameter("page");
        String pageSize = req.getParameter("size");
        // Paging is applied before serialisation, so only the items of the requested page are
        // written.
        newsItems.applyPaging(page, pageSize);

        // Put in responseObject.
        try {
            JSONArray array = new JSONArray();
            for (NewsItem newsItem : newsItems.getItems()) {
                JSONObject jsonNewsItem = new JSONObject();

                JSONObject account = new JSONObject();
                // Items without an account still get an "account" field, as an empty object.
                if (null != newsItem.getAccount()) {
                    account.put("ID", newsItem.getAccount().getOID());
                    account.put("displayName", newsItem.getAccount().getDisplayName());
                }
                jsonNewsItem.put("account", account);
                JSONObject folder = new JSONObject();
                folder.put("ID", newsItem.getFolder().getId());
                folder.put("name", newsItem.getFolder().getLocalizedName());
                // Write files
                JSONArray files = new JSONArray();
                for (FileInfo fileInfo : newsItem.getFiles()) {
                    files.put(fileInfoToJSON(fileInfo));
                }
                folder.put("files", files);
                jsonNewsItem.put("folder", folder);

                // Write new files
                JSONArray newFiles = new JSONArray();
                for (FileInfo fileInfo : newsItem.getNewFiles()) {
                    newFiles.put(fileInfoToJSON(fileInfo));
                }
                jsonNewsItem.put("newFiles", newFiles);

                // Write updated files
                JSONArray updatedFiles = new JSONArray();
                for (FileInfo fileInfo : newsItem.getUpdatedFiles()) {
                    updatedFiles.put(fileInfoToJSON(fileInfo));
                }
                jsonNewsItem.put("updatedFiles", updatedFiles);

                // Write deleted files
                JSONArray deletedFiles = new JSONArray();
                for (FileInfo fileInfo : newsItem.getUpdatedFiles()) {
                    deletedFiles.put(fileInfoToJSON(fileInfo));
                }
                jsonNewsItem.put("deletedFiles", deletedFiles);
                if (null != newsItem.getDate()) {
                    // Written as an ISO-8601 instant in UTC. Items without a date have no "date"
                    // field.
                    String formatted = DateTimeFormatter.ISO_INSTANT.format(newsItem.getDate().toInstant());
                    jsonNewsItem.put("date", formatted);
                }

                // Items finished
                array.put(jsonNewsItem);
            }
            // The response shape is {"ResultSet":{"Result":[...]},"Pageable":...}, with paging
            // data from the same PageList.
            JSONObject responseObject = new JSONObject();
            JSONObject data = new JSONObject();
            data.put("Result", array);
            responseObject.put("ResultSet", data);

            // Inject pagination information.
            responseObject.put("Pageable", newsItems.getPagination());
            sendSuccess(req, resp, responseObject);
        } catch (JSONException e) {
            // A JSON failure sends an error message instead of a partial feed.
            sendError(req, resp, "Could not create list of news items");
        }
    }

    /**
     * The TreeSet orders items by NewsItem's natural ordering and keeps one of any items that
     * compare as equal. A folder whose service is missing or throws is logged and skipped, so one
     * unreachable server does not empty the whole feed.
     */
    private List<NewsItem> getNewsItems(String accountDisplayName) {
        // Search for news through the join folders of current account.
        Collection<FolderInfo> potentialFolderInfos = getAccount().getFolders();

        // Collect NewsItems from server.
        TreeSet<NewsItem> collectedItems = new TreeSet<>();
        for (FolderInfo potentialFolderInfo : potentialFolderInfos) {
            try {
                NewsService newsService = RemoteServiceRegistry.getNewsService(getController(), potentialFolderInfo);
                if (newsService == null) {
                    logFine("Failed to retrieve news from server for " + potentialFolderInfo);
                    continue;
                }
                // Each folder's service is asked with the current account's info, the display-name
                // filter and the limit argument given here. The results of all folders are merged
                // into one set.
                Collection<NewsItem> items = newsService.getNews(getAccount().createInfo(), accountDisplayName, 25L);
                collectedItems.addAll(items);
            } catch (Exception e) {
                logWarning("Failed to retrieve news from server for " + potentialFolderInfo + ": " + e);
            }
        }
        return new ArrayList<>(collectedItems);
    }
}
