/*
 * Serves the folder upload form page in one of three modes chosen by request parameters, with
 * create checked before delete. create parses an optional expiry date, writes a JSON metadata file
 * named after the folder id into the folder's system subdirectory, and exposes the upload URL.
 * delete removes every file link the DAO finds for the folder, then the metadata file. Otherwise
 * only the folder name and id are exposed to the template. create and delete do nothing when no
 * folder is resolved.
 */
package de.prinonor.powerfolder.server.web.servlet;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.domain.FileLink;
import de.prinonor.powerfolder.server.folderstats.FileLinkDAO;
import de.prinonor.powerfolder.server.web.setup.TemplatePage;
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

/**
 * Create / delete file links for folder upload Form
 */
@Deprecated
public class FolderUploadFormPage extends TemplatePage {

    public FolderUploadFormPage(Controller controller) {
        super(controller);
    }

    @Override
    public String getTemplateFilename() {
        return "folder/prepare_folder_upload_form.vm";
    }

    @Override
    public void doRequest(HttpServletRequest request,
        HttpServletResponse response) throws ServletException, IOException {

        // Only the presence of the parameter matters, not its value, so a request carrying both
        // create and delete runs create.
        if (request.getParameterMap().containsKey("create")) {
            createUploadForm(request, response);
        } else if (request.getParameterMap().containsKey("delete")) {
            deleteUploadForm(request, response);
        } else {
            getContext().put("folderName", getFolder(request).getName());
            getContext().put("folderID", getFolder(request).getId());
        }
    }

    private void createUploadForm(HttpServletRequest request,
        HttpServletResponse response)
    {

        Folder folder = getFolder(request);

        if (folder != null) {

            String heading = request.getParameter("heading");
            String description = request.getParameter("description");
            String mails = request.getParameter("mails");

            String expireDate = request.getParameter("expireDate");
            Date tilDate = null;
            // A blank date means no expiry; an unparsable one sends an error and returns before
            // any file is written.
            if (StringUtils.isNotBlank(expireDate)) {
                try {
                    tilDate = Format.parseDateCanonical(expireDate);
                } catch (ParseException e) {
                    sendError(request, response,
                        t(request, "admin.unable_to_parse_till_date", e.getMessage()));
                    return;
                }
            }

            // Write details so we can read it later
            try {
                Path dir = folder.getSystemSubDir();
                // The file name is derived from the folder id, so a folder with id F1 gets
                // lpF1.json; deleteUploadForm resolves the same path.
                Path upload = dir.resolve("lp" + folder.getId() + ".json");

                // Write details
                String uploadURL = getURL("preparefilelink?folderID="
                    + folder.getId());
                JSONObject json = new JSONObject();
                json.put("folderID", folder.getId());
                json.put("heading", heading);
                json.put("description", description);
                json.put("url", uploadURL);
                // Expiry is stored as epoch milliseconds, or as an empty string when no date was
                // given.
                json.put("expiration_date", tilDate != null ? tilDate.getTime() : "");
                json.put("mails", mails);

                // Save it in PowerFolder folder
                String content = json.toString();
                // Files.write with no options creates the file or truncates an existing one, so a
                // second create replaces the earlier details.
                Files.write(upload, content.getBytes(StandardCharsets.UTF_8));
                getContext().put("uploadURL", uploadURL);

            } catch (IOException | JSONException e) {
                // Write failures are only logged; uploadURL is then not put and no error response
                // is sent.
                logWarning(
                    "Failed to write JSON file for folder upload form. Folder: "
                        + folder.getName() + '/' + folder.getId() + ". " + e,
                    e);
            }
        }
    }

    private void deleteUploadForm(HttpServletRequest request,
        HttpServletResponse response)
    {

        Folder folder = getFolder(request);

        if (folder != null) {
            Path dir = folder.getSystemSubDir();
            Path upload = dir.resolve("lp" + folder.getId() + ".json");


            FileLinkDAO fileLinkDAO = getDAOProvider().getFileLinkDAO();

            // Every file link found for the folder is deleted, whatever it was created for, before
            // the metadata file is removed.
            Collection<FileLink> allUploadLinks = fileLinkDAO.findByFolderInfo(folder.getInfo());
            for (FileLink fileLink : allUploadLinks) {
                fileLinkDAO.delete(fileLink);
            }
            logInfo("Successfully deleted " + allUploadLinks.size() + " upload form file links.");

            try {
                // deleteIfExists does not fail when the file is absent, so success is reported
                // even if no form was ever created. An IOException is only logged and sends no
                // response.
                Files.deleteIfExists(upload);
                sendSuccess(request, response, t(request, "folder.upload_form_delete"));
            } catch (IOException e) {
                logWarning(
                    "Failed to delete upload form meta data file " + upload, e);
            }
        }
    }
}
