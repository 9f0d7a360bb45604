/*
 * Renders a folder's public upload form and, on a POST with a name, creates an upload link and
 * redirects the visitor to it. The form settings come from UploadNotifier.readUploadForm, and a
 * missing or expired form ends the request with 404 or 410. A GET, or a POST with a blank name,
 * only fills the template with the folder ID, heading and description. Where a valid e-mail
 * address is given, the link's URL is also mailed before the redirect.
 */
package de.prinonor.powerfolder.server.web.onlyoffice;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.domain.FileLink;
import de.prinonor.powerfolder.server.core.EmailTemplate;
import de.prinonor.powerfolder.server.core.MailSender;
import de.prinonor.powerfolder.server.web.base.BaseWebHandler;
import de.prinonor.powerfolder.server.web.base.WebUrls;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.VelocityContext;
import org.json.JSONObject;

/**
 * The public page of a folder's upload form (/preparefilelink?folderID=...), as the folder's admin
 * set it up (heading, description, expiry). A visitor gives a name (and an e-mail address): the
 * folder gets a directory of that name with an upload link to it, the visitor is sent to the link
 * and, where an address is given, gets it by mail.
 */
public class PrepareFileLinkServlet extends BaseWebHandler {

    public PrepareFileLinkServlet(Controller controller) {
        super(controller);
    }

    @Override
    public String getTemplateFilename() {
        return "picasso/pages/extern/preparefilelink.vm";
    }

    @Override
    public void doRequest(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        Folder folder = getFolderByID(request.getParameter("folderID"));
        // An unknown folder ID and a folder without a readable form file are both answered 404.
        JSONObject form = folder != null ? UploadNotifier.readUploadForm(folder) : null;
        if (form == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "Upload form not found");
            return;
        }
        // An expiration_date of 0 or absent means no expiry. A positive value is milliseconds
        // since the epoch compared with the current time, so a form whose date has passed gets
        // 410.
        long expiration = form.optLong("expiration_date", 0);
        if (expiration > 0 && expiration < System.currentTimeMillis()) {
            response.sendError(HttpServletResponse.SC_GONE, "Upload form expired");
            return;
        }
        getContext().put("folderID", folder.getId());
        getContext().put("heading", form.optString("heading", ""));
        getContext().put("description", form.optString("description", ""));

        String name = request.getParameter("name");
        // Only a POST with a non-blank name creates a link; otherwise the template renders the
        // empty form.
        if (!"POST".equals(request.getMethod()) || StringUtils.isBlank(name)) {
            return;
        }
        // The form's expiry carries over to the link: expiration 0 gives a null date, and a
        // positive value gives a Date of the same instant.
        String linkId = getFolderService(folder.getInfo()).prepareFileLink(folder.getInfo(), name,
            request.getParameter("message"), null, expiration > 0 ? new Date(expiration) : null);
        // A null ID and an ID the DAO cannot find both count as failure and get a 500.
        FileLink link = linkId != null ? (FileLink) getDAOProvider().getFileLinkDAO().findById(linkId) : null;
        if (link == null) {
            sendError(request, response, "Unable to create the upload link",
                HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return;
        }
        String url = WebUrls.resolveUrl(getController(), link.getLinkURI());
        String email = request.getParameter("email");
        if (StringUtils.isNotBlank(email) && MailSender.isValidEmail(email.trim())) {
            VelocityContext context = new VelocityContext();
            skinManager.addBaseVariables(context, null);
            context.put("name", name);
            context.put("heading", form.optString("heading", ""));
            context.put("description", form.optString("description", ""));
            context.put("url", url);
            String body = EmailTemplate.PREPARE_FILE_LINK.render(getController(), context, null);
            // The mail subject is the form's heading, or the folder's name where the heading is
            // blank.
            MailSender.getInstance(getController()).sendEmail(email.trim(),
                StringUtils.isNotBlank(form.optString("heading", "")) ? form.optString("heading", "") : folder.getName(),
                body);
        }
        response.sendRedirect(url);
    }
}
