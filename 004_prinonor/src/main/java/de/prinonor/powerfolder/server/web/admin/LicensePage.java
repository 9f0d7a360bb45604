/*
 * Shows an admin the server's licence. The key, whether it is valid and whether it is enterprise
 * are read from the licence manager factory of this controller. They go into the template context
 * as licenseKey, licenseValid and licenseEnterprise.
 */
package de.prinonor.powerfolder.server.web.admin;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.server.web.base.BaseWebHandler;
import de.prinonor.powerfolder.pro.loader.LicenseManagerFactory;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The admin page of the server's licence (/admin/license): its key and whether it is valid.
 */
public class LicensePage extends BaseWebHandler {

    public LicensePage(Controller controller) {
        super(controller);
    }

    @Override
    public String getTemplateFilename() {
        return "picasso/pages/intern/license.vm";
    }

    @Override
    public void doRequest(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        // The key itself is put into the page, so the admin permission check comes before the
        // factory is read.
        requiresPermission(AdminPermission.INSTANCE);
        LicenseManagerFactory licenses = LicenseManagerFactory.getInstance(getController());
        getContext().put("licenseKey", licenses.getLicenseKey());
        getContext().put("licenseValid", licenses.isValid());
        getContext().put("licenseEnterprise", licenses.isEnterprise());
    }
}
