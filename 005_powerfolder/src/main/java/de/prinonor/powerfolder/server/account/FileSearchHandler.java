/*
 * Searches one folder for files matching a keyword under a relative path and replies with up to
 * ten "folderId/relativeName" strings. The criteria go to the folder's DAO, the hits are re-sorted
 * so names beginning with the keyword come first, and the result is cut to ten entries.
 */
package de.prinonor.powerfolder.server.account;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.d2d.D2DReplyMessage;
import de.prinonor.powerfolder.d2d.D2DRequestMessage;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.disk.dao.FileInfoCriteria;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderInfoFactory;
import de.prinonor.powerfolder.message.clientserver.FileSearchReply;
import de.prinonor.powerfolder.message.clientserver.FileSearchRequest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Filesearch on folders.
 */
class FileSearchHandler extends RequestHandler{

    FileSearchHandler(Controller controller, Member requester,
        D2DRequestMessage message)
    {
        super(controller, requester, message);
    }

    @Override
    D2DReplyMessage createReply(String requestCode, StatusCode statusCode) {
        return new FileSearchReply(requestCode, statusCode);
    }

    @Override
    void process() {
        if (!validateRequest()) {
            return;
        }

        FileSearchRequest request = (FileSearchRequest) this.request;
        String folderId = request.getFolderId();
        String relativePath = request.getRelativePath();
        // The keyword is lower-cased once here and reused both as the search criterion and in the
        // sort below.
        final String keyword = request.getKeyword().toLowerCase();

        FileInfoCriteria criteria = new FileInfoCriteria();
        // The DAO is asked for at most 10 hits, searching subfolders of the path too; the later
        // limit of 10 keeps the reply at that size even if more come back.
        criteria.setMaxResults(10);
        criteria.setRecursive(true);
        criteria.setPath(relativePath);
        criteria.addKeyWord(keyword);

        FolderInfo folderInfo = FolderInfoFactory.lookupInstance(folderId);
        Folder folder = folderInfo.getFolder(getController());
        // A folder id for which this controller has no folder answers NOT_FOUND.
        if (folder == null) {
            replyWithStatus(StatusCode.NOT_FOUND);
            return;
        }

        criteria.addConnectedAndMyself(folder);

        Collection<FileInfo> files = folder.getDAO().findFilesFast(criteria);
        List<FileInfo> filesResult = new ArrayList<>(files);

        // Names starting with the keyword first, then alphabetical
        filesResult.sort((first, second) -> {
                if (first.getFilenameOnly().startsWith(keyword)
                    && !second.getFilenameOnly().startsWith(keyword))
                {
                    return -1;
                }
                if (second.getFilenameOnly().startsWith(keyword)
                    && !first.getFilenameOnly().startsWith(keyword))
                {
                    return 1;
                }
                return first.getFilenameOnly().compareTo(
                    second.getFilenameOnly());
            });

        // Convert to ["folderId/relativeName", ...] data
        String[] results = filesResult.stream()
            .map(
                info -> info.getFolderInfo().id + "/" + info.getRelativeName())
            .limit(10).toArray(size -> new String[size]);

        sendMessage(new FileSearchReply(request.getRequestCode(),
            StatusCode.OK, results));
    }
}
