/*
 * Links local reseller accounts to Stripe customer records over HTTP. GET and POST both go to
 * callActionMethod, and each public action has a boolean companion of the same name plus "Allowed"
 * that checks whether Stripe is configured and whether the caller has the right permissions.
 * Request parameters and account data are turned into a Stripe parameter map by
 * buildStripeCustomerParamsFrom, and the customerDAO field then creates or updates the customer. A
 * customer is always looked up by account, never by the request's id. The portal action redirects
 * to a billing portal session. checkMissing matches both sides against each other and reports the
 * counts.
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
import de.prinonor.powerfolder.server.dao.CustomerDAO;
import de.prinonor.powerfolder.server.util.HtmlUtils;
import de.prinonor.powerfolder.server.folderstats.ControllerServices;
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
 * API servlet for the Stripe customers of reseller accounts.
 */
public class CustomersAPIServlet extends AbstractAPIServlet {
    /**
     * Taken once from the DAO provider in the constructor. stripeEnabled treats a null value as
     * missing Stripe configuration, so every Allowed check that calls it rejects the request with
     * 412.
     */
    private CustomerDAO customerDAO;

    public CustomersAPIServlet(Controller controller) {
        super(controller);
        this.customerDAO = getDAOProvider().getCustomerDAO();
    }

    @Override
    protected void doGet(final HttpServletRequest request,
        final HttpServletResponse response)
        throws ServletException, IOException
    {
        // Both verbs dispatch the same way, so every action can be called with either GET or POST.
        callActionMethod(request, response);
    }

    @Override
    protected void doPost(final HttpServletRequest request,
        final HttpServletResponse response)
        throws ServletException, IOException
    {
        callActionMethod(request, response);
    }


    public boolean redirectToPortalSessionAllowed(final HttpServletRequest request, final HttpServletResponse response) throws IOException
    {
        // When Stripe is not configured, stripeEnabled has already written the 412 response, and
        // the short-circuit skips the permission check.
        return stripeEnabled(request, response) && hasPermission(OrganizationCreatePermission.INSTANCE);
    }

    public void redirectToPortalSession(final HttpServletRequest request, final HttpServletResponse response) throws IOException
    {
        Account account = requiresLogin();

        // A customer that is found only has its missing email or account link filled in. When none
        // is found, one is created from the request parameters, falling back to account values.
        Customer customer = customerDAO.findByAccount(account);
        if (customer == null)
        {
            Map<String, Object> params = buildStripeCustomerParamsFrom(request, account);
            customer = customerDAO.create(params); // Creates customer
            if (customer == null)
            {
                sendMessageWithStatus(request, response, t(request, "api.data_create_failed") , StatusCode.FAILED_DEPENDENCY );
                return;
            }
        }else
        {
            updateCustomerIfRequired(account, customer);
        }
        if (customer == null)
        {
            pageNotFound(request, response);
            return;
        }

        // AUTO is kept when the account has no language or its value matches no enum constant.
        SessionCreateParams.Locale locale = SessionCreateParams.Locale.AUTO;
        if (StringUtils.isNotBlank(account.getLanguage()))
        {
            try
            {
                // Hyphens become underscores and letters are upper-cased to match the enum
                // constant names, so "pt-BR" is looked up as "PT_BR". An unknown code makes
                // valueOf throw IllegalArgumentException, which the catch swallows.
                locale = SessionCreateParams.Locale.valueOf(account.getLanguage().replace("-", "_").toUpperCase());
            } catch (RuntimeException e) {
                // Ignore... use auto
            }
        }

        final SessionCreateParams params =
            SessionCreateParams.builder()
                .setCustomer(customer.getId())
                .setLocale(locale)
                .setReturnUrl(getURL("/admin/dashboard"))
                .build();

        try
        {
            // Session.create calls the Stripe API. The browser is sent to the short-lived portal
            // URL it returns. A Stripe failure is logged and reported as 500, with the Stripe
            // message attached.
            response.sendRedirect(Session.create(params).getUrl());
        } catch (StripeException e) {
            logWarning(account + ": redirectToPortalSession failed: " + e.getMessage(), e);
            sendMessageWithStatus(request, response, "Failed. Please contact the support if the problem persists. " + e.getMessage(), StatusCode.INTERNAL_SERVER_ERROR);
        }
    }


    public boolean checkMissingAllowed(final HttpServletRequest request, final HttpServletResponse response) throws IOException
    {
        // Only server administrators may run the consistency check.
        return stripeEnabled(request, response) && hasServerAdminPermission();
    }

    /**
     * Checks for Stripe customers without matching reseller account and for
     * reseller accounts without matching Stripe customer.
     */
    public void checkMissing(final HttpServletRequest request, final HttpServletResponse response) throws IOException
    {
        // Both directions are always computed, even when the first one already finds gaps. Each
        // writes its own per-item warnings to the log.
        int countMissingAccount = countMissingAccount();
        int countMissingCustomer = countMissingCustomer();
        // Any mismatch gives EXPECTATION_FAILED, so a monitor can act on the status code alone.
        // The message text is the same in both branches.
        if (countMissingAccount + countMissingCustomer > 0)
        {
            logWarning(countMissingAccount + " missing reseller accounts. " + countMissingCustomer + " missing customers");
            sendMessageWithStatus(request, response, countMissingAccount + " missing reseller accounts. " + countMissingCustomer + " missing customers", StatusCode.EXPECTATION_FAILED);
        }else
        {
            sendMessageWithStatus(request, response, countMissingAccount + " missing reseller accounts. " + countMissingCustomer + " missing customers", StatusCode.OK);
        }
    }

    /**
     * For each Stripe customer, tries in order: the accountOID metadata, the email of a reseller
     * account, the DebitorNr metadata as an organization name, and finally the email of any
     * account. The first match ends the search for that customer through continue. Returns how
     * many customers matched nothing. matchedAccounts is only used for the info log.
     */
    private int countMissingAccount()
    {
        // Check on side of Stripe: Find Customer without matching account
        Collection<Customer> allCustomers = new HashSet<>();

        // List all Customers
        CustomerCollection customers = ControllerServices.getDAOProvider(getController()).getCustomerDAO().listAll();
        // -1 signals that the customer list could not be fetched at all.
        if (customers == null)
        {
            return -1;
        }
        // autoPagingIterable requests further pages as iteration proceeds, so every customer is
        // collected, not just the first page.
        for (Customer customer : customers.autoPagingIterable())
        {
            allCustomers.add(customer);
        }

        // Check matching accounts in reverse
        Collection<Customer> missingCustomers = new HashSet<>();
        Collection<Account> matchedAccounts = new HashSet<>();
        for (Customer customer : allCustomers)
        {
            String email = customer.getEmail();
            String accountOid = customer.getMetadata().get("accountOID");

            // Customer found by OID?
            if (StringUtils.isNotBlank(accountOid))
            {
                // A match by OID counts even when the account lacks reseller permission. That case
                // is only logged.
                final Account account = getDAOProvider().getAccountDAO().findByOID(accountOid);
                if (account != null)
                {
                    if (!account.hasPermission(OrganizationCreatePermission.INSTANCE)) {
                        logWarning(account + ": Is not reseller account. Found for customer: " + customer);
                    }
                    matchedAccounts.add(account);
                    continue;
                }
            }

            // Customer found by email?
            if (StringUtils.isNotBlank(email))
            {
                // Do we have a matching account?
                Account account = getDAOProvider().getAccountDAO().findByEmail(email);
                // Here the email match needs reseller permission. Any other email match falls
                // through to the DebitorNr check and is only accepted later, at the final email
                // check.
                if (account != null && account.hasPermission(OrganizationCreatePermission.INSTANCE)) {
                    matchedAccounts.add(account);
                    continue;
                }
            }

            // Check by Debitor Nr
            String debitorNrString = customer.getMetadata().get("DebitorNr");
            if (StringUtils.isNotBlank(debitorNrString))
            {
                boolean customerFound = false;
                // The DebitorNr is matched against organization names, the same value
                // extractMetaData writes into the metadata.
                OrganizationFilterModel orgFilterModel = new OrganizationFilterModel();
                orgFilterModel.setName(debitorNrString);
                Collection<Organization> organizations = getDAOProvider().getOrganizationDAO().find(orgFilterModel);
                for (Organization organization : organizations)
                {
                    // Only organizations with unlimited users can supply the reseller for a
                    // customer.
                    if (!organization.isUnlimitedUsers())
                    {
                        continue;
                    }

                    // Looks for members of this organization who hold the reseller permission.
                    AccountFilterModel accountFilterModel = new AccountFilterModel();
                    accountFilterModel.setMemberOfOrganizationOID(organization.getOID());
                    accountFilterModel.setFilterByPermission(new String[] {OrganizationCreatePermission.INSTANCE.toString()});
                    Collection<Account> accounts = getDAOProvider().getAccountDAO().find(accountFilterModel);
                    // A single reseller member is a match. With several, organization admins are
                    // preferred, then members whose email equals the customer's ignoring case,
                    // then whichever account the collection yields first. customerFound carries
                    // across organizations, so once a match is found, later multi-member
                    // organizations skip all three of these steps.
                    if (accounts.size() == 1)
                    {
                        customerFound = true;
                        matchedAccounts.add(accounts.iterator().next());
                    }else if (accounts.size() > 1)
                    {
                        // Check for admin
                        if (!customerFound)
                        {
                            for (Account account : accounts)
                            {
                                if (account.hasPermission(OrganizationAdminPermission.of(organization.getOID())))
                                {
                                    // Every admin found is added. The warning fires from the
                                    // second one on.
                                    if (customerFound)
                                    {
                                        logWarning("Found multiple accounts " + accounts + " for " + customer);
                                    }
                                    customerFound = true;
                                    matchedAccounts.add(account);
                                }
                            }
                        }
                        // Check for email
                        if (!customerFound && StringUtils.isNotBlank(email))
                        {
                            for (Account account : accounts)
                            {
                                if (email.equalsIgnoreCase(account.getEmail()))
                                {
                                    customerFound = true;
                                    matchedAccounts.add(account);
                                }
                            }
                        }
                        if (!customerFound)
                        {
                            // Fallback pick that depends on the collection's iteration order, so
                            // it is logged for manual checking.
                            matchedAccounts.add(accounts.iterator().next());
                            logWarning("Found multiple accounts " + accounts + " for " + customer);
                        }
                    }
                }
                // When no organization yielded a match, the customer falls through to the last
                // email check.
                if (customerFound)
                {
                    continue;
                }
            }

            // Do we have a matching account?
            if (StringUtils.isNotBlank(email))
            {
                // Unlike the earlier email check, this one accepts an account without reseller
                // permission and only warns about it.
                Account account = getDAOProvider().getAccountDAO().findByEmail(email);
                if (account != null) {
                    if (!account.hasPermission(OrganizationCreatePermission.INSTANCE)) {
                        logWarning(account + ": Is not reseller account. Found for customer: " + toString(customer));
                    }
                    matchedAccounts.add(account);
                    continue;
                }
            }

            // Only customers that none of the four checks matched are counted.
            missingCustomers.add(customer);
            logWarning(toString(customer) + ": No reseller account found for Customer");
        }
        if (!missingCustomers.isEmpty())
        {
            logWarning("Found " + missingCustomers.size() + " Customers without matching reseller accounts. See logs for details.");
        }
        logInfo("Found " + matchedAccounts.size() + " reseller accounts with matching Customer");

        return missingCustomers.size();
    }

    /**
     * Checks the other direction: every account filtered as a reseller holding the
     * organization-create permission must have a customer that findByAccount can resolve. Returns
     * the number of accounts without one.
     */
    private int countMissingCustomer()
    {
        AccountFilterModel accountFilterModel = new AccountFilterModel();
        accountFilterModel.setReseller(true);
        accountFilterModel.setFilterByPermission(new String[] {OrganizationCreatePermission.INSTANCE.getId()});
        Collection<Account> accounts = getDAOProvider().getAccountDAO().find(accountFilterModel);

        Collection<Customer> customersFound = new HashSet<>();
        Collection<Account> missingAccounts = new HashSet<>();
        // Check on side of PowerFolder Resellers: Find Account without Customers
        for (Account account : accounts)
        {
            Customer customer = customerDAO.findByAccount(account);
            if (customer != null)
            {
                // customersFound only feeds the info log below.
                customersFound.add(customer);
            }else
            {
                missingAccounts.add(account);
                logWarning(toString(account) + ": No Customer found reseller account");
            }
        }
        if (!missingAccounts.isEmpty())
        {
            logWarning("Found " + missingAccounts.size() + " reseller accounts without matching Customers. Check logs for details.");
        }
        logInfo("Found " + customersFound.size() + " Customers with matching reseller accounts");
        return missingAccounts.size();
    }


    public boolean getCustomerAllowed(final HttpServletRequest request, final HttpServletResponse response) throws IOException
    {
        // Reading a customer needs exactly the same checks as storing one.
        return storeCustomerAllowed(request, response); // Redirect to... (see below)
    }

    public void getCustomer(final HttpServletRequest request, final HttpServletResponse response) throws IOException
    {
        // storeCustomerAllowed has already answered 404 when this would be null.
        Account account = fetchAccount(request);
        Customer customer = customerDAO.findByAccount(account);

        if(customer == null) {
            sendMessageWithStatus(request, response, t(request, "api.account_not_found"), StatusCode.NOT_FOUND);
            return;
        }
        sendResultSet(request, response, new StripeCustomerJSONConverter().convert(customer));
        // Flushing commits the status and headers to the client straight away.
        response.flushBuffer();
    }



    /**
     * Checks in order: Stripe is configured (else 412), a user is logged in, the target account
     * exists (else 404), and admins pass at once. Anyone else may only act on their own account
     * (else 403) and must hold the reseller permission (else 412). A non-admin reseller who passes
     * another account's accountOID gets 403.
     */
    public boolean storeCustomerAllowed(final HttpServletRequest request, final HttpServletResponse response) throws IOException
    {
        if (!stripeEnabled(request, response))
        {
            return false;
        }

        Account currentAccount = requiresLogin();

        // Fetch account
        Account accountToUpdate = fetchAccount(request);
        if (accountToUpdate == null) {
            sendMessageWithStatus(request, response, t(request, "api.account_not_found"), StatusCode.NOT_FOUND); // 404
            return false;
        }

        // Check permission
        if (currentAccount.hasPermission(AdminPermission.INSTANCE)) {
            return true;
        }
        if (!currentAccount.equals(accountToUpdate)) {
            sendMessageWithStatus(request, response, t(request, "api.permission_denied"), StatusCode.FORBIDDEN);
            return false;
        }
        if (accountToUpdate.hasPermission(OrganizationCreatePermission.INSTANCE)) {
            return true;
        }
        sendMessageWithStatus(request, response, t(request, "api.permission_denied"), StatusCode.PRECONDITION_FAILED); // 412
        return false;
    }

    /**
     * Creates or updates the Stripe customer of the account.
     */
    public void storeCustomer(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
        // The account is the one storeCustomerAllowed has already checked, either the caller or
        // the one given by accountOID.
        Account account = fetchAccount(request);
        Customer customer = customerDAO.findByAccount(account);
        Map<String, Object> params = buildStripeCustomerParamsFrom(request, account);

        // The id parameter only feeds the log warnings below. The customer is always chosen by
        // account.
        String idParam = request.getParameter("id");
        if (customer == null) // Create
        {
            // ID given but no customer found: Log a message in that case.
            if (StringUtils.isNotBlank(idParam))
            {
                logWarning("Customer not found with id=" + idParam + ". Creating new one.");
            }

            // A null result means Stripe rejected the data or could not be reached. This is
            // answered with FAILED_DEPENDENCY (424).
            customer = customerDAO.create(params);
            if (customer == null)
            {
                sendMessageWithStatus(request, response, t(request, "api.data_create_failed") , StatusCode.FAILED_DEPENDENCY );
                return;
            }
            sendMessageWithStatus(request, response, t(request, "api.data_created"), StatusCode.CREATED);
            return;
        }

        // Update
        // IDs do not match: That's confusing. Log a message in that case.
        if (StringUtils.isNotBlank(idParam) && !customer.getId().equals(idParam))
        {
            logWarning("Updating Customer id mismatch found in String id=" + customer.getId() + ". Found in request id=" + idParam);
        }
        // Email and phone are always in params, so an update without them in the request sets both
        // back to the account's own values.
        customer = customerDAO.update(customer.getId(), params);
        if (customer == null)
        {
            sendMessageWithStatus(request, response, t(request, "api.data_update_failed") , StatusCode.METHOD_FAILURE );
            return;
        }

        sendMessageWithStatus(request, response, t(request, "api.data_updated"), StatusCode.OK);
    }

    /**
     * Builds the parameter map for create and update. Metadata is always included. Email and phone
     * come from the request when present, trimmed, and otherwise from the account. Name and the
     * VAT entry are only set when given, and the VAT entry is always typed "eu_vat". The address
     * map follows the rule at the address check.
     */
    private Map<String, Object> buildStripeCustomerParamsFrom(HttpServletRequest request, Account account)
    {
        Map<String, Object> params = new HashMap<>();
        final Map<String, String> extractMetaData = extractMetaData( account);
        params.put("metadata", extractMetaData);

        if (StringUtils.isNotBlank(request.getParameter("email")))
        {
            params.put("email", getParameter(request, "email"));
        }else
        {
            params.put("email", account.getEmail());
        }
        if (StringUtils.isNotBlank(request.getParameter("phone")))
        {
            params.put("phone", getParameter(request, "phone"));
        }else
        {
            params.put("phone", account.getTelephone());
        }
        if (StringUtils.isNotBlank(request.getParameter("name")))
        {
            params.put("name", getParameter(request, "name"));
        }
        if (StringUtils.isNotBlank(request.getParameter("vatId")))
        {
            Map<String, Object> vatParams = new HashMap<>();
            vatParams.put("type", "eu_vat");
            vatParams.put("value", getParameter(request, "vatId"));
            params.put("vatId", vatParams);
        }

        // Set address
        if (!Collections.disjoint(request.getParameterMap().keySet(), Arrays.asList("addressLine1", "addressLine2", "addressPostalCode", "addressCity", "addressCountry")))
        {
            Map<String, Object> addressParams = new HashMap<>();
            if (StringUtils.isNotBlank(request.getParameter("addressLine1")))
            {
                addressParams.put("line1", getParameter(request, "addressLine1"));
            }
            if (StringUtils.isNotBlank(request.getParameter("addressLine2")))
            {
                addressParams.put("line2", getParameter(request, "addressLine2"));
            }
            if (StringUtils.isNotBlank(request.getParameter("addressPostalCode")))
            {
                addressParams.put("postal_code", getParameter(request, "addressPostalCode"));
            }
            if (StringUtils.isNotBlank(request.getParameter("addressCity")))
            {
                addressParams.put("city", getParameter(request, "addressCity"));
            }
            if (StringUtils.isNotBlank(request.getParameter("addressCountry")))
            {
                addressParams.put("country", getParameter(request, "addressCountry"));
            }
            params.put("address", addressParams);
        }
        return params;
    }

    private Map<String, String> extractMetaData(Account account)
    {
        final Map<String, String> map = new HashMap<>();
        // The accountOID written here is what countMissingAccount and updateCustomerIfRequired
        // read back to link a customer to its account.
        map.put("accountOID", account.getOID());
        if (account.isMemberOfOrganization())
        {
            final Organization organization = getDAOProvider().getOrganizationDAO().findByOID(account.getOrganizationOID());
            if (organization != null)
            {
                // The organization name doubles as the debitor number. It is omitted when blank
                // after sanitizing, or when the organization cannot be loaded.
                String debitorNr = HtmlUtils.sanitize(organization.getName()); // Organization name is used as debitor nr.
                if (StringUtils.isNotBlank(debitorNr))
                {
                    map.put("DebitorNr", debitorNr);
                }
            }
        }
        return map;
    }


    /**
     * Writes the 412 response itself, so callers only need to return false.
     */
    private boolean stripeEnabled(final HttpServletRequest request, final HttpServletResponse response) throws IOException
    {
        if (customerDAO == null)
        {
            sendMessageWithStatus(request, response, t(request, "api.configuration_not_found"), StatusCode.PRECONDITION_FAILED); // 412
            return false;
        }
        return true;
    }
    /**
     * A blank accountOID parameter means the session's own account. Otherwise the account is
     * looked up by OID and may be null when none matches.
     */
    private Account fetchAccount(HttpServletRequest request)
    {
        String customerOID = request.getParameter("accountOID");
        if (StringUtils.isBlank(customerOID))
        {
            return getAccount();
        }

        // Fetch for API
        return ControllerServices.getDAOProvider(getController()).getAccountDAO().findByOID(customerOID);
    }

    /**
     * Trims the value and passes null through. Callers check isNotBlank first, so in practice it
     * always gets a value.
     */
    private String getParameter(HttpServletRequest request, String paramContainerName) {
        String accountName = request.getParameter(paramContainerName);
        if (accountName == null) {
            return null;
        }

        return accountName.trim();
    }


    /**
     * Only acts when the customer lacks an email or the accountOID metadata. A differing
     * accountOID is logged but never overwritten. With a mismatched OID and a blank email, only
     * the email is sent in the update.
     */
    private void updateCustomerIfRequired(Account account, Customer customer)
    {
        String accuntOid = customer.getMetadata().get("accountOID");
        if (StringUtils.isBlank(customer.getEmail()) || StringUtils.isBlank(accuntOid))
        {
            Map<String, Object> params = new HashMap<>();
            if (StringUtils.isBlank(accuntOid))
            {
                params.put("metadata", extractMetaData(account));
                logInfo(logPrefix(account, customer) + ": Linking customer (ID=" + customer.getId() + ") to reseller account (OID=" + account.getOID() + ")");
            }else if (!accuntOid.equals(account.getOID()))
            {
                logWarning(logPrefix(account, customer) + ": Mismatch of accountOID. Reseller account OID=" + account.getOID() + ". Customer accountOID=" + accuntOid);
            }
            if (StringUtils.isBlank(customer.getEmail()))
            {
                params.put("email", account.getEmail());
                logInfo(logPrefix(account, customer) + ": Setting customer email");
            }
            getDAOProvider().getCustomerDAO().update(customer.getId(), params);
        }
    }

    /**
     * With a customer, gives "DebitorNr-name/email" and appends "/" plus the account email unless
     * the string already ends with it. Without a customer, gives the organization name followed by
     * "/" and the account email.
     */
    private String logPrefix(Account account, Customer customer)
    {
        String logPrefix = "";
        if (customer != null)
        {
            logPrefix += toString(customer);
            if (account != null && !logPrefix.endsWith(account.getEmail()))
            {
                logPrefix += "/" + account.getEmail();
            }
            return logPrefix;
        }
        Organization organization = null;
        if (account != null && account.isMemberOfOrganization())
        {
            organization = getDAOProvider().getOrganizationDAO().findByOID(account.getOrganizationOID());
        }
        if (organization != null)
        {
            logPrefix += organization.getName();
        }
        if (account != null)
        {
            logPrefix += "/" + account.getEmail();
        }
        return logPrefix;
    }

    private String toString(Customer customer)
    {
        if (customer == null)
        {
            return null;
        }
        // Missing metadata, name or email appear as "null" in the text.
        return customer.getMetadata().get("DebitorNr") + "-" + customer.getName() + "/" + customer.getEmail();
    }
    private String toString(Account account)
    {
        if (account == null)
        {
            return null;
        }
        if (account.isMemberOfOrganization())
        {
            // Member accounts are shown as organization name plus email. Other accounts use their
            // own toString.
            return getDAOProvider().getOrganizationDAO().findByOID(account.getOrganizationOID()).getName() + "/" + account.getEmail();
        }
        return account.toString();
    }

    /**
     * Joins both emails into a prefix. The account email is removed from the customer part first,
     * so when both emails are the same it appears only once, followed by a space and ": " plus the
     * message.
     */
    void logWarning(Customer customer, Account account, String message, Exception e)
    {
        String logString = "";
        if (customer != null)
        {
            logString += customer.getEmail();
        }
        if (account != null)
        {
            logString = logString.replace(account.getEmail(), "").trim();
            logString += account.getEmail() + " ";
        }
        logWarning(logString + ": " + message, e);
    }

}
