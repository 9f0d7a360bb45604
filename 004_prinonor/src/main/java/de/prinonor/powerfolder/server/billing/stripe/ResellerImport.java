/*
 * Imports resellers from a local CSV file into Stripe as customers. Rows are read one at a time,
 * cleaned with `cleanValue`, and skipped when they are empty, repeat a debtor number or e-mail, or
 * use one of two excluded mail domains. Each remaining row is looked up through `CustomerGateway`,
 * by e-mail if present, else by debtor number. Only rows with no match become new customers, with
 * parameters from `buildCustomerParams`. Progress dots go to standard output for created rows and
 * to standard error for others, and a summary follows.
 */
package de.prinonor.powerfolder.server.billing.stripe;

import de.prinonor.powerfolder.server.stripe.StripeCustomerRepository;
import au.com.bytecode.opencsv.CSVReader;

import com.stripe.model.Customer;

import de.prinonor.powerfolder.server.crm.CustomerGateway;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class ResellerImport {
    private static final String IMPORT_FILE_PATH = "C:\\Users\\user\\PowerFolders\\PowerFolder Example AG\\Migration\\Reseller Import.csv";
    /**
     * When false, `importResellers` returns at once without opening the file.
     */
    private static final boolean ENABLED = true;
    /**
     * Caps the number of rows that reach the Stripe lookup, whether or not a customer is created.
     */
    private static final int MAX_IMPORT_COUNT = 5000;

    /**
     * Treats "NULL", "-" (any case) and blank text as missing, returning null. Other values come
     * back trimmed.
     */
    private static String cleanValue(String value) {
        if (value == null) {
            return null;
        }
        if ("NULL".equalsIgnoreCase(value) || "-".equalsIgnoreCase(value)
                || value.isBlank()) {
            return null;
        }
        return value.trim();
    }

    public static void importResellers(String... args) throws IOException {
        if (!ENABLED) {
            return;
        }

        // Comma separator, double-quote quoting, and the first line skipped as a header.
        CSVReader reader = new CSVReader(
                new InputStreamReader(new FileInputStream(IMPORT_FILE_PATH),
                        StandardCharsets.UTF_8),
                ',', '"', 1);

        String apiKey = args[0];
        CustomerGateway stripeClient = new StripeCustomerRepository(apiKey, null);
        int importCount = 0;
        int count = 0;
        String[] nextLine;
        Collection<String> debtorNr = new HashSet<>();
        Collection<String> email = new HashSet<>();
        while ((nextLine = reader.readNext()) != null) {
            // Index 11 is read below, so a row needs at least 12 columns. Column 0 is never used.
            if (nextLine.length <= 11) {
                continue;
            }
            String debtorNrValue = cleanValue(nextLine[1]);
            String companyName = cleanValue(nextLine[2]);
            String companyName2 = cleanValue(nextLine[3]);
            String street = cleanValue(nextLine[4]);
            String plz = cleanValue(nextLine[5]);
            String city = cleanValue(nextLine[6]);
            String emailValue = cleanValue(nextLine[7]);
            String phone = cleanValue(nextLine[8]);
            String country = cleanValue(nextLine[9]);
            String contactPerson = cleanValue(nextLine[10]);
            String vertriebsgebiet = cleanValue(nextLine[11]);

            if (companyName == null && debtorNrValue == null) {
                continue;
            }
            // `HashSet` accepts null, so the first row without a debtor number is kept and later
            // ones without one are skipped.
            if (debtorNr.contains(debtorNrValue)) {
                continue;
            }
            debtorNr.add(debtorNrValue);

            if (StringUtils.isNotBlank(emailValue)) {
                // Duplicate check runs before lowercasing, so addresses that differ only in case
                // both pass here.
                if (email.contains(emailValue)) {
                    System.err.print(".");
                    continue;
                }
                email.add(emailValue);
                // Skip the company's own mail domains
                if (emailValue.endsWith("@reseller-brand.example")
                        || emailValue.endsWith("@partner-company.example")) {
                    System.err.print(".");
                    continue;
                }
            }

            Customer existingCustomer = null;
            // The e-mail is lowercased before lookup and is also stored lowercased when a customer
            // is created.
            if (StringUtils.isNotBlank(emailValue)) {
                emailValue = emailValue.toLowerCase();
                existingCustomer = stripeClient.findByEmail(emailValue);
            } else {
                existingCustomer = stripeClient.findByDebtorNr(debtorNrValue);
            }
            if (existingCustomer == null) {
                Map<String, Object> params = buildCustomerParams(debtorNrValue,
                        emailValue, phone, companyName, street, plz, city,
                        country, contactPerson);
                stripeClient.createCustomer(params, null);
                importCount++;
            }

            // `count` includes rows that matched an existing customer. On reaching the cap the
            // loop exits before printing that row's dot.
            if (++count >= MAX_IMPORT_COUNT) {
                break;
            }

            if (existingCustomer == null) {
                System.out.print(".");
            } else {
                System.err.print(".");
            }
            // Every 100 counted rows a line break and the running total are printed.
            if (count % 100 == 0) {
                System.out.println(".");
                System.out.println(count);
            }
        }

        System.err.println();

        System.out.println();
        System.out.println(
                "Gesamt: " + count + " Reseller - " + importCount + " neu erstellt.");
    }

    private static Map<String, Object> buildCustomerParams(String debtorNr,
            String email, String phone, String businessSourceName,
            String street, String plz, String city, String businessCountryHint,
            String contactPerson) {
        Map<String, Object> customerParams = new HashMap<>();

        // Set metadata with DebitorNr
        Map<String, String> metadata = new HashMap<>();
        // `DebitorNr` is always put, even when null.
        metadata.put("DebitorNr", debtorNr);
        if (StringUtils.isNotBlank(contactPerson)) {
            metadata.put("Ansprechpartner", contactPerson.trim());
        }
        customerParams.put("metadata", metadata);

        if (StringUtils.isNotBlank(email)) {
            customerParams.put("email", email);
        }

        if (StringUtils.isNotBlank(phone)) {
            // A phone longer than 20 characters loses its spaces. If still longer, it is reported
            // on standard error but sent anyway.
            if (phone.length() > 20) {
                phone = phone.replaceAll(" ", "");
                if (phone.length() > 20) {
                    System.err.println(debtorNr + "-" + phone);
                }
            }
            customerParams.put("phone", phone);

        }
        customerParams.put("name", businessSourceName);

        // Set address
        Map<String, String> address = new HashMap<>();
        address.put("line1", street);
        address.put("city", city);
        // Set country - try to extract from email TLD (e.g., .de -> DE),
        // else guess from the postal code length or use businessCountryHint
        if (email == null) {
            // An empty string lets the TLD logic below run without a null check; it yields an
            // empty TLD that falls through to the fallbacks.
            email = "";
        }
        String emailTld = email
                .substring(email.lastIndexOf(".") + 1)
                .toUpperCase();
        if (!(emailTld.length() == 2 && !emailTld.equals("IT") && !emailTld.equals("EU") && !emailTld.equals("EU") && !emailTld.equals("TV") && !emailTld.equals(
                "IO") && !emailTld.equals("CO") && !emailTld.equals(
                "EC") && !emailTld.equals("WS") && !emailTld.equals(
                "CC") && !emailTld.equals("AG") && !emailTld.equals("UK"))) {
            if (plz != null && plz.length() == 4) {
                address.put("country", "CH");
            } else if (plz != null && plz.length() == 5) {
                address.put("country", "DE");
            } else if (StringUtils.isNotBlank(businessCountryHint)) {
                address.put("country", businessCountryHint.trim().toUpperCase());
            }
        } else {
            address.put("country", emailTld);
        }
        // May be null when no rule above set a country.
        String country = address.get("country");
        address.put("postal_code", plz);
        // A 4-character code under country DE gets a leading zero, e.g. "1067" becomes "01067".
        if ("DE".equalsIgnoreCase(country) && plz != null && plz.length() == 4) {
            address.put("postal_code", "0" + plz);
        }
        // Countries outside the listed set, including null, are reported on standard error, but
        // the customer is still built.
        if (!("DE".equalsIgnoreCase(country) || "CH".equalsIgnoreCase(country)
                || "AT".equalsIgnoreCase(country))
                && (!"NL".equalsIgnoreCase(country)
                && !"FR".equalsIgnoreCase(country)
                && !"LU".equalsIgnoreCase(country)
                && !"PL".equalsIgnoreCase(country)
                && !"DK".equalsIgnoreCase(country)
                && !"ES".equalsIgnoreCase(country)
                && !"EN".equalsIgnoreCase(country))) {
            System.err.println(debtorNr + " " + businessSourceName + ": Country " + country);
        }
        customerParams.put("address", address);
        // Only DE, AT and CH customers get `de-DE` as preferred locale.
        if ("DE".equalsIgnoreCase(country) || "AT".equalsIgnoreCase(country)
                || "CH".equalsIgnoreCase(country)) {
            customerParams.put("preferred_locales",
                    Collections.singletonList("de-DE"));
        }

        return customerParams;
    }
}
