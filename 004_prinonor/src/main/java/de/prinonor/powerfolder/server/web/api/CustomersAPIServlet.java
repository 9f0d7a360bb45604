/*
 * Serves HTTP API actions that tie local accounts to Stripe customer records through a customer
 * gateway: showing and storing a customer's contact and tax data, opening the Stripe billing
 * portal, and reporting reseller accounts and customers that lack a counterpart. Each public
 * action has a boolean companion named with an "Allowed" suffix, which checks that the gateway is
 * configured and that the caller has the rights, and writes its own error response before
 * returning false. Customer parameters are built from request fields, with fallbacks to the
 * account's own values. Every customer created or relinked carries accountOID, organizationOID and
 * DebitorNr metadata, which the consistency check later reads back to match customers to accounts.
 */
package de.prinonor.powerfolder.server.web.api;

import com.stripe.exception.StripeException;
import com.stripe.model.Customer;
import com.stripe.model.CustomerCollection;
import com.stripe.model.billingportal.Session;
import com.stripe.param.billingportal.SessionCreateParams;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.clientserver.AccountFilterModel;
import de.prinonor.powerfolder.clientserver.OrganizationFilterModel;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.security.OrganizationAdminPermission;
import de.prinonor.powerfolder.security.OrganizationCreatePermission;
import de.prinonor.powerfolder.server.crm.CustomerGateway;
import de.prinonor.powerfolder.server.core.DebitorNumberUtils;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.json.StripeCustomerJSONConverter;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * API for customers. Links to Stripe API.
 */
public class CustomersAPIServlet extends AbstractAPIServlet {
    /**
     * Gateway to the customer store, taken once at construction. It can be null when none is
     * configured, which stripeEnabled reports as a failed precondition, so the guards check it
     * before an action uses it.
     */
    private final CustomerGateway customerDAO;

    public CustomersAPIServlet(Controller controller) {
        super(controller);
        customerDAO = getDAOProvider().getCustomerGateway();
    }

    /**
     * GET and POST go to the same action dispatch, so each action answers either method.
     */
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        callActionMethod(req, resp);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        callActionMethod(req, resp);
    }

    /**
     * Allows the portal redirect for any logged-in caller when the gateway exists. Unlike
     * storeCustomerAllowed, a missing login returns false here without writing a response.
     */
    public boolean redirectToPortalSessionAllowed(HttpServletRequest req,
                                                  HttpServletResponse resp) throws IOException {
        return stripeEnabled(req ,resp) && getAccount() != null;
    }

    /**
     * Makes sure the logged-in account has a customer, either creating one from the request fields
     * or patching the link data of an existing one. It then asks Stripe for a billing-portal
     * session and redirects the browser to it, with the URL from getURL(null) as the return link.
     */
    public void redirectToPortalSession(HttpServletRequest req,
                                        HttpServletResponse resp) throws IOException {
        Account account = getAccount();

        Customer customer = customerDAO.findCustomer(account);
        if (customer == null) {
            Map<String, Object> params = buildStripeCustomerParamsFrom(req, account);
            // A null from createCustomer counts as failure: the response is written and no session
            // is opened.
            customer = customerDAO.createCustomer(params, account);
            if (customer == null) {
                sendMessageWithStatus(req, resp, t(req, "api.data_create_failed"),
                        StatusCode.FAILED_DEPENDENCY);
                return;
            }
        } else {
            // An existing customer is only patched when its email or its accountOID metadata is
            // blank.
            updateCustomerIfRequired(account, customer);
        }

        // Try to use account language to form the
        // portal with the customers local
        SessionCreateParams.Locale locale = SessionCreateParams.Locale.AUTO;
        if (StringUtils.isNotBlank(account.getLanguage())) {
            try {
                // Hyphens become underscores and letters are upper-cased to match the enum
                // constant names, so "pt-BR" becomes "PT_BR". A name with no matching constant
                // makes valueOf throw IllegalArgumentException, which is caught so the locale
                // stays AUTO.
                locale = SessionCreateParams.Locale.valueOf(account.getLanguage().replace("-", "_").toUpperCase());
            } catch (RuntimeException e) {
                // Unknown language. Use default
            }
        }

        com.stripe.param.billingportal.SessionCreateParams params =
                com.stripe.param.billingportal.SessionCreateParams.builder()
                        .setCustomer(customer.getId())
                        .setLocale(locale)
                        .setReturnUrl(getURL(null))
                        .build();
        // A Stripe failure is logged with the account and answered as a server error that carries
        // the library's message. No redirect is sent in that case.
        try {
            Session session = Session.create(params);
            resp.sendRedirect(session.getUrl());
        } catch (StripeException e) {
            logWarning(account + ": redirectToPortalSession failed: " + e.getMessage(), e);
            sendMessageWithStatus(req, resp, "Failed. Please contact the support if the problem persists. " + e.getMessage(),
                    StatusCode.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * The consistency check is limited to server admins and needs the gateway.
     */
    public boolean checkMissingAllowed(HttpServletRequest req,
                                       HttpServletResponse resp) throws IOException {
        return stripeEnabled(req, resp) && hasServerAdminPermission();
    }

    /**
     * Runs both directions of the check and answers with their sum. For example, 2 customers
     * without an account plus 1 reseller without a customer gives 3 and status EXPECTATION_FAILED,
     * while 0 and 0 give OK. The message text is the same in both branches; only the status
     * differs.
     */
    public void checkMissing(HttpServletRequest req,
                             HttpServletResponse resp) throws IOException {
        int countMissingAccount = countMissingAccount();
        int countMissingCustomer = countMissingCustomer();
        if (countMissingAccount + countMissingCustomer > 0) {
            logWarning(countMissingAccount + " missing reseller accounts. " + countMissingCustomer + " missing customers");
            sendMessageWithStatus(req, resp, countMissingAccount + " missing reseller accounts. "
                    + countMissingCustomer + " missing customers", StatusCode.EXPECTATION_FAILED);
        } else {
            sendMessageWithStatus(req, resp, countMissingAccount
                    + " missing reseller accounts. " + countMissingCustomer + " missing customers", StatusCode.OK);

        }
    }

    /**
     * Checks all customers if there are also matching accounts for it.
     *
     * @return The number of customers without matching account, or -1 if the customers could not be listed
     */
    private int countMissingAccount() {
        // All pages are collected first: autoPagingIterable fetches further pages from Stripe as
        // the iteration goes on.
        Collection<Customer> customers = new HashSet<>();
        CustomerCollection customerCollection = getDAOProvider().getCustomerGateway().listAll();

        // A null listing means the gateway could not list customers, so -1 is returned instead of
        // a count.
        if (customerCollection == null) {
            return -1;
        }

        for (Customer customer : customerCollection.autoPagingIterable()) {
            customers.add(customer);
        }

        Collection<Customer> missingCustomers = new HashSet<>();
        Collection<Account> matchedAccounts = new HashSet<>();

        // Each customer is tried against accounts in a fixed order, and the first hit wins. The
        // order is: the accountOID metadata, then an email that belongs to a reseller, then the
        // DebitorNr metadata via organizations, then an email that belongs to any account. Only
        // customers that fail all four steps are counted as missing.
        for (Customer customer : customers) {
            String email = customer.getEmail();
            String accountOIDValue = customer.getMetadata().get("accountOID");
            if (StringUtils.isNotBlank(accountOIDValue)) {
                // An accountOID match is accepted even for an account without reseller permission;
                // that case is only logged.
                Account account = getDAOProvider().getAccountDAO().findByOID(accountOIDValue);
                if (account != null) {
                    if (!account.hasPermission(OrganizationCreatePermission.INSTANCE)) {
                        logWarning(account + ": Is not reseller account. Found for customer: " + customer);
                    }
                    matchedAccounts.add(account);
                    continue;
                }
            }
            if (StringUtils.isNotBlank(email)) {
                Account account = getDAOProvider().getAccountDAO().findByEmail(email);
                // At this step a non-reseller account with the same email does not match, but it
                // can still match at the last step.
                if (account != null && account.hasPermission(OrganizationCreatePermission.INSTANCE)) {
                    matchedAccounts.add(account);
                    continue;
                }
            }
            String debitorNr = customer.getMetadata().get("DebitorNr");
            if (StringUtils.isNotBlank(debitorNr)) {
                boolean found = false;
                OrganizationFilterModel model = new OrganizationFilterModel();
                // Organizations are looked up by using the DebitorNr as a name filter; how names
                // are compared is up to the organization DAO.
                model.setName(debitorNr);
                for (Organization organization : getDAOProvider().getOrganizationDAO()
                        .findFiltered(model)) {
                    // Only organizations with unlimited users are considered.
                    if (!organization.isUnlimitedUsers()) {
                        continue;
                    }
                    AccountFilterModel model1 = new AccountFilterModel();
                    model1.setMemberOfOrganizationOID(organization.getOID());
                    // Candidates are members of this organization who hold the organization-create
                    // permission.
                    model1.setFilterByPermission(new String[]{OrganizationCreatePermission.INSTANCE.toString()});
                    Collection<Account> accounts = getDAOProvider().getAccountDAO().findByFilter(model1);
                    // With exactly one candidate, that account is taken. With several, the
                    // preference is: every candidate who is admin of this organization, else every
                    // candidate whose email equals the customer's ignoring case, else the first
                    // candidate the collection yields. Since found is shared across all
                    // organizations of this DebitorNr, once one of them matched, later
                    // organizations with several candidates add nothing, while later
                    // single-candidate ones still add theirs.
                    if (accounts.size() == 1) {
                        found = true;
                        matchedAccounts.add(accounts.iterator().next());
                    } else if (accounts.size() > 1){
                        if (!found) {
                            for (Account account : accounts) {
                                // Best case: Owner of organization
                                if (account.hasPermission(OrganizationAdminPermission.of(organization.getOID()))) {
                                    // If found is already true here, an earlier admin of the same
                                    // organization matched, so every admin is added and a warning
                                    // is logged.
                                    if (found) {
                                        logWarning("Found multiple accounts " + accounts + " for " + customer);
                                    }
                                    matchedAccounts.add(account);
                                    found = true;
                                }
                            }
                        }
                        if (!found && StringUtils.isNotBlank(email)) {
                            // Second best case: matches email
                            for (Account account : accounts) {
                                if (email.equalsIgnoreCase(account.getEmail())) {
                                    matchedAccounts.add(account);
                                    found = true;
                                }
                            }
                        }
                        if (!found) {
                            // Third best: Choose at least first
                            matchedAccounts.add(accounts.iterator().next());
                            // Not sure if this is correct. Customer has
                            // more than one account connected. Maybe it is,
                            // eg. users of organization manage account themself
                            // but what if they buy over portal more than one
                            // reseller account?
                            logWarning("Found multiple accounts " + accounts + " for " + customer);
                        }
                    }
                }
                // A DebitorNr match ends the search for this customer; without one, the last email
                // step runs.
                if (found) {
                    continue;
                }
            }
            // Last resort: any account with the customer's email is accepted, reseller or not,
            // with a warning for non-resellers.
            if (StringUtils.isNotBlank(email)) {
                Account account = getDAOProvider().getAccountDAO().findByEmail(email);
                if (account != null) {
                    if (!account.hasPermission(OrganizationCreatePermission.INSTANCE)) {
                        logWarning(account + ": Is not reseller account. Found for customer: " + toString(customer));
                    }
                    matchedAccounts.add(account);
                    continue;
                }
            }
            // Customers reaching here matched none of the steps, and each is logged by DebitorNr,
            // name and email.
            missingCustomers.add(customer);
            logWarning(toString(customer) + ": No reseller account found for Customer");
        }
        if(!missingCustomers.isEmpty()) {
            logWarning("Found " + missingCustomers.size() + " Customers without matching reseller accounts. See logs for details.");
        }
        logInfo("Found " + matchedAccounts.size() + " reseller accounts with matching Customer");
        // Matched accounts are only logged; the result is the number of unmatched customers.
        return missingCustomers.size();
    }

    /**
     * Checks all reseller accounts if they have matching customers on Stripe
     *
     * @return The number of missing customers
     */
    private int countMissingCustomer() {
        // Reseller accounts are those the filter marks as reseller that also hold the
        // organization-create permission. Each is looked up through findCustomer, and those
        // without a customer are counted.
        AccountFilterModel model = new AccountFilterModel();
        model.setReseller(true);
        model.setFilterByPermission(new String[]{OrganizationCreatePermission.INSTANCE.getId()});
        Collection<Account> accounts = getDAOProvider().getAccountDAO().findByFilter(model);
        Collection<Customer> matchedCustomers = new HashSet<>();
        Collection<Account> missingAccounts = new HashSet<>();
        for (Account account : accounts) {
            // findCustomer decides how an account maps to a customer; a null result counts the
            // account as missing.
            Customer customer = customerDAO.findCustomer(account);
            if (customer != null) {
                matchedCustomers.add(customer);
            } else {
                missingAccounts.add(account);
                logWarning(toString(account) + ": No Customer found reseller account");
            }
        }
        if (!missingAccounts.isEmpty()) {
            logWarning("Found " + (missingAccounts.size()) + " reseller accounts without matching Customers. Check logs for details.");
        }
        logInfo("Found " + matchedCustomers.size() + " Customers with matching reseller accounts");
        return missingAccounts.size();
    }

    /**
     * Reading a customer follows the same rules as storing one.
     */
    public boolean getCustomerAllowed(HttpServletRequest req,
                                      HttpServletResponse resp) throws IOException {
        return storeCustomerAllowed(req, resp);
    }

    /**
     * Sends the customer of the account chosen by fetchAccount as JSON, or NOT_FOUND when the
     * gateway has none for it. That account comes from the accountOID parameter or is the
     * logged-in account.
     */
    public void getCustomer(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Account account = fetchAccount(req);
        Customer customer = customerDAO.findCustomer(account);
        if (customer == null) {
            sendMessageWithStatus(req, resp, t(req, "api.account_not_found"),
                    StatusCode.NOT_FOUND);
            return;
        }
        sendResultSet(req, resp, new StripeCustomerJSONConverter().convert(customer));
        resp.flushBuffer();
    }

    /**
     * Checks in this order, each failure writing its own response. First the gateway must be
     * configured, then the caller must be logged in (else FORBIDDEN), then the target account must
     * exist (else NOT_FOUND). A server admin is then allowed for any account. Otherwise the target
     * must be the caller itself (else FORBIDDEN), and the caller must be a reseller (else
     * PRECONDITION_FAILED).
     */
    public boolean storeCustomerAllowed(HttpServletRequest req,
                                        HttpServletResponse resp) throws IOException {
        if (!stripeEnabled(req ,resp)) {
            return false;
        }
        Account actingAccount = getAccount();
        if (actingAccount == null) {
            sendMessageWithStatus(req, resp, t(req, "api.permission_denied"),
                    StatusCode.FORBIDDEN);
            return false;
        }
        Account account = fetchAccount(req);
        if (account == null) {
            sendMessageWithStatus(req, resp, t(req, "api.account_not_found"),
                    StatusCode.NOT_FOUND);
            return false;
        }

        if (actingAccount.hasPermission(AdminPermission.INSTANCE)) {
            return true;
        }

        if (!actingAccount.equals(account)) {
            sendMessageWithStatus(req, resp, t(req, "api.permission_denied"),
                    StatusCode.FORBIDDEN);
            return false;
        }

        if (account.hasPermission(OrganizationCreatePermission.INSTANCE)) {
            return true;
        }

        sendMessageWithStatus(req, resp, t(req, "api.permission_denied"),
                StatusCode.PRECONDITION_FAILED);
        return false;
    }

    /**
     * Form parameters name, email, phone, address fields, vatId
     */
    public void storeCustomer(HttpServletRequest req,
            HttpServletResponse resp) throws IOException {
        // Creates the account's customer when none exists and updates it otherwise, sending the
        // same parameters in both cases.
        Account account = fetchAccount(req);

        Customer customer = customerDAO.findCustomer(account);

        Map<String, Object> params = buildStripeCustomerParamsFrom(req, account);

        // The id parameter never selects the customer. It only causes warnings, when no customer
        // exists or when it differs from the found customer's id.
        String parameter = req.getParameter("id");
        if (customer == null) {
            if (StringUtils.isNotBlank(parameter)) {
                logWarning("Customer not found with id=" + parameter + ". Creating new one.");
            }
            // A null result from the gateway means the write failed: a failed create answers
            // FAILED_DEPENDENCY, a failed update METHOD_FAILURE.
            if (customerDAO.createCustomer(params, account) != null) {
                sendMessageWithStatus(req, resp, t(req, "api.data_created"),
                        StatusCode.CREATED);
            } else {
                sendMessageWithStatus(req, resp, t(req, "api.data_create_failed"),
                        StatusCode.FAILED_DEPENDENCY);
            }
        } else {
            if (StringUtils.isNotBlank(parameter) && !customer.getId().equals(parameter)) {
                logWarning("Updating Customer id mismatch found in String id=" + customer.getId()
                        + ". Found in request id=" + parameter);
            }
            if (customerDAO.updateCustomer(customer.getId(), params) != null) {
                sendMessageWithStatus(req, resp, t(req, "api.data_updated"),
                        StatusCode.OK);
            } else {
                sendMessageWithStatus(req, resp, t(req, "api.data_update_failed"),
                        StatusCode.METHOD_FAILURE);
            }
        }
    }

    /**
     * Builds the parameter map for the gateway. Email and phone fall back to the account's values
     * when the request field is blank. Name, vatId and address parts are sent only when given, and
     * request values are trimmed.
     */
    private Map<String, Object> buildStripeCustomerParamsFrom(HttpServletRequest req,
            Account account) {
        Map<String, Object> params = new HashMap<>();
        // Metadata goes into every create and update, so the link back to the account is written
        // each time.
        params.put("metadata", extractMetaData(account));
        if (StringUtils.isNotBlank(req.getParameter("email"))) {
            params.put("email", getParameter(req, "email"));
        } else {
            params.put("email", account.getEmail());
        }
        if (StringUtils.isNotBlank(req.getParameter("phone"))) {
            params.put("phone", getParameter(req, "phone"));
        } else {
            params.put("phone", account.getTelephone());
        }
        if (StringUtils.isNotBlank(req.getParameter("name"))) {
            params.put("name", getParameter(req, "name"));
        }
        if (StringUtils.isNotBlank(req.getParameter("vatId"))) {
            Map<String, Object> vatId = new HashMap<>();
            // Any vatId is sent with the fixed type eu_vat.
            vatId.put("type", "eu_vat");
            vatId.put("value", getParameter(req, "vatId"));
            params.put("vatId", vatId);
        }

        // The address map is added when any of the five field names is present in the request,
        // even if its value is blank. For example, a request with only an empty addressCity sends
        // an empty address map, while a request with no address fields sends no address at all.
        if (!Collections.disjoint(req.getParameterMap().keySet(), Arrays.asList(
                "addressLine1",
                "addressLine2",
                "addressPostalCode",
                "addressCity",
                "addressCountry"))) {
            Map<String, Object> address = new HashMap<>();

            if (StringUtils.isNotBlank(req.getParameter("addressLine1"))) {
                address.put("line1", getParameter(req, "addressLine1"));
            }
            if (StringUtils.isNotBlank(req.getParameter("addressLine2"))) {
                address.put("line2", getParameter(req, "addressLine2"));
            }
            if (StringUtils.isNotBlank(req.getParameter("addressPostalCode"))) {
                address.put("postal_code", getParameter(req, "addressPostalCode"));
            }
            if (StringUtils.isNotBlank(req.getParameter("addressCity"))) {
                address.put("city", getParameter(req, "addressCity"));
            }
            if (StringUtils.isNotBlank(req.getParameter("addressCountry"))) {
                address.put("country", getParameter(req, "addressCountry"));
            }

            params.put("address", address);
        }
        return params;
    }

    /**
     * Builds the metadata that links a customer to its account. accountOID is always set;
     * organizationOID and DebitorNr are added when the account is a member and findByOID returns
     * its organization. countMissingAccount and updateCustomerIfRequired read these same keys.
     */
    private Map<String, String> extractMetaData(Account account) {
        Map<String, String> metaData = new HashMap<>();

        metaData.put("accountOID", account.getOID());

        if (account.isMemberOfOrganization()) {
            Organization organization = getDAOProvider().getOrganizationDAO().findByOID(account.getOrganizationOID());
            if (organization != null) {
                metaData.put("organizationOID", organization.getOID());
                // set DebitorNr
                String debitorNr = DebitorNumberUtils.extractDebitorNr(organization.getName());
                if (StringUtils.isNotBlank(debitorNr)) {
                    metaData.put("DebitorNr", debitorNr);
                }
            }
        }
        return metaData;
    }

    /**
     * Writes the PRECONDITION_FAILED response itself, so callers simply return false on a false
     * result.
     */
    private boolean stripeEnabled(HttpServletRequest req,
            HttpServletResponse res) throws IOException {
        if (customerDAO == null) {
            sendMessageWithStatus(req, res, t(req, "api.configuration_not_found"),
                    StatusCode.PRECONDITION_FAILED);
            return false;
        }
        return true;
    }

    /**
     * Without an accountOID parameter the logged-in account is used; with one, the account is
     * looked up by OID, and the callers check the result for null.
     */
    private Account fetchAccount(HttpServletRequest req) {
        String parameter = req.getParameter("accountOID");
        // Account fallback: Current logged in account.
        if (StringUtils.isBlank(parameter)) {
            return getAccount();
        }
        return getDAOProvider().getAccountDAO().findByOID(parameter);
    }

    /**
     * Returns the trimmed value, or null when the parameter is absent.
     */
    private String getParameter(HttpServletRequest req, String name) {
        String parameter = req.getParameter(name);
        if (parameter == null) {
            return null;
        }
        return parameter.trim();
    }

    /**
     * Links the Stripe customer with the account and sets its email if missing.
     */
    private void updateCustomerIfRequired(Account account, Customer customer) {
        // Link Stripe customer with account if not existing
        String accountOID = customer.getMetadata().get("accountOID");
        // Nothing is sent unless the email or the accountOID metadata is blank. A mismatching
        // accountOID is never overwritten, only logged, and that log is reached only when the
        // email is blank, because otherwise this check fails.
        if (StringUtils.isBlank(customer.getEmail()) || StringUtils.isBlank(accountOID)) {
            Map<String, Object> updates = new HashMap<>();
            if (StringUtils.isBlank(accountOID)) {
                // Metadata is replaced only when no accountOID is set.
                updates.put("metadata", extractMetaData(account));
                logInfo(logPrefix(account, customer)
                        + ": Linking customer (ID=" + customer.getId() + ") to reseller account (OID=" + account.getOID() + ")");
            } else if (!accountOID.equals(account.getOID())) {
                logWarning(logPrefix(account, customer) + ": Mismatch of accountOID. Reseller account OID=" + account.getOID()
                        + ". Customer accountOID=" + accountOID);
            }
            if (StringUtils.isBlank(customer.getEmail())) {
                updates.put("email", account.getEmail());
                logInfo(logPrefix(account, customer) + ": Setting customer email");
            }
            // The update map always holds metadata, email or both, since the check above needs at
            // least one of them blank.
            getDAOProvider().getCustomerGateway().updateCustomer(customer.getId(), updates);
        }
    }

    private String logPrefix(Account account, Customer customer) {
        String prefix = "";
        if (customer != null) {
            prefix += toString(customer);
            if (account != null && !prefix.endsWith(account.getEmail())) {
                prefix += "/";
                prefix += account.getEmail();
            }
            return prefix;
        }
        Organization organization = null;
        if (account != null && account.isMemberOfOrganization()) {
            organization = getDAOProvider().getOrganizationDAO().findByOID(account.getOrganizationOID());
        }
        if (organization != null) {
            prefix += organization.getName();
        }
        if (account != null) {
            prefix += "/";
            prefix += account.getEmail();
        }
        return prefix;
    }

    /**
     * Label of the form DebitorNr-name/email. A customer without DebitorNr metadata shows "null"
     * in front, because string concatenation prints null that way.
     */
    private String toString(Customer customer) {
        if (customer == null) {
            return null;
        }
        return customer.getMetadata().get("DebitorNr") + "-" + customer.getName() + "/" + customer.getEmail();
    }

    /**
     * Members of an organization are labelled as organization name/email; other accounts use their
     * own toString.
     */
    private String toString(Account account) {
        if (account == null) {
            return null;
        }
        if (account.isMemberOfOrganization()) {
            return getDAOProvider().getOrganizationDAO().findByOID(account.getOrganizationOID()).getName() + "/" + account.getEmail();
        }
        return account.toString();
    }

    /**
     * Prefixes the message with the customer's email, removes the account's email from that text,
     * then appends the account's email. When both emails are equal, it appears only once, followed
     * by a space.
     */
    void logWarning(Customer customer, Account account, String s, Exception e) {
        String prefix = "";
        if (customer != null) {
            prefix += customer.getEmail();
        }
        if (account != null) {
            prefix = prefix.replace(account.getEmail(), "").trim();
            prefix += account.getEmail() + " ";
        }
        logWarning(prefix + ": " + s, e);
    }
}
