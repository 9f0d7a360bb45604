// Stand-in for the integration host's SystemException.
package com.dexels.navajo.script.api;

public class SystemException extends Exception {

    public SystemException(String message) {
        super(message);
    }
}
