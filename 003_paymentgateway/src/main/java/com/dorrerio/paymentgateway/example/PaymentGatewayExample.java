/*
 * Makes two calls on the gateway that PaymentGatewayFactory builds: it creates a customer from a
 * filled-in Stripe Customer, then searches for it by e-mail alone. Each request wraps its Customer
 * in a CustomerInfo inside a StripeRequest. Each result is printed twice over: the status code and
 * message from the ProviderResponse, and the id read back afterwards from the Customer object that
 * was passed in.
 */
package com.dorrerio.paymentgateway.example;

import com.dorrerio.paymentgateway.builder.PaymentGatewayFactory;
import com.dorrerio.paymentgateway.gateway.PaymentGateway;
import com.dorrerio.paymentgateway.model.request.ProviderRequest;
import com.dorrerio.paymentgateway.model.request.stripe.CustomerInfo;
import com.dorrerio.paymentgateway.model.request.stripe.StripeRequest;
import com.dorrerio.paymentgateway.model.response.ProviderResponse;
import com.stripe.model.Address;
import com.stripe.model.Customer;

/**
 * Example: a caller of the library creates a customer and finds it again by e-mail. The Stripe
 * address and keys come from paymentgateway.properties or system properties of the same name.
 */
public class PaymentGatewayExample {

  public static void main(String[] args) {
    PaymentGateway<ProviderResponse, ProviderRequest> gateway = PaymentGatewayFactory.getPaymentgatewayInstance();

    Address address = new Address();
    address.setLine1("1 Main Street");
    address.setCity("Springfield");
    address.setState("IL");
    address.setPostalCode("62701");
    address.setCountry("US");
    Customer customer = new Customer();
    // The first command-line argument, when given, is the e-mail used for both the create and the
    // search; otherwise a fixed example address is used.
    customer.setEmail(args.length > 0 ? args[0] : "jane@example.com");
    customer.setName("Jane Doe");
    customer.setAddress(address);
    StripeRequest request = new StripeRequest();
    request.setCustomerInfo(new CustomerInfo());
    request.getCustomerInfo().setCustomer(customer);

    ProviderResponse created = gateway.createCustomer(request);
    System.out.println("create: " + created.getStatus().getCode() + " " + created.getStatus().getMessage()
        + " id=" + customer.getId());

    // A fresh Customer holding only the e-mail is the lookup key, and its id is printed after the
    // search.
    Customer byEmail = new Customer();
    byEmail.setEmail(customer.getEmail());
    StripeRequest find = new StripeRequest();
    find.setCustomerInfo(new CustomerInfo());
    find.getCustomerInfo().setCustomer(byEmail);
    ProviderResponse found = gateway.findCustomerByEmail(find);
    System.out.println("find: " + found.getStatus().getCode() + " " + found.getStatus().getMessage()
        + " id=" + byEmail.getId());
  }
}
