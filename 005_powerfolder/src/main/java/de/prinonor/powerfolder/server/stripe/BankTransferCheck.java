/*
 * Command-line check: it reads a Stripe secret key from the first argument and finds the customer
 * for a fixed email through StripeCustomerRepository. It then lists that customer's payment
 * methods and prints one of two messages, depending on whether that list is empty.
 */
package de.prinonor.powerfolder.server.stripe;

import com.stripe.Stripe;
import com.stripe.exception.StripeException;
import com.stripe.model.Customer;
import com.stripe.model.PaymentMethod;
import com.stripe.model.PaymentMethodCollection;

import java.util.HashMap;
import java.util.Map;

public class BankTransferCheck {

    public static void main(String[] args) throws StripeException {
        // Stripe API key
        Stripe.apiKey = args[0];

        StripeInvoiceRepository invoiceRepository =
                new StripeInvoiceRepository(null, args[0]);
        // A null organization repository is enough here, because only the email search is used.
        StripeCustomerRepository customerRepository =
                new StripeCustomerRepository(args[0], null);

        String email = "test@vendor.example";

        Customer ac = customerRepository.findCustomerByEmails(email);
        try {
            // retrieve the customer's payment methods
            Map<String, Object> params = new HashMap<>();
            params.put("customer", ac.getId());
            PaymentMethodCollection paymentMethods = PaymentMethod.list(params);

            // check if the customer has any payment method
            boolean bt = !paymentMethods.getData().isEmpty();
            if (bt) {
                System.out.println("The customer has bank transfer as a funding source.");
            } else {
                System.out.println("The customer does not have a bank transfer as a funding source.");
            }
        } catch (StripeException e) {
            e.printStackTrace();
        }
    }

}
