/*
 * Checks that nested services of a StripeClient send their requests through the response getter
 * the client was built with. Each call must produce the expected HTTP method and path.
 */
package com.stripe.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.stripe.StripeClient;
import com.stripe.net.StripeResponseGetter;
import com.stripe.param.tax.CalculationCreateParams;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class StripeServicesTest {

    @Test
    void subServicesSendThroughTheClientsResponseGetter() throws Exception {
        List<String> calls = new ArrayList<>();
        // A dynamic proxy implements the getter. Each request call is recorded as method and path,
        // taken from its second and third arguments, and null is returned so nothing goes over the
        // network.
        StripeResponseGetter getter = (StripeResponseGetter) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {StripeResponseGetter.class}, (proxy, method, args) -> {
                    if (method.getName().equals("request")) {
                        calls.add(args[1] + " " + args[2]);
                    }
                    return null;
                });
        StripeClient client = new StripeClient(getter);

        client.issuing().cards().retrieve("ic_1");
        client.tax().calculations().create(CalculationCreateParams.builder().setCurrency("usd").build());
        client.testHelpers().issuing().cards().deliverCard("ic_2");

        assertEquals(List.of("GET /v1/issuing/cards/ic_1", "POST /v1/tax/calculations",
                "POST /v1/test_helpers/issuing/cards/ic_2/shipping/deliver"), calls);
    }
}
