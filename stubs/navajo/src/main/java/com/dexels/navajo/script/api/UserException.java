// Stand-in for the integration host's UserException.
package com.dexels.navajo.script.api;

public class UserException extends Exception {

    public UserException(String message) {
        super(message);
    }
}
