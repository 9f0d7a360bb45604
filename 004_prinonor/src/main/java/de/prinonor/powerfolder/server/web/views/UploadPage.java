/*
 * Takes browser file uploads into a folder. A plain request renders upload.vm with folderID and
 * path prefilled, while a multipart request is parsed with Commons FileUpload. processUpload
 * checks the form fields, the folder and the account's write permission. It then copies each
 * non-empty file part to a temporary file and hands it to a FolderUploader under the target
 * directory. The result goes out through sendError or sendSuccess, and rejected requests get HTTP
 * error codes.
 */
package de.prinonor.powerfolder.server.web.views;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.disk.FolderException;
import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FileInfoFactory;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.core.FolderUploader;
import de.prinonor.powerfolder.server.core.RequestUtils;
import de.prinonor.powerfolder.server.core.UploadRejectedException;
import de.prinonor.powerfolder.server.web.base.BaseWebHandler;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

@Deprecated
public class UploadPage extends BaseWebHandler {

    public UploadPage(Controller controller) {
        super(controller, "web-resources/m/templates/");
    }

    public String getTemplateFilename() {
        return "upload.vm";
    }

    public void doRequest(HttpServletRequest request,
        HttpServletResponse response) throws ServletException, IOException
    {
        // Is this a file upload?
        if (ServletFileUpload.isMultipartContent(request)) {
            processUpload(request, response);
            // Flushing commits whatever processUpload wrote: success, error, or nothing.
            response.flushBuffer();
        } else {
            // Just show page, prefill path/folderid if found in request
            getContext().put("folderID", request.getParameter("folderID"));
            getContext().put("path", request.getParameter("path"));
        }
    }

    private void processUpload(HttpServletRequest request,
        HttpServletResponse response) throws ServletException
    {
        // Create a factory for disk-based file items
        DiskFileItemFactory factory = new DiskFileItemFactory();

        // Create a new file upload handler
        ServletFileUpload upload = new ServletFileUpload(factory);

        // Parse the request
        try {
            // All parts are parsed at once; the same list serves for reading the form fields and
            // for iterating the file parts below.
            List<FileItem> files = upload.parseRequest(request);
            @SuppressWarnings("unchecked")
            Iterator<FileItem> iter = files.iterator();

            Map<String, String> formFields = RequestUtils.getFormFields(files,
                request.getCharacterEncoding());
            String folderId = formFields.get("folderID");
            String filePath = formFields.get("path");
            // Both fields must be present, and a path with any ".." segment is refused before the
            // folder is looked up.
            if (folderId == null || filePath == null
                || containsParentSegment(filePath))
            {
                logSevere("Received illegal upload request from "
                    + request.getRemoteAddr() + ":\n"
                    + RequestUtils.dumpRequest(request));
                // This is thrown inside the try, so it reaches the catch at the end of this method
                // and is logged there.
                throw new ServletException(
                    "Received illegal upload request from "
                        + request.getRemoteAddr());
            }
            Folder folder = getFolderByID(folderId);
            if (folder == null) {
                logSevere("Received illegal upload request (Folder not found) from "
                    + request.getRemoteAddr()
                    + " / "
                    + getAccount()
                    + ":\n"
                    + RequestUtils.dumpRequest(request));
                throw new ServletException(
                    "Received illegal upload request (Folder not found) from "
                        + request.getRemoteAddr() + " / " + getAccount());
            }
            Account acc = getAccount();
            // Without write permission the request ends with 403 and no file is written.
            if (!acc.hasWritePermissions(folder.getInfo())) {
                logSevere("Write access denied to " + folder + ". "
                    + getAccount() + " from " + request.getRemoteAddr() + ":\n"
                    + RequestUtils.dumpRequest(request));
                response.sendError(HttpServletResponse.SC_FORBIDDEN,
                    "Write access denied to " + folder);
                return;
            }

            FolderUploader folderUploader;
            // Construction already checks the account and the quota; each rejection maps to 403.
            try {
                folderUploader = new FolderUploader(getController(),
                    folder.getInfo());
            } catch (UploadRejectedException.AccountDisabledException e) {
                logWarning("Account " + e.getAccount().getUsername()
                    + " disabled. Canceled file upload request from "
                    + request.getRemoteAddr());
                response.sendError(HttpServletResponse.SC_FORBIDDEN,
                    "Account disabled");
                return;
            } catch (UploadRejectedException.StorageUnavailableException e) {
                logWarning("Unable to retrieve current quota for "
                    + e.getQuotaHolder()
                    + ". Canceled file upload request from "
                    + request.getRemoteAddr());
                response.sendError(HttpServletResponse.SC_FORBIDDEN,
                    "Unable to retrieve current quota");
                return;
            }

            String pathName = filePath;
            // Makes the target directory relative, with a trailing slash: "/docs" becomes "docs/",
            // while "" or "/" stay empty so files land at the folder root.
            if (pathName.startsWith("/")) {
                pathName = pathName.substring(1);
            }
            if (StringUtils.isNotBlank(pathName) && !pathName.endsWith("/")) {
                pathName = pathName + '/';
            }

            // Process the uploaded items
            String errorMsg = "No file selected";
            boolean anyFile = false;
            String filenameOnly = "File";
            while (iter.hasNext()) {
                FileItem item = iter.next();

                // Form fields were read above; only file parts are stored.
                if (item.isFormField()) {
                    continue;
                }

                String fieldName = item.getName();
                if (StringUtils.isBlank(fieldName)) {
                    continue;
                }
                // Parts without a name or without content are skipped and do not count as
                // uploaded.
                if (item.getSize() <= 0) {
                    continue;
                }
                // item.getName may contain a full client path,
                // keep only the actual filename
                int lastPathDelim = Math.max(fieldName.lastIndexOf('/'),
                    fieldName.lastIndexOf('\\'));
                // A name like "C:\tmp\a.txt" becomes "a.txt"; a name ending in a separator becomes
                // blank and is skipped below.
                if (lastPathDelim >= 0) {
                    fieldName = fieldName.substring(lastPathDelim + 1,
                        fieldName.length());
                }
                if (StringUtils.isBlank(fieldName) || "..".equals(fieldName)) {
                    continue;
                }
                // Write to temp file
                Path tempFile = Files.createTempFile("upload", ".temp");
                Files.copy(item.getInputStream(), tempFile, StandardCopyOption.REPLACE_EXISTING);
                FileInfo fileInfo = FileInfoFactory.lookupInstance(
                    folder.getInfo(), pathName + fieldName);
                // For an invalid account, the upload carries no uploader info.
                AccountInfo uploader = acc.isValid() ? acc.createInfo() : null;
                try {
                    folderUploader.upload(getController(), fileInfo, uploader, tempFile);
                } catch (FolderException e) {
                    logWarning("Received illegal upload request (Folder not found) from "
                        + request.getRemoteAddr() + " / " + getAccount());
                    response.sendError(HttpServletResponse.SC_NOT_FOUND,
                        "Folder not found");
                    return;
                } catch (UploadRejectedException.QuotaExceededException e1) {
                    errorMsg = "Quota exceeded for Folder : " + folder.getName();
                    break;
                }
                log().info(
                    "Received file upload (" + (fileInfo.getVersion() == 0 ? "new" : "update")
                        + "): " + fileInfo + " of "
                        + getAccount().getUsername() + " from "
                        + request.getRemoteAddr());
                anyFile = true;
                // Only the last stored file's name appears in the success message.
                filenameOnly = fileInfo.getFilenameOnly();
            }
            // errorMsg stays "No file selected" unless the quota break changed it.
            if (!anyFile) {
                sendError(request, response, errorMsg);
            } else {
                sendSuccess(request, response, filenameOnly + " uploaded");
            }
        } catch (Exception e) {
            logWarning("Problem uploading file. " + e);
        }
    }

    /**
     * Splits on both slash kinds and trims each segment, so "a/ ../b" is caught while "a..b" is
     * not.
     */
    private static boolean containsParentSegment(String path) {
        for (String segment : path.split("[/\\\\]")) {
            if ("..".equals(segment.trim())) {
                return true;
            }
        }
        return false;
    }
}
