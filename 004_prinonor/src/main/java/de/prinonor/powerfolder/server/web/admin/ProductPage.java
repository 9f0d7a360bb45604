/*
 * Admin-only product list. An optional delete of the product named by "oid" runs first, and only
 * then are all products loaded into the template context. As a result, the list shown after a
 * delete no longer contains the removed product.
 */
package de.prinonor.powerfolder.server.web.admin;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.server.web.base.BaseWebHandler;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The admin list of the shop's products (/admin/product); action "delete" removes the product named by "oid".
 */
public class ProductPage extends BaseWebHandler {

    public ProductPage(Controller controller) {
        super(controller);
    }

    @Override
    public String getTemplateFilename() {
        return "picasso/pages/intern/products.vm";
    }

    @Override
    public void doRequest(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        requiresPermission(AdminPermission.INSTANCE);
        String oid = request.getParameter("oid");
        // Both the "delete" action and an oid parameter are required; without either, the request
        // only shows the list.
        if ("delete".equals(request.getParameter("action")) && oid != null) {
            getDAOProvider().getProductStore().delete(oid);
            logInfo("Product " + oid + " deleted by " + getAccount().getUsername());
        }
        getContext().put("products", getDAOProvider().getProductStore().loadAll());
    }
}
