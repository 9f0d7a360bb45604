/*
 * Prints every Stripe customer of the account whose API key is passed first in `args` as CSV on
 * standard output. It writes a fixed header row, then one row per customer. Each row is built from
 * the customer's e-mail, name, phone, address and the `DebitorNr` and `Ansprechpartner` metadata
 * entries.
 */
package de.prinonor.powerfolder.server.billing.stripe;

import de.prinonor.powerfolder.server.stripe.StripeCustomerRepository;
import com.stripe.Stripe;
import com.stripe.model.Customer;
import com.stripe.model.CustomerCollection;

import java.io.IOException;

public class CustomerCsvExport {

    public static void exportCustomersCsv(String... args) throws IOException {

        String apiKey = args[0];
        // The key is set globally for the Stripe library as well as handed to the repository, so
        // calls made through either path authenticate.
        Stripe.apiKey = apiKey;
        StripeCustomerRepository client = new StripeCustomerRepository(apiKey, null);
        CustomerCollection customers = client.listCustomers();

        System.out
                .println("E-mail Address,First Name,Middle Name,Last Name,Company,Business Phone,Business Street,Business City,Business Postal Code,Business Country/Region,DebitorNr");

        String line = "";
        // `autoPagingIterable` fetches further result pages as the loop advances, so customers
        // beyond the first page are also exported.
        for (Customer customer : customers.autoPagingIterable()) {
            String businessCountry = customer.getAddress() != null ? customer.getAddress().getCountry().toUpperCase() : "";
            String debtorNr = customer.getMetadata().get("DebitorNr");
            String contact = customer.getMetadata().get("Ansprechpartner");
            String firstName = customer.getName();
            String lastName = "";
            // A contact like "Anna Maria Schmidt" splits on single spaces into first name "Anna"
            // and last name "Maria". Any further words are dropped, and without a contact the
            // customer name serves as first name.
            if (contact != null) {
                String[] split = contact.split(" ");
                firstName = split[0];
                if (split.length > 1) {
                    lastName = split[1];
                }
            }

            // Each value is wrapped in double quotes and joined by `","`, giving eleven quoted
            // fields per row.
            line = "\"";
            line += nullToEmpty(customer.getEmail());
            line += "\",\"";
            line += nullToEmpty(firstName);
            line += "\",\"";
            line += nullToEmpty(debtorNr);
            line += "\",\"";
            line += nullToEmpty(lastName);
            line += "\",\"";
            line += nullToEmpty(customer.getName());
            line += "\",\"";
            line += nullToEmpty(customer.getPhone());
            line += "\",\"";
            line += nullToEmpty(customer.getAddress() != null ? customer.getAddress().getLine1() : null);
            line += "\",\"";
            line += nullToEmpty(customer.getAddress() != null ? customer.getAddress().getCity() : null);
            line += "\",\"";
            line += nullToEmpty(customer.getAddress() != null ? customer.getAddress().getPostalCode() : null);
            line += "\",\"";
            line += nullToEmpty(businessCountry);
            line += "\",\"";
            line += nullToEmpty(debtorNr);
            line += "\"";

            System.out.println(line);
        }

    }

    private static final String nullToEmpty(String in) {
        return in != null ? in : "";
    }

}
