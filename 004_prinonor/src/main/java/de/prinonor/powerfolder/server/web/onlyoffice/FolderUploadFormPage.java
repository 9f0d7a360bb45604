/*
 * Manages a folder's upload form. With a "create" parameter it writes a JSON metadata file named
 * from the folder id into the folder's system subdirectory and gives the template the upload URL.
 * With "delete" it removes every file link of the folder and that file. Otherwise it only puts the
 * folder's name and id into the context for the preparation template. The create and delete paths
 * both build the same "lp<id>.json" path, so they must stay in step.
 */
package de.prinonor.powerfolder.server.web.onlyoffice;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.domain.FileLink;
import de.prinonor.powerfolder.server.cache.FileLinkDAO;
import de.prinonor.powerfolder.server.web.base.BaseWebHandler;
import de.prinonor.powerfolder.util.Format;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.util.Collection;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public class FolderUploadFormPage extends BaseWebHandler {

    public FolderUploadFormPage(Controller controller) {
        super(controller);
    }

    @Override
    public String getTemplateFilename() {
        return "folder/prepare_folder_upload_form.vm";
    }

    @Override
    public void doRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // "create" is checked first, so a request carrying both parameters creates.
        if (request.getParameterMap().containsKey("create")){
            createUploadForm(request, response);
        } else if (request.getParameterMap().containsKey("delete")) {
            deleteUploadForm(request, response);
        } else {
            getContext().put("folderName", getFolder(request).getName());
            getContext().put("folderID", getFolder(request).getId());
        }


    }

    private void createUploadForm(HttpServletRequest request, HttpServletResponse response){
        Folder folder = getFolder(request);
        if (folder == null){
            return;
        }
        String heading = request.getParameter("heading");
        String description = request.getParameter("description");
        String mails = request.getParameter("mails");
        // The expiry date is optional; a blank value leaves it null, and null is written as an
        // empty string.
        String expirationString = request.getParameter("expireDate");

        try {
            Date expirationDate = null;
            try {
                if (StringUtils.isNotBlank(expirationString)) {
                    expirationDate = Format.parseDateCanonical(expirationString);
                }
            } catch (ParseException e) {
                // A date that will not parse sends an error and returns before any file is
                // written.
                sendError(request, response,  t(request, "admin.unable_to_parse_till_date",
                        e.getMessage()));
                return;
            }
            Path jsonFile = folder.getSystemSubDir().resolve("lp"+folder.getId()+".json");
            String url = getURL("preparefilelink?folderID="+folder.getId());
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("folderID", folder.getId());
            jsonObject.put("heading", heading);
            jsonObject.put("description", description);
            jsonObject.put("url", url);
            jsonObject.put("expiration_date", expirationDate != null ? expirationDate.getTime() : "");
            jsonObject.put("mails", mails);

            // Files.write with no options creates the file or truncates an existing one, so a new
            // form replaces the previous metadata.
            Files.write(jsonFile, jsonObject.toString().getBytes(StandardCharsets.UTF_8));
            // The upload URL reaches the template only after the file was written.
            getContext().put("uploadURL", url);
        } catch (IOException | JSONException e) {
            // IO and JSON failures are only logged; no error response is sent.
            logWarning("Failed to write JSON file for folder upload form. Folder: " + folder.getName() + "/" + folder.getId() + ". " + e, e);
        }
    }

    private void deleteUploadForm(HttpServletRequest request, HttpServletResponse response){
        Folder folder = getFolder(request);
        if (folder == null){
            return;
        }
        Path jsonFile = folder.getSystemSubDir().resolve("lp"+folder.getId()+".json");

        FileLinkDAO fileLinkDAO = getDAOProvider().getFileLinkDAO();
        // All file links found for the folder are deleted and their count is logged.
        Collection<FileLink> fileLinks = fileLinkDAO.findAllByFolder(folder.getInfo());
        for (FileLink fileLink : fileLinks) {
            fileLinkDAO.delete(fileLink);
        }
        logInfo("Successfully deleted " + fileLinks.size() + " upload form file links.");
        try {
            // deleteIfExists also succeeds when no metadata file exists. The links above are
            // already deleted whether or not this step fails, and success is reported only when it
            // does not throw.
            Files.deleteIfExists(jsonFile);
            sendSuccess(request, response, t(request, "folder.upload_form_delete"));
        } catch (IOException e) {
            logWarning("Failed to delete upload form meta data file " + jsonFile, e);
        }
    }
}
