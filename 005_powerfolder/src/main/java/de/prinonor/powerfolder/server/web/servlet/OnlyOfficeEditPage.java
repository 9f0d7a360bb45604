/*
 * Serves the page that opens a file in the web document editor, optionally creating a new document
 * first. doRequest runs the login and editor-enabled checks, starts a background licence update
 * and resolves the target file from the request context. When the name and type parameters and a
 * folder are all present, it builds the new file's path inside the chosen directory, rejects any
 * name that would land elsewhere, copies a template or creates an empty file, and asks the folder
 * to scan it. It then picks collaborative editing or viewing from the account's folder
 * permissions, creates an editor session and puts the session, URLs and file details into the
 * context for file_edit.vm.
 */
package de.prinonor.powerfolder.server.web.servlet;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.InlineViewProvider;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.domain.OnlyOfficeSession;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FileInfoFactory;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.security.SecurityException;
import de.prinonor.powerfolder.server.web.setup.RequestContext;
import de.prinonor.powerfolder.server.web.base.BaseWebHandler;
import de.prinonor.powerfolder.util.OnlyOfficeLicenser;
import de.prinonor.powerfolder.util.OnlyOfficeUtils;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Util;
import de.prinonor.powerfolder.util.VelocityTools;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@Deprecated
public class OnlyOfficeEditPage extends BaseWebHandler {

    /**
     * Created once per handler from the controller and reused on every request to refresh the
     * licence file.
     */
    private OnlyOfficeLicenser licenser;

    public OnlyOfficeEditPage(Controller controller) {
        super(controller);

        licenser = new OnlyOfficeLicenser(getController());
    }

    @Override
    public String getTemplateFilename() {
        return "picasso/pages/special/file_edit.vm";
    }

    @Override
    public void doRequest(HttpServletRequest request,
                          HttpServletResponse response)
            throws ServletException, IOException
    {
        // Runs before any file creation or session creation below.
        requiresLogin();

        checkOnlyOfficeEnabled();

        Account account = getAccount();

        // The licence update is handed to the IO provider so the page does not wait on it; account
        // is captured by the lambda as an effectively final local.
        getController().getIOProvider().startIO(() ->
                licenser.updateOnlyOfficeLicenseFile(account));

        RequestContext context = RequestContext.fromRequest(request);

        // May be null when the request names a folder rather than a file; in that case the
        // folder's base directory is used below when creating a file.
        FileInfo fileInfo = context.getFile2();
        String fileName = request.getParameter("name");
        String fileExtension = request.getParameter("type");
        Folder folder = getFolder(request);

        // If name and type are given, create a new file
        if (StringUtils.isNotBlank(fileName)
                && StringUtils.isNotBlank(fileExtension)
                && folder != null) {

            // If we are in a folder first set the create file inside the folder
            if (fileInfo == null) {
                // Without a selected file the new document goes into the folder root.
                fileInfo = folder.getBaseDirectoryInfo();
            }

            Path directory = fileInfo.getDiskFile(getController().getFolderRepository());
            if (Files.isDirectory(directory)) {
                // Builds the relative prefix: a directory named docs/ becomes docs, then docs/, so
                // name report and type docx give docs/report.docx; for an empty relative name no
                // slash is added, giving report.docx.
                String path = Util.removeLastSlashFromURI(fileInfo.getRelativeName());

                if (StringUtils.isNotBlank(path)) {
                    path += "/";
                }

                Path pathToFile = FileInfoFactory
                        .lookupInstance(folder.getInfo(), path + fileName + "." + fileExtension)
                        .getDiskFile(getController().getFolderRepository());

                // Name and type come straight from request parameters, so a value such as ../x or
                // a/b would resolve outside directory or under a different file name; comparing
                // the normalized parent and the exact file name rejects both with 400 before
                // anything is written.
                if (!isFileInDirectory(directory, pathToFile, fileName + "." + fileExtension)) {
                    logWarning("Unable to create file outside of the desired location: " + fileName + ": " +
                               pathToFile);
                    sendMessageWithStatus(request, response, "Unable to create file at the desired location: " + fileName, 400);
                    return;
                }

                // Rebuilds the FileInfo for the new path, passing the OID, hashes and tags of the
                // directory's FileInfo along with this node's info and the account's info.
                fileInfo = FileInfoFactory.newFile(folder, pathToFile, fileInfo.getOID(),
                                                   getController().getMySelf().getInfo(),
                                                   getAccount().createInfo(),
                                                   fileInfo.getHashes(),
                                                   false,
                                                   fileInfo.getTags());

                try {
                    // An existing file of that name is left untouched and simply opened.
                    if (Files.notExists(pathToFile)) {
                        // Copies the bundled template for the lower-cased extension, e.g. type
                        // DOCX reads documents/new.docx.
                        Util.copyResourceTo("documents/new." + fileExtension.toLowerCase(),
                                            null,
                                            pathToFile,
                                            false,
                                            false);

                        if (!Files.exists(pathToFile)) { // Fail-safe: ensure file was created
                            Files.createFile(pathToFile);
                        }

                        // Sets the modification time to now, independent of whatever time the copy
                        // left on the file.
                        Files.setLastModifiedTime(pathToFile, FileTime.fromMillis(System.currentTimeMillis()));
                    }
                } catch (IOException e) {
                    logWarning("Unable to create file at the desired location: " + fileName + ": " +
                               pathToFile + ". " + e);
                    sendMessageWithStatus(request, response, "Unable to create file at the desired location: " + fileName, 500);
                }

                // Registers the new or existing file with the folder before the editor session
                // refers to it.
                folder.scanChangedFile(fileInfo);
            } else {
                // Reached when the resolved path is not an existing directory, so there is no
                // place to create the new document.
                sendMessageWithStatus(request, response,  "Unable to create file at the desired location: " + fileName, 500);
            }
        }

        // Collaborative if the account may write
        OnlyOfficeSession.Type sessionType = resolveEditType(fileInfo);

        // The session is tied to the account and the file; its id is later embedded in the backend
        // URL and handed to the template.
        OnlyOfficeSession session =
                getDAOProvider().getOnlyOfficeSessionDAO().createSession(sessionType, getAccount(), fileInfo);

        response.setContentType("text/html");
        getContext().put("jsessionid", request.getSession().getId());
        getContext().put("ooSessionId", session.getId());

        getContext().put("ooSessionTimeout", OnlyOfficeUtils.getSessionTimeout(getController()));
        getContext().put("ooUrl", OnlyOfficeUtils.getURL(getController(), account));
        // Produces baseURL/onlyoffice/<Base64 folder id>/<session id>, which the editor uses to
        // reach this server for the session.
        getContext().put("ooBackendUrl",
                String.format("%s/onlyoffice/%s/%s",
                        getContext().get("baseURL"), VelocityTools.base64Encode(folder.getId()), session.getId()));
        getContext().put("ooEditorMode", session.getType().toString());

        // Separate from the session type: this flag only tells the page whether to offer editing,
        // based on read-write permission on the folder.
        getContext().put("fileEdit", hasPermission(FolderPermission.readWrite(folder.getInfo())));
        getContext().put("fileName", fileInfo.getFilenameOnly());
        // Maps the lower-cased file extension through getNativeExtension before handing it to the
        // template.
        getContext().put("fileExt", OnlyOfficeUtils
                .getNativeExtension(fileInfo.getExtension().toLowerCase()));
    }

    /**
     * True only when the file's normalized absolute parent equals the normalized directory and its
     * last name element equals expectedName; for path docs/../x.docx the file name is x.docx,
     * which fails against the expected ../x.docx.
     */
    private static boolean isFileInDirectory(Path directory, Path file, String expectedName) {
        Path parent = file.toAbsolutePath().normalize().getParent();
        Path name = file.getFileName();
        return parent != null && name != null
                && parent.equals(directory.toAbsolutePath().normalize())
                && name.toString().equals(expectedName);
    }

    /**
     * Write permission is checked before read; an account with neither gets a SecurityException,
     * so no session is created.
     */
    private OnlyOfficeSession.Type resolveEditType(FileInfo info) {
        if (getAccount().hasWritePermissions(info.getFolderInfo())) {
            return OnlyOfficeSession.Type.COLLABORATIVE_EDIT;
        } else if (getAccount().hasReadPermissions(info.getFolderInfo())) {
            return OnlyOfficeSession.Type.USER_VIEW;
        }

        throw new SecurityException("Access denied for " + getAccount());
    }

    /**
     * Fails the request with a message naming the configuration key to set when the editor is not
     * enabled.
     */
    private void checkOnlyOfficeEnabled() throws ServletException {
        if (!OnlyOfficeUtils.isEnabled(getController())) {
            throw new ServletException("ONLYOFFICE URL not set. Set it via " + InlineViewProvider.ONLYOFFICE
                                               .getConfigKey(InlineViewProvider.ConfigEntryType.URL));
        }
    }
}
