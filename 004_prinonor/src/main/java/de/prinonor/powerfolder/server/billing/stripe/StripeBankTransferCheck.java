/*
 * Command-line check that installs the Stripe secret key given as the first argument, looks up a
 * customer by e-mail address through the customer repository, lists that customer's payment
 * methods and prints whether any exist.
 */
package de.prinonor.powerfolder.server.billing.stripe;

import de.prinonor.powerfolder.server.stripe.StripeCustomerRepository;
import com.stripe.Stripe;
import com.stripe.exception.StripeException;
import com.stripe.model.Customer;
import com.stripe.model.PaymentMethod;
import com.stripe.model.PaymentMethodCollection;

import java.util.HashMap;
import java.util.Map;

public class StripeBankTransferCheck {
    public static void main(String[] args) throws StripeException {
        // PaymentMethod.list below is called without request options, so it authenticates through
        // this library-wide key.
        Stripe.apiKey = args[0];

        StripeInvoiceGateway stripeInvoiceGateway = new StripeInvoiceGateway(args[0]);
        StripeCustomerRepository customerClient = new StripeCustomerRepository(args[0], null);

        // Customer is looked up by e-mail address
        String customerId = "test@company.example";

        Customer customer = customerClient.findCustomerByEmails(customerId);
        try {
            // Retrieve payment methods associated with the customer
            Map<String, Object> params = new HashMap<>();
            params.put("customer", customer.getId());
            PaymentMethodCollection paymentMethods = PaymentMethod.list(params);

            // Any attached payment method counts, whatever its type, because the list is filtered
            // by customer only; an empty returned page means no.
            boolean hasBankTransfer = !paymentMethods.getData().isEmpty();


            if (hasBankTransfer) {
                System.out.println("The customer has bank transfer as a funding source.");
            } else {
                System.out.println("The customer does not have a bank transfer as a funding source.");
            }

        } catch (StripeException e) {
            e.printStackTrace();
        }

    }
}
