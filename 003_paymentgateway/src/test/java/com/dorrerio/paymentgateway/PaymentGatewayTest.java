/*
 * Drives the gateway end to end through PaymentProvideBuilder, PaymentGatewayFactory and
 * DefaultPaymentProviderImpl, then checks the objects a local StripeApiServer stores, read by id
 * with stripe.object. One server serves the whole class, so each test uses its own emails, product
 * ids and lookup keys to keep results apart. Helpers build StripeRequest objects and read back the
 * ids the gateway writes into them. markPaid edits stored objects directly to reach states the
 * gateway's own calls do not.
 */
package com.dorrerio.paymentgateway;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrerio.paymentgateway.builder.PaymentGatewayFactory;
import com.dorrerio.paymentgateway.builder.PaymentProvideBuilder;
import com.dorrerio.paymentgateway.model.constant.PaymentProviderType;
import com.dorrerio.paymentgateway.model.exception.StatusEnum;
import com.dorrerio.paymentgateway.model.request.stripe.CardInfo;
import com.dorrerio.paymentgateway.model.request.stripe.CheckoutSessionInfo;
import com.dorrerio.paymentgateway.model.request.stripe.CustomerInfo;
import com.dorrerio.paymentgateway.model.request.stripe.InvoiceInfo;
import com.dorrerio.paymentgateway.model.request.stripe.KeyInfo;
import com.dorrerio.paymentgateway.model.request.stripe.PaymentInfo;
import com.dorrerio.paymentgateway.model.request.stripe.PriceInfo;
import com.dorrerio.paymentgateway.model.request.stripe.ProductInfo;
import com.dorrerio.paymentgateway.model.request.stripe.StripeRequest;
import com.dorrerio.paymentgateway.model.request.stripe.TaxInfo;
import com.dorrerio.paymentgateway.model.response.Invoices;
import com.dorrerio.paymentgateway.model.response.ProviderResponse;
import com.dorrerio.paymentgateway.provider.impl.DefaultPaymentProviderImpl;
import com.stripe.model.Address;
import com.stripe.model.Charge;
import com.stripe.model.Customer;
import com.stripe.model.Invoice;
import com.stripe.model.PaymentMethod;
import com.stripe.model.Product;
import com.stripe.param.ChargeCreateParams;
import com.stripe.param.PaymentMethodAttachParams;
import com.stripe.param.PaymentMethodCreateParams;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.stripe.StripeApiServer;

/** The gateway's jobs against the Stripe stand-in, which the stripe.apiBase setting points at. */
class PaymentGatewayTest {

  /**
   * Shared by all tests and started once, so data one test leaves behind stays visible to the
   * others.
   */
  static StripeApiServer stripe;
  /**
   * An instance field, so it is fetched again for each test object JUnit creates.
   */
  final PaymentProvideBuilder builder = PaymentProvideBuilder.getPaymentProviderInstance();

  @BeforeAll
  static void start() {
    // The address is taken from baseUrl after start, so the test fixes no port itself.
    stripe = StripeApiServer.start(0);
    // Set in @BeforeAll so it is in place before the first gateway call in any test.
    System.setProperty("stripe.apiBase", stripe.baseUrl());
  }

  @AfterAll
  static void stop() {
    // Stopped once, after all tests, because the server is shared.
    stripe.stop();
  }

  @Test
  void customers() {
    // createCustomer writes the new customer's id back into this request's Customer, which the
    // next line reads.
    StripeRequest created = customerRequest("ann@example.com", "Ann");
    ok(builder.createCustomer(created));
    String id = created.getCustomerInfo().getCustomer().getId();
    assertEquals("Ann", stripe.object(id).get("name"));

    StripeRequest found = byEmail("ann@example.com");
    // The factory's instance is exercised here as a second entry point; it fills the found
    // customer into the same request.
    ok(PaymentGatewayFactory.getPaymentgatewayInstance().findCustomerByEmail(found));
    assertEquals(id, found.getCustomerInfo().getCustomer().getId());

    StripeRequest updated = customerRequest("ann@example.com", "Ann Smith");
    // The id is set by hand because a fresh request from customerRequest carries only name, email
    // and address.
    updated.getCustomerInfo().getCustomer().setId(id);
    ok(builder.updateCustomer(updated));
    assertEquals("Ann Smith", stripe.object(id).get("name"));

    StripeRequest deleted = byEmail("ann@example.com");
    deleted.getCustomerInfo().getCustomer().setId(id);
    ok(builder.deleteCustomer(deleted));
    // After deletion the server no longer holds the customer, and a lookup by the same email
    // fails.
    assertNull(stripe.object(id));
    assertEquals(StatusEnum.FAIL, builder.findCustomerByEmail(byEmail("ann@example.com")).getStatus().getStatus());
  }

  @Test
  void errorAnswerCarriesTheMessage() {
    StripeRequest request = customerRequest("bob@example.com", "Bob");
    // Without an address the request lacks one of the three fields the message names. The expected
    // answer is code 500, FAIL, that message and no data.
    request.getCustomerInfo().getCustomer().setAddress(null);
    ProviderResponse response = builder.createCustomer(request);
    assertEquals(500, response.getStatus().getCode());
    assertEquals(StatusEnum.FAIL, response.getStatus().getStatus());
    assertEquals("Customer name,email and address are mandatory.", response.getStatus().getMessage());
    assertNull(response.getData());
  }

  @Test
  void cards() throws Exception {
    // Three cards, two with the same number, let the test check the listing count and both
    // per-card and per-customer deletion.
    String customer = newCustomer("cards@example.com");
    String visa = card(customer, "4242424242424242");
    String visaAgain = card(customer, "4242424242424242");
    String master = card(customer, "5555555555554444");

    // Makes the first visa card the default, which the listing then reports through
    // isDefaultPayMethod.
    ok(builder.makeItDefaultCard(cardRequest(customer, visa)));
    StripeRequest listed = cardRequest(customer, null);
    ok(builder.getCards(listed));
    List<CardInfo> cards = listed.getPaymentMethodInfo().getCardInfo();
    // Three cards were attached, but the test expects only two entries, because two of them share
    // a number.
    assertEquals(2, cards.size());
    CardInfo first = cards.stream().filter(c -> c.getBrand().equals("visa")).findFirst().orElseThrow();
    assertEquals(visa, first.getPaymentMethodId());
    // cardNumber holds four digits, not the full number.
    assertEquals("4242", first.getCardNumber());
    assertTrue(first.isDefaultPayMethod());
    assertFalse(cards.stream().filter(c -> c.getBrand().equals("mastercard")).findFirst().orElseThrow()
        .isDefaultPayMethod());

    ok(builder.deleteCard(cardRequest(customer, master)));
    // Deleting a card clears its customer but leaves the payment method on the server, while the
    // other cards keep their customer.
    assertNull(stripe.object(master).get("customer"));
    assertEquals(customer, stripe.object(visaAgain).get("customer"));
    StripeRequest all = byEmail("cards@example.com");
    all.getCustomerInfo().getCustomer().setId(customer);
    // Needs only the customer id; afterwards neither visa card has a customer.
    ok(builder.deleteCustomerAllCards(all));
    assertNull(stripe.object(visa).get("customer"));
    assertNull(stripe.object(visaAgain).get("customer"));
  }

  @Test
  void checkoutSession() throws Exception {
    String customer = newCustomer("checkout@example.com");
    StripeRequest request = new StripeRequest();
    CheckoutSessionInfo info = new CheckoutSessionInfo();
    info.setSuccessUrl("https://shop.example/saved");
    info.setCancelUrl("https://shop.example/cancel");
    info.setCustId(customer);
    request.setCheckoutSessionInfo(info);
    ok(builder.createSessionID(request));
    // createSessionID writes the session id and URL back into this CheckoutSessionInfo.
    Map<String, Object> session = stripe.object(info.getSessionId());
    assertEquals("setup", session.get("mode"));
    assertEquals(customer, session.get("customer"));
    // The gateway appends a session_id query with Stripe's {CHECKOUT_SESSION_ID} placeholder to
    // the given success URL.
    assertEquals("https://shop.example/saved?session_id={CHECKOUT_SESSION_ID}", session.get("success_url"));
    assertEquals(session.get("url"), info.getSessionUrl());
  }

  @Test
  void productsAndPrices() {
    ok(builder.createProduct(productRequest("prod_gold", "Gold plan")));
    // A second create with the same id is refused, and the first product keeps its name. ok is not
    // used here because only the message is checked.
    ProviderResponse again = builder.createProduct(productRequest("prod_gold", "Other plan"));
    assertEquals("Product already available in stripe provider.", again.getStatus().getMessage());
    // A null name is enough for a lookup, which goes by id.
    StripeRequest got = productRequest("prod_gold", null);
    ok(builder.getProduct(got));
    assertEquals("Gold plan", got.getProductInfo().getProduct().getName());

    StripeRequest price = priceRequest("prod_gold", "gold_monthly", "USD", "19.99");
    ok(builder.createPricing(price));
    String priceId = price.getPriceInfo().getPriceId();
    // The unit price is sent in cents: 19.99 USD becomes 1999.
    assertEquals(1999L, ((Number) stripe.object(priceId).get("unit_amount")).longValue());
    StripeRequest same = priceRequest("prod_gold", "gold_monthly", "USD", "25.00");
    ok(builder.createPricing(same));
    // A second price with the same lookup key answers with the existing price's id despite the
    // different amount.
    assertEquals(priceId, same.getPriceInfo().getPriceId());

    // A price is found by lookup key alone, with product, currency and amount left null.
    StripeRequest lookup = priceRequest(null, "gold_monthly", null, null);
    ok(builder.getPrice(lookup));
    assertEquals(priceId, lookup.getPriceInfo().getPriceId());
  }

  @Test
  void unknownProductAnswersStripesCode() {
    // The product id was never created, so Stripe's 404 comes back with a message naming the id.
    ProviderResponse response = builder.getProduct(productRequest("prod_missing", null));
    assertEquals(404, response.getStatus().getCode());
    assertEquals("Product does not exist in Stripe with the given product ID: prod_missing",
        response.getStatus().getMessage());
  }

  @Test
  void invoices() throws Exception {
    String customer = newCustomer("invoice@example.com");
    String card = card(customer, "4242424242424242");
    // automaticTax stays false, so this takes the tax-rate path and returns a rate id in taxId.
    StripeRequest tax = new StripeRequest();
    tax.setTaxInfo(new TaxInfo());
    tax.getTaxInfo().setCountry("United States");
    tax.getTaxInfo().setCountryCode("US");
    tax.getTaxInfo().setTaxRate(new BigDecimal("8"));
    ok(builder.createTaxRegistration(tax));
    String taxId = tax.getTaxInfo().getTaxId();
    assertEquals(8, ((Number) stripe.object(taxId).get("percentage")).intValue());

    // One line of 3 units at 10.00 USD, with a 10 percent discount and the 8 percent rate.
    StripeRequest created = invoiceRequest(customer, price("prod_inv", "inv_std"), taxId, 10);
    ok(builder.createInvoice(created));
    InvoiceInfo info = created.getInvoiceInfo();
    Invoice invoice = Invoice.retrieve(info.getInvoiceId());
    // The invoice is expected to be open, not draft, right after creation.
    assertEquals("open", invoice.getStatus());
    assertEquals(invoice.getNumber(), info.getInvoiceNumber());
    // totalAmount is in currency units and amountDue in cents, so amountDue is scaled by two
    // places first: 3000 gives 30.00. compareTo is used because BigDecimal.equals also compares
    // scale.
    assertEquals(0, BigDecimal.valueOf(invoice.getAmountDue(), 2).compareTo(info.getTotalAmount()));
    // The line description joins the product name and the suffix in parentheses: "Invoice product"
    // and "May" give "Invoice product (May)".
    assertEquals("Invoice product (May)", invoice.getLines().getData().get(0).getDescription());
    assertEquals(3L, invoice.getLines().getData().get(0).getQuantity());
    // The percentage discount shows up as a coupon on the invoice with percent_off 10.
    assertEquals(10, ((Number) coupon(invoice.getId()).get("percent_off")).intValue());
    // The map set on InvoiceInfo becomes the invoice's metadata.
    assertEquals("42", ((Map<?, ?>) stripe.object(invoice.getId()).get("metadata")).get("order"));

    StripeRequest pay = invoiceIdRequest(info.getInvoiceId());
    pay.getInvoiceInfo().setPaymentMethodID(card);
    ok(builder.payInvoice(pay));
    // The chosen card ends up on the invoice's payment intent.
    assertEquals(card, stripe.object(invoice.getPaymentIntent()).get("payment_method"));
    StripeRequest status = invoiceIdRequest(info.getInvoiceId());
    ok(builder.getInvoiceStatus(status));
    // Even after payInvoice the invoice stays open and the intent requires action, which is why
    // markPaid is needed further on.
    assertEquals("open", status.getInvoiceInfo().getStatus());
    ProviderResponse payment = builder.getPaymentInfo(invoiceIdRequest(info.getInvoiceId()));
    ok(payment);
    assertEquals("requires_action", ((PaymentInfo) payment.getData()).getStatus());
    // getPaymentInfo reports the amount as a double in currency units: 3000 cents gives 30.0.
    assertEquals(invoice.getAmountDue() / 100.0, ((PaymentInfo) payment.getData()).getAmount());
    assertEquals(info.getInvoiceId(), ((PaymentInfo) payment.getData()).getInvoiceId());

    String receipt = markPaid(info.getInvoiceId());
    StripeRequest got = invoiceIdRequest(info.getInvoiceId());
    ok(builder.getInvoice(got));
    // After markPaid records a charge, getInvoice is expected to give that charge's receipt URL as
    // the download link.
    assertEquals(receipt, got.getInvoiceInfo().getInvoiceDownloadLink());

    // History needs the customer id and a fetch limit, not an invoice id.
    StripeRequest history = invoiceIdRequest(null);
    history.getInvoiceInfo().setCustomerId(customer);
    history.getInvoiceInfo().setFetchLimit(10L);
    ProviderResponse listed = builder.getInvoiceHistory(history);
    ok(listed);
    List<?> invoices = (List<?>) listed.getData();
    assertEquals(1, invoices.size());
    assertEquals(info.getInvoiceId(), ((Invoices) invoices.get(0)).getInvoiceId());
    // The history row's amount is in cents, the same unit as Stripe's invoice.
    assertEquals(invoice.getAmountDue(), ((Invoices) invoices.get(0)).getAmountDue());

    ok(builder.sendInvoiceOrReceipt(invoiceIdRequest(info.getInvoiceId())));
  }

  @Test
  void payingWithoutADefaultCardMakesTheFirstCardDefault() throws Exception {
    String customer = newCustomer("fallback@example.com");
    String card = card(customer, "4000056655665556");
    StripeRequest created = invoiceRequest(customer, price("prod_fallback", "fallback_std"), taxRate(), 0);
    ok(builder.createInvoice(created));
    StripeRequest pay = invoiceIdRequest(created.getInvoiceInfo().getInvoiceId());
    // An empty CardInfo and no payment method id make payInvoice fall back to the customer's
    // cards.
    pay.setCardInfo(new CardInfo());
    ok(builder.payInvoice(pay));
    // The only card has become the customer's default for invoices.
    assertEquals(card, ((Map<?, ?>) stripe.object(customer).get("invoice_settings")).get("default_payment_method"));
  }

  @Test
  void invoiceAndPriceRulesRefuseBadInput() throws Exception {
    // The test expects FAIL for a EUR price on prod_x, a product that was never created.
    assertEquals(StatusEnum.FAIL, builder.createPricing(priceRequest("prod_x", "eur_key", "EUR", "5")).getStatus()
        .getStatus());
    String customer = newCustomer("rules@example.com");
    PriceInfo line = price("prod_rules", "rules_std");
    // A 120 percent discount, more than 100, is refused.
    assertEquals(StatusEnum.FAIL, builder.createInvoice(invoiceRequest(customer, line, taxRate(), 120)).getStatus()
        .getStatus());
    // A null tax id is refused even without a discount.
    assertEquals(StatusEnum.FAIL, builder.createInvoice(invoiceRequest(customer, line, null, 0)).getStatus()
        .getStatus());
    // Neither refused request may leave an invoice behind for the customer.
    assertTrue(Invoice.list(Map.of("customer", customer)).getData().isEmpty());
  }

  @Test
  void refundTaxRegistrationAndKeys() throws Exception {
    String customer = newCustomer("refund@example.com");
    StripeRequest created = invoiceRequest(customer, price("prod_refund", "refund_std"), taxRate(), 0);
    ok(builder.createInvoice(created));
    String invoiceId = created.getInvoiceInfo().getInvoiceId();
    // Refund needs a paid charge on the invoice, which markPaid supplies.
    markPaid(invoiceId);
    ok(new DefaultPaymentProviderImpl().getProvider(PaymentProviderType.STRIPE).refund(invoiceIdRequest(invoiceId)));
    // The charge id is read from the stored invoice, where markPaid put it.
    Map<String, Object> charge = stripe.object((String) stripe.object(invoiceId).get("charge"));
    assertEquals(true, charge.get("refunded"));

    StripeRequest registration = new StripeRequest();
    registration.setTaxInfo(new TaxInfo());
    // automaticTax true with US and CA takes the registration path, which fills registration
    // instead of taxId.
    registration.getTaxInfo().setAutomaticTax(true);
    registration.getTaxInfo().setCountryCode("US");
    registration.getTaxInfo().setState("CA");
    ok(builder.createTaxRegistration(registration));
    String registered = registration.getTaxInfo().getRegistration().getId();
    assertEquals("CA", ((Map<?, ?>) ((Map<?, ?>) stripe.object(registered).get("country_options")).get("us"))
        .get("state"));

    // The keys come back inside a StripeRequest in the response data, in its keyInfo.
    ProviderResponse keys = builder.getAPIkeys(new StripeRequest());
    ok(keys);
    KeyInfo keyInfo = ((StripeRequest) keys.getData()).getKeyInfo();
    assertEquals("sk_test_local", keyInfo.getSecretKey());
    assertEquals("pk_test_local", keyInfo.getPublicKey());
  }

  // ---- helpers ----

  private static void ok(ProviderResponse response) {
    // Passing the status message makes a failed check show the gateway's reason; a success must
    // also carry data.
    assertEquals(200, response.getStatus().getCode(), response.getStatus().getMessage());
    assertNotNull(response.getData());
  }

  /**
   * Builds a request that meets the create rule: name, email and a full address.
   */
  private static StripeRequest customerRequest(String email, String name) {
    Address address = new Address();
    address.setLine1("1 Main Street");
    address.setCity("Springfield");
    address.setState("IL");
    address.setPostalCode("62701");
    address.setCountry("US");
    StripeRequest request = byEmail(email);
    request.getCustomerInfo().getCustomer().setName(name);
    request.getCustomerInfo().getCustomer().setAddress(address);
    return request;
  }

  /**
   * A customer with only an email, used for lookups and as the base that customerRequest extends.
   */
  private static StripeRequest byEmail(String email) {
    Customer customer = new Customer();
    customer.setEmail(email);
    StripeRequest request = new StripeRequest();
    request.setCustomerInfo(new CustomerInfo());
    request.getCustomerInfo().setCustomer(customer);
    return request;
  }

  /**
   * Creates a customer and returns the id the gateway filled in.
   */
  private String newCustomer(String email) {
    StripeRequest request = customerRequest(email, "Customer");
    ok(builder.createCustomer(request));
    return request.getCustomerInfo().getCustomer().getId();
  }

  /** A saved card, as a set-up checkout would leave it. */
  private static String card(String customer, String number) throws Exception {
    // The card is created and attached with direct Stripe calls, not through the gateway.
    PaymentMethod card = PaymentMethod.create(PaymentMethodCreateParams.builder()
        .setType(PaymentMethodCreateParams.Type.CARD).setCard(PaymentMethodCreateParams.CardDetails.builder()
            .setNumber(number).setExpMonth(12L).setExpYear(2040L).build()).build());
    card.attach(PaymentMethodAttachParams.builder().setCustomer(customer).build());
    return card.getId();
  }

  /**
   * paymentMethod may be null when only the customer matters, as for listing.
   */
  private static StripeRequest cardRequest(String customer, String paymentMethod) {
    StripeRequest request = new StripeRequest();
    request.setCardInfo(new CardInfo());
    request.getCardInfo().setCustomerId(customer);
    request.getCardInfo().setPaymentMethodId(paymentMethod);
    return request;
  }

  private static StripeRequest productRequest(String id, String name) {
    Product product = new Product();
    product.setId(id);
    product.setName(name);
    // The description follows the name and stays null with it, so lookup requests carry neither.
    product.setDescription(name == null ? null : name + " description");
    StripeRequest request = new StripeRequest();
    request.setProductInfo(new ProductInfo());
    request.getProductInfo().setProduct(product);
    return request;
  }

  private static StripeRequest priceRequest(String product, String lookupKey, String currency, String unitPrice) {
    PriceInfo price = new PriceInfo();
    price.setProductId(product);
    price.setLookUpKey(lookupKey);
    price.setCurrency(currency);
    // The amount stays null for lookups; otherwise it is parsed from text into a BigDecimal so the
    // cents stay exact.
    price.setUnitPrice(unitPrice == null ? null : new BigDecimal(unitPrice));
    StripeRequest request = new StripeRequest();
    request.setPriceInfo(price);
    return request;
  }

  /** An invoice line: 3 of a new 10.00 USD price. */
  private PriceInfo price(String product, String lookupKey) {
    // Creates a new product on every call, so each caller passes an unused product id.
    StripeRequest made = productRequest(product, "Invoice product");
    ok(builder.createProduct(made));
    StripeRequest price = priceRequest(product, lookupKey, "USD", "10.00");
    ok(builder.createPricing(price));
    PriceInfo line = price.getPriceInfo();
    line.setQuantity(3);
    line.setSuffix("May");
    return line;
  }

  /**
   * Creates a 10 percent rate on the tax-rate path and returns its id.
   */
  private String taxRate() {
    StripeRequest tax = new StripeRequest();
    tax.setTaxInfo(new TaxInfo());
    tax.getTaxInfo().setCountry("United States");
    tax.getTaxInfo().setCountryCode("US");
    tax.getTaxInfo().setTaxRate(BigDecimal.TEN);
    ok(builder.createTaxRegistration(tax));
    return tax.getTaxInfo().getTaxId();
  }

  /**
   * percentOff 0 means no discount, and taxId may be null to test the refusal.
   */
  private static StripeRequest invoiceRequest(String customer, PriceInfo line, String taxId, long percentOff) {
    StripeRequest request = invoiceIdRequest(null);
    InvoiceInfo info = request.getInvoiceInfo();
    info.setCustomerId(customer);
    info.setCurrency("USD");
    info.setDaysUntilDue(30L);
    info.setDescription("Monthly services");
    info.setPriceInfo(List.of(line));
    info.setPercentageDiscount(percentOff);
    info.setTaxId(taxId);
    // Metadata that the invoices test reads back as order 42.
    info.setMap(Map.of("order", "42"));
    return request;
  }

  /**
   * A null id suits requests that create an invoice or list history.
   */
  private static StripeRequest invoiceIdRequest(String invoiceId) {
    StripeRequest request = new StripeRequest();
    request.setInvoiceInfo(new InvoiceInfo());
    request.getInvoiceInfo().setInvoiceId(invoiceId);
    return request;
  }

  private static Map<?, ?> coupon(String invoiceId) {
    // Reads the coupon of the first discount on the stored invoice, which must have at least one
    // discount.
    Object discount = ((List<?>) stripe.object(invoiceId).get("discounts")).get(0);
    return (Map<?, ?>) ((Map<?, ?>) discount).get("coupon");
  }

  /** Test-side only: records a successful charge for the invoice's payment; returns its receipt URL. */
  private static String markPaid(String invoiceId) throws Exception {
    // The stored maps are changed in place; the tests rely on stripe.object handing back the
    // server's own objects, so the edits are seen later.
    Map<String, Object> invoice = stripe.object(invoiceId);
    // The amount due is read once, so the charge, the intent and the invoice all get the same
    // figure.
    long amount = Invoice.retrieve(invoiceId).getAmountDue();
    Charge charge = Charge.create(ChargeCreateParams.builder().setAmount(amount).setCurrency("usd")
        .setCustomer((String) invoice.get("customer")).build());
    Map<String, Object> stored = stripe.object(charge.getId());
    stored.put("paid", true);
    stored.put("captured", true);
    stored.put("status", "succeeded");
    // Links the charge to the same payment intent the invoice points at.
    stored.put("payment_intent", invoice.get("payment_intent"));
    Map<String, Object> intent = stripe.object((String) invoice.get("payment_intent"));
    intent.put("status", "succeeded");
    intent.put("amount_received", amount);
    // Clearing next_action ends the requires_action state seen after payInvoice.
    intent.put("next_action", null);
    invoice.put("status", "paid");
    invoice.put("paid", true);
    invoice.put("amount_paid", amount);
    // The refund test reads this charge id back from the stored invoice.
    invoice.put("charge", charge.getId());
    return charge.getReceiptUrl();
  }
}
