// Stand-in for the integration host's document property: a named value.
package com.dexels.navajo.document;

public class Property {

    private final String value;

    public Property(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
