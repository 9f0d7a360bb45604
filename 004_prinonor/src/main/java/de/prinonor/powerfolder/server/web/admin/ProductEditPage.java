/*
 * Loads the product named by "oid", or a blank new one when there is no oid. It then either hands
 * the product to the edit template or, on action "save", copies the form fields onto it, stores it
 * and redirects to the product list. Numeric fields go through the three parsing helpers, which
 * turn blank input into 0 or null. A malformed number raises NumberFormatException, which
 * doRequest turns into a 400 before anything is stored.
 */
package de.prinonor.powerfolder.server.web.admin;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.domain.Product;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.server.web.base.BaseWebHandler;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;
import java.math.BigDecimal;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The admin form of a product (/admin/product.edit?oid=...; without "oid" a new one). Action
 * "save" stores the form's values and goes back to the product list; a value that is no number
 * where one is due is answered 400.
 */
public class ProductEditPage extends BaseWebHandler {

    public ProductEditPage(Controller controller) {
        super(controller);
    }

    @Override
    public String getTemplateFilename() {
        return "picasso/pages/intern/product_edit.vm";
    }

    @Override
    public void doRequest(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        requiresPermission(AdminPermission.INSTANCE);
        String oid = request.getParameter("oid");
        Product product = StringUtils.isNotBlank(oid) ? getDAOProvider().getProductStore().findByOid(oid) : null;
        // A non-blank oid that matches no stored product is answered 404 instead of quietly
        // creating a new product.
        if (StringUtils.isNotBlank(oid) && product == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "Product not found");
            return;
        }
        if (product == null) {
            product = new Product();
        }
        if ("save".equals(request.getParameter("action"))) {
            try {
                product.setArticleNo(request.getParameter("articleNo"));
                product.setName(request.getParameter("name"));
                product.setDescription(request.getParameter("description"));
                // A browser sends a checkbox's parameter only when it is ticked, so the
                // parameter's presence alone means visible.
                product.setVisible(request.getParameter("visible") != null);
                product.setOrderIndex(intParam(request, "orderIndex"));
                product.setProLicenses(intParam(request, "proLicenses"));
                product.setOSSize(longParam(request, "osSize"));
                product.setPrice1M(decimalParam(request, "price1M"));
                product.setPrice12M(decimalParam(request, "price12M"));
                product.setCurrencyCode(request.getParameter("currencyCode"));
            } catch (NumberFormatException e) {
                // Any failing parse call ends up here, before save, so a value like "3x" for
                // orderIndex never reaches the product store.
                sendError(request, response, "Not a number: " + e.getMessage(), HttpServletResponse.SC_BAD_REQUEST);
                return;
            }
            getDAOProvider().getProductStore().save(product);
            logInfo("Product " + product.getOID() + " saved by " + getAccount().getUsername());
            // Redirecting after the save means that reloading the resulting page repeats a GET of
            // the list, not the form submission.
            response.sendRedirect(getURL("/admin/product"));
            return;
        }
        getContext().put("product", product);
    }

    private static int intParam(HttpServletRequest request, String name) {
        String value = request.getParameter(name);
        // A blank or missing value yields 0, and surrounding spaces are trimmed, so " 12 " parses
        // to 12.
        return StringUtils.isBlank(value) ? 0 : Integer.parseInt(value.trim());
    }

    private static long longParam(HttpServletRequest request, String name) {
        String value = request.getParameter(name);
        return StringUtils.isBlank(value) ? 0 : Long.parseLong(value.trim());
    }

    private static BigDecimal decimalParam(HttpServletRequest request, String name) {
        String value = request.getParameter(name);
        // Unlike the integer helpers, a blank value gives null here, so the price is left unset
        // instead of becoming zero.
        return StringUtils.isBlank(value) ? null : new BigDecimal(value.trim());
    }
}
