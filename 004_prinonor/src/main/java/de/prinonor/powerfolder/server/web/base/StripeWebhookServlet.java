/*
 * Receives signed Stripe webhook calls and keeps local accounts and organizations in step with the
 * customer's Stripe subscriptions and invoices. doPost verifies the signature, reads the event
 * type and dispatches to one handler per event family. Subscription handlers look up the Stripe
 * customer, match it to a local account by email, and then create, upgrade, pause or downgrade
 * that account, storing it and re-running quota checks. Invoice-paid events re-enable
 * organizations that were blocked for missing payment once no outstanding invoices remain, and
 * record an ad conversion for first subscription invoices. Most handler failures are caught,
 * logged and mailed to an admin address rather than returned as an HTTP error.
 */
package de.prinonor.powerfolder.server.web.base;

import com.stripe.exception.SignatureVerificationException;
import com.stripe.model.Customer;
import com.stripe.model.Event;
import com.stripe.model.EventDataObjectDeserializer;
import com.stripe.model.Invoice;
import com.stripe.model.InvoiceLineItem;
import com.stripe.model.Plan;
import com.stripe.model.Price;
import com.stripe.model.Product;
import com.stripe.model.Subscription;
import com.stripe.model.SubscriptionItem;
import com.stripe.model.checkout.Session;
import com.stripe.net.ApiResource;
import com.stripe.net.Webhook;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.clientserver.AccountService;
import de.prinonor.powerfolder.clientserver.OrganizationFilterModel;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AccountFactory;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.security.OrganizationAdminPermission;
import de.prinonor.powerfolder.server.crm.InvoiceDAO;
import de.prinonor.powerfolder.server.stripe.StripeCustomerRepository;
import de.prinonor.powerfolder.server.billing.stripe.StripeInvoiceGateway;
import de.prinonor.powerfolder.server.billing.stripe.StripePortal;
import de.prinonor.powerfolder.server.core.EmailTemplate;
import de.prinonor.powerfolder.server.core.MailSender;
import de.prinonor.powerfolder.server.core.RequestUtils;
import de.prinonor.powerfolder.server.cache.OrganizationDAO;
import de.prinonor.powerfolder.server.cache.ServerServices;
import de.prinonor.powerfolder.server.check.LoginPostWorker;
import de.prinonor.powerfolder.server.accountcheck.StorageQuotaNotifier;
import de.prinonor.powerfolder.server.web.template.AccountContextBuilder;
import de.prinonor.powerfolder.util.AmplitudeTracker;
import de.prinonor.powerfolder.util.Format;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Translator;
import de.prinonor.powerfolder.util.Util;
import de.prinonor.powerfolder.util.UtmTrackingUtil;
import de.prinonor.powerfolder.util.VelocityTools;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.mail.Message;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.VelocityContext;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Webhook endpoint for Stripe checkout and subscription events.
 */
public class StripeWebhookServlet extends BaseServlet {
    /**
     * Recipient of the failure notification mails built in sendFailureNotification; the same mails
     * also get a fixed BCC recipient.
     */
    private static final String ADMIN_EMAIL = "info@shop.example";
    /**
     * Invoice lookup gateway, set only when the Stripe portal is configured and null otherwise;
     * handleCheckoutExpired skips its invoice check when this is null.
     */
    private InvoiceDAO invoiceHelper;

    /**
     * Builds the servlet for the given controller; whether invoiceHelper is available is decided
     * once here, from the configuration at construction time.
     */
    public StripeWebhookServlet(Controller controller) {
        super(controller);
        if (StripePortal.isConfigured(controller)) {
            this.invoiceHelper = new StripeInvoiceGateway(controller);
        }
    }

    /**
     * Handles one webhook delivery. The method is synchronized, so this servlet instance processes
     * one event at a time and handlers that read, change and store the same account or
     * organization cannot interleave.
     */
    @Override
    protected synchronized void doPost(HttpServletRequest request, HttpServletResponse res)
            throws IOException {

        // The raw body must be kept exactly as received, because the signature check compares
        // against these exact bytes; parsing it first would break verification.
        String payload = RequestUtils.readBody(request);
        String sigHeader = request.getHeader("Stripe-Signature");

        logInfo("Stripe Webhook received: payload=" + payload);

        // Both the body and the signature header are needed for verification, so a request missing
        // either is rejected with 400 before any Stripe or database call.
        if (payload == null || sigHeader == null) {
            logWarning("Missing payload or Stripe signature!");
            res.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }

        Event event;
        try {
            // Webhook.constructEvent checks the signature header against the configured endpoint
            // secret and parses the event; a mismatch throws SignatureVerificationException, which
            // becomes a 400 response.
            event = Webhook.constructEvent(payload, sigHeader,
                    ConfigurationServerEntry.STRIPE_WEBHOOK_ENDPOINT_SECRET.getValue(getController()));
        } catch (SignatureVerificationException e) {
            logWarning("Stripe signature verification failed: " + e.getMessage());
            res.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }

        String type = event.getType();
        logInfo("Received Stripe event: " + type + ", id: " + event.getId());

        switch (type) {
            // For a new subscription, handleSubscriptionCreated runs first so that an account
            // exists for the customer's email; processSubscriptionEvent then finds that account
            // and applies the plan to it.
            case "customer.subscription.created":
                handleSubscriptionCreated(event);
                processSubscriptionEvent(event, false);
                break;
            case "customer.subscription.updated":
            case "customer.subscription.resumed":
                processSubscriptionEvent(event, false);
                break;
            // A paused event forces the pause branch through the flag, whatever status the
            // subscription object reports.
            case "customer.subscription.paused":
                processSubscriptionEvent(event, true);
                break;
            case "customer.subscription.deleted":
                handleSubscriptionDeleted(event);
                break;
            case "checkout.session.expired":
                handleCheckoutExpired(event);
                break;
            case "invoice.paid":
            case "invoice.payment_succeeded":
                handleInvoicePaid(event);
                break;
            default:
                logWarning("Unhandled event type: " + type);
        }

        // The status is 200 for every verified event, including unhandled types and events whose
        // handler failed; handler failures show up only in the logs and the failure mail.
        res.setStatus(HttpServletResponse.SC_OK);
    }

    /**
     * Applies a subscription's current state to the account whose email matches the Stripe
     * customer. Status "paused" (or the paused flag) expires the account now; status "active"
     * applies the plan through activateAccount; any other status leaves the account unchanged.
     */
    private void processSubscriptionEvent(Event event, boolean paused) {
        Subscription subscription = deserializeSubscription(event);
        // A null result means both the typed deserializer and the manual parse failed; the event
        // is skipped without a failure mail.
        if (subscription == null) {
            logWarning("Subscription deserialization returned null. Event ID: " + event.getId());
            return;
        }

        logInfo("Processing subscription: ID=" + subscription.getId() + ", status=" + subscription.getStatus());

        String customerId = subscription.getCustomer();
        String status = subscription.getStatus();
        String email = null;

        try {
            Customer customer = Customer.retrieve(customerId);
            email = customer.getEmail();

            logInfo("Retrieved customer: ID=" + customerId + ", email=" + email);

            // Accounts are matched only by the customer's email, so without one there is nothing
            // to update.
            if (email == null || email.isEmpty()) {
                logWarning("Customer email is null or empty for ID: " + customerId);
                return;
            }

            Account account = getDAOProvider().getAccountCache().findByEmail(email);
            if (account == null) {
                logWarning("No account found for email: " + email);
                return;
            }

            logInfo("Account found for email: " + email);

            // The flag is checked first, so a paused event pauses the account even if the status
            // reads "active".
            if (paused || "paused".equalsIgnoreCase(status)) {
                logInfo("Pausing account for email: " + email);
                pauseAccount(account);
            } else if ("active".equalsIgnoreCase(status)) {
                logInfo("Activating account for email: " + email);
                activateAccount(account, subscription, customer);
            } else {
                logInfo("No changes applied for status: " + status);
            }
        } catch (Exception e) {
            logWarning("Stripe Webhook: Failed to process subscription event.", e);
            sendFailureNotification(event.getType(), event.getId(), email, subscription.getId(), e);
        }
    }

    /**
     * Prepares for a new subscription: it makes sure a local account exists for the customer's
     * email, registering one if needed. It then cancels the customer's other active subscriptions,
     * so that only the new one stays active.
     */
    private void handleSubscriptionCreated(Event event) {
        Subscription subscription = deserializeSubscription(event);
        if (subscription == null) {
            logWarning("Failed to extract new subscription for event ID: " + event.getId());
            return;
        }

        String customerId = subscription.getCustomer();
        String subscriptionId = subscription.getId();
        String email = null;
        try {
            Customer customer = Customer.retrieve(customerId);
            email = customer.getEmail();
            // Without an email no account can be found or created, so the handler stops; the
            // following processSubscriptionEvent call will stop for the same reason.
            if (email == null || email.isEmpty()) {
                logWarning("Customer email is null or empty for new subscription creation.");
                return;
            }
            logInfo("Handling new subscription for customer: " + email);
            Account account = getDAOProvider().getAccountCache().findByEmail(email);
            if (account == null) {
                logInfo("No existing account found for email: " + email + ". Creating a new one.");
                // The account is registered through AccountService; its storage and plan are set
                // afterwards by processSubscriptionEvent, not here.
                account = createAccount(email);
                logInfo("New account created: " + account.getEmail());
            }

            // Cancel existing subscriptions except the new one
            for (Subscription existingSub : Subscription.list(Map.of(
                    "customer", customerId,
                    "status", "active"
            )).getData()) {
                // The new subscription may already be listed as active, so it is skipped by id.
                // Each other active subscription of the same customer is cancelled in Stripe,
                // which can in turn trigger subscription-deleted events for them.
                if (!existingSub.getId().equals(subscriptionId)) {
                    existingSub.cancel();
                    logInfo("Canceled previous active subscription: " + existingSub.getId());
                }
            }
            // Sends a "subscription_created" event to the analytics tracker for this account, and
            // only after the cancellations above succeed.
            AmplitudeTracker.getInstance().track(account, "subscription_created");
        } catch (Exception e) {
            logWarning("Failed to handle subscription.created event", e);
            sendFailureNotification(event.getType(), event.getId(), email, subscriptionId, e);
        }
    }

    /**
     * Registers an account for the given email through AccountService with the fixed arguments
     * shown; the note string marks it as created by this webhook.
     */
    private Account createAccount(String email) {
        return getService(AccountService.class).register(email, Util.toString(null),
                false, null, "Auto created by Stripe webhook", true);
    }

    /**
     * Downgrades an account to the configured free registration plan when a subscription ends, but
     * only if the customer has no other active subscription. The account's organization
     * subscription is expired now, and the account's storage, validity and folder limits are reset
     * from the register-account settings.
     */
    private void handleSubscriptionDeleted(Event event) {
        Subscription subscription = deserializeSubscription(event);
        if (subscription == null) {
            logWarning("Failed to extract deleted subscription for event ID: " + event.getId());
            return;
        }

        String customerId = subscription.getCustomer();
        String email = null;
        try {
            Customer customer = Customer.retrieve(customerId);
            email = customer.getEmail();

            // A missing email is only logged here; processing goes on to the active-subscription
            // check.
            if (email == null || email.isEmpty()) {
                logWarning("Customer email is null or empty for deleted subscription.");
            }

            // check if there are existing active subscriptions
            List<Subscription> subs = Subscription.list(Map.of(
                    "customer", customerId,
                    "status", "active"
            )).getData();
            // If any subscription of this customer is still active, for example the one that
            // replaced it in handleSubscriptionCreated, the account keeps its plan and nothing is
            // changed.
            if (!subs.isEmpty()) {
                logInfo(email + " still has active subscription no need to reset to free account");
                return;
            }

            Account account = getDAOProvider().getAccountCache().findByEmail(email);
            if (account == null) {
                logWarning("No account found for email: " + email);
                return;
            }
            logInfo(account + ": Subscription cancelled. Downgrading account.");

            // expire the organization's subscription
            if (account.getOrganizationOID() != null) {
                OrganizationDAO organizationDAO = getDAOProvider().getOrganizationDAO();
                Organization organization = organizationDAO.findByOID(account.getOrganizationOID());
                organization.getOSSubscription().setValidTill(new Date());
                organizationDAO.store(organization);
            }
            // The account is read again from the cache after the organization was stored, so the
            // changes below apply to the current cached instance.
            account = getDAOProvider().getAccountCache().findByEmail(email);
            // The configured megabyte value is turned into bytes; for example a setting of 5 gives
            // 5 × 1024 × 1024 = 5,242,880 bytes.
            long freeStorageBytes = 1024L * 1024L * ConfigurationServerEntry.REGISTER_ACCOUNT_OS_MB.getValueInt(getController());
            account.getOSSubscription().setStorageSize(freeStorageBytes);
            Integer daysValid = ConfigurationServerEntry.REGISTER_ACCOUNT_OS_DAYS.getValueInt(getController());
            // A positive day count gives a validity from now on; for example 30 days adds 30 ×
            // 86,400,000 ms = 2,592,000,000 ms. A value of zero or less stores null instead.
            Date validTill = daysValid > 0
                    ? new Date(System.currentTimeMillis() + 1000L * 3600 * 24 * daysValid)
                    : null;
            account.getOSSubscription().setValidTill(validTill);
            account.setAutoRenew(999, null, AccountFactory.isRegisterProAccount(getController()));
            // The folder rule also used by activateAccount: when a maximum is configured, a
            // non-pro account that is currently unlimited is capped to it. A pro account is set to
            // unlimited, and any other account keeps its limit.
            if (ConfigurationServerEntry.REGISTER_ACCOUNT_MAX_FOLDERS.hasNonBlankValue(getController())
                    && !account.isProUser()
                    && account.isMaxFoldersUnlimited()) {
                account.setMaxFolders(ConfigurationServerEntry.REGISTER_ACCOUNT_MAX_FOLDERS.getValueInt(getController()));
            } else if (account.isProUser()) {
                account.setMaxFoldersUnlimited();
            }
            getDAOProvider().getAccountCache().store(account);
            // The account is stored before the quota checks, so those checks run on the downgraded
            // state.
            applyQuotas(account);
        } catch (Exception e) {
            logWarning("Failed to handle subscription.deleted event", e);
            sendFailureNotification(event.getType(), event.getId(), email, subscription.getId(), e);
        }
    }

    /**
     * Returns the event's Subscription, or null. When the library's typed deserializer yields no
     * object, it parses the string form of the event's data object with the library's Gson
     * instance. Any parse failure is logged and turned into null, which callers treat as nothing
     * to do.
     */
    private Subscription deserializeSubscription(Event event) {
        EventDataObjectDeserializer deserializer = event.getDataObjectDeserializer();

        if (deserializer.getObject().isPresent()) {
            return (Subscription) deserializer.getObject().get();
        }

        try {
            String json = event.getData().getObject().toString();
            logWarning("Deserializer empty. Attempting manual parse for event: " + event.getId());
            return ApiResource.GSON.fromJson(json, Subscription.class);
        } catch (Exception e) {
            logWarning("Manual deserialization failed for event: " + event.getId(), e);
            return null;
        }
    }

    /**
     * Expires the account right now and turns off renewal, then stores it and runs the quota
     * checks, so the account is treated as unpaid at once.
     */
    private void pauseAccount(Account account) {
        account.getOSSubscription().setValidTill(Calendar.getInstance().getTime());
        account.setAutoRenew(0, null, false);
        getDAOProvider().getAccountCache().store(account);
        logInfo("Account paused and stored: " + account.getEmail());
        applyQuotas(account);
    }

    /**
     * Applies the first item of an active subscription to the account. Storage per seat and seats
     * per unit come from the product metadata keys storageGB and nAccounts, and the number of
     * units from the item quantity. It sets the account's validity and storage and, for paid plans
     * with more than one user, creates or updates an organization sized to those users. Afterwards
     * it appends a note, stores the account, mails a purchase confirmation and runs the quota
     * checks. Exceptions from Stripe retrieval propagate to processSubscriptionEvent.
     */
    private void activateAccount(
            Account account, Subscription stripeSubscription, Customer stripeCustomer) throws Exception {

        // The Stripe customer name is copied only when the account has neither a first name nor a
        // surname, so names the user already entered are never overwritten.
        if (StringUtils.isBlank(account.getFirstname()) && StringUtils.isBlank(account.getSurname())) {
            applyCustomerName(account, stripeCustomer);
        }

        List<SubscriptionItem> items = stripeSubscription.getItems().getData();
        if (items.isEmpty()) {
            logWarning("No subscription items found for subscription: " + stripeSubscription.getId());
            return;
        }

        // Only the first subscription item is looked at; any further items are ignored.
        SubscriptionItem item = items.get(0);
        Plan plan = item.getPlan();
        Price price = item.getPrice();

        if (plan == null || price == null) {
            logWarning("Missing plan or price on subscription item.");
            return;
        }

        // These defaults stay in place when the metadata key is missing, blank or not an integer:
        // 0 GB of storage and one user per unit.
        int storageGB = 0;
        int oAccounts = 1;

        Product product = Product.retrieve(plan.getProduct());

        if (product != null) {
            Map<String, String> meta = product.getMetadata();
            logInfo(account + ": " + String.format("Product metadata for %s (product ID: %s): %s",
                    product.getName(), product.getId(), meta));
            if (meta.containsKey("storageGB") && StringUtils.isNotBlank(meta.get("storageGB"))) {
                try {
                    storageGB = Integer.parseInt(meta.get("storageGB"));
                } catch (NumberFormatException e) {
                    logWarning(account + ": Invalid storageGB value: " + meta.get("storageGB") + " for " + product, e);
                }
            }
            if (meta.containsKey("nAccounts") && StringUtils.isNotBlank(meta.get("nAccounts"))) {
                try {
                    oAccounts = Integer.parseInt(meta.get("nAccounts"));
                } catch (NumberFormatException e) {
                    logWarning(account + ": Invalid nAccounts value: " + meta.get("nAccounts") + " for " + product, e);
                }
            }
        }

        // The validity end is computed from the price interval even for free plans, where it is
        // then not stored on the account but may still be used for an organization.
        Calendar validTill = calculateValidTill(price);

        // A unit amount of zero marks a free plan: the account gets no end date (null) and
        // auto-renew is turned off through the last setAutoRenew argument.
        boolean paidSubscription = price.getUnitAmount() != 0;
        if (paidSubscription) {
            account.getOSSubscription().setValidTill(validTill.getTime());
            logInfo("Subscription valid till set to: " + validTill.getTime());
        } else {
            account.getOSSubscription().setValidTill(null);
        }
        account.getOSSubscription().setStorageSizeGB(storageGB);
        account.setAutoRenew(999, null, paidSubscription);
        if (ConfigurationServerEntry.REGISTER_ACCOUNT_MAX_FOLDERS.hasNonBlankValue(getController())
                && !account.isProUser()
                && account.isMaxFoldersUnlimited()) {
            account.setMaxFolders(ConfigurationServerEntry.REGISTER_ACCOUNT_MAX_FOLDERS.getValueInt(getController()));
        } else if (account.isProUser()) {
            account.setMaxFoldersUnlimited();
        }

        // The item quantity counts only for paid plans; a free plan always counts as one unit,
        // whatever quantity the item carries.
        int nAccounts = 1;
        if (item.getQuantity() != null && paidSubscription) {
            nAccounts = item.getQuantity().intValue();
        }
        // The total number of users is seats per unit times units; for example metadata nAccounts
        // 5 and quantity 3 give 15 users.
        int nUsers = oAccounts * nAccounts;

        // The decimal unit amount is in minor currency units, so it is multiplied by the units and
        // shifted two places; for example 999 × 3 = 2997 becomes "29.97".
        String sAmountPaid = price.getUnitAmountDecimal()
                .multiply(new BigDecimal(nAccounts))
                .movePointLeft(2)
                .toPlainString();
        String interval = price.getRecurring().getInterval();

        // The same description goes into the organization notes (when one is used) and into the
        // account notes.
        String notes = String.format("%sx %s for %s %s for one %s",
                nAccounts,
                product != null ? product.getName() : storageGB,
                sAmountPaid,
                price.getCurrency().toUpperCase(),
                interval);

        // Only paid plans with more than one user get an organization. The account's existing
        // organization is reused; otherwise a new one is named after the Stripe customer (or the
        // account's display name), and the account is linked to it and granted admin permission.
        if (nUsers > 1 && paidSubscription) {
            OrganizationDAO organizationDAO = getDAOProvider().getOrganizationDAO();

            Organization organization;
            if (account.getOrganizationOID() != null) {
                organization = organizationDAO.findByOID(account.getOrganizationOID());
            } else {
                organization = new Organization();
                organization.setName(Optional.ofNullable(stripeCustomer.getName()).orElse(account.getDisplayName()));
                // The account is linked and granted admin rights on the new organization's OID
                // before that organization is stored further down.
                account.setOrganizationOID(organization.getOID());
                account.grant(OrganizationAdminPermission.of(organization.getOID()));
            }

            organization.setMaxUsers(nUsers);
            // Organization storage is storageGB per unit times the number of units, and its
            // validity uses the interval end computed above.
            organization.getOSSubscription().setStorageSizeGB(storageGB * nAccounts);
            organization.getOSSubscription().setValidTill(validTill.getTime());
            organization.addNotesWithDate(notes);

            // indicate this limitation on admin account
            account.getOSSubscription().setStorageSize(organization.getOSSubscription().getStorageSize() / nUsers);

            organizationDAO.store(organization);

            logInfo("Created and assigned organization: " + organization.getName() + " for account: " + account.getEmail());
        } else if (!paidSubscription && account.isMemberOfOrganization()) {
            // free subscription
            account.revoke(new OrganizationAdminPermission(account.getOrganizationOID()));
            account.setOrganizationOID(null);
        }

        account.addNotesWithDate(notes);

        // The account is stored before the email and quota steps, so a mail failure (caught inside
        // sendUpgradeEmail) does not lose the upgrade.
        getDAOProvider().getAccountCache().store(account);

        sendUpgradeEmail(account,
                nAccounts,
                product,
                storageGB,
                sAmountPaid,
                price,
                interval);

        applyQuotas(account);
        logInfo(String.format("%s upgraded to %sx %s. Charged %s %s for one %s",
                account.getEmail(),
                nAccounts,
                product != null ? product.getName() : storageGB,
                sAmountPaid,
                price.getCurrency().toUpperCase(),
                interval));
    }

    /**
     * Splits the Stripe customer name at the first run of whitespace: the first word fills a blank
     * first name, the rest of the name fills a blank surname. A three-word name therefore puts its
     * last two words in the surname. The account is stored only if at least one field changed.
     */
    private void applyCustomerName(Account account, Customer stripeCustomer) {
        String name = stripeCustomer.getName();
        if (name == null || name.trim().isEmpty()) {
            return;
        }
        String[] parts = name.trim().split("\\s+", 2);
        boolean modified = false;
        if (StringUtils.isBlank(account.getFirstname()) && parts.length > 0) {
            account.setFirstname(parts[0]);
            logInfo(account + ": Set firstname from Stripe customer: " + parts[0]);
            modified = true;
        }
        if (StringUtils.isBlank(account.getSurname()) && parts.length > 1) {
            account.setSurname(parts[1]);
            logInfo(account + ": Set surname from Stripe customer: " + parts[1]);
            modified = true;
        }
        if (modified) {
            getDAOProvider().getAccountCache().store(account);
        }
    }

    /**
     * Mails a purchase confirmation built from the account context plus two summary lines, units
     * with storage and price per interval. The mail goes to the first listed email, or to the
     * username when the account lists none. An invalid address or a null template result sends
     * nothing, and any exception is only logged so it cannot undo the stored upgrade.
     */
    private void sendUpgradeEmail(Account account, int nAccounts, Product product,
                                  int storageGB, String sAmountPaid, Price price, String interval) {
        try {
            String to = account.getEmails().isEmpty() ? account.getUsername() : account.getEmails().get(0);
            if (MailSender.isValidEmail(to)) {
                VelocityContext velocityContext = new VelocityContext();
                new AccountContextBuilder(getController())
                        .build(velocityContext, account);
                // Username and display name are escaped before they go into the template context.
                velocityContext.put("username", VelocityTools.escapeXSite(account.getUsername()));
                velocityContext.put("displayName", VelocityTools.escapeXSite(account.getDisplayName()));
                velocityContext.put("accountNew", false);
                velocityContext.put("language", account.getLanguage());
                List<String> items = new ArrayList<>();
                // When there is no product object the line falls back to a fixed product label.
                items.add(String.format("%sx %s - %s GB storage",
                        nAccounts,
                        product != null ? product.getName() : "CloudStore",
                        storageGB));
                items.add(String.format("%s %s / %s",
                        sAmountPaid,
                        price.getCurrency().toUpperCase(),
                        interval));
                velocityContext.put("items", items);
                Translator translator = Translator.findOrCreate(null,
                        ServerServices.getInstance(getController()).getServerFolder().createWebInterfaceClassLoader(), account);
                velocityContext.put("t", translator);
                String text = EmailTemplate.PURCHASE_COMPLETED_INVOICE_KEY.render(getController(),
                        velocityContext, account);
                if (text != null) {
                    String subject = translator.get("mail.subject.purchase_completed_invoice_key");
                    MimeMessage message = MailSender.getInstance(getController()).createMessage(to,
                            subject, text);
                    message.addRecipient(Message.RecipientType.BCC,
                            new InternetAddress("orders@shop.example"));
                    MailSender.getInstance(getController()).sendMessage(message);
                    logInfo(account + ": Sent upgrade completed email to: " + to);
                }
            }
        } catch (Exception e) {
            logWarning(account + ": Failed to send upgrade completed email", e);
        }
    }

    /**
     * Runs the storage quota check and the post-login processing for the account; callers store
     * the account before calling this.
     */
    private void applyQuotas(Account account) {
        new StorageQuotaNotifier(getController()).checkAccount(account);
        new LoginPostWorker(getController()).process(account);
    }

    /**
     * Returns now plus one month or one year for those intervals, each with 12 extra days; for
     * example a monthly start on 10 January gives 22 February. Any other interval, or a price with
     * no recurring data, returns the current time unchanged.
     */
    private static Calendar calculateValidTill(Price price) {
        Price.Recurring recurring = price.getRecurring();
        Calendar validTill = Calendar.getInstance();
        if (recurring != null && recurring.getInterval() != null) {
            if ("month".equalsIgnoreCase(recurring.getInterval())) {
                validTill.add(Calendar.MONTH, 1);
                validTill.add(Calendar.DAY_OF_YEAR, 12); // plus 12 days grace
            } else if ("year".equalsIgnoreCase(recurring.getInterval())) {
                validTill.add(Calendar.YEAR, 1);
                validTill.add(Calendar.DAY_OF_YEAR, 12); // plus 12 days grace
            }
        }
        return validTill;
    }

    /**
     * Cleans up after an abandoned checkout by deleting the Stripe customer, but only when it has
     * no subscriptions, no invoices (when the invoice gateway is configured) and is not already
     * deleted. Each of these checks returns early, so a customer with any payment history is kept.
     */
    private void handleCheckoutExpired(Event event) {
        String email = null;

        try {
            EventDataObjectDeserializer deserializer = event.getDataObjectDeserializer();
            // Uses the typed session when the deserializer provides one and otherwise parses the
            // data object's string form; a parse exception goes to the catch block.
            Session session = deserializer.getObject()
                    .isPresent() ? (Session) deserializer.getObject().get() : ApiResource.GSON.fromJson(event.getData()
                            .getObject()
                            .toString(),
                    Session.class);

            if (session == null) {
                logWarning("Failed to deserialize session for checkout.session.expired event: " + event.getId());
                return;
            }

            String customerId = session.getCustomer();
            if (customerId == null || customerId.isEmpty()) {
                logWarning("No customer ID in expired checkout session: " + session.getId());
                return;
            }

            logInfo("Handling expired checkout session. Customer ID: " + customerId);

            // This list has no status filter, so any subscription the list returns for the
            // customer blocks the deletion, not only active ones.
            List<Subscription> subs = Subscription.list(Map.of("customer", customerId)).getData();
            if (!subs.isEmpty()) {
                logInfo("Customer " + customerId + " has subscriptions. Skipping deletion.");
                return;
            }

            if (invoiceHelper != null) {
                // If an invoice exists
                List<Invoice> invoices = invoiceHelper.findInvoices(customerId);
                if (!invoices.isEmpty()) {
                    logInfo("Customer " + customerId + " has invoices. Skipping deletion.");
                    return;
                }
            }

            Customer customer = Customer.retrieve(customerId);
            if (customer.getDeleted() != null && customer.getDeleted()) {
                logInfo("Customer " + customerId + " already deleted. Skipping.");
                return;
            }

            // The email is read before the delete, so a failure mail for this event can still name
            // the customer.
            email = customer.getEmail();
            customer.delete();
            logInfo("Deleted Stripe customer " + customerId + " due to abandoned checkout session.");

        } catch (Exception e) {
            logWarning("Failed to handle checkout.session.expired", e);
            sendFailureNotification(event.getType(), event.getId(), email, null, e);
        }
    }

    /**
     * Sends an email notification to the admin when webhook processing fails
     *
     * @param eventType The Stripe event type that failed
     * @param eventId The Stripe event ID
     * @param customerEmail The customer email if available
     * @param subscriptionId The subscription ID if available
     * @param exception The exception that occurred
     */
    private void sendFailureNotification(String eventType, String eventId,
                                         String customerEmail, String subscriptionId,
                                         Exception exception) {
        // Check if email notifications are enabled
        if (!ConfigurationServerEntry.STRIPE_WEBHOOK_FAILURE_EMAIL_ENABLED.getValueBoolean(getController())) {
            logFine("Stripe webhook failure email disabled by configuration.");
            return;
        }

        try {
            MailSender mailSender = MailSender.getInstance(getController());

            // Prepare the email template variables
            VelocityContext velocityContext = new VelocityContext();
            // The translator is created without an account, so the default language is used.
            velocityContext.put("t", Translator.findOrCreate(null,
                    ServerServices.getInstance(getController()).getServerFolder().createWebInterfaceClassLoader(), null));
            velocityContext.put("eventType", eventType);
            velocityContext.put("eventId", eventId);
            // The customer email and subscription id go into the context only when they are
            // non-empty, so the template can test whether they are present.
            if (customerEmail != null && !customerEmail.isEmpty()) {
                velocityContext.put("customerEmail", customerEmail);
            }
            if (subscriptionId != null && !subscriptionId.isEmpty()) {
                velocityContext.put("subscriptionId", subscriptionId);
            }
            velocityContext.put("exceptionType", exception.getClass().getName());
            velocityContext.put("errorMessage", exception.getMessage() != null ? exception.getMessage() : "");

            // Add stack trace
            StringWriter stringWriter = new StringWriter();
            exception.printStackTrace(new PrintWriter(stringWriter));
            velocityContext.put("stackTrace", stringWriter.toString());

            // Render the email content
            String emailContent = EmailTemplate.SHOP_ORDER_FAILED.render(getController(), velocityContext);
            // Without rendered content no message is built; the event id is logged instead.
            if (emailContent == null) {
                logWarning("Failed to render email template for event: " + eventId);
                return;
            }

            // Create the message
            MimeMessage message = mailSender.createMessage(ADMIN_EMAIL,
                    "Failed Shop Order - " + eventType + " (" + eventId + ")",
                    emailContent);
            message.addRecipient(Message.RecipientType.BCC,
                    new InternetAddress("orders@shop.example"));

            // Send the message
            if (message != null) {
                // sendMessage reports success as a boolean, and the outcome is logged.
                boolean sent = mailSender.sendMessage(message);
                if (sent) {
                    logInfo("Failure notification email sent to admin notification email for event: " + eventId);
                } else {
                    logWarning("Failed to send notification email for event: " + eventId);
                }
            } else {
                logWarning("Failed to create notification email for event: " + eventId);
            }
        } catch (Exception e) {
            logSevere("Error sending failure notification email: " + e.getMessage(), e);
        }
    }

    /**
     * Handles paid invoices: it finds the local account and, when every invoice is settled,
     * re-enables organizations blocked for non-payment. It then records a conversion for first
     * subscription invoices. Unlike the subscription handlers, failures here are only logged and
     * no failure mail is sent.
     */
    private void handleInvoicePaid(Event event) {
        Invoice invoice = deserializeInvoice(event);
        if (invoice == null) {
            logWarning("Failed to extract invoice for event ID: " + event.getId());
            return;
        }

        String customerId = invoice.getCustomer();
        logInfo("Processing invoice.paid event for invoice: " + invoice.getId() + ", customer: " + customerId);

        try {
            Customer customer = Customer.retrieve(customerId);
            // The account OID stored on the Stripe customer is tried first; the email is used only
            // when that lookup yields no account.
            String accountOID = StripeCustomerRepository.getAccountOID(customer);
            String email = customer.getEmail();

            Account account = null;
            if (accountOID != null) {
                account = getDAOProvider().getAccountCache().findByOID(accountOID);
            }

            if (account == null) {
                // The email fallback needs an email, so without one the event is dropped with a
                // warning.
                if (email == null || email.isEmpty()) {
                    logWarning("Customer email is null or empty for paid invoice. Customer ID: " + customerId);
                    return;
                }
                account = getDAOProvider().getAccountCache().findByEmail(email);
            }

            if (account == null) {
                logInfo(email + ": No account found: " + customer);
                return;
            }

            // Unblocking runs before conversion tracking; an exception while unblocking skips the
            // tracking for this event.
            unblockOrganizationsIfSettled(account, customer);

            // track conversion
            trackInvoiceConversion(account, invoice);

        } catch (Exception e) {
            logWarning("Stripe Webhook: Failed to process invoice.paid event. " + e.getMessage(), e);
        }
    }

    /**
     * Asks the invoice gateway for up to 40 invoices of this customer and treats any result as
     * still outstanding; only an empty list leads to unblocking the account's organizations.
     */
    private void unblockOrganizationsIfSettled(Account account, Customer customer) {
        logInfo(account + ": Invoice paid. Checking if all invoices are settled.");

        List<Invoice> unpaidInvoices = invoiceHelper.findInvoicesByCustomer(customer.getId(), 40);

        if (unpaidInvoices.isEmpty()) {
            logInfo(account + ": All invoices paid. Unblocking organizations.");
            unblockOrganizations(account, customer);
        } else {
            logInfo(account + ": Invoice paid but " + unpaidInvoices.size() + " invoice(s) still overdue. Organizations remain blocked.");
        }
    }

    /**
     * Same fallback as deserializeSubscription, but for Invoice: the typed object if present,
     * otherwise a Gson parse of the data object's string form, and null when that parse fails.
     */
    private Invoice deserializeInvoice(Event event) {
        EventDataObjectDeserializer deserializer = event.getDataObjectDeserializer();

        if (deserializer.getObject().isPresent()) {
            return (Invoice) deserializer.getObject().get();
        }

        try {
            String json = event.getData().getObject().toString();
            logWarning("Invoice deserializer empty. Attempting manual parse for event: " + event.getId());
            return ApiResource.GSON.fromJson(json, Invoice.class);
        } catch (Exception e) {
            logWarning("Manual deserialization failed for invoice event: " + event.getId(), e);
            return null;
        }
    }

    /**
     * Re-enables organizations this account administers that are expired and marked as blocked by
     * an unpaid invoice. Each one gets a new end date one month from now, a note, and its blocked
     * marker removed, and is then stored; for example a payment on 5 March sets the date to 5
     * April. A single notification lists all re-enabled organizations.
     */
    private void unblockOrganizations(Account account, Customer customer) {
        OrganizationFilterModel filterModel = new OrganizationFilterModel();
        filterModel.setAdminAccountOID(account.getOID());
        Collection<Organization> orgs = getDAOProvider().getOrganizationDAO().findFiltered(filterModel);

        OrganizationDAO organizationDAO = getDAOProvider().getOrganizationDAO();
        List<Organization> unblockedOrganizations = new ArrayList<>();

        for (Organization organization : orgs) {
            // Organizations where isMember is true for the account are skipped.
            if (organization.isMember(account)) {
                continue; // non admin account
            }

            // Only expired organizations are considered, meaning validTill is set and not after
            // now; a null validTill never expires, so it is never unblocked.
            if (organization.getOSSubscription().getValidTill() != null &&
                    !organization.getOSSubscription().getValidTill().after(new Date())) {
                if (isBlockedByInvoice(organization)) {
                    Calendar validTill = Calendar.getInstance();
                    validTill.add(Calendar.MONTH, 1);
                    Date validTillToSet = validTill.getTime();
                    organization.getOSSubscription().setValidTill(validTillToSet);
                    organization.addNotesWithDate("Re-enabled. Payment received from " + customer.getName());
                    // The blocked marker is removed before the store, so the stored organization
                    // no longer counts as blocked on later events.
                    clearBlockedByInvoice(organization);
                    organizationDAO.store(organization);
                    logInfo(organization + ": Re-enabled, new validTill: " + Format.formatDateShort(validTillToSet));
                    unblockedOrganizations.add(organization);
                }
            }
        }

        // The mail goes out only when at least one organization was re-enabled.
        if (!unblockedOrganizations.isEmpty()) {
            logInfo(account + ": Unblocked " + unblockedOrganizations.size() + " organization(s)");
            sendUnblockedNotification(account, customer, unblockedOrganizations);
        } else {
            logInfo(account + ": All invoices paid but no blocked organizations found to unblock");
        }
    }

    /**
     * An organization counts as blocked when its JSON data has blockedByInvoice set to true. If
     * not, the notes are checked: it counts as blocked when the last "Disabled. Missing payment
     * by" entry comes after the last "Re-enabled. Payment received" entry, or when no re-enable
     * entry exists. For example a disable at index 50 and a re-enable at index 10 count as
     * blocked, while a re-enable at 80 does not. A note-based match also writes the JSON marker to
     * the organization object.
     */
    private boolean isBlockedByInvoice(Organization organization) {
        // Parse jsonData to check for blockedByInvoice property
        try {
            JSONObject json = organization.getJSONObject();
            if (json.has("blockedByInvoice") && json.getBoolean("blockedByInvoice")) {
                return true;
            }
        } catch (JSONException e) {
            logFine("Failed to parse jsonData for organization " + organization.getName() + ": " + e.getMessage());
        }

        String notes = organization.getNotes();
        if (StringUtils.isNotBlank(notes)) {
            int disableIndex = notes.lastIndexOf("Disabled. Missing payment by");
            // if found
            int reEnableIndex = notes.lastIndexOf("Re-enabled. Payment received");
            // but no enable or enabled before
            if (disableIndex != -1 && (reEnableIndex == -1 || reEnableIndex < disableIndex)) {
                // migrate to JSON data for next time
                markBlockedByInvoice(organization);
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the blocked flag and today's date into the organization's JSON data in memory; they
     * are persisted only when the caller later stores the organization.
     */
    private void markBlockedByInvoice(Organization organization) {
        try {
            JSONObject json = organization.getJSONObject();
            json.put("blockedByInvoice", true);
            json.put("blockedByInvoiceDate", Format.formatDateShort(new Date()));
            organization.setJSONObject(json);
        } catch (JSONException e) {
            logWarning("Failed to add blocking metadata to organization " + organization.getName() + ": " + e.getMessage(), e);
        }
    }

    /**
     * Removes both blocking keys from the JSON data and writes it back to the organization object;
     * the caller must store the organization to persist this.
     */
    private void clearBlockedByInvoice(Organization organization) {
        JSONObject json = organization.getJSONObject();
        json.remove("blockedByInvoice");
        json.remove("blockedByInvoiceDate");
        organization.setJSONObject(json);
    }


    /**
     * Mails the account a list of its re-enabled organizations in the account's language, with a
     * billing portal link when one can be created. The method catches nothing, so a failure here
     * propagates to handleInvoicePaid's catch block after the organizations are already stored.
     */
    private void sendUnblockedNotification(Account account, Customer customer, List<Organization> unblockedOrganizations) {
        EmailTemplate emailTemplate = EmailTemplate.INVOICE_PAID_ORGANIZATIONS_UNBLOCKED;
        VelocityContext velocityContext = new VelocityContext();
        Translator t = Translator.findOrCreate(null,
                getDAOProvider().getServerFolder().createWebInterfaceClassLoader(), account);
        velocityContext.put("t", t);
        velocityContext.put("language", account.getLanguage());
        velocityContext.put("username", VelocityTools.escapeXSite(account.getDisplayName()));
        velocityContext.put("unblockedOrganizations", unblockedOrganizations);

        // The portal link is added only when creation returns non-null, so the template must cope
        // without it.
        String portalUrl = StripePortal.createPortalLink(account, customer, getWebBaseUrl());
        if (portalUrl != null) {
            velocityContext.put("portalUrl", portalUrl);
        }

        MailSender mailSender = MailSender.getInstance(getController());
        String recipient = mailSender.getAccountEmail(account);
        String subject = t.get("mail.invoice_paid.subject");
        String message = emailTemplate.render(getController(), velocityContext, account);
        mailSender.sendEmail(recipient, subject, message);

        logInfo(account.getUsername() + ": Sent unblocking notification email for " + unblockedOrganizations.size() + " organization(s)");
    }

    /**
     * Records an ad purchase conversion only for invoices with billing reason
     * "subscription_create", so renewals and other invoices are logged but never counted.
     */
    private void trackInvoiceConversion(Account account, Invoice invoice) {
        logInfo(account + ": sendGoogleAdsConversion " + invoice + ". billing reason: " + invoice.getBillingReason());
        // only for subscription_create
        if ("subscription_create".equals(invoice.getBillingReason())) {
            double monthlyAmount = calculateConversionValue(invoice);
            UtmTrackingUtil.sendGoogleAdsPurchaseConversion(account, monthlyAmount);
            logInfo(account + ": Sent google ads conversion of " + monthlyAmount);
        }
    }

    /**
     * Derives a monthly value from the first invoice line's subscription object and that
     * subscription's first item price, returning 0.0 when any of these or the recurring data is
     * missing. Yearly prices are divided by 12 times the interval count; for example 6000 minor
     * units yearly with count 1 gives 60.0 / 12 = 5.0. Every other interval returns the full unit
     * amount, whatever its interval count.
     */
    private static double calculateConversionValue(Invoice invoice) {
        // get subscription from invoice
        if (invoice.getLines() == null || invoice.getLines().getData().isEmpty()) {
            return 0.0;
        }

        InvoiceLineItem lineItem = invoice.getLines().getData().get(0);
        Subscription subscription = lineItem.getSubscriptionObject();

        if (subscription == null || subscription.getItems() == null || subscription.getItems().getData().isEmpty()) {
            return 0.0;
        }

        Price price = subscription.getItems().getData().get(0).getPrice();
        if (price == null || price.getRecurring() == null) {
            return 0.0;
        }

        // The unit amount is in minor currency units, so dividing by 100.0 gives the major amount,
        // for example 1200 becomes 12.0.
        double amountPaid = price.getUnitAmount().longValue() / 100.0;
        String interval = price.getRecurring().getInterval();
        long intervalCount = price.getRecurring().getIntervalCount();

        // calculate for a monthly value
        double conversionValue;
        if ("year".equals(interval)) {
            conversionValue = amountPaid / (12.0 * intervalCount);
        } else { // monthly or default
            conversionValue = amountPaid;
        }

        return conversionValue;
    }

    /**
     * Base URL passed to the portal link builder in sendUnblockedNotification, read from
     * configuration on each call.
     */
    private String getWebBaseUrl() {
        return ConfigurationServerEntry.WEB_BASE_URL.getValue(getController());
    }
}
