/*
 * Serves three GET endpoints under /merchant for a checkout flow, all backed by one
 * CheckoutService. One endpoint creates a Checkout session for the account stored in the HTTP
 * session. Another returns the publishable key as JSON. The third renders the checkout page with a
 * Content-Security-Policy and records a telemetry event.
 */
package net.dratenix.nojs.feature.payments.stripe.rest;

import com.stripe.exception.StripeException;
import com.stripe.model.checkout.Session;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.io.IOException;

import net.dratenix.nojs.AppContext;
import net.dratenix.nojs.feature.payments.stripe.service.CheckoutService;
import net.dratenix.nojs.pages.PageBuilder;
import net.dratenix.nojs.rest.helper.ResponseHelper;
import net.dratenix.nojs.telemetry.Telemetry;

@Path("/merchant")
public class MerchantController {

    /**
     * Built once per controller instance from the global app configuration, and reused by every
     * endpoint.
     */
    private final CheckoutService checkoutService = CheckoutService.of(AppContext.getAppConfiguration());

    @GET
    @Path("/create-session")
    @Produces("application/json")
    public Response createSession(@Context HttpServletRequest request) throws StripeException {
        // The attribute is cast to String, so any other type stored under id_account throws
        // ClassCastException.
        String idAccount = (String) request.getSession().getAttribute("id_account");
        // Without an account in the session no Stripe session is created, and the client still
        // gets status 200 with an empty session-key.
        if (null != idAccount) {
            Session stripeSession = checkoutService.createStripeSession(idAccount);
            // The JSON is concatenated by hand, so a session id of cs_123 yields {
            // "session-key":"cs_123"}.
            return Response.status(200).entity("{ \"session-key\":\"" + stripeSession.getId() + "\"}").build();
        }

        return Response.status(200).entity("{ \"session-key\":\"\"}").build();
    }

    @GET
    @Path("/stripe-key")
    @Produces("application/json")
    public Response getStripeKey(@Context HttpServletRequest request) throws IOException {
        return Response
                .status(200)
                .entity("{ \"stripe-key\":\"" + checkoutService.publishableKey() + "\"}")
                .build();
    }

    @GET
    @Path("/checkout")
    @Produces("text/html")
    public Response checkout(@Context HttpServletRequest request) {
        try {
            final String hostname = request.getHeader("host");
            // The policy allows scripts and frames only from this origin and js.stripe.com,
            // permits inline styles, and lets forms post only to this origin.
            return ResponseHelper.rawWithHeaderCSPAndCORS(hostname,
                    PageBuilder.of(hostname).checkout(),
                    "default-src 'self'; "
                            + "script-src 'self' js.stripe.com ; "
                            + "img-src 'self'; "
                            + "style-src 'self' 'unsafe-inline'; "
                            + "font-src 'self'; "
                            + "form-action 'self'; "
                            + "frame-src js.stripe.com; "
                            + "report-to default");
        } catch (Exception e) {
            // Any exception thrown while building the page or the response is answered with the
            // not-found error page.
            return ResponseHelper.errorPageNotFound(request.getHeader("host"), e);
        } finally {
            // Because this runs in finally, a checkout event is recorded for every request,
            // whether the page rendered or failed.
            Telemetry.INSTANCE.event("checkout");
        }
    }
}
