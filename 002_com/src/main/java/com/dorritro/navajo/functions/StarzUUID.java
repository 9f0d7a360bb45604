/*
 * Draws a six-character upper-case id from a random UUID for one user and checks it against that
 * user's stored StarzId. The check uses MongoFetchProperty with the database, "User", a UserId
 * filter and "StarzId", and a new candidate is drawn while the fetched value equals it.
 */
package com.dorritro.navajo.functions;

import com.dexels.navajo.expression.api.FunctionInterface;
import com.dexels.navajo.expression.api.TMLExpressionException;
import com.dexels.navajo.mongo.functions.MongoFetchProperty;

import java.util.UUID;

public class StarzUUID extends FunctionInterface {

    public String remarks() { return "Created a random UUID for Starz loyalty program"; }

    public Object evaluate() throws TMLExpressionException {
        // Exactly two operands, the database name and the user id, are required, so no query runs
        // for any other count.
        if(this.getOperands().size() != 2) {
            throw new TMLExpressionException("Invalid argument list");
        }
        boolean unique = false;
        String db = (String)this.getOperand(0);
        String userId = (String)this.getOperand(1);
        // Escape the user id so it cannot break out of the quoted query value
        String safeUserId = userId == null ? null : userId.replace("\\", "\\\\").replace("\"", "\\\"");
        MongoFetchProperty mfp = new MongoFetchProperty();
        String uuid = null;
        while(!unique) {
            uuid = UUID.randomUUID().toString().substring(0,6).toUpperCase();
            // The same MongoFetchProperty instance is reused on every pass, so it is reset before
            // its four operands are inserted again.
            mfp.reset();
            mfp.insertStringOperand(db);
            mfp.insertStringOperand("User");
            mfp.insertStringOperand("{UserId:\""+safeUserId+"\"}");
            mfp.insertStringOperand("StarzId");
            Object o = mfp.evaluate();
            // Either a null result or a stored value that differs from the candidate ends the loop
            // and returns the candidate.
            if(o != null) {
                if(o.toString().equals(uuid)) {
                    unique = false;
                } else {
                    unique = true;
                }
            } else {
                unique = true;
            }
        }

        return uuid;
    }
}
