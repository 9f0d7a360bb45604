/*
 * Renders the layout page with an organization's colors and wallpaper when the request can be tied
 * to a branded organization, and otherwise defers to the superclass. The organization OID is taken
 * from one of three places: the folderID query parameter of a Referer that contains
 * "preparefilelink", the folder id in the request context, or the logged-in account's own
 * organization. Only organizations whose hasBranding is true are used. getLastModified and doPost
 * each run this lookup again for their own call.
 */
package de.prinonor.powerfolder.server.web.base;

import de.prinonor.powerfolder.server.web.setup.RequestContext;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.server.web.security.CspFilter;
import de.prinonor.powerfolder.server.web.auth.XssEscapeHandler;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.jetbrains.annotations.Nullable;

/**
 * Renders the web layout with the branding (colors and wallpaper) of the
 * organization that the request belongs to.
 */
public class BrandedWallpaperPage extends WebPageHandler {

    private static final String LAYOUT_TEMPLATE =
        "web-resources/templates/picasso/layout/web.vm";

    /**
     * Matched as a substring anywhere in the Referer, so it can appear in the path or in the
     * query.
     */
    private static final String PREPARE_FILE_LINK_MARKER = "preparefilelink";
    public static final String REFERER_HEADER = "Referer";
    public static final String FOLDER_ID_PARAM = "folderID";

    public BrandedWallpaperPage(Controller controller, Folder model,
                                String name, boolean showErrors) {
        super(controller, model, name, showErrors);
    }

    /**
     * Branded requests report 0 in place of the superclass timestamp; unbranded ones keep the
     * superclass value.
     */
    @Override
    protected long getLastModified(HttpServletRequest request) {
        Organization organization = resolveOrganization(request);
        if (organization == null) {
            return super.getLastModified(request);
        }
        return 0;
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        Organization organization = resolveOrganization(request);
        if (organization == null) {
            super.doPost(request, response);
            return;
        }

        // Use the first wallpaper file that exists
        String wallpaper = "branding/wallpaper.png";
        // Candidates are checked in order png, jpg, jpeg under the handler's base directory inside
        // the folder's local base. For example, if only wallpaper.jpg exists, the png check fails,
        // the jpg check passes and the jpeg check is skipped. The last default,
        // images/wallpaper.jpeg, is used without an existence check.
        Path base = folder.getLocalBase();
        Path dir = base.resolve(baseDirectory);
        if (Files.notExists(dir.resolve(wallpaper))) {
            wallpaper = "branding/wallpaper.jpg";
        }
        if (Files.notExists(dir.resolve(wallpaper))) {
            wallpaper = "branding/wallpaper.jpeg";
        }
        if (Files.notExists(dir.resolve(wallpaper))) {
            wallpaper = "images/wallpaper.jpeg";
        }

        VelocityContext context = new VelocityContext();
        CspFilter.attachNonce(context, request);
        context.put("oid", organization.getOID());
        context.put("color1", organization.getColor1());
        context.put("color2", organization.getColor2());
        context.put("color3", organization.getColor3());
        context.put("wallpaper", wallpaper);
        // Added to the context before the merge, so the template can use it while rendering.
        XssEscapeHandler.attachTo(getController(), context);
        Velocity.mergeTemplate(LAYOUT_TEMPLATE, "UTF-8", context,
                response.getWriter());
        // Closing the writer finishes the response body right after rendering.
        response.getWriter().close();
    }

    private Organization resolveOrganization(HttpServletRequest request) {
        String organizationOID = null;

        String referer = request.getHeader(REFERER_HEADER);

        if (referer != null && referer.contains(PREPARE_FILE_LINK_MARKER)) {
            // The query string of the Referer is split into name/value pairs and collected into a
            // map, and folderID is read from it; if that parameter is absent, null is passed on.
            try {
                List<NameValuePair> params =
                        URLEncodedUtils.parse(
                                new URI(request.getHeader(REFERER_HEADER)),
                                StandardCharsets.UTF_8);
                String folderId = params.stream().collect(Collectors
                                .toMap(NameValuePair::getName, NameValuePair::getValue))
                        .get(FOLDER_ID_PARAM);
                organizationOID = resolveOrganizationOidForFolder(folderId);
            } catch (URISyntaxException e) {
                // A malformed Referer leaves the OID null, so findBrandedOrganization falls back
                // to the account's organization.
                logFine("Failed to parse upload form Url ");
            }
        } else {
            String folderId = RequestContext.fromRequest(request).getFolderId();
            // A blank context folder id is ignored rather than looked up.
            if (StringUtils.isNotBlank(folderId)) {
                organizationOID = resolveOrganizationOidForFolder(folderId);
            }
        }

        // resolve branded org
        return findBrandedOrganization(organizationOID);
    }

    @Nullable
    private Organization findBrandedOrganization(String organizationOID) {
        if (StringUtils.isBlank(organizationOID)) {
            Account account = getAccount();
            if (account != null && account.isValid() && account.isMemberOfOrganization()) {
                organizationOID = account.getOrganizationOID();
            }
        }

        if (StringUtils.isNotBlank(organizationOID)) {
            Organization organization = getDAOProvider().getSessionCache().findById(organizationOID);
            if (organization != null && organization.hasBranding()) {
                return organization;
            }
        }
        return null;
    }

    /**
     * Resolves the folder by id, finds the folder's owner account, and returns that owner's
     * organization OID, or null when no owner is found.
     */
    private String resolveOrganizationOidForFolder(String folderId) {
        FolderInfo folder = getDAOProvider().getFolderInfoDAO()
                .findById(folderId);
        Account account = getDAOProvider().getAccountCache()
                .findOwnerOfFolder(folder);
        return account != null ? account.getOrganizationOID() : null;
    }
}
