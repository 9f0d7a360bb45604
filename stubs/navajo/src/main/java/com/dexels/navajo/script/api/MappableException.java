// Stand-in for the integration host's MappableException.
package com.dexels.navajo.script.api;

public class MappableException extends Exception {

    public MappableException(String message) {
        super(message);
    }
}
