/*
 * Stand-in for the Stripe API (the billing service that the parts reach through stripe-java). It is not
 * Stripe: a small HTTP server on a loopback port that keeps what it is sent in memory and answers the
 * form-encoded /v1/... requests of the project's code with JSON shaped as stripe-java parses it.
 * It answers unpaid: paying an invoice or confirming a payment intent never turns it paid. Only a test
 * may do that, by editing the stored object that object(id) hands out.
 */
package stubs.stripe;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("unchecked")
public final class StripeApiServer {

    /** What a resource path holds: its object name, the prefix of the ids made for it, its required params. */
    private record Kind(String object, String prefix, List<String> required) {
        Kind(String object, String prefix, String... required) {
            this(object, prefix, List.of(required));
        }
    }

    private static final Map<String, Kind> KINDS = Map.ofEntries(
            Map.entry("customers", new Kind("customer", "cus_")),
            Map.entry("payment_methods", new Kind("payment_method", "pm_", "type")),
            Map.entry("payment_intents", new Kind("payment_intent", "pi_", "amount", "currency")),
            Map.entry("charges", new Kind("charge", "ch_", "amount", "currency")),
            Map.entry("refunds", new Kind("refund", "re_")),
            Map.entry("tokens", new Kind("token", "tok_")),
            Map.entry("checkout/sessions", new Kind("checkout.session", "cs_", "mode")),
            Map.entry("products", new Kind("product", "prod_", "name")),
            Map.entry("prices", new Kind("price", "price_", "currency", "product")),
            Map.entry("invoiceitems", new Kind("invoiceitem", "ii_", "customer")),
            Map.entry("invoices", new Kind("invoice", "in_", "customer")),
            Map.entry("coupons", new Kind("coupon", "")),
            Map.entry("tax_rates", new Kind("tax_rate", "txr_", "display_name", "inclusive", "percentage")),
            Map.entry("tax/registrations", new Kind("tax.registration", "taxreg_", "active_from", "country", "country_options")));

    /** Params whose values are numbers; everything else stays a string (phone numbers, postal codes). */
    private static final Set<String> NUMBERS = Set.of("amount", "amount_off", "percent_off", "percentage", "unit_amount",
            "quantity", "exp_month", "exp_year", "days_until_due", "due_date", "duration_in_months", "limit",
            "max_redemptions", "redeem_by", "trial_period_days", "trial_end", "interval_count", "active_from",
            "gt", "gte", "lt", "lte");

    private static final Pattern CLAUSE = Pattern.compile(
            "(-?)([\\w.]+(?:\\['[^']*'\\])?)\\s*(:|~|>=|<=|>|<)\\s*('(?:[^'\\\\]|\\\\.)*'|\"(?:[^\"\\\\]|\\\\.)*\"|[^\\s]+)");

    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    /** Resource path to the objects of that kind by id, in the order they were made. */
    private final Map<String, Map<String, Map<String, Object>>> store = new LinkedHashMap<>();
    private final HttpServer server;

    private StripeApiServer(HttpServer server) {
        this.server = server;
        KINDS.keySet().forEach(path -> store.put(path, new LinkedHashMap<>()));
    }

    /** Starts on 127.0.0.1; port 0 picks a free one. */
    public static StripeApiServer start(int port) {
        try {
            StripeApiServer stub = new StripeApiServer(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0));
            stub.server.createContext("/", stub::handle);
            stub.server.start();
            return stub;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
    }

    /** The stored object with this id, live: what a test changes here is what later answers show. */
    public synchronized Map<String, Object> object(String id) {
        return store.values().stream().map(objects -> objects.get(id)).filter(o -> o != null).findFirst().orElse(null);
    }

    public static void main(String[] args) throws InterruptedException {
        StripeApiServer stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 12111);
        System.out.println("Stripe API stand-in on " + stub.baseUrl());
        Thread.currentThread().join();
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        Object answer;
        try {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            // Only the presence of a key is checked. Any non-blank value other than a bare
            // "Bearer" passes, whereas Stripe answers an unknown or revoked key with 401. An
            // Idempotency-Key header is never read, so a retried POST makes a second object
            // instead of replaying the first answer as Stripe does.
            if (auth == null || auth.isBlank() || auth.equals("Bearer")) {
                throw new ApiError(401, "authentication_error", null, null, "You did not provide an API key.");
            }
            String query = ex.getRequestURI().getRawQuery();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, Object> params = parse((query == null ? "" : query) + "&" + body);
            synchronized (this) {
                answer = route(ex.getRequestMethod(), ex.getRequestURI().getPath(), params);
            }
        } catch (ApiError e) {
            status = e.status;
            answer = Map.of("error", e.json());
        } catch (RuntimeException e) {
            status = 500;
            answer = Map.of("error", Map.of("type", "api_error", "message", String.valueOf(e)));
        }
        byte[] out = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.getResponseHeaders().set("Request-Id", "req_" + newId(14));
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private Object route(String method, String path, Map<String, Object> params) {
        String rest = path.replaceAll("/+", "/").replaceFirst("^/v1/", "");
        String res = KINDS.keySet().stream().filter(k -> rest.equals(k) || rest.startsWith(k + "/")).findFirst()
                .orElseThrow(() -> unrecognized(method, path));
        String[] parts = rest.substring(res.length()).replaceFirst("^/", "").split("/");
        String id = parts[0].isEmpty() ? null : parts[0];
        List<Object> expand = list(params.remove("expand"));
        if (id == null && method.equals("POST")) {
            return expand(create(res, params), expand);
        } else if (id == null && method.equals("GET")) {
            return list(res, params, expand, false);
        } else if ("search".equals(id) && parts.length == 1 && method.equals("GET")) {
            return list(res, params, expand, true);
        } else if (parts.length == 1 && method.equals("GET")) {
            return expand(render(res, find(res, id)), expand);
        } else if (parts.length == 1 && method.equals("POST")) {
            return expand(update(res, find(res, id), params), expand);
        } else if (parts.length == 1 && method.equals("DELETE")) {
            return delete(res, find(res, id));
        } else if (parts.length == 2 && method.equals("POST")) {
            return expand(action(res, find(res, id), parts[1], params, path), expand);
        }
        throw unrecognized(method, path);
    }

    // ---- the generic operations ----

    private Map<String, Object> create(String res, Map<String, Object> params) {
        Kind kind = KINDS.get(res);
        for (String name : kind.required()) {
            if (params.get(name) == null) {
                throw missingParam(name);
            }
        }
        Object given = res.equals("products") || res.equals("coupons") ? params.remove("id") : null;
        String id = given != null ? given.toString() : kind.prefix() + newId(res.equals("coupons") ? 8 : 14);
        if (store.get(res).containsKey(id)) {
            throw new ApiError(400, "invalid_request_error", "resource_already_exists", "id",
                    "Object already exists: '" + id + "'");
        }
        Map<String, Object> obj = new LinkedHashMap<>();
        obj.put("id", id);
        obj.put("object", kind.object());
        obj.put("created", now());
        obj.put("livemode", false);
        obj.put("metadata", new LinkedHashMap<>());
        if (params.get("currency") instanceof String currency) {
            params.put("currency", currency.toLowerCase());
        }
        switch (res) {
            case "customers" -> {
                defaults(obj, "address", null, "balance", 0L, "currency", null, "default_source", null,
                        "delinquent", false, "description", null, "discount", null, "email", null, "name", null,
                        "phone", null, "invoice_prefix", newId(8).toUpperCase(), "preferred_locales", new ArrayList<>(),
                        "tax_exempt", "none", "invoice_settings", defaults(new LinkedHashMap<>(), "custom_fields", null,
                                "default_payment_method", null, "footer", null));
                customerRules(obj, params);
            }
            case "payment_methods" -> {
                defaults(obj, "customer", null, "billing_details", defaults(new LinkedHashMap<>(), "address", null,
                        "email", null, "name", null, "phone", null));
                if ("card".equals(params.get("type"))) {
                    Map<String, Object> card = map(params.remove("card"), "card");
                    // Making a payment method from card[token] leaves the token unused, so it can
                    // still pay a charge later. In Stripe a card token can be used only once,
                    // whatever consumes it.
                    obj.put("card", card.get("token") != null
                            ? copy(ref("tokens", card.get("token"), "card[token]").get("card")) : card(card));
                }
            }
            case "payment_intents" -> {
                long amount = ((Number) params.get("amount")).longValue();
                // Any amount of 1 or more passes here. Stripe holds each currency to a minimum
                // charge amount (50 for usd) and answers a smaller one with amount_too_small.
                if (amount < 1) {
                    throw new ApiError(400, "invalid_request_error", "amount_too_small", "amount",
                            "Amount must be at least 1 " + params.get("currency") + ".");
                }
                defaults(obj, "amount_capturable", 0L, "amount_received", 0L, "application", null, "canceled_at", null,
                        "cancellation_reason", null, "capture_method", "automatic", "confirmation_method", "automatic",
                        "customer", null, "description", null, "invoice", null, "last_payment_error", null,
                        "next_action", null, "on_behalf_of", null, "payment_method", null,
                        "payment_method_types", new ArrayList<>(List.of("card")), "receipt_email", null,
                        "client_secret", id + "_secret_" + newId(24));
                refs(params, "customer", "customers", "payment_method", "payment_methods");
                obj.put("status", params.get("payment_method") != null ? "requires_confirmation" : "requires_payment_method");
            }
            case "charges" -> {
                Object source = params.remove("source");
                if (source == null && params.get("customer") == null) {
                    throw new ApiError(400, "invalid_request_error", "parameter_missing", "source",
                            "Must provide source or customer.");
                }
                refs(params, "customer", "customers");
                if (source != null) {
                    Map<String, Object> token = ref("tokens", source, "source");
                    if (Boolean.TRUE.equals(token.get("used"))) {
                        throw new ApiError(400, "invalid_request_error", "token_already_used", "source",
                                "You cannot use a Stripe token more than once: " + source + ".");
                    }
                    token.put("used", true);
                    obj.put("source", copy(token.get("card")));
                    obj.put("payment_method_details", Map.of("type", "card", "card", copy(token.get("card"))));
                }
                // A new charge is stored pending, unpaid and uncaptured, so refundRules refuses it
                // until a test marks it paid. Stripe answers a charge on a working test card as
                // succeeded, paid and, unless capture is false, captured.
                defaults(obj, "amount_captured", 0L, "amount_refunded", 0L, "captured", false, "customer", null,
                        "description", null, "failure_code", null, "failure_message", null, "paid", false,
                        "payment_intent", null, "refunded", false, "status", "pending",
                        "receipt_url", baseUrl() + "/receipts/" + id);
            }
            case "refunds" -> refundRules(obj, params);
            case "tokens" -> {
                defaults(obj, "type", "card", "used", false, "client_ip", null);
                obj.put("card", card(map(params.remove("card"), "card")));
            }
            case "checkout/sessions" -> sessionRules(obj, params);
            case "products" -> defaults(obj, "active", true, "description", null, "default_price", null,
                    "images", new ArrayList<>(), "marketing_features", new ArrayList<>(), "type", "service", "url", null);
            case "prices" -> {
                ref("products", params.get("product"), "product");
                Object decimal = params.get("unit_amount_decimal");
                if (params.get("unit_amount") == null && decimal == null && params.get("custom_unit_amount") == null) {
                    throw missingParam("unit_amount");
                }
                if (params.get("unit_amount") == null && decimal != null && new java.math.BigDecimal(decimal.toString())
                        .stripTrailingZeros().scale() <= 0) {
                    params.put("unit_amount", new java.math.BigDecimal(decimal.toString()).longValueExact());
                }
                if (decimal == null && params.get("unit_amount") != null) {
                    params.put("unit_amount_decimal", params.get("unit_amount").toString());
                }
                lookupKeyRules(id, params);
                defaults(obj, "active", true, "billing_scheme", "per_unit", "lookup_key", null, "nickname", null,
                        "recurring", null, "tax_behavior", "unspecified", "unit_amount", null,
                        "type", params.get("recurring") != null ? "recurring" : "one_time");
            }
            case "invoiceitems" -> invoiceItemRules(obj, params);
            case "invoices" -> invoiceRules(obj, params);
            case "coupons" -> {
                if ((params.get("percent_off") == null) == (params.get("amount_off") == null)) {
                    throw new ApiError(400, "invalid_request_error", "parameter_missing", "percent_off",
                            "You must pass either amount_off or percent_off, but not both.");
                }
                if (params.get("amount_off") != null && params.get("currency") == null) {
                    throw missingParam("currency");
                }
                if ("repeating".equals(params.get("duration")) && params.get("duration_in_months") == null) {
                    throw missingParam("duration_in_months");
                }
                defaults(obj, "amount_off", null, "currency", null, "duration", "once", "duration_in_months", null,
                        "max_redemptions", null, "name", null, "percent_off", null, "times_redeemed", 0L, "valid", true);
            }
            case "tax_rates" -> defaults(obj, "active", true, "country", null, "description", null,
                    "jurisdiction", null, "state", null, "tax_type", null);
            case "tax/registrations" -> {
                if ("now".equals(params.get("active_from"))) {
                    params.put("active_from", obj.get("created"));
                }
                defaults(obj, "expires_at", null, "status", "active");
            }
            default -> { }
        }
        // Every param left over is stored on the object, including ones Stripe does not know.
        // Stripe instead rejects an unknown param with a 400 error.
        merge(obj, params);
        store.get(res).put(id, obj);
        if (res.equals("payment_intents") && Boolean.TRUE.equals(obj.remove("confirm"))) {
            confirm(obj, Boolean.TRUE.equals(obj.remove("use_stripe_sdk")));
        }
        return render(res, obj);
    }

    private Map<String, Object> update(String res, Map<String, Object> obj, Map<String, Object> params) {
        if (res.equals("customers")) {
            customerRules(obj, params);
        } else if (res.equals("prices")) {
            lookupKeyRules((String) obj.get("id"), params);
        } else if (res.equals("invoices") || res.equals("invoiceitems")) {
            requireDraft(res.equals("invoices") ? obj : invoiceOf(obj));
        }
        merge(obj, params);
        return render(res, obj);
    }

    private Map<String, Object> delete(String res, Map<String, Object> obj) {
        String id = (String) obj.get("id");
        switch (res) {
            case "products" -> {
                if (store.get("prices").values().stream().anyMatch(p -> id.equals(p.get("product")))) {
                    throw new ApiError(400, "invalid_request_error", null, null,
                            "This product cannot be deleted because it has one or more user-created prices.");
                }
            }
            case "invoiceitems" -> requireDraft(invoiceOf(obj));
            case "invoices" -> requireDraft(obj);
            case "customers", "coupons" -> { }
            default -> throw unrecognized("DELETE", "/v1/" + res + "/" + id);
        }
        // The object is dropped from the store, so a later GET gives 404. Stripe still answers a
        // retrieve of a deleted customer with its id and deleted: true.
        store.get(res).remove(id);
        Map<String, Object> gone = new LinkedHashMap<>();
        gone.put("id", id);
        gone.put("object", obj.get("object"));
        gone.put("deleted", true);
        return gone;
    }

    private Map<String, Object> list(String res, Map<String, Object> params, List<Object> expand, boolean search) {
        // The limit is taken as sent, with no range check. Stripe rejects a limit outside 1 to
        // 100.
        long limit = params.get("limit") instanceof Number n ? n.longValue() : 10;
        Object after = params.remove("starting_after");
        params.remove("limit");
        params.remove("page");
        Object query = params.remove("query");
        // Search is served here for every resource kind, while Stripe offers it only for some
        // (charges, customers, invoices, payment intents, prices, products, subscriptions).
        // Results here also show writes at once, whereas Stripe's search index can lag behind
        // them.
        if (search && query == null) {
            throw missingParam("query");
        }
        List<Map<String, Object>> all = new ArrayList<>(store.get(res).values());
        Collections.reverse(all);
        List<Map<String, Object>> hits = new ArrayList<>();
        boolean skipping = after != null;
        for (Map<String, Object> obj : all) {
            Map<String, Object> shown = render(res, obj);
            if (skipping) {
                skipping = !obj.get("id").equals(after);
            } else if (search ? matchesQuery(shown, query.toString()) : matchesParams(shown, params)) {
                hits.add(shown);
            }
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("object", search ? "search_result" : "list");
        List<Object> data = new ArrayList<>();
        hits.stream().limit(limit).forEach(hit -> data.add(expand(hit, expand, "data.")));
        answer.put("data", data);
        answer.put("has_more", hits.size() > limit);
        answer.put("url", "/v1/" + res + (search ? "/search" : ""));
        // next_page is always null and the page param is dropped, so only the first page of a
        // search can be read. Stripe gives a page token whenever has_more is true.
        if (search) {
            answer.put("next_page", null);
        }
        return answer;
    }

    private Map<String, Object> action(String res, Map<String, Object> obj, String action, Map<String, Object> params,
            String path) {
        switch (res + "/" + action) {
            case "payment_intents/confirm" -> {
                refs(params, "payment_method", "payment_methods");
                boolean sdk = Boolean.TRUE.equals(params.remove("use_stripe_sdk"));
                merge(obj, params);
                confirm(obj, sdk);
            }
            case "payment_intents/cancel" -> {
                if (Set.of("succeeded", "canceled").contains(obj.get("status"))) {
                    throw unexpectedState("payment_intent_unexpected_state", obj, "canceled");
                }
                merge(obj, params);
                obj.put("status", "canceled");
                obj.put("canceled_at", now());
                obj.put("next_action", null);
            }
            case "payment_methods/attach" -> {
                ref("customers", params.get("customer"), "customer");
                obj.put("customer", params.get("customer"));
            }
            case "payment_methods/detach" -> {
                Object customer = obj.get("customer");
                if (customer == null) {
                    throw new ApiError(400, "invalid_request_error", null, null, "The payment method you provided is "
                            + "not attached to a customer so detachment is impossible.");
                }
                obj.put("customer", null);
                Map<String, Object> owner = store.get("customers").get(customer);
                if (owner != null && owner.get("invoice_settings") instanceof Map<?, ?> settings
                        && obj.get("id").equals(settings.get("default_payment_method"))) {
                    ((Map<String, Object>) settings).put("default_payment_method", null);
                }
            }
            case "invoices/finalize" -> {
                requireDraft(obj);
                finalizeInvoice(obj);
            }
            case "invoices/pay" -> payInvoice(obj, params);
            case "invoices/send" -> {
                if (!"send_invoice".equals(obj.get("collection_method"))) {
                    throw new ApiError(400, "invalid_request_error", null, null, "You can only manually send an "
                            + "invoice if its collection method is 'send_invoice'.");
                }
                if ("draft".equals(obj.get("status"))) {
                    finalizeInvoice(obj);
                }
            }
            default -> throw unrecognized("POST", path);
        }
        return render(res, obj);
    }

    // ---- per-resource rules ----

    private void customerRules(Map<String, Object> obj, Map<String, Object> params) {
        if (params.get("invoice_settings") instanceof Map<?, ?> settings && settings.get("default_payment_method") != null) {
            ref("payment_methods", settings.get("default_payment_method"), "invoice_settings[default_payment_method]");
        }
        Object coupon = params.remove("coupon");
        if (coupon != null) {
            obj.put("discount", discount(coupon, "customer", obj.get("id")));
        }
    }

    /** A payment intent with a payment method asks for the customer's action; without one it can't be confirmed. */
    private void confirm(Map<String, Object> pi, boolean sdk) {
        if (Set.of("succeeded", "canceled", "processing", "requires_capture").contains(pi.get("status"))) {
            throw unexpectedState("payment_intent_unexpected_state", pi, "confirmed");
        }
        if (pi.get("payment_method") == null) {
            throw new ApiError(400, "invalid_request_error", "payment_intent_unexpected_state", "payment_method",
                    "You cannot confirm this PaymentIntent because it's missing a payment method.");
        }
        // Every confirm that gets this far ends in requires_action pointing at this server. Stripe
        // moves a card that needs no authentication straight to succeeded (requires_capture under
        // manual capture) and answers a declined test card with a card error.
        String url = baseUrl() + "/authenticate/" + pi.get("id");
        Map<String, Object> next = new LinkedHashMap<>();
        next.put("type", sdk ? "use_stripe_sdk" : "redirect_to_url");
        if (sdk) {
            next.put("use_stripe_sdk", Map.of("type", "three_d_secure_redirect", "stripe_js", url));
        } else {
            next.put("redirect_to_url", defaults(new LinkedHashMap<>(), "url", url, "return_url", pi.get("return_url")));
        }
        pi.put("next_action", next);
        pi.put("status", "requires_action");
    }

    private void refundRules(Map<String, Object> obj, Map<String, Object> params) {
        Map<String, Object> charge;
        if (params.get("charge") != null) {
            charge = ref("charges", params.get("charge"), "charge");
        } else if (params.get("payment_intent") != null) {
            Object pi = ref("payment_intents", params.get("payment_intent"), "payment_intent").get("id");
            charge = store.get("charges").values().stream().filter(c -> pi.equals(c.get("payment_intent")))
                    .reduce((first, second) -> second).orElseThrow(() -> new ApiError(400, "invalid_request_error",
                            null, "payment_intent", "This PaymentIntent does not have a successful charge to refund."));
        } else {
            throw new ApiError(400, "invalid_request_error", "parameter_missing", "charge",
                    "One of the following params should be provided for this request: payment_intent or charge.");
        }
        if (!Boolean.TRUE.equals(charge.get("paid"))) {
            throw new ApiError(400, "invalid_request_error", null, "charge",
                    "Charge " + charge.get("id") + " has not been paid, so it cannot be refunded.");
        }
        long left = num(charge.get("amount")) - num(charge.get("amount_refunded"));
        if (left <= 0) {
            throw new ApiError(400, "invalid_request_error", "charge_already_refunded", "charge",
                    "Charge " + charge.get("id") + " has already been refunded.");
        }
        long amount = params.get("amount") == null ? left : num(params.get("amount"));
        if (amount > left) {
            throw new ApiError(400, "invalid_request_error", "amount_too_large", "amount", "Refund amount ("
                    + amount + ") is greater than unrefunded amount on charge (" + left + ")");
        }
        charge.put("amount_refunded", num(charge.get("amount_refunded")) + amount);
        charge.put("refunded", amount == left);
        params.put("amount", amount);
        params.put("charge", charge.get("id"));
        params.put("payment_intent", charge.get("payment_intent"));
        defaults(obj, "currency", charge.get("currency"), "reason", null, "status", "succeeded");
    }

    private void sessionRules(Map<String, Object> obj, Map<String, Object> params) {
        refs(params, "customer", "customers");
        String mode = params.get("mode").toString();
        List<Object> items = list(params.remove("line_items"));
        if (!mode.equals("setup") && items.isEmpty()) {
            throw missingParam("line_items");
        }
        List<Object> data = new ArrayList<>();
        long total = 0;
        String currency = (String) params.get("currency");
        for (int i = 0; i < items.size(); i++) {
            Map<String, Object> item = map(items.get(i), "line_items[" + i + "]");
            Map<String, Object> price = item.get("price") != null
                    ? copy(ref("prices", item.get("price"), "line_items[" + i + "][price]"))
                    : map(item.get("price_data"), "line_items[" + i + "][price_data]");
            if (price.get("currency") == null) {
                throw missingParam("line_items[" + i + "][price_data][currency]");
            }
            long quantity = item.get("quantity") == null ? 1 : num(item.get("quantity"));
            long amount = num(price.get("unit_amount")) * quantity;
            currency = price.get("currency").toString().toLowerCase();
            total += amount;
            Map<String, Object> line = defaults(new LinkedHashMap<>(), "id", "li_" + newId(14), "object", "item",
                    "amount_subtotal", amount, "amount_total", amount, "currency", currency, "quantity", quantity,
                    "description", price.get("nickname"));
            if (item.get("price") != null) {
                line.put("price", price);
            }
            data.add(line);
        }
        obj.put("line_items", defaults(new LinkedHashMap<>(), "object", "list", "data", data, "has_more", false,
                "url", "/v1/checkout/sessions/" + obj.get("id") + "/line_items"));
        defaults(obj, "amount_subtotal", mode.equals("setup") ? null : total, "amount_total",
                mode.equals("setup") ? null : total, "cancel_url", null, "client_reference_id", null, "currency", currency, "customer", null, "customer_email", null,
                "expires_at", now() + 86400, "payment_intent", null, "setup_intent", null, "subscription", null,
                "payment_status", mode.equals("setup") ? "no_payment_required" : "unpaid", "status", "open",
                "success_url", null, "url", baseUrl() + "/checkout/" + obj.get("id"));
    }

    private void lookupKeyRules(String id, Map<String, Object> params) {
        Object key = params.get("lookup_key");
        boolean transfer = Boolean.TRUE.equals(params.remove("transfer_lookup_key"));
        for (Map<String, Object> other : store.get("prices").values()) {
            if (key != null && key.equals(other.get("lookup_key")) && !id.equals(other.get("id"))) {
                if (!transfer) {
                    throw new ApiError(400, "invalid_request_error", null, "lookup_key", "A price (`"
                            + other.get("id") + "`) already uses that lookup key.");
                }
                other.put("lookup_key", null);
            }
        }
    }

    private void invoiceItemRules(Map<String, Object> obj, Map<String, Object> params) {
        refs(params, "customer", "customers");
        if (params.get("invoice") != null) {
            requireDraft(ref("invoices", params.get("invoice"), "invoice"));
        }
        long quantity = params.get("quantity") == null ? 1 : num(params.get("quantity"));
        if (params.get("price") != null) {
            Map<String, Object> price = copy(ref("prices", params.get("price"), "price"));
            params.put("price", price);
            params.put("unit_amount", num(price.get("unit_amount")));
            params.putIfAbsent("currency", price.get("currency"));
        }
        if (params.get("amount") == null && params.get("unit_amount") == null) {
            throw missingParam("amount");
        }
        if (params.get("currency") == null) {
            throw missingParam("currency");
        }
        long amount = params.get("amount") != null ? num(params.get("amount")) : num(params.get("unit_amount")) * quantity;
        params.put("amount", amount);
        params.put("quantity", quantity);
        params.put("discounts", discounts(params.get("discounts"), "invoice_item", obj.get("id")));
        params.put("tax_rates", taxRates(params.get("tax_rates"), "tax_rates"));
        defaults(obj, "date", obj.get("created"), "description", null, "discountable", true, "invoice", null,
                "period", Map.of("start", obj.get("created"), "end", obj.get("created")), "price", null,
                "proration", false, "unit_amount", null);
    }

    private void invoiceRules(Map<String, Object> obj, Map<String, Object> params) {
        Map<String, Object> customer = ref("customers", params.get("customer"), "customer");
        if ("send_invoice".equals(params.get("collection_method")) && params.get("days_until_due") == null
                && params.get("due_date") == null) {
            throw new ApiError(400, "invalid_request_error", "parameter_missing", "days_until_due", "Invoices with "
                    + "collection_method=send_invoice must have either due_date or days_until_due set.");
        }
        params.put("discounts", discounts(params.get("discounts"), "invoice", obj.get("id")));
        params.put("default_tax_rates", taxRates(params.get("default_tax_rates"), "default_tax_rates"));
        if ("include".equals(params.remove("pending_invoice_items_behavior"))) {
            store.get("invoiceitems").values().stream().filter(item -> item.get("invoice") == null
                    && customer.get("id").equals(item.get("customer"))).forEach(item -> item.put("invoice", obj.get("id")));
        }
        defaults(obj, "amount_paid", 0L, "attempt_count", 0L, "attempted", false,
                "automatic_tax", defaults(new LinkedHashMap<>(), "enabled", false, "status", null),
                "charge", null, "collection_method", "charge_automatically",
                "currency", customer.get("currency") == null ? "usd" : customer.get("currency"),
                "customer_email", customer.get("email"), "customer_name", customer.get("name"), "days_until_due", null,
                "description", null, "due_date", null, "footer", null, "hosted_invoice_url", null, "invoice_pdf", null,
                "number", null, "paid", false, "payment_intent", null, "status", "draft");
    }

    /** Open, numbered, with a payment intent for what is due; the invoice items can no longer change. */
    private void finalizeInvoice(Map<String, Object> invoice) {
        Map<String, Object> customer = store.get("customers").get(invoice.get("customer"));
        long numbered = store.get("invoices").values().stream().filter(i -> i.get("number") != null
                && invoice.get("customer").equals(i.get("customer"))).count();
        String prefix = customer == null ? "INV" : customer.get("invoice_prefix").toString();
        invoice.put("number", String.format("%s-%04d", prefix, numbered + 1));
        invoice.put("status", "open");
        invoice.put("hosted_invoice_url", baseUrl() + "/invoices/" + invoice.get("id"));
        invoice.put("invoice_pdf", baseUrl() + "/invoices/" + invoice.get("id") + "/pdf");
        if (invoice.get("days_until_due") != null && invoice.get("due_date") == null) {
            invoice.put("due_date", now() + 86400 * num(invoice.get("days_until_due")));
        }
        long due = num(render("invoices", invoice).get("amount_due"));
        // An invoice with nothing due stays open with no payment intent. Stripe marks a
        // zero-amount invoice paid as it is finalized.
        if (due > 0) {
            Map<String, Object> pi = new LinkedHashMap<>();
            pi.put("amount", due);
            pi.put("currency", invoice.get("currency"));
            pi.put("customer", invoice.get("customer"));
            pi.put("description", invoice.get("description"));
            Map<String, Object> made = create("payment_intents", pi);
            store.get("payment_intents").get(made.get("id")).put("invoice", invoice.get("id"));
            invoice.put("payment_intent", made.get("id"));
        }
    }

    /** Tries the invoice's payment intent with the given or default payment method; the invoice stays open. */
    private void payInvoice(Map<String, Object> invoice, Map<String, Object> params) {
        if ("draft".equals(invoice.get("status"))) {
            finalizeInvoice(invoice);
        }
        if (!"open".equals(invoice.get("status"))) {
            throw unexpectedState(null, invoice, "paid");
        }
        // paid_out_of_band is never read, so it cannot close the invoice. In Stripe it marks the
        // invoice paid without charging.
        Object pm = params.get("payment_method");
        if (pm != null) {
            ref("payment_methods", pm, "payment_method");
        } else {
            Map<String, Object> customer = store.get("customers").get(invoice.get("customer"));
            if (customer != null && customer.get("invoice_settings") instanceof Map<?, ?> settings) {
                pm = settings.get("default_payment_method");
            }
            pm = pm == null && customer != null ? customer.get("default_source") : pm;
        }
        if (pm == null) {
            throw new ApiError(400, "invalid_request_error", null, "payment_method",
                    "This customer has no attached payment source or default payment method.");
        }
        invoice.put("attempted", true);
        invoice.put("attempt_count", num(invoice.get("attempt_count")) + 1);
        Map<String, Object> pi = store.get("payment_intents").get(invoice.get("payment_intent"));
        if (pi != null && !"succeeded".equals(pi.get("status"))) {
            pi.put("payment_method", pm);
            confirm(pi, false);
        }
    }

    // ---- answers: stored fields plus what is computed from them ----

    private Map<String, Object> render(String res, Map<String, Object> obj) {
        Map<String, Object> out = copy(obj);
        if (res.equals("payment_intents")) {
            List<Object> charges = new ArrayList<>(store.get("charges").values().stream()
                    .filter(c -> obj.get("id").equals(c.get("payment_intent"))).map(this::copy).toList());
            out.put("latest_charge", charges.isEmpty() ? null : ((Map<?, ?>) charges.get(charges.size() - 1)).get("id"));
            Collections.reverse(charges);
            out.put("charges", defaults(new LinkedHashMap<>(), "object", "list", "data", charges, "has_more", false,
                    "url", "/v1/charges?payment_intent=" + obj.get("id")));
        } else if (res.equals("invoices")) {
            List<Object> lines = new ArrayList<>();
            long subtotal = 0;
            long discount = 0;
            long tax = 0;
            for (Map<String, Object> item : store.get("invoiceitems").values()) {
                if (!obj.get("id").equals(item.get("invoice"))) {
                    continue;
                }
                long amount = num(item.get("amount"));
                long off = 0;
                for (Object d : list(item.get("discounts"))) {
                    off += num(((Map<?, ?>) ((Map<?, ?>) d).get("coupon")).get("amount_off"));
                }
                off = Math.min(off, amount);
                for (Object rate : list(item.get("tax_rates")).isEmpty() ? list(obj.get("default_tax_rates"))
                        : list(item.get("tax_rates"))) {
                    Map<?, ?> r = (Map<?, ?>) rate;
                    if (!Boolean.TRUE.equals(r.get("inclusive"))) {
                        tax += Math.round((amount - off) * ((Number) r.get("percentage")).doubleValue() / 100);
                    }
                }
                subtotal += amount;
                discount += off;
                lines.add(defaults(new LinkedHashMap<>(), "id", "il_" + item.get("id").toString().substring(3),
                        "object", "line_item", "amount", amount, "currency", item.get("currency"),
                        "description", item.get("description"), "discountable", item.get("discountable"),
                        "invoice_item", item.get("id"), "price", copy(item.get("price")),
                        "quantity", item.get("quantity"), "type", "invoiceitem"));
            }
            for (Object d : list(obj.get("discounts"))) {
                Map<?, ?> coupon = (Map<?, ?>) ((Map<?, ?>) d).get("coupon");
                long left = subtotal - discount;
                discount += Math.min(left, coupon.get("percent_off") != null
                        ? Math.round(left * ((Number) coupon.get("percent_off")).doubleValue() / 100)
                        : num(coupon.get("amount_off")));
            }
            long total = subtotal - discount + tax;
            out.put("lines", defaults(new LinkedHashMap<>(), "object", "list", "data", lines, "has_more", false,
                    "url", "/v1/invoices/" + obj.get("id") + "/lines"));
            out.put("subtotal", subtotal);
            out.put("tax", tax);
            out.put("total", total);
            out.put("amount_due", total);
            out.put("amount_remaining", Math.max(0, total - num(obj.get("amount_paid"))));
        }
        return out;
    }

    /** Replaces the ids at the given paths ("customer", "data.payment_intent", ...) by their objects. */
    private Map<String, Object> expand(Map<String, Object> answer, List<Object> paths) {
        return expand(answer, paths, "");
    }

    private Map<String, Object> expand(Map<String, Object> answer, List<Object> paths, String prefix) {
        for (Object p : paths) {
            if (p.toString().startsWith(prefix)) {
                expandPath(answer, p.toString().substring(prefix.length()).split("\\."), 0);
            }
        }
        return answer;
    }

    private void expandPath(Map<String, Object> at, String[] path, int i) {
        Object value = at.get(path[i]);
        // Any field whose value is the id of a stored object is expanded, at any depth. Stripe
        // expands only fields it marks as expandable, answers other fields with an error and stops
        // at four levels.
        if (value instanceof String id) {
            for (Map.Entry<String, Map<String, Map<String, Object>>> kind : store.entrySet()) {
                if (kind.getValue().containsKey(id)) {
                    value = render(kind.getKey(), kind.getValue().get(id));
                    at.put(path[i], value);
                    break;
                }
            }
        }
        if (i + 1 < path.length && value instanceof Map<?, ?> inner) {
            expandPath((Map<String, Object>) inner, path, i + 1);
        }
    }

    // ---- lists and searches ----

    private boolean matchesParams(Map<String, Object> obj, Map<String, Object> params) {
        for (Map.Entry<String, Object> e : params.entrySet()) {
            String field = switch (e.getKey()) {
                case "ids" -> "id";
                case "lookup_keys" -> "lookup_key";
                default -> e.getKey();
            };
            Object want = e.getValue();
            Object have = obj.get(field);
            if (field.equals("pending")) {
                if ((obj.get("invoice") == null) != Boolean.TRUE.equals(want)) {
                    return false;
                }
            } else if (want instanceof Map<?, ?> range) {
                for (Map.Entry<?, ?> r : range.entrySet()) {
                    if (!(have instanceof Number h) || !compare(h.doubleValue(), r.getKey().toString(),
                            ((Number) r.getValue()).doubleValue())) {
                        return false;
                    }
                }
            } else if (want instanceof List<?> any) {
                if (any.stream().noneMatch(w -> same(have, w))) {
                    return false;
                }
            } else if (want != null && !same(have, want)) {
                return false;
            }
        }
        return true;
    }

    /** The simple forms callers send: field:'value', metadata['key']:'value', field~'part', number ranges, AND / OR. */
    private boolean matchesQuery(Map<String, Object> obj, String query) {
        // AND and OR may be mixed here, with OR binding looser than AND. Stripe rejects a query
        // that combines them.
        for (String alternative : query.split("\\s+(?:OR|or)\\s+")) {
            boolean all = true;
            for (String clause : alternative.split("\\s+(?:AND|and)\\s+")) {
                Matcher m = CLAUSE.matcher(clause.trim());
                if (!m.matches()) {
                    throw new ApiError(400, "invalid_request_error", null, "query",
                            "The search query could not be parsed: " + clause);
                }
                Object have = obj;
                for (String part : m.group(2).replaceAll("\\['([^']*)'\\]", ".$1").split("\\.")) {
                    have = have instanceof Map<?, ?> map ? map.get(part) : null;
                }
                String want = m.group(4).replaceAll("^['\"]|['\"]$", "").replaceAll("\\\\(.)", "$1");
                boolean hit = switch (m.group(3)) {
                    case ":" -> have != null && have.toString().equalsIgnoreCase(want);
                    // A substring of any length matches here, whereas Stripe requires at least
                    // three characters for ~.
                    case "~" -> have != null && have.toString().toLowerCase().contains(want.toLowerCase());
                    default -> have instanceof Number n && compare(n.doubleValue(), m.group(3), Double.parseDouble(want));
                };
                all &= hit != m.group(1).equals("-");
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    private static boolean compare(double have, String op, double want) {
        return switch (op) {
            case "gt", ">" -> have > want;
            case "gte", ">=" -> have >= want;
            case "lt", "<" -> have < want;
            default -> have <= want;
        };
    }

    private static boolean same(Object have, Object want) {
        return have != null && have.toString().equals(want.toString());
    }

    // ---- helpers ----

    /** A card as Stripe shows it, from the card params; a bad number or a past expiry is a card error. */
    private Map<String, Object> card(Map<String, Object> params) {
        String number = params.get("number") == null ? null : params.get("number").toString().replaceAll("\\s", "");
        if (number == null) {
            throw missingParam("card[number]");
        }
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int d = Character.digit(number.charAt(number.length() - 1 - i), 10);
            sum += i % 2 == 1 ? (d * 2 > 9 ? d * 2 - 9 : d * 2) : d;
        }
        // Any 12 to 19 digit number that passes the Luhn check is taken. Stripe in test mode takes
        // only its test card numbers and declines real ones.
        if (!number.matches("\\d{12,19}") || sum % 10 != 0) {
            throw cardError("incorrect_number", "number", "Your card number is incorrect.");
        }
        long month = params.get("exp_month") == null ? 0 : num(params.get("exp_month"));
        long year = params.get("exp_year") == null ? 0 : num(params.get("exp_year"));
        java.time.YearMonth today = java.time.YearMonth.now(java.time.ZoneOffset.UTC);
        if (month < 1 || month > 12) {
            throw cardError("invalid_expiry_month", "exp_month", "Your card's expiration month is invalid.");
        }
        if (year < today.getYear() || java.time.YearMonth.of((int) year, (int) month).isBefore(today)) {
            throw cardError("invalid_expiry_year", "exp_year", "Your card's expiration year is invalid.");
        }
        // Only these four prefixes name a brand, so JCB, Diners Club or UnionPay numbers come out
        // unknown here, whereas Stripe names them.
        String brand = number.startsWith("4") ? "visa" : number.matches("^(5[1-5]|2[2-7]).*") ? "mastercard"
                : number.matches("^3[47].*") ? "amex" : number.matches("^(6011|65).*") ? "discover" : "unknown";
        // country is always US and funding always credit here. Stripe derives both from the card
        // number.
        return defaults(new LinkedHashMap<>(), "id", "card_" + newId(14), "object", "card", "brand", brand,
                "country", "US", "exp_month", month, "exp_year", year, "funding", "credit",
                "fingerprint", UUID.nameUUIDFromBytes(number.getBytes(StandardCharsets.UTF_8)).toString()
                        .replace("-", "").substring(0, 16), "last4", number.substring(number.length() - 4));
    }

    private List<Object> discounts(Object param, String owner, Object ownerId) {
        List<Object> out = new ArrayList<>();
        for (Object d : list(param)) {
            Object coupon = d instanceof Map<?, ?> m ? m.get("coupon") : null;
            if (coupon == null) {
                throw missingParam("discounts[coupon]");
            }
            out.add(discount(coupon, owner, ownerId));
        }
        return out;
    }

    private Map<String, Object> discount(Object coupon, String owner, Object ownerId) {
        return defaults(new LinkedHashMap<>(), "id", "di_" + newId(14), "object", "discount",
                "coupon", copy(ref("coupons", coupon, "coupon")), owner, ownerId, "start", now());
    }

    private List<Object> taxRates(Object param, String name) {
        List<Object> out = new ArrayList<>();
        for (Object id : list(param)) {
            out.add(copy(ref("tax_rates", id, name)));
        }
        return out;
    }

    private Map<String, Object> invoiceOf(Map<String, Object> item) {
        return store.get("invoices").get(item.get("invoice"));
    }

    private static void requireDraft(Map<String, Object> invoice) {
        if (invoice != null && !"draft".equals(invoice.get("status"))) {
            throw new ApiError(400, "invalid_request_error", "invoice_not_editable", null, "This invoice is no longer "
                    + "editable: its status is " + invoice.get("status") + ".");
        }
    }

    private Map<String, Object> find(String res, String id) {
        Map<String, Object> obj = store.get(res).get(id);
        if (obj == null) {
            throw new ApiError(404, "invalid_request_error", "resource_missing", "id",
                    "No such " + KINDS.get(res).object() + ": '" + id + "'");
        }
        return obj;
    }

    /** An object named in a param: a missing one is a 400 on that param. */
    private Map<String, Object> ref(String res, Object id, String param) {
        Map<String, Object> obj = id == null ? null : store.get(res).get(id.toString());
        if (obj == null) {
            throw new ApiError(400, "invalid_request_error", id == null ? "parameter_missing" : "resource_missing", param,
                    id == null ? "Missing required param: " + param + "." : "No such " + KINDS.get(res).object() + ": '" + id + "'");
        }
        return obj;
    }

    /** Checks each named param (pairs of param, resource) that is given. */
    private void refs(Map<String, Object> params, String... pairs) {
        for (int i = 0; i < pairs.length; i += 2) {
            if (params.get(pairs[i]) != null) {
                ref(pairs[i + 1], params.get(pairs[i]), pairs[i]);
            }
        }
    }

    private static ApiError missingParam(String name) {
        return new ApiError(400, "invalid_request_error", "parameter_missing", name, "Missing required param: " + name + ".");
    }

    private static ApiError cardError(String code, String param, String message) {
        return new ApiError(402, "card_error", code, param, message);
    }

    private static ApiError unexpectedState(String code, Map<String, Object> obj, String verb) {
        return new ApiError(400, "invalid_request_error", code, null, "This " + obj.get("object") + "'s status is "
                + obj.get("status") + ", so it cannot be " + verb + ".");
    }

    private static ApiError unrecognized(String method, String path) {
        return new ApiError(404, "invalid_request_error", null, null,
                "Unrecognized request URL (" + method + ": " + path + ").");
    }

    private static Map<String, Object> defaults(Map<String, Object> obj, Object... pairs) {
        for (int i = 0; i < pairs.length; i += 2) {
            obj.putIfAbsent((String) pairs[i], pairs[i + 1]);
        }
        return obj;
    }

    /** Deep merge of params into a stored object; an empty param value (null) unsets the field or metadata key. */
    private static void merge(Map<String, Object> obj, Map<String, Object> params) {
        for (Map.Entry<String, Object> e : params.entrySet()) {
            if (e.getValue() instanceof Map<?, ?> m && obj.get(e.getKey()) instanceof Map<?, ?> old) {
                Map<String, Object> merged = new LinkedHashMap<>((Map<String, Object>) old);
                merge(merged, (Map<String, Object>) m);
                if (e.getKey().equals("metadata")) {
                    merged.values().removeIf(v -> v == null);
                }
                obj.put(e.getKey(), merged);
            } else if (e.getValue() instanceof Map<?, ?> m) {
                obj.put(e.getKey(), new LinkedHashMap<>((Map<String, Object>) m));
            } else {
                obj.put(e.getKey(), e.getValue());
            }
        }
    }

    private <T> T copy(T value) {
        if (value instanceof Map<?, ?> m) {
            Map<String, Object> out = new LinkedHashMap<>();
            m.forEach((k, v) -> out.put((String) k, copy(v)));
            return (T) out;
        } else if (value instanceof List<?> l) {
            List<Object> out = new ArrayList<>();
            l.forEach(v -> out.add(copy(v)));
            return (T) out;
        }
        return value;
    }

    private static Map<String, Object> map(Object value, String param) {
        if (!(value instanceof Map<?, ?>)) {
            throw missingParam(param);
        }
        return (Map<String, Object>) value;
    }

    private static List<Object> list(Object value) {
        return value == null ? new ArrayList<>() : value instanceof List<?> l ? (List<Object>) l
                : new ArrayList<>(List.of(value));
    }

    private static long num(Object value) {
        return value == null ? 0 : value instanceof Number n ? n.longValue() : Long.parseLong(value.toString());
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private String newId(int length) {
        String chars = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < length; i++) {
            id.append(chars.charAt(random.nextInt(chars.length())));
        }
        return id.toString();
    }

    // ---- form parameters: a[b][0][c]=v becomes nested maps and lists ----

    static Map<String, Object> parse(String form) {
        Map<String, Object> root = new LinkedHashMap<>();
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String raw = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            List<String> keys = new ArrayList<>(Arrays.asList(key.replace("]", "").split("\\[", -1)));
            Map<String, Object> at = root;
            for (int i = 0; i < keys.size() - 1; i++) {
                String k = keys.get(i).isEmpty() ? String.valueOf(at.size()) : keys.get(i);
                at = (Map<String, Object>) at.computeIfAbsent(k, x -> new LinkedHashMap<>());
            }
            String last = keys.get(keys.size() - 1);
            at.put(last.isEmpty() ? String.valueOf(at.size()) : last, value(last, raw, keys.contains("metadata")));
        }
        return (Map<String, Object>) listify(root, false);
    }

    private static Object value(String key, String raw, boolean metadata) {
        if (raw.isEmpty()) {
            return null;
        } else if (!metadata && (raw.equals("true") || raw.equals("false"))) {
            return Boolean.valueOf(raw);
        } else if (!metadata && NUMBERS.contains(key) && raw.matches("-?\\d+")) {
            return Long.valueOf(raw);
        } else if (!metadata && NUMBERS.contains(key) && raw.matches("-?\\d*\\.\\d+")) {
            return Double.valueOf(raw);
        }
        return raw;
    }

    /** Maps whose keys are all indexes become lists (not under metadata, whose keys are the caller's). */
    private static Object listify(Object value, boolean metadata) {
        if (!(value instanceof Map<?, ?>)) {
            return value;
        }
        Map<String, Object> map = (Map<String, Object>) value;
        map.replaceAll((k, v) -> listify(v, metadata || k.equals("metadata")));
        if (metadata || map.isEmpty() || !map.keySet().stream().allMatch(k -> k.matches("\\d+"))) {
            return map;
        }
        List<Object> list = new ArrayList<>();
        map.keySet().stream().sorted((a, b) -> Integer.parseInt(a) - Integer.parseInt(b)).forEach(k -> list.add(map.get(k)));
        return list;
    }

    /** Stripe's error answer: {"error":{"type","code","message","param"}} with its HTTP status. */
    private static final class ApiError extends RuntimeException {
        final int status;
        final String type;
        final String code;
        final String param;

        ApiError(int status, String type, String code, String param, String message) {
            super(message);
            this.status = status;
            this.type = type;
            this.code = code;
            this.param = param;
        }

        Map<String, Object> json() {
            Map<String, Object> error = new LinkedHashMap<>();
            error.put("type", type);
            error.put("code", code);
            error.put("message", getMessage());
            error.put("param", param);
            return error;
        }
    }
}
