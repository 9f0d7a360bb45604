/*
 * Fills the template context for the pricing page and picks a public or an internal template
 * depending on whether an account is signed in. Each request first adds the optional contact URL
 * and the outcome of any checkout session named by the "session_id" parameter; anonymous visitors
 * stop there. For a signed-in member of an organization, the organization admins are scanned. The
 * first admin allowed to create organizations becomes the reseller, whose account contact details
 * are replaced by the payment customer record wherever that record has non-blank values.
 */
package de.prinonor.powerfolder.server.web.base;

import com.stripe.model.Address;
import com.stripe.model.Customer;
import com.stripe.model.checkout.Session;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.security.OrganizationCreatePermission;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;
import java.util.Collection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Renders the pricing chart.
 *
 */
public class PricingPage extends BaseWebHandler {
    public PricingPage(Controller controller) {
        super(controller);
    }

    @Override
    public String getTemplateFilename() {
        // Signed-out visitors get the public variant, and the same getAccount() check in doRequest
        // decides whether reseller and terms data are added.
        if (getAccount() == null) {
            return "picasso/pages/extern/pricing.vm";
        }
        return "picasso/pages/intern/pricing.vm";
    }

    @Override
    public void doRequest(final HttpServletRequest request, final HttpServletResponse response)
        throws IOException {

        if (ConfigurationEntry.PROVIDER_CONTACT_URL.hasNonBlankValue(getController())) {
            getContext().put("provider_url_contact", ConfigurationEntry.PROVIDER_CONTACT_URL.getValue(getController()));
        }

        // Runs before the login check, so a return from checkout is reported to anonymous visitors
        // as well.
        applyCheckoutSession(request);

        Account account = getAccount();
        if (account == null) {
            return;
        }

        // Check for org membership
        boolean handledByReseller = false;
        // handledByReseller stays false unless an admin with the create permission is found, and
        // it is put into the context for every signed-in account.
        if (account.isMemberOfOrganization()) {

            // Check for owning org
            Organization organization =
                    getDAOProvider().getOrganizationDAO().findByOID(
                            account.getOrganizationOID());

            if (organization != null) {

                // Get org admins
                Collection<Account> accounts =
                        getDAOProvider().getAccountDAO()
                                .findOrganizationAdmins(organization);

                // See if any can create orgs
                for (Account orgAdminAccount : accounts) {
                    // Only the first matching admin is used, because the break at the end of this
                    // block leaves the loop and later admins never overwrite the context values.
                    if (orgAdminAccount.hasPermission(OrganizationCreatePermission.INSTANCE)) {

                        handledByReseller = true;
                        
                        String resellerName = orgAdminAccount.getDisplayName();
                        String resellerEmail = orgAdminAccount.getEmail();
                        String resellerPhone = orgAdminAccount.getTelephone();
                        String resellerAddress = null;

                        // Overwrite reseller data if available on Stripe
                        Customer customer = getDAOProvider().getStripeCustomerService()
                                .findCustomer(orgAdminAccount);
                        // Each customer field replaces the account value only when it is
                        // non-blank, so a partial customer record keeps the remaining values from
                        // the account.
                        if (customer != null) {
                            if (StringUtils.isNotBlank(customer.getName())) {
                                resellerName = customer.getName();
                            }
                            if (StringUtils.isNotBlank(customer.getEmail())) {
                                resellerEmail = customer.getEmail();
                            }
                            if (StringUtils.isNotBlank(customer.getPhone())) {
                                resellerPhone = customer.getPhone();
                            }
                            Address address = customer.getAddress();
                            if ( address != null ) {
                                // Joins the parts with ", " and keeps postal code and city
                                // together as one part; line1 "Main St 1", no line2, postal code
                                // "12345", city "Town" and country "DE" give "Main St 1, 12345
                                // Town, DE".
                                StringBuilder builder = new StringBuilder();
                                if (StringUtils.isNotBlank(address.getLine1())) {
                                    builder.append(address.getLine1());
                                }
                                if (StringUtils.isNotBlank(address.getLine2())) {
                                    builder.append(", ").append(address.getLine2());
                                }
                                if (StringUtils.isNotBlank(address.getPostalCode()) ||
                                    StringUtils.isNotBlank(address.getCity())) {
                                    builder.append(", ");

                                    if (StringUtils.isNotBlank(address.getPostalCode())) {
                                        builder.append(address.getPostalCode()).append(" ");
                                    }
                                    if (StringUtils.isNotBlank(address.getCity())) {
                                        builder.append(address.getCity());
                                    }
                                }
                                if (StringUtils.isNotBlank(address.getCountry())) {
                                    builder.append(", ").append(address.getCountry());
                                }
                                resellerAddress = builder.toString();
                            }
                        }

                        getContext().put("resellerName",
                                resellerName);
                        getContext().put("resellerEmail", resellerEmail);
                        getContext().put("resellerPhone", resellerPhone);
                        // The address key is set only when some text was built, so the template
                        // can test for its absence; an address whose parts are all blank yields an
                        // empty string and is left out.
                        if (StringUtils.isNotBlank(resellerAddress)) {
                            getContext().put("resellerAddress", resellerAddress);
                        }
                        break;
                    }
                }
            }
        }
        getContext().put("handledByReseller", handledByReseller);

        // Terms of service count as enabled when a server terms version is configured with a
        // non-blank value.
        boolean tosEnabled = ConfigurationServerEntry.SERVER_TOS_VERSION.hasNonBlankValue(getController());
        getContext().put("tosEnabled", tosEnabled);
    }

    /**
     * Looks up the checkout session through the payment library's retrieve call and sets
     * purchaseSuccess, adding value, currency and transaction id when the session is paid. Without
     * a session_id parameter nothing is added, so purchaseSuccess is then absent rather than
     * false.
     */
    private void applyCheckoutSession(HttpServletRequest request) {
        String sessionId = request.getParameter("session_id");
        if (sessionId == null || sessionId.isEmpty()) return;

        try {
            Session session = Session.retrieve(sessionId);
            if ("paid".equals(session.getPaymentStatus())) {
                getContext().put("purchaseSuccess", true);
                // Gets us the amout paid by the customer, in cents.
                getContext().put("purchaseValue", session.getAmountTotal() / 100.0);
                getContext().put("purchaseCurrency", session.getCurrency().toUpperCase());
                getContext().put("transactionId", session.getId());
            } else {
                getContext().put("purchaseSuccess", false);
            }
        } catch (Exception e) {
            logWarning("Error retrieving Stripe Checkout session: " + e.getMessage());
            getContext().put("purchaseSuccess", false);
        }
    }
}
