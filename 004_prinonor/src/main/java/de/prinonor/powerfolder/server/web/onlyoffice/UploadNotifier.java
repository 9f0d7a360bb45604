/*
 * Reads a folder's upload form settings from a JSON file in its system directory and mails the
 * form's listed addresses when a file arrives through one of its links. The form's page also uses
 * readUploadForm to render and check the form. notifyUpload walks from link ID to link, folder and
 * form, and stops quietly where any of them is missing or the address list is blank.
 */
package de.prinonor.powerfolder.server.web.onlyoffice;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.domain.FileLink;
import de.prinonor.powerfolder.server.cache.ServerServices;
import de.prinonor.powerfolder.server.core.MailSender;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tells the addresses of a folder's upload form ("mails" of its lp&lt;folder ID&gt;.json, written by
 * the form's page) that someone uploaded a file through one of the form's links.
 */
public class UploadNotifier extends PFComponent {

    public UploadNotifier(Controller controller) {
        super(controller);
    }

    /**
     * The upload form of the folder, or null where it has none.
     */
    static JSONObject readUploadForm(Folder folder) {
        // The file name is "lp", then the folder ID, then ".json", inside the folder's system
        // subdirectory.
        Path jsonFile = folder.getSystemSubDir().resolve("lp" + folder.getId() + ".json");
        if (Files.notExists(jsonFile)) {
            return null;
        }
        // An unreadable file or invalid JSON is treated like a missing form, so callers only test
        // for null.
        try {
            return new JSONObject(new String(Files.readAllBytes(jsonFile), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    public void notifyUpload(String linkId, String uploaderMail, String uploaderName, String fileName) {
        FileLink link = (FileLink) ServerServices.getInstance(getController()).getFileLinkDAO().findById(linkId);
        Folder folder = link != null ? getController().getFolderRepository().getFolder(link.getFolderInfo()) : null;
        JSONObject form = folder != null ? readUploadForm(folder) : null;
        String mails = form != null ? form.optString("mails", "") : "";
        if (StringUtils.isBlank(mails)) {
            logFine("No one to notify of the upload of " + fileName + " to link " + linkId);
            return;
        }
        // A heading that is present but blank still falls back to the folder name in the subject
        // on the next line.
        String heading = form.optString("heading", folder.getName());
        String subject = "Upload to " + (StringUtils.isNotBlank(heading) ? heading : folder.getName());
        String text = uploaderName + " (" + uploaderMail + ") uploaded " + fileName + " to "
            + (link.getRelativeName() != null ? link.getRelativeName() : folder.getName()) + ".";
        MailSender mailSender = MailSender.getInstance(getController());
        for (String to : mails.split("[,;\\s]+")) {
            if (MailSender.isValidEmail(to)) {
                mailSender.sendEmail(to, subject, text);
            }
        }
    }
}
