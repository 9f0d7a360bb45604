/*
 * Returns the first seven hex characters of a random UUID, upper-cased, as a reservation id.
 */
package com.dorritro.navajo.functions;

import com.dexels.navajo.expression.api.FunctionInterface;

import java.util.UUID;

public class GetReservationId extends FunctionInterface {
    
    public String remarks() { return "Creates a 7-digit random reservation id"; }

    public Object evaluate() {
        return UUID.randomUUID().toString().substring(0,7).toUpperCase();
    }
}
