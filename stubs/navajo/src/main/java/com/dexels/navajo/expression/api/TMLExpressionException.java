// Stand-in for the integration host's expression error.
package com.dexels.navajo.expression.api;

public class TMLExpressionException extends Exception {

    public TMLExpressionException(String message) {
        super(message);
    }
}
