package de.prinonor.powerfolder.server.crm;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.stripe.model.Customer;
import com.stripe.model.CustomerCollection;

import de.prinonor.powerfolder.security.Account;

/**
 * The customers of the payment provider: finds them by account, email or debitor number, creates
 * and changes them.
 */
public interface CustomerGateway {

    /** Countries the shop takes customers from (ISO 3166 codes) */
    List<String> SUPPORTED_COUNTRIES = Collections.unmodifiableList(Arrays
        .asList("AT", "BE", "BG", "CH", "CY", "CZ", "DE", "DK", "EE", "ES", "FI",
            "FR", "GB", "GR", "HR", "HU", "IE", "IS", "IT", "LI", "LT", "LU", "LV",
            "MT", "NL", "NO", "PL", "PT", "RO", "SE", "SI", "SK", "US"));

    /** Metadata of a customer that names its account */
    String ACCOUNT_OID_METADATA = "accountOID";

    /**
     * @return the customer of the account, null if it has none.
     */
    Customer findCustomerForAccount(Account account);

    /**
     * @return the first customer with one of the emails, null if none.
     */
    Customer findCustomerByEmails(String... emails);

    Customer findCustomerByDebitorNr(String debitorNr);

    void store(Customer customer);

    void delete(Customer customer);

    CustomerCollection listCustomers();

    /**
     * @return the new customer, null if it could not be created.
     */
    Customer createCustomer(Map<String, Object> customerParams);

    Customer updateCustomer(String customerID, Map<String, Object> customerParams);

    Object findEntityByID(String customerID);

    default CustomerCollection listAll() {
        return listCustomers();
    }

    default Customer findCustomer(Account account) {
        return findCustomerForAccount(account);
    }

    default Customer findCustomerByAccount(Account account) {
        return findCustomerForAccount(account);
    }

    default Customer getCustomer(Account account) {
        return findCustomerForAccount(account);
    }

    default boolean hasCustomer(Account account) {
        return findCustomerForAccount(account) != null;
    }

    default Customer findByEmail(String email) {
        return findCustomerByEmails(email);
    }

    default Customer findByDebtorNr(String debitorNr) {
        return findCustomerByDebitorNr(debitorNr);
    }

    /**
     * Creates the customer of the account with its email and name.
     */
    default Customer createCustomer(Account account) {
        Map<String, Object> params = new HashMap<>();
        params.put("email", account.getEmail());
        params.put("name", account.getDisplayName());
        return createCustomer(params, account);
    }

    /**
     * Creates a customer; if an account is given it is named in the
     * customer's metadata.
     */
    default Customer createCustomer(Map<String, Object> customerParams,
        Account account)
    {
        if (account != null) {
            Map<String, Object> metadata = new HashMap<>();
            metadata.put(ACCOUNT_OID_METADATA, account.getOID());
            customerParams.put("metadata", metadata);
        }
        return createCustomer(customerParams);
    }
}
